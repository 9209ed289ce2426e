/*
 * Immutable, serializable price level of an order book; OrderBookSimple.convertItem keeps only its
 * price and quantity.
 */
package com.evmero.data.dto.generic;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;

/**
 * One price level; side is "buy" or "sell".
 */
@Getter
public class OrderBookSimpleItem implements Serializable {
    private final BigDecimal price;
    private final BigDecimal quantity;
    private final String side;

    public OrderBookSimpleItem(BigDecimal price, BigDecimal quantity, String side) {
        this.price = price;
        this.quantity = quantity;
        this.side = side;
    }
}
