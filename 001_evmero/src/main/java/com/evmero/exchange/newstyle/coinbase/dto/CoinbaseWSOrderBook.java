/*
 * Order book message for one product read from a websocket feed, holding lists of ask and bid
 * updates and a text time, exposed through IOrderBook; unknown JSON fields are skipped.
 */
package com.evmero.exchange.newstyle.coinbase.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseWSOrderBook implements IOrderBook {

    private String product_id;
    private String time;
    private List<CoinbaseOrderBookItemUpdate> asks;
    private List<CoinbaseOrderBookItemUpdate> bids;

    /**
     * The no-argument constructor lets Jackson create the object before filling fields through the
     * setters.
     */
    public CoinbaseWSOrderBook() {}

    public CoinbaseWSOrderBook(String product_id, String time,
                               List<CoinbaseOrderBookItemUpdate> asks, List<CoinbaseOrderBookItemUpdate> bids) {

        this.product_id = product_id;
        this.time = time;
        // The lists are stored as given, not copied.
        this.asks = asks;
        this.bids = bids;
    }
}
