/*
 * Names three position sides as plain constants: BOTH, LONG and SHORT.
 */
package com.evmero.data.dto.binancecore.datatype;

public enum BinancePositionSide {
    BOTH,
    LONG,
    SHORT
}
