/*
 * One account trade with its commission and realized profit. isBuyer and isMaker are primitives,
 * so they read false rather than null when absent.
 */
package com.evmero.data.dto.binancecore.datatype;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class BinanceTrade {

    public Long id;
    public Long orderId;
    public String symbol;
    public BigDecimal price;
    public BigDecimal qty;
    public BigDecimal commission;
    public String commissionAsset;
    public BigDecimal realizedPnl;
    public Long time;
    public boolean isBuyer;
    public boolean isMaker;
    public String side;
    public BinancePositionSide positionSide;
}
