/*
 * Reports the outcome of placing an order: order number, error text, unfilled amount, resulting
 * trades and whether the order is done, plus a free-form state set through Lombok. Three paths
 * build it: the Jackson creator, a no-argument constructor with neutral defaults, and explicit
 * constructors in which the four-argument form marks the order done.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderResult implements Serializable {
    private String orderNumber;
    private String error;
    private BigDecimal amountUnfilled;
    private List<TradeHistory> resultingTrades;
    private boolean done = false;
    @Getter @Setter private String state;

    /**
     * Of the JSON fields only OrderId is stored, as orderNumber; error, amountUnfilled and
     * resultingTrades stay null and done stays false.
     */
    @JsonCreator
    public OrderResult(@JsonProperty("OrderId") String OrderId, @JsonProperty("MarketName") String MarketName,
                       @JsonProperty("MarketCurrency") String MarketCurrency, @JsonProperty("BuyOrSell") String BuyOrSell,
                       @JsonProperty("OrderType") String OrderType, @JsonProperty("Quantity") BigDecimal Quantity,
                       @JsonProperty("Rate") BigDecimal Rate) {
        this.orderNumber = OrderId;
    }

    /**
     * Callers can read this result without null checks: order "0", empty error, zero unfilled
     * amount and an empty immutable trade list.
     */
    public OrderResult() {
        orderNumber = "0";
        error = "";
        amountUnfilled = BigDecimal.ZERO;
        resultingTrades = Collections.emptyList();
    }

    /**
     * Shorthand that reports the order as done; the five-argument form is needed to report an
     * order still open.
     */
    public OrderResult(String orderNumber, List<TradeHistory> resultingTrades, BigDecimal amountUnfilled, String error) {
        this(orderNumber, resultingTrades, amountUnfilled, error, true);
    }

    public OrderResult(String orderNumber, List<TradeHistory> resultingTrades, BigDecimal amountUnfilled, String error, boolean done) {
        this.orderNumber = orderNumber;
        this.amountUnfilled = amountUnfilled;
        this.resultingTrades = resultingTrades;
        this.error = error;
        this.done = done;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getError() {
        return error;
    }

    public BigDecimal getAmountUnfilled() {
        return amountUnfilled;
    }

    public List<TradeHistory> getResultingTrades() {
        return resultingTrades;
    }

    public boolean isDone() {
        return done;
    }
}
