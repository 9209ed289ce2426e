/*
 * A Jackson creator reads the stream name and the nested data object as a Ticker, and other keys
 * are ignored.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;

/**
 * Envelope of a named ticker stream message, with the ticker under "data".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TickerDataStream implements Serializable {

    @Getter private final String stream;
    /**
     * A message without data leaves ticker null.
     */
    @Getter private Ticker ticker;

    @JsonCreator
    public TickerDataStream(@JsonProperty("stream") String stream, @JsonProperty("data") Ticker ticker) {
        this.stream = stream;
        this.ticker = ticker;
    }
}
