/*
 * Pairs an order id with its trade records, bound from JSON with unknown keys ignored.
 */
package com.evmero.exchange.newstyle.kraken.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KrakenTradeHistoryHolder {

    private String order_id;
    /**
     * Starts empty rather than null; a copy-on-write list copies its backing array on each write.
     */
    private List<KrakenTradeHistory> trade_list = new CopyOnWriteArrayList<>();

}
