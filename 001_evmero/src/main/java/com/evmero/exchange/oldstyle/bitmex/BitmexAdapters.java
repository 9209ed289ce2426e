/*
 * Converts Bitmex order rows into XChange order books and limit orders, mostly by delegating to
 * the XChange Bitmex adapters. Public book rows go through adaptDepth into a BitmexDepth, then
 * through adaptOrderBook, where each side becomes a list of limit orders. Private orders are
 * mapped field by field into limit orders. Currency pairs come from cutting the symbol after its
 * third character.
 */
package com.evmero.exchange.oldstyle.bitmex;

import com.evmero.data.core.dto.marketdata.OrderBook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.knowm.xchange.bitmex.dto.marketdata.BitmexDepth;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexPrivateOrder;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexPublicOrder;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexPublicOrderList;
import org.knowm.xchange.bitmex.dto.trade.BitmexSide;
import org.knowm.xchange.currency.CurrencyPair;
import org.knowm.xchange.dto.Order;
import org.knowm.xchange.dto.trade.LimitOrder;

/** Bitmex rows to order books and orders; symbols such as XBTUSD split into XBT/USD. */
public class BitmexAdapters {

    public static CurrencyPair translateBitmexCurrencyPair(String symbol) {
        // Splits after three characters: "XBTUSD" gives XBT/USD and "ETHUSDT" gives ETH/USDT. A
        // symbol shorter than three characters throws StringIndexOutOfBoundsException.
        return new CurrencyPair(symbol.substring(0, 3), symbol.substring(3));
    }

    public static BitmexDepth adaptDepth(List<BitmexPublicOrder> orders) {
        // The XChange adapter takes a BitmexPublicOrderList, so the rows are copied into one.
        BitmexPublicOrderList list = new BitmexPublicOrderList();
        list.addAll(orders);
        return org.knowm.xchange.bitmex.BitmexAdapters.adaptDepth(list);
    }

    public static OrderBook adaptOrderBook(BitmexDepth depth, CurrencyPair currencyPair) {
        List<LimitOrder> asks = new ArrayList<>();
        List<LimitOrder> bids = new ArrayList<>();
        depth.getAsks().forEach(o -> asks.add(adaptOrder(o, Order.OrderType.ASK, currencyPair)));
        depth.getBids().forEach(o -> bids.add(adaptOrder(o, Order.OrderType.BID, currencyPair)));
        // The book's timestamp is the local time of conversion, not a time taken from the
        // exchange.
        return new OrderBook(new Date(), asks, bids);
    }

    public static LimitOrder adaptOrder(BitmexPublicOrder order, Order.OrderType orderType, CurrencyPair currencyPair) {
        return org.knowm.xchange.bitmex.BitmexAdapters.adaptOrder(order, orderType, currencyPair);
    }

    public static List<LimitOrder> adaptPrivateOrdersToLimitOrders(List<BitmexPrivateOrder> orders) {
        List<LimitOrder> result = new ArrayList<>();
        for (BitmexPrivateOrder o : orders) {
            // BUY maps to BID; every other side, null included, maps to ASK.
            Order.OrderType type = o.getSide() == BitmexSide.BUY ? Order.OrderType.BID : Order.OrderType.ASK;
            // Argument order of LimitOrder: volume as the original amount, pair from the symbol,
            // id, timestamp, limit price, average fill price, filled quantity, no fee, then the
            // adapted status only when Bitmex gave one.
            result.add(new LimitOrder(type, o.getVolume(), translateBitmexCurrencyPair(o.getSymbol()), o.getId(), o.getTimestamp(),
                    o.getPrice(), o.getAvgPx(), o.getCumQty(), null,
                    o.getOrderStatus() == null ? null : org.knowm.xchange.bitmex.BitmexAdapters.adaptOrderStatus(o.getOrderStatus())));
        }
        return result;
    }
}
