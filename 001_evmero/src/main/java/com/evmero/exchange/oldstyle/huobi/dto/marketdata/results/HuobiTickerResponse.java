/*
 * Envelope type that binds the response result to a HuobiTicker.
 */
package com.evmero.exchange.oldstyle.huobi.dto.marketdata.results;

import com.evmero.exchange.oldstyle.huobi.dto.HuobiResponse;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiTicker;

public class HuobiTickerResponse extends HuobiResponse<HuobiTicker> {
}
