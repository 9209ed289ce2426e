/*
 * Holds a batch of changed market summaries, which Jackson reads from the key Deltas or D. Lombok
 * @Data adds accessors, equals, hashCode and toString.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class LiteSummaryDelta {

    private MarketSummary[] deltas;

    @JsonCreator
    public LiteSummaryDelta(
            @JsonProperty("Deltas")
            @JsonAlias("D") MarketSummary[] deltas
            ){
        this.deltas = deltas;
    }
}
