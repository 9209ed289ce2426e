/*
 * Jackson-bound balance of one currency with total, available and held amounts as BigDecimal;
 * unknown JSON fields are ignored and lombok generates accessors, equals and hashCode.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class CoinbaseAdvancedBalance {
    private String currency;
    private BigDecimal balance;
    private BigDecimal available;
    /**
     * Read from either a "holds" or a "hold" JSON field.
     */
    @JsonProperty("holds")
    @JsonAlias("hold")
    BigDecimal holds;
}
