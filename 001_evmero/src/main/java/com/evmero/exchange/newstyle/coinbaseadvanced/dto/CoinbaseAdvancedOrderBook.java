/*
 * Order book snapshot holding bid and ask lists of OrderBookItem, exposed through IOrderBook with
 * lombok accessors; Jackson skips unknown JSON fields.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.dto.generic.OrderBookItem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseAdvancedOrderBook implements IOrderBook {
    private List<OrderBookItem> bids;
    private List<OrderBookItem> asks;
}
