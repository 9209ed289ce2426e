/*
 * Carries one order book message with product id, time string and separate ask and bid update
 * lists, so it can be passed wherever an IOrderBook is expected.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaWSOrderBook implements IOrderBook {
    private String product_id;
    private String time;
    private List<OandaOrderBookItemUpdate> asks;
    private List<OandaOrderBookItemUpdate> bids;

    /**
     * Jackson needs this no-argument constructor to create the object before filling it through
     * the Lombok setters.
     */
    public OandaWSOrderBook() {
    }

    public OandaWSOrderBook(String product_id, String time, List<OandaOrderBookItemUpdate> asks, List<OandaOrderBookItemUpdate> bids) {
        this.product_id = product_id;
        this.time = time;
        // The lists are stored as passed, so later changes the caller makes to them show through.
        this.asks = asks;
        this.bids = bids;
    }
}
