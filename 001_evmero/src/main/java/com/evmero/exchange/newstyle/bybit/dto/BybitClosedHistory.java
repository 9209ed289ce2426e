package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BybitClosedHistory {
    private String symbol;
    private String orderId;
    private String side;
    private double qty;
    private double closedSize;
    private double avgEntryPrice;
    private double avgExitPrice;
    private double closedPnl;
    private double leverage;
    private long createdTime;
    private long updatedTime;
}
