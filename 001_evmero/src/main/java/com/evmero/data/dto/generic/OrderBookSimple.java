/*
 * Serializable order book of one symbol with ask and bid lists. It also has convertItem, which
 * maps simple levels to OrderBookItem price and quantity pairs.
 */
package com.evmero.data.dto.generic;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class OrderBookSimple implements Serializable {
    private final String symbol;
    private final List<OrderBookSimpleItem> asks;
    private final List<OrderBookSimpleItem> bids;

    public OrderBookSimple(String symbol, List<OrderBookSimpleItem> asks, List<OrderBookSimpleItem> bids) {
        this.symbol = symbol;
        this.asks = asks;
        this.bids = bids;
    }

    public static List<OrderBookItem> convertItem(List<OrderBookSimpleItem> items) {
        // The side of each level is dropped. An empty list gives an empty list, and a null list
        // throws.
        return items.stream().map(e -> new OrderBookItem(e.getPrice(), e.getQuantity())).collect(Collectors.toList());
    }
}
