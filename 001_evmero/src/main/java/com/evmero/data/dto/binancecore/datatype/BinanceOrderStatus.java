/*
 * Seven order status constants; valueOf needs an exact, case-sensitive name match.
 */
package com.evmero.data.dto.binancecore.datatype;

public enum BinanceOrderStatus {
    NEW,
    PARTIALLY_FILLED,
    FILLED,
    CANCELED,
    PENDING_CANCEL,
    REJECTED,
    EXPIRED
}
