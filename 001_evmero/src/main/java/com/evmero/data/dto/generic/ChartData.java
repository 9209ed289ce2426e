/*
 * Represents one candle with its time, OHLC prices, base and quote volume, and an optional stream
 * name. The Jackson creator lets payloads from several feeds map onto the same fields through
 * aliases. The second constructor builds candles in code and turns null prices or volumes into
 * 0.0.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Internal data
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartData implements Serializable {

    private Long date;
    private Double high;
    private Double low;
    private Double open;
    private Double close;
    private Double volume;
    private Double quoteVolume;
    private String stream;

    // Constructor for External Serialization
    @JsonCreator
    public ChartData(@JsonProperty("date") @JsonAlias({"T", "t", "open_time", "start"}) long date,
                     @JsonProperty("high") @JsonAlias({"H", "h"}) double high,
                     @JsonProperty("low") @JsonAlias({"L", "l"}) double low,
                     @JsonProperty("open") @JsonAlias({"O", "o"}) double open,
                     @JsonProperty("close") @JsonAlias({"C", "c"}) double close,
                     @JsonProperty("volume") @JsonAlias({"BV", "q"}) double volume,
                     @JsonProperty("quoteVolume") @JsonAlias({"V", "v", "turnover"}) double quoteVolume,
                     @JsonProperty("stream") String stream) {
        // The creator parameters are primitives, so under Jackson's default settings a missing
        // field arrives as 0 rather than null. Note that BV maps to volume, while V and v map to
        // quoteVolume.
        this.date = date;
        this.high = high;
        this.low = low;
        this.open = open;
        this.close = close;
        this.volume = volume;
        this.quoteVolume = quoteVolume;
        this.stream = stream;
    }

    // Generic Constructor
    public ChartData(long date, Double high, Double low, Double open, Double close, Double volume, Double quoteVolume) {
        // stream is left null here, and date is a primitive, so it cannot be null.
        this.date = date;
        this.high = high == null ? 0.0 : high;
        this.low = low == null ? 0.0 : low;
        this.open = open == null ? 0.0 : open;
        this.close = close == null ? 0.0 : close;
        this.volume = volume == null ? 0.0 : volume;
        this.quoteVolume = quoteVolume == null ? 0.0 : quoteVolume;
    }
}
