/*
 * Represents one executed trade: time, rate, amount, total, fee, order number and side, with
 * optional margin details (leverage, mark and liquidation price, cross-margin and pending flags)
 * and a trade id filled in through setters. Jackson builds it through the annotated constructor,
 * which zeroes missing numbers and normalizes the side. The date field carries
 * Util.MyDateDeserializer for Jackson, and toString writes it through LocalDateTimeAdapter.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evmero.data.utils.LocalDateTimeAdapter;
import com.evmero.data.utils.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TradeHistory implements Serializable {
    @JsonDeserialize(using = Util.MyDateDeserializer.class)
    private final LocalDateTime date;
    private BigDecimal rate;
    private final BigDecimal amount;
    private BigDecimal total;
    private final BigDecimal fee;
    /**
     * Mutable through setOrderNumber, so the order number can be assigned after the trade has been
     * parsed.
     */
    private String orderNumber;
    private final String type;
    /**
     * Has no JSON mapping and stays null unless setLeverage is called.
     */
    private BigDecimal leverage;
    @Getter @Setter private String tradeId;
    @Getter @Setter private boolean crossMargin;
    @Getter @Setter private BigDecimal markPrice;
    @Getter @Setter private BigDecimal liqPrice;
    @Getter @Setter private boolean pendingOrder;

    @JsonCreator
    public TradeHistory(@JsonProperty(value ="time") LocalDateTime date,
                        @JsonProperty(value = "price", defaultValue = "0") BigDecimal rate,
                        @JsonProperty(value ="qty", defaultValue = "0") BigDecimal amount,
                        @JsonProperty(value ="total", defaultValue = "0") BigDecimal total,
                        @JsonProperty(value ="fee", defaultValue = "0") BigDecimal fee,
                        @JsonProperty(value = "orderNumber") String orderNumber,
                        @JsonProperty(value ="type") String type) {

        this.date = date;
        // Missing price, qty, total or fee become zero, so these getters return non-null values
        // right after construction; setRate and setTotal can replace them later.
        this.rate = rate == null ? BigDecimal.ZERO : rate;
        this.amount = amount == null ? BigDecimal.ZERO : amount;
        this.total = total == null ? BigDecimal.ZERO : total;
        this.fee = fee == null ? BigDecimal.ZERO : fee;

        this.orderNumber = orderNumber;
        // The side is normalized by case-insensitive substring match: "BUY", "buy_limit" or
        // "MarginBuy" become "buy" and "Sell" becomes "sell". Only the exact word "unknown" is
        // kept, and anything else throws a RuntimeException that aborts deserialization. Buy is
        // tested first, so a string containing both words counts as buy; a null type throws
        // NullPointerException here.
        if (type.toLowerCase().contains("buy")) {
            this.type = "buy";
        } else if (type.toLowerCase().contains("sell")) {
            this.type = "sell";
        } else if (type.equalsIgnoreCase("unknown")) {
            this.type = "unknown";
        } else {
            throw new RuntimeException("unknown type");
        }
    }

    public LocalDateTime getDate() {
        return date;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getLeverage() {
        return leverage;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public void setLeverage(BigDecimal leverage) {
        this.leverage = leverage;
    }

    @Override
    public String toString() {
        return getGson().toJson(this);
    }

    /**
     * Registers LocalDateTimeAdapter so that date is written by it in toString. A new Gson
     * instance is built on every call.
     */
    private Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter());
        return gsonBuilder.create();
    }
}
