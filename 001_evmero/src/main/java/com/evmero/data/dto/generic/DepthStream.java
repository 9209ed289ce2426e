/*
 * Envelope for a combined stream depth message: the "stream" name stays a string and the "data"
 * object is bound into a DepthHolder. Unknown keys are ignored.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DepthStream implements Serializable {

    @Getter private final String stream;
    @Getter private DepthHolder depthHolder;

    @JsonCreator
    public DepthStream(@JsonProperty("stream") String stream, @JsonProperty("data") DepthHolder depthHolder) {
        this.stream = stream;
        this.depthHolder = depthHolder;
    }
}
