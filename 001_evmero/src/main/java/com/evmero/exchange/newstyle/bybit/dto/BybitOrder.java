/*
 * Holds one order's fields as Jackson reads them from JSON, with Lombok generating accessors,
 * equals, hashCode and toString.
 */
package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BybitOrder {
    private String symbol;
    private String side;
    private String orderType;
    private String stopOrderType;
    /**
     * Primitive numeric fields read 0 when the JSON omits them, so an absent price can't be told
     * from a zero one.
     */
    private double price;
    private double avgPrice;
    private double qty;
    private String timeInForce;
    private String orderStatus;
    private double leavesQty;
    private double leavesValue;
    private double cumExecQty;
    private double cumExecValue;
    private double cumExecFee;
    private long createdTime;
    private long updatedTime;
    private String orderId;
    private String orderLinkId;
    private boolean reduceOnly;
}
