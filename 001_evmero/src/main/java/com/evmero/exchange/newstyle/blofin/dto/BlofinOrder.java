/*
 * Holds one order record that Jackson fills from JSON, with Lombok generating accessors, equals,
 * hashCode and toString; JSON properties without a matching field are skipped instead of failing.
 */
package com.evmero.exchange.newstyle.blofin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlofinOrder {

    private String orderId;
    private String clientOrderId;
    private String instId;
    private String marginMode;
    private String positionSide;
    private String side;
    private String orderType;
    /**
     * BigDecimal keeps decimal amounts exact, with no binary floating-point rounding.
     */
    private BigDecimal price;
    private BigDecimal size;
    private String reduceOnly;
    /**
     * A primitive int, so an absent leverage reads as 0, not null.
     */
    private int leverage;
    private String state;
    private BigDecimal filledSize;
    private BigDecimal averagePrice;
    private BigDecimal fee;
    private BigDecimal pnl;
    /**
     * Primitive long, like updateTime, so an absent timestamp reads as 0.
     */
    private long createTime;
    private long updateTime;
    private String orderCategory;
    private BigDecimal tpTriggerPrice;
    private BigDecimal tpOrderPrice;
    private BigDecimal slTriggerPrice;
    private BigDecimal slOrderPrice;
    private String cancelSource;
    private String cancelSourceReason;
    private String algoClientOrderId;
    private String algoId;
    private String brokerId;
}
