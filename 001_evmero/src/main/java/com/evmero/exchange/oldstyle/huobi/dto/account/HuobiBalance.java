/*
 * Immutable Huobi account balance: id, state, type and the list of balance records.
 */
package com.evmero.exchange.oldstyle.huobi.dto.account;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

import org.knowm.xchange.huobi.dto.account.HuobiBalanceRecord;

@Getter
public class HuobiBalance {
    private final long id;
    private final String state;
    private final String type;
    private final List<HuobiBalanceRecord> list;

    /**
     * Jackson builds the object through this constructor from the named JSON properties.
     */
    public HuobiBalance(@JsonProperty("id") long id,
                        @JsonProperty("state") String state,
                        @JsonProperty("type") String type,
                        @JsonProperty("list") List<HuobiBalanceRecord> list) {
        this.id = id;
        this.state = state;
        this.type = type;
        this.list = list;
    }
}
