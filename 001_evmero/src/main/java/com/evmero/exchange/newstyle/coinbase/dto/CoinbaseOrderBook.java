/*
 * Order book snapshot with bid and ask lists of OrderBookItem, usable as an IOrderBook; Jackson
 * fills it through setters and ignores unknown fields.
 */
package com.evmero.exchange.newstyle.coinbase.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.dto.generic.OrderBookItem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseOrderBook implements IOrderBook {
    private List<OrderBookItem> bids;
    private List<OrderBookItem> asks;
}
