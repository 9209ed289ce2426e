/*
 * Groups the trade records read from JSON for one order id.
 */
package com.evmero.exchange.newstyle.krakenfutures.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KrakenFuturesTradeHistoryHolder {
    private String order_id;
    /**
     * Starts as an empty copy-on-write list, so iteration is not disturbed by concurrent
     * additions.
     */
    private List<KrakenFuturesTradeHistory> trade_list = new CopyOnWriteArrayList<>();
}
