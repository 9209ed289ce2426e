/*
 * Jackson target for a Huobi depth snapshot that gathers the JSON level arrays into sorted maps,
 * so callers read prices in book order.
 */
package com.evmero.exchange.oldstyle.huobi.dto.marketdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.Data;

/** Depth levels as price to amount: bids highest first, asks lowest first. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HuobiDepth {
    private long ts;
    /**
     * Reverse order puts the highest bid first, e.g. 101 before 100.
     */
    private SortedMap<BigDecimal, BigDecimal> bids = new TreeMap<>(Comparator.reverseOrder());
    private SortedMap<BigDecimal, BigDecimal> asks = new TreeMap<>();

    /**
     * Each level is read as [price, amount]. A repeated price keeps the later amount, and levels
     * are added to the existing map.
     */
    @JsonProperty("bids")
    private void putBids(List<BigDecimal[]> levels) {
        levels.forEach(level -> bids.put(level[0], level[1]));
    }

    @JsonProperty("asks")
    private void putAsks(List<BigDecimal[]> levels) {
        levels.forEach(level -> asks.put(level[0], level[1]));
    }
}
