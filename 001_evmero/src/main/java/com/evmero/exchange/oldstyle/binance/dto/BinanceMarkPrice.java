package com.evmero.exchange.oldstyle.binance.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

/**
 * One markPriceUpdate event: s symbol, p mark price, r funding rate.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BinanceMarkPrice {

    @JsonProperty("s")
    private String s;
    @JsonProperty("p")
    private BigDecimal p;
    @JsonProperty("r")
    private BigDecimal r;
}
