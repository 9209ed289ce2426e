/*
 * Pairs a Bittrex market summary with market trading settings. Summary is an immutable snapshot of
 * prices, volumes, order counts and times, with a single-argument constructor that builds a zeroed
 * placeholder; Market holds two mutable settings.
 */
package com.evmero.data.dto.bittrex;

import com.google.gson.Gson;
import com.evmero.exchange.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

public class BittrexMarketSummary implements Serializable {

    public final Summary Summary;
    public final Market Market;

    /**
     * Stores both parts as given, with no null check.
     */
    public BittrexMarketSummary(Summary summary, Market market) {
        Summary = summary;
        Market = market;
    }

    @Override
    public String toString() {
        Gson g = new Gson();
        return g.toJson(this);
    }

    /**
     * Static nested, so it can be built without an enclosing BittrexMarketSummary, unlike the
     * inner classes in BittrexCompleteBalance.
     */
    public static class Summary {
        public final String MarketName;
        public final BigDecimal High;
        public final BigDecimal Low;
        public final BigDecimal Volume;
        public final BigDecimal Last;
        public final BigDecimal BaseVolume;
        public final LocalDateTime TimeStamp;
        public final BigDecimal Bid;
        public final BigDecimal Ask;
        public final Integer OpenBuyOrders;
        public final Integer OpenSellOrders;
        public final BigDecimal PrevDay;
        public final LocalDateTime Created;

        /**
         * Placeholder for a market with no data yet: every price and volume is zero, both order
         * counts are 0, and each time field gets its own Util.getDateTime() call.
         */
        public Summary(String marketName) {
            this(marketName, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, Util.getDateTime(), BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, BigDecimal.ZERO, Util.getDateTime());
        }

        public Summary(String marketName, BigDecimal high, BigDecimal low, BigDecimal volume, BigDecimal last, BigDecimal baseVolume, LocalDateTime timeStamp, BigDecimal bid, BigDecimal ask, Integer openBuyOrders, Integer openSellOrders, BigDecimal prevDay, LocalDateTime created) {
            MarketName = marketName;
            High = high;
            Low = low;
            Volume = volume;
            Last = last;
            BaseVolume = baseVolume;
            TimeStamp = timeStamp;
            Bid = bid;
            Ask = ask;
            OpenBuyOrders = openBuyOrders;
            OpenSellOrders = openSellOrders;
            PrevDay = prevDay;
            Created = created;
        }
    }

    /**
     * Unlike Summary, fields are mutable and uninitialised, so a new Market starts with IsActive
     * false and MinTradeSize null.
     */
    public static class Market {
        public boolean IsActive;
        public BigDecimal MinTradeSize;
    }
}
