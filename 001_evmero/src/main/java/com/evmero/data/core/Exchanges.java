/*
 * Exchange identifiers, with EMPTY as the parse fallback.
 */
package com.evmero.data.core;

public enum Exchanges {
    EMPTY,
    POLONIEX,
    BITTREX,
    BITTREXUS,
    BINANCE,
    BINANCEUS,
    BINANCEFUTURES,
    BINANCEFUTURESCOIN,
    KUCOIN,
    HUOBI,
    HUOBIUS,
    BITMEX,
    BITPANDA,
    BYBIT,
    BYBITFUTURES,
    BYBITSPOT,
    COINBASEPRO,
    OANDA,
    KUCOINFUTURES,
    HUOBIFUTURES,
    HUOBIFUTURESCOIN,
    HUOBIFUTURESISOLATED,
    KRAKENSPOT,
    KRAKENFUTURES,
    KRAKENFUTURESCOIN,
    BLOFINSPOTCOPY,
    BLOFINFUTURES,
    BLOFINFUTURESCOPY,
    BITHUMB;

    /**
     * Matching is exact and case-sensitive, so "binance", an unknown name or null gives EMPTY
     * rather than throwing. A newly added constant can be parsed by its name at once.
     */
    public static Exchanges getEnum(String value) {
        try {
            return valueOf(value);
        } catch (Exception e) {
            return EMPTY;
        }
    }
}
