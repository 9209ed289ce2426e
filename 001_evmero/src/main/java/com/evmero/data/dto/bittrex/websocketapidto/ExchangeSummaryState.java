/*
 * Immutable snapshot of market summaries tagged with a nonce, built by Jackson through the
 * annotated constructor. The constructor accepts long or short keys: Nonce or N for the nonce, and
 * s, Summaries or D for the array.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

public class ExchangeSummaryState {

    @Getter
    private final long nonce;

    @Getter
    private final MarketSummary[] marketSummaries;

    @JsonCreator
    public ExchangeSummaryState(
            @JsonProperty("Nonce") @JsonAlias("N") long nonce,
            @JsonProperty("s") @JsonAlias({"Summaries", "D"}) MarketSummary[] marketSummaries)
    {
        this.nonce = nonce;
        this.marketSummaries = marketSummaries;
    }

}
