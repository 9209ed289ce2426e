/*
 * Lists the order types, from limit and market to stop and take-profit variants.
 */
package com.evmero.data.dto.binancecore.datatype;

public enum BinanceOrderType {
    LIMIT,
    MARKET,
    LIMIT_MAKER,
    STOP,
    STOP_LOSS_LIMIT,
    STOP_MARKET,
    TAKE_PROFIT_LIMIT,
    TAKE_PROFIT,
    TAKE_PROFIT_MARKET,
}
