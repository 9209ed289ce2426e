/*
 * Groups an order book snapshot into buy and sell lists of OrderBookItem, each entry parsed by
 * that class's own deserializer. Jackson uses the three-argument constructor, which accepts either
 * buys/sells or bids/asks as keys and chains to the two-argument one before setting lastUpdateId.
 * A holder built directly from two lists keeps lastUpdateId at 0.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderBookItemHolder implements Serializable {
    private final List<OrderBookItem> buys;
    private final List<OrderBookItem> sells;
    /**
     * Not final because only the JSON constructor sets it; as a primitive long it reads 0 whenever
     * it was not supplied.
     */
    private long lastUpdateId;

    public OrderBookItemHolder(List<OrderBookItem> buys, List<OrderBookItem> sells) {
        this.buys = buys;
        this.sells = sells;
    }

    @JsonCreator
    public OrderBookItemHolder(@JsonProperty("lastUpdateId") long lastUpdateId,
                               @JsonProperty("buys") @JsonAlias("bids") List<OrderBookItem> buys,
                               @JsonProperty("sells") @JsonAlias("asks") List<OrderBookItem> sells) {
        this(buys, sells);
        this.lastUpdateId = lastUpdateId;
    }

    public long getLastUpdateId() {
        return lastUpdateId;
    }

    public List<OrderBookItem> getBuys() {
        return buys;
    }

    public List<OrderBookItem> getSells() {
        return sells;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
