/*
 * Generic reply envelope bound through a creator. Jackson can only fill result with the right
 * class when the caller supplies the full generic type.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * v2 envelope: success flag, message and result.
 */
@Getter
public class Response<Result> {

    private final boolean success;
    private final String message;
    private final Result result;

    @JsonCreator
    public Response(@JsonProperty("success") boolean success,
                    @JsonProperty("message") String message,
                    @JsonProperty("result") Result result) {
        this.success = success;
        this.message = message;
        this.result = result;
    }
}
