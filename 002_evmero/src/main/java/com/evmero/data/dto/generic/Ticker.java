/*
 * Holds market ticker figures for one currency pair: last price, lowest ask, highest bid, percent
 * change, base and quote volume and minimum trade size. The Jackson creator accepts several
 * alternative key names per field through JsonAlias, so payloads with differing field names map
 * onto the same object, and it turns every missing number into zero. Price and amount precision
 * are not read from JSON; they stay 0 until their setters are called, and the currency pair can
 * also be set afterwards.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticker implements Serializable {
    private String currencyPair;
    private final BigDecimal last;
    private final BigDecimal lowestAsk;
    private final BigDecimal highestBid;
    private BigDecimal percentChange;
    private final BigDecimal baseVolume;
    private final BigDecimal quoteVolume;
    private final BigDecimal minTradeSize;
    /**
     * Plain ints defaulting to 0, which stands for unset until setPricePrecision or
     * setAmountPrecision runs.
     */
    private int pricePrecision;
    private int amountPrecision;

    /**
     * Each alias is tried alongside the primary name; for example a payload with s, c, a and b
     * fills the pair, last, lowest ask and highest bid. The key buy feeds lowestAsk and the key
     * sell feeds highestBid.
     */
    @JsonCreator
    public Ticker(@JsonProperty("symbol") @JsonAlias({"M", "MarketName", "s"}) String currencyPair,
                  @JsonProperty("last") @JsonAlias({"l", "lastDealPrice", "c"}) BigDecimal last,
                  @JsonProperty("lowestAsk") @JsonAlias({"askPrice", "A", "Ask", "buy", "a"}) BigDecimal lowestAsk,
                  @JsonProperty("highestBid") @JsonAlias({"bidPrice", "B", "Bid", "sell", "b"}) BigDecimal highestBid,
                  @JsonProperty("percentageChange") @JsonAlias({"changeRate", "percentChange", "P"}) BigDecimal percentage,
                  @JsonProperty("baseVolume") @JsonAlias({"BV", "BaseVolume", "volValue", "q"}) BigDecimal baseVolume,
                  @JsonProperty("quoteVolume") @JsonAlias({"V", "Volume", "vol", "v"}) BigDecimal quoteVolume,
                  @JsonProperty("minTradeSize") BigDecimal minTradeSize) {
        this.currencyPair = currencyPair;
        // Zero defaults mean the numeric getters filled here never return null, but an absent
        // value and a real zero then look the same.
        this.last = last == null ? BigDecimal.ZERO : last;
        this.lowestAsk = lowestAsk == null ? BigDecimal.ZERO : lowestAsk;
        this.highestBid = highestBid == null ? BigDecimal.ZERO : highestBid;
        this.percentChange = percentage == null ? BigDecimal.ZERO : percentage;
        this.baseVolume = baseVolume == null ? BigDecimal.ZERO : baseVolume;
        this.quoteVolume = quoteVolume == null ? BigDecimal.ZERO : quoteVolume;
        this.minTradeSize = minTradeSize == null ? BigDecimal.ZERO : minTradeSize;
    }

    /**
     * For tickers built in code without a symbol; currencyPair stays null until setCurrencyPair is
     * called.
     */
    public Ticker(BigDecimal last, BigDecimal lowestAsk, BigDecimal highestBid,
                  BigDecimal percentage, BigDecimal baseVolume, BigDecimal quoteVolume,
                  BigDecimal minTradeSize) {
        this(null, last, lowestAsk, highestBid, percentage, baseVolume, quoteVolume, minTradeSize);
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public BigDecimal getLast() {
        return last;
    }

    public BigDecimal getLowestAsk() {
        return lowestAsk;
    }

    public BigDecimal getHighestBid() {
        return highestBid;
    }

    public BigDecimal getPercentChange() {
        return percentChange;
    }

    public BigDecimal getBaseVolume() {
        return baseVolume;
    }

    public BigDecimal getQuoteVolume() {
        return quoteVolume;
    }

    public BigDecimal getMinTradeSize() {
        return minTradeSize;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public int getAmountPrecision() {
        return amountPrecision;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public void setAmountPrecision(int amountPrecision) {
        this.amountPrecision = amountPrecision;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
