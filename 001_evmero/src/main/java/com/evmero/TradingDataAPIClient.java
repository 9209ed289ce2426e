/*
 * Declares the exchange-neutral contract each exchange client implements: identity accessors,
 * account queries for balances, fees, open orders and trade history, and order actions to buy,
 * sell, look up, cancel and change leverage; every query and action may throw any Exception.
 */
package com.evmero;

import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.generic.GenericOrderType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Base interface for all exchange APIs the point is to abstract away the details of each exchange
 */

public interface TradingDataAPIClient {

    String getApiKey();

    String getExchange();

    Map<String, CompleteBalance> returnCompleteBalances() throws Exception;

    String returnFeeInfo() throws Exception;

    Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception;

    Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception;

    /**
     * Same as the overload above, plus a window given in minutes.
     */
    Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int sinceInMinutes) throws Exception;

    /**
     * Cancel and lookup both need the order's generic type alongside the ticker and order id.
     */
    CancelOrderResult cancelOrder(String tickerName, String orderId, GenericOrderType genericOrderType) throws Exception;

    OrderResult getOrder(String tickerName, String orderId, GenericOrderType genericOrderType) throws Exception;

    /**
     * Buy and sell share one parameter list: an amount named totalBTC, a price, and flags for
     * market order, closing a position and post-only.
     */
    OrderResult sell(String tickerName, BigDecimal totalBTC, BigDecimal buyPrice, boolean marketOrder, boolean isClosePositionOrder, boolean postOnly) throws Exception;

    OrderResult buy(String tickerName, BigDecimal totalBTC, BigDecimal buyPrice, boolean marketOrder, boolean isClosePositionOrder, boolean postOnly) throws Exception;

    boolean updateLeverage(String pair, BigDecimal leverage) throws Exception;
}
