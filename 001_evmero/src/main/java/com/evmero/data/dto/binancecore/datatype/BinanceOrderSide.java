/*
 * Two constants for an order's direction, buying or selling.
 */
package com.evmero.data.dto.binancecore.datatype;

public enum BinanceOrderSide {
    BUY,
    SELL
}
