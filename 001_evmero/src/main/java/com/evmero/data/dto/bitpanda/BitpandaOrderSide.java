/*
 * Gives the two sides of a Bitpanda order: BUY and SELL.
 */
package com.evmero.data.dto.bitpanda;

public enum BitpandaOrderSide {
    BUY,
    SELL
}
