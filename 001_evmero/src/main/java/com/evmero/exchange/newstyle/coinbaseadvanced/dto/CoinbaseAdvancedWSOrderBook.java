/*
 * Carries an order book update for one product, with lists of ask and bid level updates. Jackson
 * fills it through Lombok setters and skips any unknown keys.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An order book update for a product.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseAdvancedWSOrderBook implements IOrderBook {
    private String product_id;
    private List<CoinbaseAdvancedOrderBookItemUpdate> asks;
    private List<CoinbaseAdvancedOrderBookItemUpdate> bids;

    /**
     * Jackson needs this no-argument constructor to create the object before calling setters.
     */
    public CoinbaseAdvancedWSOrderBook(){}

    /**
     * The given lists are stored by reference and not copied. The symbol is stored as product_id.
     */
    public CoinbaseAdvancedWSOrderBook(String symbol, List<CoinbaseAdvancedOrderBookItemUpdate> asks, List<CoinbaseAdvancedOrderBookItemUpdate> bids) {
        this.product_id = symbol;
        this.asks = asks;
        this.bids = bids;
    }


}
