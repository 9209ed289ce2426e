/*
 * Time-in-force codes; the two constants are longer aliases for GTC and IOC.
 */
package com.evmero.data.dto.binancecore.datatype;

public enum BinanceTimeInForce {
    GTC,
    IOC,
    FOK,
    GTX;

    public static final BinanceTimeInForce GOOD_TILL_CANCELLED = GTC;
    public static final BinanceTimeInForce IMMEDIATE_OR_CANCEL = IOC;
}
