/*
 * Adapts authenticated Coinbase REST calls to the generic trading interface, with most methods
 * delegating to a single CoinbaseApi built from the key, secret and passphrase. Balances, open
 * orders, fills and single orders are converted into the generic balance, open-order and
 * trade-history types, in maps keyed by product id or by the requested pair. Order placement and
 * cancellation pass straight through. getOrder combines the order record with a second fills
 * request that dates its trade.
 */
package com.evmero.exchange.newstyle.coinbase;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseBalance;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseOrder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import static java.math.BigDecimal.ZERO;

@Log4j2
public class CoinbaseTradingAPIClient implements TradingDataAPIClient {

    /**
     * Holds the credentials; every exchange call made by this class goes through it.
     */
    private CoinbaseApi client;

    public CoinbaseTradingAPIClient(boolean testnet, String apiKey, String secretKey, String passphrase) {
        client = new CoinbaseApi(testnet, apiKey, secretKey, passphrase);
    }

    @Override
    public String getApiKey() {
        return client.getApiKey();
    }

    @Override
    public String getExchange() {
        return String.valueOf(Exchanges.COINBASEPRO);
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();
        List<CoinbaseBalance> coinbaseBalances = client.getAccountBalances();
        for (CoinbaseBalance coinbaseBalance : coinbaseBalances) {
            // Available and holds are passed in that order, followed by zero and null; if a
            // currency appears twice, the last entry wins.
            CompleteBalance completeBalance = new CompleteBalance(coinbaseBalance.getCurrency(), coinbaseBalance.getAvailable(),
                    coinbaseBalance.getHolds(), ZERO, null);
            completeBalanceMap.put(coinbaseBalance.getCurrency(), completeBalance);
        }
        return completeBalanceMap;
    }

    @Override
    public String returnFeeInfo() throws Exception {
        return null;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        List<CoinbaseOrder> orders = client.getOpenOrders(currencyPair);
        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        for (CoinbaseOrder order : orders) {
            // Orders are grouped by product id, and the put stores a list that getOrDefault may
            // have just created. Each total is price times size, so 0.5 at 200 gives 100.
            List<OpenOrder> openOrderList = orderMap.getOrDefault(order.getProduct_id(), new ArrayList<>());
            openOrderList.add(new OpenOrder(String.valueOf(order.getId()), order.getSide(), order.getPrice(), order.getSize(), order.getPrice().multiply(order.getSize())));
            orderMap.put(order.getProduct_id(), openOrderList);
        }
        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        // A limit of 100 is used when none is given.
        return returnTradeHistory(currencyPair, 100);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        List<TradeHistory> tradeHistoryList = new ArrayList<>();
        // All fills go under the requested pair key. Inserting each at index 0 reverses the order
        // returned by getFills. The fee is always zero and the total is price times size.
        List<CoinbaseOrder> coinbaseOrders = client.getFills(currencyPair);
            coinbaseOrders.forEach(e -> {
            String orderType = e.getSide();
            BigDecimal filled = e.getSize();
            BigDecimal total = e.getPrice().multiply(filled);
            tradeHistoryList.add(0, new TradeHistory(
                    Util.getLocalDateTime(e.getCreated_at()),
                    e.getPrice(),
                    e.getSize(),
                    total,
                    BigDecimal.ZERO,
                    String.valueOf(e.getOrder_id()),
                    orderType
            ));
        });
        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        tradeHistoryMap.put(currencyPair, tradeHistoryList);
        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        // Only the order number is sent to the exchange.
        return client.cancelOrder(orderNumber);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        CoinbaseOrder order = client.getOrder(orderNumber);

        String orderId = order.getId();
        List<TradeHistory> resultingTrades = new ArrayList<>();
        // Stays zero, with no trades, when the order has no created_at.
        BigDecimal unfilled = BigDecimal.ZERO;

        if (order.getCreated_at() != null) {
            LocalDateTime opened = Util.getLocalDateTime(order.getCreated_at());
            BigDecimal amount = order.getSize();
            BigDecimal filled = order.getFilled_size();
            // For example size 1.5 and filled 0.5 gives 1.0.
            unfilled = amount.subtract(filled);
            BigDecimal price = order.getPrice();
            BigDecimal fee = BigDecimal.ZERO;
            BigDecimal total = ZERO;

            // With a price, total is price times the filled size.
            if (price != null) {
                total = price.multiply(filled);
            } else {
                if (order.getExecuted_value() != null && filled.compareTo(ZERO) > 0) {
                    // For orders without a price, the average fill price is executed_value /
                    // filled_size. For example, 100 / 0.5 gives 200. A zero filled size skips this
                    // divide.
                    price = order.getExecuted_value().divide(filled, Util.getMc());
                    total = price.multiply(filled);
                }
            }

            //Average price = executed_value / filled_size
            String type = order.getSide();

            // A trade is recorded only when something has filled. Its time starts as the order's
            // creation time and becomes the first fill's created_at if any fills come back; if
            // that request fails, the error is logged and the creation time is kept.
            if (filled.compareTo(ZERO) > 0) {
                try {
                    List<CoinbaseOrder> fills = client.getFills(currencyPair, orderId);
                    if (fills.size() > 0) {
                        String filledDate = fills.get(0).getCreated_at();
                        opened = Util.getLocalDateTime(filledDate);
                    }
                } catch (Exception e) {
                    log.error("Error getting filled date {}", e.getMessage());
                }
                TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
                resultingTrades.add(trade);
            }
        }
        // The id comes from the fetched order, and the result is always marked true with an empty
        // string.
        return new OrderResult(orderId, resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        // Price, amount and order type go to the shared trade call with the side "sell"; buy
        // differs only in the side.
        return client.trade("sell", currencyPair, sellPrice, amount, orderTypeOrTime);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return client.trade("buy", currencyPair, buyPrice, amount, orderTypeOrTime);
    }

}
