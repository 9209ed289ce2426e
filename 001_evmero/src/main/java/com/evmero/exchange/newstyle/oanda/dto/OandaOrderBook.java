/*
 * Represents a full order book as bid and ask lists of generic OrderBookItem, bound from JSON and
 * usable wherever an IOrderBook is expected.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.dto.generic.OrderBookItem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class OandaOrderBook implements IOrderBook {
    private List<OrderBookItem> bids;
    private List<OrderBookItem> asks;
}
