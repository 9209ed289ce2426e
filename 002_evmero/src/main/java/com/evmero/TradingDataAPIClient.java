/*
 * Defines the trading contract that TradingAPIClient and its per-exchange delegates implement:
 * account balances and fee info, open orders and trade history per pair, and order lookup,
 * cancellation, placement and leverage changes.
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

public interface TradingDataAPIClient {

    String getApiKey();

    String getExchange();

    Map<String, CompleteBalance> returnCompleteBalances() throws Exception;

    String returnFeeInfo() throws Exception;

    Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception;

    Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception;

    Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception;

    CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception;

    OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception;

    /**
     * Price and amount use BigDecimal so decimal quantities are passed on without binary rounding.
     */
    OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception;

    OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception;

    /**
     * Apart from the two getters, the only operation that declares no checked exception; it
     * reports its outcome as a boolean.
     */
    boolean updateLeverage(String currencyPair, BigDecimal leverage);

}
