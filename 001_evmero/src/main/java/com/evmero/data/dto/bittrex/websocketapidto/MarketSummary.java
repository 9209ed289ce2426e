/*
 * Market summary that Jackson reads from several feed formats. The creator accepts long names such
 * as MarketName, High and Bid, or one- and two-letter keys. Field annotations add names such as
 * symbol, lastTradeRate, bidRate and askRate. Unknown keys are ignored. Timestamps arrive as
 * ZonedDateTime through a custom deserializer but are kept as strings, and the extra constructors
 * build partial or placeholder summaries.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evmero.exchange.oldstyle.bittrex.DateTimeDeserializer;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

import static java.math.BigDecimal.ZERO;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketSummary {

    @Getter
    @Setter
    @JsonAlias("symbol")
    @JsonProperty("marketName")
    String marketName;

    @Getter
    BigDecimal high;

    @Getter
    BigDecimal low;

    @Getter
    BigDecimal volume;

    @Getter
    @JsonAlias("lastTradeRate")
    @JsonProperty("last")
    BigDecimal last;

    @Getter
    BigDecimal quoteVolume;

    @Getter
    BigDecimal percentChange;

    @Getter
    @JsonAlias("updatedAt")
    @JsonProperty("timeStamp")
    String timeStamp;

    @Getter
    @JsonAlias("bidRate")
    @JsonProperty("bid")
    BigDecimal bid;

    @Getter
    @JsonAlias("askRate")
    @JsonProperty("ask")
    BigDecimal ask;

    @Getter
    int openBuyOrders;

    @Getter
    int openSellOrders;

    @Getter
    BigDecimal prevDay;

    @Getter
    String created;

    @Getter
    double open;

    @Getter
    double close;

    /**
     * This constructor does not set percentChange or the two order counts, so it leaves them at
     * null and 0.
     */
    @JsonCreator
    public MarketSummary(
            @JsonProperty("MarketName") @JsonAlias("M") String marketName
            ,
            @JsonProperty("High")
            @JsonAlias("H") BigDecimal high
            ,
            @JsonProperty("Low")
            @JsonAlias("L") BigDecimal low
            ,
            @JsonProperty("Volume")
            @JsonAlias("V") BigDecimal volume
            ,
            @JsonProperty("Last")
            @JsonAlias({"l"}) BigDecimal last
            ,
            @JsonProperty("quoteVolume")
            @JsonAlias({"m","BV"}) BigDecimal quoteVolume
            ,
            @JsonProperty("TimeStamp")
            @JsonAlias("T")  
            @JsonDeserialize(using=DateTimeDeserializer.class) ZonedDateTime timeStamp
            ,
            @JsonProperty("Bid")
            @JsonAlias("B") BigDecimal bid
            ,
            @JsonProperty("Ask")
            @JsonAlias("A") BigDecimal ask
            ,
            @JsonProperty("PrevDay")
            @JsonAlias("PD") BigDecimal prevDay
            ,
            @JsonProperty("Created")
            @JsonAlias("x") 
            @JsonDeserialize(using=DateTimeDeserializer.class) ZonedDateTime created
            ,
            @JsonProperty("O")
                    double open
            ,
            @JsonProperty("C")
                    double close
    ) {
        this.marketName = marketName;
        this.high = high;
        this.low = low;
        this.volume = volume;
        this.last = last;
        this.quoteVolume = quoteVolume;
        // A null timestamp becomes an empty string rather than null, so getTimeStamp never returns
        // null for objects built here. A non-null value is stored as the ISO-8601 text that
        // ZonedDateTime.toString produces.
        this.timeStamp = timeStamp != null ? timeStamp.toString() : "";
        this.bid = bid;
        this.ask = ask;
        this.prevDay = prevDay;
        this.created = created != null ? created.toString() : "";
        this.open = open;
        this.close = close;
    }

    /**
     * Bid/ask-only summary: every other field keeps its default, so marketName, timeStamp, created
     * and the other BigDecimals are null, and the numeric fields are 0.
     */
    public MarketSummary(BigDecimal bid, BigDecimal ask)
    {
        this.bid = bid;
        this.ask = ask;
    }

    /**
     * Replaces the stored timestamp text exactly as given, with no parsing or format check.
     */
    public void setDate(String s){
        timeStamp = s;
    }

    /**
     * Placeholder for a named market: every figure is ZERO and open and close are 0. Both
     * timestamps are the current time from two separate now() calls, stored as strings, so they
     * may differ slightly.
     */
    public MarketSummary(String marketName)
    {
        this(marketName,ZERO,ZERO,ZERO,ZERO,ZERO, ZonedDateTime.now(),ZERO,ZERO,ZERO, ZonedDateTime.now(), 0d,0d);
    }

    /**
     * Mutable holder with public fields that default to false and null, the same shape as
     * BittrexMarketSummary.Market.
     */
    public static class Market {
        public boolean IsActive;
        public BigDecimal MinTradeSize;
    }
}
