/*
 * Full order book snapshot for one instrument, with ask and bid levels as OrderBookItem lists,
 * typed as IOrderBook like OrderBookUpdate.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderBook implements IOrderBook {

    private String instrument_code;
    private String time;
    private List<OrderBookItem> asks;
    private List<OrderBookItem> bids;

    /**
     * The no-arg constructor lets Jackson create the object and fill it through setters.
     */
    public OrderBook() {
    }

    /**
     * Stores the given lists by reference, without copying them.
     */
    public OrderBook(String instrument_code, String time, List<OrderBookItem> asks, List<OrderBookItem> bids) {
        this.instrument_code = instrument_code;
        this.time = time;
        this.asks = asks;
        this.bids = bids;
    }

}
