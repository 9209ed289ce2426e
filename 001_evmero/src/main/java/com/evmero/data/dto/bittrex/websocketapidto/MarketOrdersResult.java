/*
 * Order book reply that Jackson reads into two arrays: buys from bid or buy, and sells from ask or
 * sell.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Order book: buys are the bid side, sells the ask side.
 */
public class MarketOrdersResult {

    @Getter
    private final MarketOrder[] buys;

    @Getter
    private final MarketOrder[] sells;

    @JsonCreator
    public MarketOrdersResult(@JsonProperty("bid") @JsonAlias("buy") MarketOrder[] buys,
                              @JsonProperty("ask") @JsonAlias("sell") MarketOrder[] sells) {
        this.buys = buys;
        this.sells = sells;
    }
}
