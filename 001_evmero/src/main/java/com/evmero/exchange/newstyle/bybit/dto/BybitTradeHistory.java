/*
 * Holds one trade-execution record as a mutable bean. Lombok's @Data generates the accessors,
 * equals, hashCode and toString, and Jackson fills the fields by name while skipping any JSON
 * property that has no matching field.
 */
package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings({"CanBeFinal", "SpellCheckingInspection", "unused"})
public class BybitTradeHistory {
    private String symbol;
    private String orderId;
    private String orderLinkId;
    private String side;
    // Numeric fields are primitives, so a JSON property that is absent leaves them at 0 rather
    // than null.
    private double orderPrice;
    private double orderQty;
    private double leavesQty;
    private String orderType;
    private String stopOrderType;
    private double execFee;
    private String execId;
    private double execPrice;
    private double execQty;
    private String execType;
    private double execValue;
    private long execTime;
    private boolean isMaker;
    private double feeRate;
    private String tradeIv;
    private String markIv;
    private double markPrice;
    private double indexPrice;
    private double underlyingPrice;
    private String blockTradeId;
    private double closedSize;
}
