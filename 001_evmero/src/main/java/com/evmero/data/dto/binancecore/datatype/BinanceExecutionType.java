/*
 * Six execution type constants; valueOf throws IllegalArgumentException for any other name.
 */
package com.evmero.data.dto.binancecore.datatype;

public enum BinanceExecutionType {
    NEW,
    CANCELED,
    REPLACED,
    REJECTED,
    TRADE,
    EXPIRED
}
