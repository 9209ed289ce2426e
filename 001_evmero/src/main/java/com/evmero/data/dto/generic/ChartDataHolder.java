/*
 * Holder that Jackson builds by reading the symbol from JSON key "s" and its candle data from key
 * "k". Unknown keys are ignored, so extra fields in the message do not stop deserialization.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartDataHolder implements Serializable {

    @Getter private String symbol;
    @Getter private ChartData chartData;

    @JsonCreator
    public ChartDataHolder(@JsonProperty("s") String symbol, @JsonProperty("k") ChartData chartData) {
        this.symbol = symbol;
        this.chartData = chartData;
    }
}
