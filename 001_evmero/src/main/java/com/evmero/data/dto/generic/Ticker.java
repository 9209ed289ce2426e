/*
 * Holds one market snapshot for a currency pair, read from JSON feeds that use different field
 * names or built directly by code. Every constructor goes through the Jackson creator, which turns
 * null prices and volumes into zero. Extra fields such as funding rate, mark price, precisions and
 * date are filled by the wider constructors or by setters after construction, and toString renders
 * the whole object as JSON through Gson.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The details pertaining to the current market for a specific currency pair.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticker implements Serializable {

    /**
     * May be null, because the constructor without a pair passes null for it.
     */
    private String currencyPair;
    private BigDecimal last;
    private BigDecimal lowestAsk;
    private BigDecimal highestBid;
    private BigDecimal percentChange;
    private BigDecimal baseVolume;
    private BigDecimal quoteVolume;
    private BigDecimal minTradeSize;
    /**
     * Both precisions stay 0 until their setters are called, since no constructor assigns them.
     */
    private int pricePrecision;
    private int amountPrecision;
    /**
     * Stays null unless the LocalDateTime constructor or setDate supplies a value.
     */
    private ZonedDateTime date;
    /**
     * Funding rate and mark price start at zero rather than null, so they can be read before they
     * are set.
     */
    @Getter @Setter private BigDecimal fundingRate = BigDecimal.ZERO;
    @Getter @Setter private BigDecimal markPrice = BigDecimal.ZERO;
    /**
     * Expiry of a dated contract in epoch seconds, 0 for none.
     */
    @Getter @Setter private long expirationDate;
    @Getter @Setter private String base;
    @Getter @Setter private String currency;
    @Getter @Setter private BigDecimal minTradeSizeBase;
    @Getter @Setter private BigDecimal amountMultiples;
    @Getter @Setter private BigDecimal priceMultiples;
    @Getter @Setter private int baseAmountPrecision;
    @Getter @Setter private String wsName;
    @Getter @Setter private BigDecimal positiveUnitConversionFactor;
    @Getter @Setter private BigDecimal negativeUnitConversionFactor;


    /**
     * Jackson matches each parameter by its primary name or any of its aliases, and ignoreUnknown
     * drops every other field. For example {"s":"X","c":"1.5","b":"1.4"} gives currencyPair X,
     * last 1.5 and highestBid 1.4, with every other number set to zero.
     */
    @JsonCreator
    public Ticker(@JsonProperty("symbol") @JsonAlias({"M", "MarketName", "s"}) final String currencyPair, @JsonProperty("last") @JsonAlias({"l", "lastDealPrice", "c"}) final BigDecimal last,
                  @JsonProperty("lowestAsk") @JsonAlias({"askPrice","A", "Ask", "buy", "a"}) final BigDecimal lowestAsk,
                  @JsonProperty("highestBid") @JsonAlias({"bidPrice","B", "Bid", "sell", "b"}) final BigDecimal highestBid, @JsonProperty("percentageChange") @JsonAlias({"changeRate","percentChange", "P"}) final BigDecimal percentageChange,
                  @JsonProperty("baseVolume") @JsonAlias({"BV","BaseVolume","volValue","q"}) final BigDecimal baseVolume, @JsonProperty("quoteVolume")
                          @JsonAlias({"V","Volume", "vol", "v"}) final BigDecimal quoteVolume, @JsonProperty("minTradeSize") BigDecimal minTradeSize) {
        super();
        this.currencyPair = currencyPair;
        // The null-to-zero defaults mean these seven getters return non-null values right after
        // construction, but the matching setters accept null later.
        this.last = last == null ? BigDecimal.ZERO : last;
        this.lowestAsk = lowestAsk == null ? BigDecimal.ZERO : lowestAsk;
        this.highestBid = highestBid == null ? BigDecimal.ZERO : highestBid;
        this.percentChange = percentageChange == null ? BigDecimal.ZERO : percentageChange;
        this.baseVolume = baseVolume == null ? BigDecimal.ZERO : baseVolume;
        this.quoteVolume = quoteVolume == null ? BigDecimal.ZERO : quoteVolume;
        this.minTradeSize = minTradeSize == null ? BigDecimal.ZERO : minTradeSize;
    }

    /**
     * As the JSON creator, plus the funding rate (null becomes zero).
     */
    public Ticker(final String currencyPair, final BigDecimal last, final BigDecimal lowestAsk,
                  final BigDecimal highestBid, final BigDecimal percentageChange, final BigDecimal baseVolume,
                  final BigDecimal quoteVolume, final BigDecimal minTradeSize, final BigDecimal fundingRate) {
        this(currencyPair, last, lowestAsk, highestBid, percentageChange, baseVolume, quoteVolume, minTradeSize);
        // Set after the delegated call, because that constructor leaves the field at its zero
        // initialiser.
        this.fundingRate = fundingRate == null ? BigDecimal.ZERO : fundingRate;
    }

    /**
     * Ticker taken at a given UTC time, without a minimum trade size.
     */
    public Ticker(final String currencyPair, final BigDecimal lowestAsk, final BigDecimal highestBid,
                  final BigDecimal last, final BigDecimal baseVolume, final BigDecimal quoteVolume,
                  final LocalDateTime date, final BigDecimal percentageChange) {
        // This constructor takes lowestAsk, highestBid and last in a different order from the
        // creator, so they are reordered here. The minimum trade size is fixed at zero.
        this(currencyPair, last, lowestAsk, highestBid, percentageChange, baseVolume, quoteVolume, BigDecimal.ZERO);
        // Keeps the same wall-clock fields and attaches offset zero, so the input is read as UTC
        // and no time shift happens.
        this.date = date == null ? null : date.atZone(ZoneOffset.UTC);
    }

    public Ticker(final BigDecimal last, final BigDecimal lowestAsk,
                  final BigDecimal highestBid, final BigDecimal percentageChange,
                  final BigDecimal baseVolume, final BigDecimal quoteVolume, final BigDecimal minTradeSize) {
        // Gives a ticker with no pair; a caller can add one later through setCurrencyPair.
        this(null, last, lowestAsk, highestBid, percentageChange, baseVolume, quoteVolume, minTradeSize);
    }

    @Override
    public String toString() {
        // Gson serialises the fields by reflection under their Java names, such as percentChange,
        // rather than the JSON aliases. A new Gson instance is created on every call.
        return new Gson().toJson(this);
    }

    public void setDate(ZonedDateTime dateTime) {
        this.date = dateTime;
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

    public ZonedDateTime getDate()
    {
        return date;
    }

    /**
     * Unlike the constructors, these setters store null as given instead of turning it into zero.
     */
    public void setLast(BigDecimal last) {
        this.last = last;
    }

    public void setLowestAsk(BigDecimal lowestAsk) {
        this.lowestAsk = lowestAsk;
    }

    public void setHighestBid(BigDecimal highestBid) {
        this.highestBid = highestBid;
    }

    public void setPercentChange(BigDecimal percentChange) {
        this.percentChange = percentChange;
    }

    public void setBaseVolume(BigDecimal baseVolume) {
        this.baseVolume = baseVolume;
    }

    public void setQuoteVolume(BigDecimal quoteVolume) {
        this.quoteVolume = quoteVolume;
    }

    public void setMinTradeSize(final BigDecimal minTradeSize) {
        this.minTradeSize = minTradeSize;
    }

    public void setPricePrecision(final int pricePrecision) { this.pricePrecision = pricePrecision; }

    public void setAmountPrecision(final int amountPrecision) { this.amountPrecision = amountPrecision; }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }
}
