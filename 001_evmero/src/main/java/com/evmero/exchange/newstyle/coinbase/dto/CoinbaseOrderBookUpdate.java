/*
 * Incremental order book message holding a product identifier and its list of change entries,
 * bound by Jackson and usable as an IOrderBook.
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
public class CoinbaseOrderBookUpdate implements IOrderBook {
    private String product_id;
    private List<CoinbaseOrderBookItemUpdate> changes;
}
