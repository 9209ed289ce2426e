/*
 * Immutable, serializable holder for an order cancellation outcome: an integer success flag, an
 * amount and a message.
 */
package com.evmero.data.dto.poloniex;

import java.io.Serializable;
import java.math.BigDecimal;

public class PoloniexCancelOrderResult implements Serializable {
    public final int success;
    public final BigDecimal amount;
    public final String message;

    public PoloniexCancelOrderResult(int success, BigDecimal amount, String message) {
        this.success = success;
        this.amount = amount;
        this.message = message;
    }
}
