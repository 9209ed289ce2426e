package com.evmero.data.dto.binancecore.datatype;

import com.google.gson.JsonObject;
import com.evmero.data.core.exceptions.ApiException;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class BinanceEvent24Ticker {

    public String eventType;               // Event type
    public Long eventTime;                 // Event time
    public BinanceSymbol symbol;              // Symbol
    public BigDecimal priceChange;         // Price change
    public BigDecimal priceChangePercent;  // Price change percent
    public BigDecimal weightedAvgPrice;    // Weighted average price
    public BigDecimal previousDayClosePrice;    // Previous close price
    public BigDecimal currentDayClosePrice;     // Current day close price = Last price
    public BigDecimal closeTradeQuantity;  // Close trade quantity (Q = Last quantity)
    public BigDecimal bestBidPrice;        // Best bid price
    public BigDecimal bidByQuantity;       // Bid quantity
    public BigDecimal bestAskPrice;        // Best ask price
    public BigDecimal bestAskQuantity;     // Best ask quantity
    public BigDecimal openPrice;           // Open price
    public BigDecimal highPrice;           // High price
    public BigDecimal lowPrice;            // Low price
    public BigDecimal totalTradeAssetBaseVolume;  // Total traded base asset volume
    public BigDecimal totalTradeAssetQuoteVolume; // Total traded quote asset volume
    public Long statisticsOpenTime;               // Statistics open time
    public Long statisticsCloseTime;              // Statistics close time
    public Long firstTradeId;              // First trade ID
    public Long lastTradeId;               // Last trade Id
    public Long totalNumberOfTrades;       // Total number of trades

    /**
     * Every key read here must be present, because JsonObject.get returns null for an absent key
     * and the next call then throws NullPointerException, so no ticker is built.
     */
    public BinanceEvent24Ticker(JsonObject event) throws ApiException {
        // Keys are case-sensitive single letters, and pairs such as e/E, p/P, c/C, o/O, q/Q and
        // l/L hold different fields.
        this.eventType = event.get("e").getAsString();

        this.eventTime = event.get("E").getAsLong();

        this.symbol = BinanceSymbol.valueOf(event.get("s").getAsString());

        // getAsBigDecimal keeps a decimal string exactly, so "0.00100000" stays at scale 8 instead
        // of passing through double.
        this.priceChange = event.get("p").getAsBigDecimal();

        this.priceChangePercent = event.get("P").getAsBigDecimal();

        this.weightedAvgPrice = event.get("w").getAsBigDecimal();

        this.previousDayClosePrice = event.get("x").getAsBigDecimal();

        // The last price is read from key c; key L below is the last trade id, not a price.
        this.currentDayClosePrice = event.get("c").getAsBigDecimal();

        this.closeTradeQuantity = event.get("Q").getAsBigDecimal();

        this.bestBidPrice = event.get("b").getAsBigDecimal();

        this.bidByQuantity = event.get("B").getAsBigDecimal();

        this.bestAskPrice = event.get("a").getAsBigDecimal();

        this.bestAskQuantity = event.get("A").getAsBigDecimal();

        this.openPrice = event.get("o").getAsBigDecimal();

        this.highPrice = event.get("h").getAsBigDecimal();

        this.lowPrice = event.get("l").getAsBigDecimal();

        this.totalTradeAssetBaseVolume = event.get("v").getAsBigDecimal();

        this.totalTradeAssetQuoteVolume = event.get("q").getAsBigDecimal();

        this.statisticsOpenTime = event.get("O").getAsLong();

        this.statisticsCloseTime = event.get("C").getAsLong();

        this.firstTradeId = event.get("F").getAsLong();

        this.lastTradeId = event.get("L").getAsLong();

        this.totalNumberOfTrades = event.get("n").getAsLong();
    }
}
