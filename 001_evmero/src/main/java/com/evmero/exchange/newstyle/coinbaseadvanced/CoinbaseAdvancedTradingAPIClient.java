/*
 * Implements trading operations for Coinbase Advanced by passing each request to the static
 * CoinbaseAdvancedApi with the stored key and secret, then converting the returned DTOs into the
 * generic balance, order and trade types. Balances, open orders and fills are reshaped into maps
 * keyed by currency, product or the requested pair. getOrder combines an order lookup with a
 * follow-up fills request to date its trade. Order placement and cancellation return the API
 * results unchanged. The only state kept is the credentials.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedBalance;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedOrder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class CoinbaseAdvancedTradingAPIClient implements TradingDataAPIClient {

    /**
     * Both are set once in the constructor and sent with every CoinbaseAdvancedApi call.
     */
    private final String apiKey;
    private final String apiSecret;

    public CoinbaseAdvancedTradingAPIClient(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    @Override
    public String getApiKey() {
        return this.apiKey;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        // The map is keyed by currency, so a later balance with the same currency replaces an
        // earlier one; available and holds fill the first two amounts, and the remaining fields
        // are fixed at zero and null.
        Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();
        List<CoinbaseAdvancedBalance> coinbaseAdvancedBalances = CoinbaseAdvancedApi.getAccountBalances(apiKey, apiSecret);

        for(CoinbaseAdvancedBalance coinbaseAdvancedBalance: coinbaseAdvancedBalances) {
            CompleteBalance completeBalance = new CompleteBalance(
                    coinbaseAdvancedBalance.getCurrency(),
                    coinbaseAdvancedBalance.getAvailable(),
                    coinbaseAdvancedBalance.getHolds(),
                    BigDecimal.ZERO,
                    null
            );
            completeBalanceMap.put(coinbaseAdvancedBalance.getCurrency(), completeBalance);
        }

        return completeBalanceMap;
    }

    @Override
    public String returnFeeInfo() throws Exception {
        return null;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        List<CoinbaseAdvancedOrder> orders = CoinbaseAdvancedApi.getOpenOrders(apiKey, apiSecret, currencyPair);
        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        for(CoinbaseAdvancedOrder order: orders) {
            // Orders are grouped by product id: getOrDefault starts a new list for a product's
            // first order and put stores it, so later orders for that product append to the same
            // list.
            List<OpenOrder> openOrderList = orderMap.getOrDefault(order.getProduct_id(), new ArrayList<>());
            // The last argument is price times size; for example, a size of 2 at a price of 150
            // gives 300.
            openOrderList.add(new OpenOrder(String.valueOf(order.getId()), order.getSide(), order.getPrice(), order.getSize(), order.getPrice().multiply(order.getSize())));
            orderMap.put(order.getProduct_id(), openOrderList);
        }

        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        // Delegates to the two-argument form with a limit of 100.
        return returnTradeHistory(currencyPair, 100);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        List<TradeHistory> tradeHistoryList = new ArrayList<>();
        // Fills are fetched for the requested pair, and each becomes one TradeHistory whose total
        // is price times size and whose fee is zero.
        List<CoinbaseAdvancedOrder> coinbaseAdvancedOrders = CoinbaseAdvancedApi.getFills(apiKey, apiSecret, currencyPair);
        coinbaseAdvancedOrders.forEach(e -> {
            String orderType = e.getSide();
            BigDecimal filled = e.getSize();
            BigDecimal total = e.getPrice().multiply(filled);
            // Inserting at index 0 reverses the API order, so the last fill received ends up first
            // in the list.
            tradeHistoryList.add(0,
                    new TradeHistory(
                            Util.getLocalDateTime(e.getCreated_at()),
                            e.getPrice(),
                            e.getSize(),
                            total,
                            BigDecimal.ZERO,
                            String.valueOf(e.getOrder_id()),
                            orderType)
            );
        });
        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        // The whole list is stored under the requested pair as the only key.
        tradeHistoryMap.put(currencyPair, tradeHistoryList);
        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        // Only the order number is sent, and the API result is returned as-is.
        return CoinbaseAdvancedApi.cancelOrder(apiKey, apiSecret, orderNumber);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        CoinbaseAdvancedOrder order = CoinbaseAdvancedApi.getOrder(apiKey, apiSecret, orderNumber);
        String orderId = order.getId();
        List<TradeHistory> resultingTrades = new ArrayList<>();
        // This stays zero if the order has no creation time, and the result then carries no
        // trades.
        BigDecimal unfilled = BigDecimal.ZERO;
        if (order.getCreated_at() != null) {
            LocalDateTime opened = Util.getLocalDateTime(order.getCreated_at());
            BigDecimal amount = order.getSize();
            BigDecimal filled = order.getFilled_size();
            // For example, size 1.5 with 0.5 filled gives 1.0.
            unfilled = amount.subtract(filled);
            BigDecimal price = order.getPrice();
            BigDecimal fee = BigDecimal.ZERO;
            BigDecimal total = BigDecimal.ZERO;
            // When no limit price is present, price is the average fill: executed value 300 over
            // filled 2 gives 150. With nothing filled no average is taken.
            if (price != null) {
                total = price.multiply(filled);
            } else if (order.getExecuted_value() != null && filled.compareTo(BigDecimal.ZERO) > 0) {
                price = order.getExecuted_value().divide(filled, Util.getMc());
                total = price.multiply(filled);
            }
            String type = order.getSide();
            // A trade is reported only when something has filled; its date is the first fill's
            // time when that lookup succeeds and returns entries, and otherwise the order's
            // creation time.
            if (filled.compareTo(BigDecimal.ZERO) > 0) {
                try {
                    List<CoinbaseAdvancedOrder> fills = CoinbaseAdvancedApi.getFills(apiKey, apiSecret, currencyPair, orderId);
                    if (fills.size() > 0) {
                        String filledDate = fills.get(0).getCreated_at();
                        opened = Util.getLocalDateTime(filledDate);
                    }
                } catch (Exception e) {
                    // A failed fills lookup is only logged, so the order result is still returned
                    // using the creation time.
                    log.error("Error getting filled date {}", e.getMessage());
                }
                TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
                resultingTrades.add(trade);
            }
        }
        // The order id, trades and unfilled amount are returned with an empty string and true as
        // the remaining fields.
        return new OrderResult(orderId, resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        // The side is passed as the literal "sell"; price, amount and order type go to
        // CoinbaseAdvancedApi.trade unchanged.
        return CoinbaseAdvancedApi.trade(apiKey, apiSecret, "sell", currencyPair, sellPrice, amount, orderTypeOrTime);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        // Same as sell, with the side passed as "buy".
        return CoinbaseAdvancedApi.trade(apiKey, apiSecret, "buy", currencyPair, buyPrice, amount, orderTypeOrTime);
    }
}
