/*
 * Outer envelope for a combined stream message: Jackson keeps the "stream" name as a string and
 * binds the nested "data" object into a ChartDataHolder, which carries the symbol and candle.
 * Unknown keys are skipped.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartDataStream implements Serializable {

    @Getter private final String stream;
    @Getter private ChartDataHolder chartDataHolder;

    @JsonCreator
    public ChartDataStream(@JsonProperty("stream") String stream, @JsonProperty("data") ChartDataHolder chartDataHolder) {
        this.stream = stream;
        this.chartDataHolder = chartDataHolder;
    }
}
