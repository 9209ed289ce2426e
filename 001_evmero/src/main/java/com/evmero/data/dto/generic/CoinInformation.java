/*
 * Mutable Jackson target for per-coin account details, filled through Lombok setters by matching
 * JSON keys to field names. Amounts are BigDecimal to keep exact decimal values, and unknown keys
 * are ignored.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinInformation {

    @Getter @Setter private String coin;
    @Getter @Setter private boolean depositAllEnable;
    @Getter @Setter private BigDecimal free;
    @Getter @Setter private BigDecimal freeze;
    @Getter @Setter private BigDecimal ipoable;
    @Getter @Setter private BigDecimal ipoing;
    @Getter @Setter private boolean isLegalMoney;
    @Getter @Setter private BigDecimal locked;
    @Getter @Setter private String name;
    @Getter @Setter private List<CoinNetwork> networkList;
}
