/*
 * Immutable holder for an order placement reply: order number, resulting trades, unfilled amount
 * and error text.
 */
package com.evmero.data.dto.poloniex;

import com.evmero.data.dto.generic.TradeHistory;

import java.math.BigDecimal;
import java.util.List;

/**
 * @noinspection WeakerAccess
 */
public class PoloniexOrderResult {
    public final Long orderNumber;
    public final String error;
    public final BigDecimal amountUnfilled;
    public final List<TradeHistory> resultingTrades;

    /**
     * The arguments come in a different order than the fields are declared, so check callers
     * against this signature.
     */
    public PoloniexOrderResult(Long orderNumber, List<TradeHistory> resultingTrades, BigDecimal amountUnfilled, String error) {
        this.orderNumber = orderNumber;
        this.amountUnfilled = amountUnfilled;
        this.resultingTrades = resultingTrades;
        this.error = error;
    }

}
