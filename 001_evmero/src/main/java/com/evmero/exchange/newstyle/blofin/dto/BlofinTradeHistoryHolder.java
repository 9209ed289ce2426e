/*
 * Holds an order_id string with a list of BlofinTradeHistory entries, filled from JSON with
 * unknown fields ignored.
 */
package com.evmero.exchange.newstyle.blofin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlofinTradeHistoryHolder {
    private String order_id;
    /**
     * Begins empty, so JSON without trade_list leaves an empty list, not null.
     */
    private List<BlofinTradeHistory> trade_list = new CopyOnWriteArrayList<>();
}
