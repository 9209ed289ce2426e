/*
 * Bundles a sequence id with one bid and one ask OrderBookItem in a mutable holder; the
 * no-argument constructor leaves all three null.
 */
package com.evmero.exchange.newstyle.kucoinfutures.dto;

import com.evmero.data.dto.generic.OrderBookItem;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OrderChangesHolder {
    Long sequenceId;
    OrderBookItem bids;
    OrderBookItem asks;

    public OrderChangesHolder(Long sequenceId, OrderBookItem bids, OrderBookItem asks) {
        this.sequenceId = sequenceId;
        this.bids = bids;
        this.asks = asks;
    }

    public OrderChangesHolder() {
    }
}
