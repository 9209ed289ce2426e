/*
 * One price level of an order book, made of a rate, a quantity and an optional side. Jackson
 * builds it through Util.CustomOrderBookDeserializer instead of an annotated constructor, and
 * toString renders it with Gson.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.Gson;
import com.evmero.data.utils.Util;

import java.io.Serializable;
import java.math.BigDecimal;

@JsonIgnoreProperties
@JsonDeserialize(using = Util.CustomOrderBookDeserializer.class)
public class OrderBookItem implements Serializable {
    private final BigDecimal rate;
    private final BigDecimal quantity;
    /**
     * Not final, since only the three-argument constructor assigns it; after the two-argument
     * constructor getSide returns null.
     */
    private String side;

    public OrderBookItem(BigDecimal rate, BigDecimal quantity) {
        this.rate = rate;
        this.quantity = quantity;
    }

    public OrderBookItem(BigDecimal rate, BigDecimal quantity, String side) {
        this(rate, quantity);
        this.side = side;
    }

    public String getSide() {
        return side;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
