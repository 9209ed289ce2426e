/*
 * Parses one kline row, a positional JSON array, into named fields. The constructor reads indexes
 * 0 to 10 in the order listed below, and index 11 is never read.
 */
package com.evmero.data.dto.binancecore.datatype;

import com.google.gson.JsonArray;

import java.math.BigDecimal;

import lombok.Data;

/**
 * One kline row: [openTime, open, high, low, close, volume, closeTime, quoteVolume, trades,
 * takerBuyBaseVolume, takerBuyQuoteVolume, ignore].
 */
@Data
public class BinanceCandlestick {

    public Long openTime;
    public BigDecimal open;
    public BigDecimal high;
    public BigDecimal low;
    public BigDecimal close;
    public BigDecimal volume;
    public Long closeTime;
    public BigDecimal quoteAssetVolume;
    public Long numberOfTrades;
    public BigDecimal takerBuyBaseAssetVolume;
    public BigDecimal takerBuyQuoteAssetVolume;

    /**
     * The row must have at least 11 elements, or get throws. A null element or non-numeric text
     * makes the getAs calls throw.
     */
    public BinanceCandlestick(JsonArray row) {
        this.openTime = row.get(0).getAsLong();
        // getAsBigDecimal keeps the exact decimal text, so "0.00012300" stays a BigDecimal with
        // scale 8 instead of passing through double.
        this.open = row.get(1).getAsBigDecimal();
        this.high = row.get(2).getAsBigDecimal();
        this.low = row.get(3).getAsBigDecimal();
        this.close = row.get(4).getAsBigDecimal();
        this.volume = row.get(5).getAsBigDecimal();
        this.closeTime = row.get(6).getAsLong();
        this.quoteAssetVolume = row.get(7).getAsBigDecimal();
        this.numberOfTrades = row.get(8).getAsLong();
        this.takerBuyBaseAssetVolume = row.get(9).getAsBigDecimal();
        this.takerBuyQuoteAssetVolume = row.get(10).getAsBigDecimal();
    }
}
