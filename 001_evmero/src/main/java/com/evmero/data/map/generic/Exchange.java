package com.evmero.data.map.generic;

//lists whatever exchanges that we support
public enum Exchange {
    /**
     * Lookups by name through valueOf must match these identifiers exactly.
     */
    POLONIEX,
    BITTREX,
    BINANCE,
    BINANCEDEX,
    KUCOIN,
    HUOBI,
    BITMEX,
}
