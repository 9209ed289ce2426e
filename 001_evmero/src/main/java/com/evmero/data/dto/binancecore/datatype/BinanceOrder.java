/*
 * Holds one order as returned by the API. Lombok's @Data adds accessors, equals and hashCode, and
 * the public fields can also be set directly.
 */
package com.evmero.data.dto.binancecore.datatype;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class BinanceOrder {

    public String symbol;
    public Long orderId;
    public String clientOrderId;
    public BigDecimal price;
    public BigDecimal origQty;
    public BigDecimal executedQty;
    public BinanceOrderStatus status;
    public BinanceTimeInForce timeInForce;
    public BinanceOrderType type;
    public BinanceOrderSide side;
    public BinancePositionSide positionSide;
    public Long time;
    public Long updateTime;
    public Long transactTime;
}
