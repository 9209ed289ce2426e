/*
 * Pairs an order id with its trade records for Jackson binding, ignoring unknown JSON properties.
 */
package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BybitTradeHistoryHolder {
    private String order_id;
    /**
     * Starts empty, not null, so callers can iterate it before any binding.
     */
    private List<BybitTradeHistory> trade_list = new CopyOnWriteArrayList<>();
}
