package com.evmero.exchange.newstyle.coinbase.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One candle row [time, low, high, open, close, volume]; volume here is the base volume times close.
 */
@Data
@AllArgsConstructor
public class CoinbaseHistoricRate {
    private long time;
    private BigDecimal low;
    private BigDecimal high;
    private BigDecimal open;
    private BigDecimal close;
    private BigDecimal baseVolume;
    private BigDecimal volume;
}
