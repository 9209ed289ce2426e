/*
 * Carries one currency's balance figures as exact BigDecimal values, read from JSON with unknown
 * properties skipped.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaBalance {
    private String currency;
    private BigDecimal balance;
    private BigDecimal available;
    /**
     * Written out as holds, but read from either holds or hold.
     */
    @JsonProperty("holds")
    @JsonAlias("hold")
    BigDecimal holds;
}
