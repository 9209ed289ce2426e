/*
 * Jackson-bound balance for one currency, holding total, available and held amounts; the held
 * amount reads from either "holds" or "hold", and unknown fields are skipped.
 */
package com.evmero.exchange.newstyle.coinbase.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseBalance {
    private String currency;
    private BigDecimal balance;
    private BigDecimal available;
    @JsonProperty("holds")
    @JsonAlias({"hold"})
    BigDecimal holds;
}
