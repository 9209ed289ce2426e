/*
 * Mutable ticker row with Lombok accessors and two constructors. The empty one serves Jackson; the
 * eight-argument one serves callers that set bid, ask and timeStamp afterwards.
 */
package com.evmero.exchange.oldstyle.huobi.dto.marketdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of the market/tickers list, also filled from websocket ticker and depth pushes. */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HuobiTickersData {
    private BigDecimal amount;
    private long count;
    private BigDecimal open;
    private BigDecimal close;
    private BigDecimal low;
    private BigDecimal high;
    private BigDecimal vol;
    private String symbol;
    private BigDecimal bid;
    private BigDecimal ask;
    private long timeStamp;

    /**
     * Leaves bid and ask null and timeStamp 0 until their setters are called.
     */
    public HuobiTickersData(BigDecimal amount, long count, BigDecimal open, BigDecimal close, BigDecimal low, BigDecimal high, BigDecimal vol, String symbol) {
        this.amount = amount;
        this.count = count;
        this.open = open;
        this.close = close;
        this.low = low;
        this.high = high;
        this.vol = vol;
        this.symbol = symbol;
    }
}
