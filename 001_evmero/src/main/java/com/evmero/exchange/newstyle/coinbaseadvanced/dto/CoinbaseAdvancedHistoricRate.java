/*
 * One candle: its start value plus low, high, open, close and volume as decimals; Jackson skips
 * any other key.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseAdvancedHistoricRate {
    private long start;
    private BigDecimal low;
    private BigDecimal high;
    private BigDecimal open;
    private BigDecimal close;
    private BigDecimal volume;
}
