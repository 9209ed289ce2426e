package com.evmero.data.core.dto.marketdata;

import java.util.Date;
import java.util.List;

import lombok.Getter;

import org.knowm.xchange.dto.trade.LimitOrder;

/**
 * An order book snapshot of limit orders that can be kept in PublicAPIClient.orderBookMap.
 */
@Getter
public class OrderBook implements IOrderBook {

    private final Date timeStamp;
    private final List<LimitOrder> asks;
    private final List<LimitOrder> bids;

    public OrderBook(Date timeStamp, List<LimitOrder> asks, List<LimitOrder> bids) {
        this.timeStamp = timeStamp;
        this.asks = asks;
        this.bids = bids;
    }
}
