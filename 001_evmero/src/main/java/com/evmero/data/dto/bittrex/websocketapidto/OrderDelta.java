/*
 * Order change message with a sequence number, a change type and the order. It is read through a
 * Jackson creator that takes both the long keys and the short or lowercase aliases.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * type follows enums.OrderType: 0 open, 1 partial, 2 filled, 3 cancelled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderDelta {

    @Getter
    private final int nonce;

    @Getter
    private final int type;

    @Getter
    private final Order order;

    @JsonCreator
    public OrderDelta(@JsonProperty("Nonce") @JsonAlias({"N", "sequence"}) int nonce,
                      @JsonProperty("Type") @JsonAlias("TY") int type,
                      @JsonProperty("Order") @JsonAlias({"o", "delta"}) Order order) {
        this.nonce = nonce;
        this.type = type;
        this.order = order;
    }
}
