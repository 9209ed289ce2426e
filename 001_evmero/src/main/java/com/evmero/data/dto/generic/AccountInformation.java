/*
 * Jackson-bound holder for trading account settings, with unknown JSON fields ignored and Lombok
 * accessors on each field.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Account information for trading
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountInformation {
    private String accountId;
    private String globalMarket;
    private BigDecimal globalLeverage;
    private boolean unifiedAccount;
}
