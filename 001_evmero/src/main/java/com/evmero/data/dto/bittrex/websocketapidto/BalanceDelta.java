/*
 * Jackson model of a balance change with its sequence number. The creator accepts Nonce and Delta
 * as well as the short and lowercase aliases, so one class reads several message shapes.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BalanceDelta {

    @Getter
    private final int nonce;

    @Getter
    private final Balance balance;

    /**
     * A missing sequence reads as 0, because nonce is a primitive int.
     */
    @JsonCreator
    public BalanceDelta(@JsonProperty("Nonce") @JsonAlias({"N", "sequence"}) int nonce,
                        @JsonProperty("Delta") @JsonAlias({"d", "delta"}) Balance balance) {
        this.nonce = nonce;
        this.balance = balance;
    }
}
