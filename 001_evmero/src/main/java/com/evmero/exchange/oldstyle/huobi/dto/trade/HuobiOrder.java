/*
 * Adapter over the library's HuobiOrder that exposes its fields under this program's getter names.
 */
package com.evmero.exchange.oldstyle.huobi.dto.trade;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;

/** A Huobi order as the trading client reads it: times as epoch milliseconds, 0 when absent. */
@AllArgsConstructor
public class HuobiOrder {
    private final org.knowm.xchange.huobi.dto.trade.HuobiOrder order;

    public long getId() { return order.getId(); }

    /**
     * Returns the same value as getId under a second name.
     */
    public long getOrderID() { return order.getId(); }

    public String getSymbol() { return order.getSymbol(); }

    public String getType() { return order.getType(); }

    public BigDecimal getPrice() { return order.getPrice(); }

    public BigDecimal getAmount() { return order.getAmount(); }

    /**
     * Filled values come from the library's getFieldAmount and getFieldFees.
     */
    public BigDecimal getFilledAmount() { return order.getFieldAmount(); }

    public BigDecimal getFilledFees() { return order.getFieldFees(); }

    public long getCreatedAt() { return millis(order.getCreatedAt()); }

    public long getFinishedAt() { return millis(order.getFinishedAt()); }

    /**
     * A null date gives 0 instead of throwing, so absent times read as 0.
     */
    private static long millis(Date date) {
        return date == null ? 0 : date.getTime();
    }
}
