/*
 * Holds one order's fields as Jackson reads them from JSON, with Lombok generating accessors,
 * equals, hashCode and toString.
 */
package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra response fields
 * don't break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BybitOrderV3 {
    private double userId;
    private String symbol;
    private String side;
    private String orderType;
    private double price;
    private double qty;
    private String timeInForce;
    private String orderStatus;
    private String lastExecTime;
    private double lastExecPrice;
    private double leavesQty;
    private double leavesValue;
    private double cumExecQty;
    private double cumExecValue;
    private double cumExecFee;
    private String rejectReason;
    private String orderLinkId;
    /**
     * createdAt and updatedAt stay unparsed strings, while createdTime is read as a long.
     */
    private String createdAt;
    private long createdTime;
    private String updatedAt;
    private String orderId;
}
