/*
 * Envelope type whose result is the list of HuobiTickersData rows.
 */
package com.evmero.exchange.oldstyle.huobi.dto.marketdata.results;

import com.evmero.exchange.oldstyle.huobi.dto.HuobiResponse;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiTickersData;

import java.util.List;

public class HuobiTickersResponse extends HuobiResponse<List<HuobiTickersData>> {
}
