package com.evmero.exchange.oldstyle.huobi.dto.trade.params;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Open-order query: symbol such as "btcusdt" ("" for every symbol), side and page size. */
@Getter
@AllArgsConstructor
public class HuobiOpenOrdersParams {
    private final String symbol;
    private final String side;
    private final int size;
}
