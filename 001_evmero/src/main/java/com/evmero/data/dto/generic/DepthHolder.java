/*
 * Order book update that Jackson reads from single-letter keys: s is the symbol, b the bids, a the
 * asks, and U and u the first and last update ids, along with pu. Fields are set only by the
 * constructor and exposed by getters.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DepthHolder implements Serializable {

    @Getter private String symbol;
    @Getter private List<OrderBookItem> bids;
    @Getter private List<OrderBookItem> asks;
    @Getter private long firstUpdateId;
    @Getter private long lastUpdateId;
    @Getter private long pu;

    /**
     * Missing U, u or pu keys bind as 0 for the long parameters, while a missing b or a leaves
     * that side's list null.
     */
    @JsonCreator
    public DepthHolder(@JsonProperty("s") String symbol, @JsonProperty("U") long firstUpdateId,
                       @JsonProperty("u") long lastUpdateId, @JsonProperty("pu") long pu,
                       @JsonProperty("b") List<OrderBookItem> bids,
                       @JsonProperty("a") List<OrderBookItem> asks) {
        this.symbol = symbol;
        this.bids = bids;
        this.asks = asks;
        this.firstUpdateId = firstUpdateId;
        this.lastUpdateId = lastUpdateId;
        this.pu = pu;
    }
}
