/*
 * Holds the identifier returned for a placed order. Jackson fills it from the lowercase JSON key
 * uuid via the annotated constructor, while the no-argument constructor leaves it null.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

public class BittrexOrderResult {

    @Getter
    private String Uuid;

    @JsonCreator
    public BittrexOrderResult(@JsonProperty("uuid") String Uuid){
        this.Uuid = Uuid;
    }

    public BittrexOrderResult() {
    }
}
