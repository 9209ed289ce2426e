/*
 * Envelope type whose result is one HuobiWebSocketTicker kline tick.
 */
package com.evmero.exchange.oldstyle.huobi.dto.marketdata.results;

import com.evmero.exchange.oldstyle.huobi.dto.HuobiResponse;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiWebSocketTicker;

public class HuobiWebSocketTickerResponse extends HuobiResponse<HuobiWebSocketTicker> {
}
