/*
 * Adapts a Binance REST client to the generic TradingDataAPIClient interface. Each method calls
 * BinanceApi, then converts the returned balances, orders or trades into the generic DTOs keyed by
 * currency pair. Millisecond timestamps are cut to whole seconds and read as UTC, and prices and
 * quantities stay BigDecimal. Fees derived from trades use an eight-digit HALF_UP MathContext. Buy
 * and sell both go through the private trade helper, which maps post-only to LIMIT_MAKER and the
 * fill flags to a time in force.
 */
package com.evmero.exchange.binance;

import com.evmero.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.Util;
import com.evmero.exchange.generic.GenericOrderType;
import com.evmero.exchange.generic.HTTPClientManager;
import com.evmero.websocket.binance.api.BinanceApi;
import com.evmero.websocket.binance.api.BinanceApiException;
import com.evmero.websocket.binance.datatype.BinanceOrder;
import com.evmero.websocket.binance.datatype.BinanceOrderPlacement;
import com.evmero.websocket.binance.datatype.BinanceOrderSide;
import com.evmero.websocket.binance.datatype.BinanceOrderType;
import com.evmero.websocket.binance.datatype.BinanceSymbol;
import com.evmero.websocket.binance.datatype.BinanceTimeInForce;
import com.evmero.websocket.binance.datatype.BinanceTrade;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinanceTradingAPIClient implements TradingDataAPIClient {
    private BinanceApi client;
    private final String apiKey;
    /**
     * Eight significant digits, not eight decimal places: for example, 0.1 divided by 3 gives
     * 0.033333333.
     */
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);

    public BinanceTradingAPIClient(final String apiKey, final String apiSecret, final InetAddress address) throws BinanceApiException {
        this.apiKey = apiKey;
        // Key and secret go straight into BinanceApi together with a client obtained from
        // HTTPClientManager for the given address. Only the key is kept here, for getApiKey.
        this.client = new BinanceApi(apiKey, apiSecret, HTTPClientManager.getWebsocketClientInstance(address));
    }

    @Override
    public String getApiKey() {
        return this.apiKey;
    }

    @Override
    public String getExchange() {
        return "BINANCE";
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws IOException {
        // Round-trips the response: the string form of the balances object is parsed again by
        // Util's shared mapper as a JSON list of CompleteBalance.
        final String value = this.client.balances().toString();
        final List<CompleteBalance> converted = Util.getMapper().readerFor(Util.getCompleteBalanceListType()).readValue(value);

        final Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();

        // Keys each balance by getCurrencyPair, so a later entry with the same key replaces the
        // earlier one, and the previous value returned by put goes unused. ConcurrentHashMap
        // rejects null keys, so an entry with a null pair throws NullPointerException.
        converted.forEach(e -> {
            final CompleteBalance balance = balanceMap.put(e.getCurrencyPair(), e);
        });

        return balanceMap;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(final String currencyPair) {
        final List<BinanceOrder> orders;
        // "ALL", in any letter case, fetches open orders without a symbol filter. Any other text
        // is handed to BinanceSymbol.valueOf, and currencyPair must not be null.
        if (currencyPair.equalsIgnoreCase("ALL")) {
            orders = this.client.openOrders();
        } else {
            orders = this.client.openOrders(BinanceSymbol.valueOf(currencyPair));
        }
        final Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();

        for (final BinanceOrder order : orders) {
            // Groups orders by symbol: getOrDefault gives a fresh list for a symbol's first order
            // and the stored list after that, and put stores it back. For example, three orders on
            // two symbols give two keys, holding lists of two and one.
            final List<OpenOrder> openOrderList = orderMap.getOrDefault(order.symbol, new ArrayList<>());
            openOrderList.add(new OpenOrder(
                    String.valueOf(order.getOrderId()),
                    order.getSide().name(),
                    order.getPrice(),
                    order.getOrigQty(),
                    BigDecimal.ZERO
            ));
            orderMap.put(order.symbol, openOrderList);
        }

        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(final String currencyPair) {
        final List<BinanceTrade> myTrades = this.client.myTrades(BinanceSymbol.valueOf(currencyPair));
        final List<TradeHistory> tradeHistoryList = new ArrayList<>();

        myTrades.forEach(e -> {
            // Milliseconds to whole seconds, dropping the sub-second part; for example,
            // 1500000000999 becomes 1500000000.
            final long myDate = e.time / 1000;
            final LocalDateTime time = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
            final String orderType = e.isBuyer ? "buy" : "sell";
            final BigDecimal filled = e.getQty();
            final BigDecimal total = e.getPrice().multiply(filled);
            BigDecimal fee = BigDecimal.ZERO;
            // Fee is only derived when the commission was not paid in BNB, or BNB is the pair's base asset
            if (!e.getCommissionAsset().equals("BNB") || currencyPair.startsWith(e.getCommissionAsset())) {
                // Express the commission as a fraction of the filled quantity (buy) or the total (sell)
                if (orderType.equals("buy")) {
                    // Fee per unit of quantity: a commission of 0.001 on 2 filled gives 0.0005. A
                    // zero quantity makes divide throw ArithmeticException.
                    fee = e.getCommission().divide(filled, BinanceTradingAPIClient.mc);
                } else {
                    // Fee as a fraction of the total: price 0.02 times quantity 5 gives 0.1, so a
                    // commission of 0.0001 gives 0.001.
                    fee = e.getCommission().divide(total, BinanceTradingAPIClient.mc);
                }
            }
            // Inserts each trade at index 0, so the list ends up in the reverse of the order
            // myTrades returned.
            tradeHistoryList.add(0, new TradeHistory(
                    time,
                    e.getPrice(),
                    e.getQty(),
                    total,
                    fee,
                    String.valueOf(e.getId()),
                    orderType
            ));
        });

        final Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();

        tradeHistoryMap.put(currencyPair, tradeHistoryList);

        return tradeHistoryMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(final String currencyPair, final int limit) {
        final List<BinanceTrade> myTrades = this.client.myTrades(BinanceSymbol.valueOf(currencyPair), null, limit);
        final List<TradeHistory> tradeHistoryList = new ArrayList<>();

        myTrades.forEach(e -> {
            final long myDate = e.time / 1000;
            final LocalDateTime time = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
            final String orderType = e.isBuyer ? "buy" : "sell";
            final BigDecimal filled = e.getQty();
            final BigDecimal total = e.getPrice().multiply(filled);
            BigDecimal fee = BigDecimal.ZERO;
            // Fee is only derived when the commission was not paid in BNB, or BNB is the pair's base asset
            if (!e.getCommissionAsset().equals("BNB") || currencyPair.startsWith(e.getCommissionAsset())) {
                // Express the commission as a fraction of the filled quantity (buy) or the total (sell)
                if (orderType.equals("buy")) {
                    fee = e.getCommission().divide(filled, BinanceTradingAPIClient.mc);
                } else {
                    fee = e.getCommission().divide(total, BinanceTradingAPIClient.mc);
                }
            }
            tradeHistoryList.add(0, new TradeHistory(
                    time,
                    e.getPrice(),
                    e.getQty(),
                    total,
                    fee,
                    String.valueOf(e.getId()),
                    orderType
            ));
        });

        final Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();

        tradeHistoryMap.put(currencyPair, tradeHistoryList);

        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(final String currencyPair, final String orderNumber, final GenericOrderType orderType) {
        // Returns a CancelOrderResult of 1 whenever deleteOrderById returns without throwing; the
        // orderType argument is not used. A non-numeric order number makes Long.valueOf throw
        // NumberFormatException before any request is made.
        this.client.deleteOrderById(BinanceSymbol.valueOf(currencyPair), Long.valueOf(orderNumber));

        return new CancelOrderResult(1);
    }

    @Override
    public OrderResult getOrder(final String currencyPair, final String orderNumber, final GenericOrderType orderType) {
        final BinanceOrder order = this.client.getOrderById(BinanceSymbol.valueOf(currencyPair), Long.valueOf(orderNumber));

        final String orderId = order.getOrderId() + "";
        final List<TradeHistory> resultingTrades = new ArrayList<>();
        long myDate = order.getTime() / 1000;
        // Prefers the update time when it is present, so the reported time is the order's last
        // change. getTime is still read first and must not be null.
        myDate = order.getUpdateTime() == null ? myDate : order.getUpdateTime() / 1000;
        final LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        final BigDecimal amount = order.getOrigQty();
        final BigDecimal filled = order.getExecutedQty();
        final BigDecimal unfilled = amount.subtract(filled);
        final BigDecimal price = order.getPrice();
        final BigDecimal fee = BigDecimal.ZERO;
        // Uses the filled quantity, so price 0.002 on 150 ordered with 40 filled
        // gives 0.08.
        final BigDecimal total = price.multiply(filled);
        final String type = order.getSide().name().toLowerCase();

        // An order with nothing filled yields no trade, and the result then carries only the
        // unfilled amount.
        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            final TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }

        // getOrder passes true as the final OrderResult argument, where buy and sell pass false.
        return new OrderResult(orderId, resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(final String currencyPair, final BigDecimal sellPrice, final BigDecimal sellAmount, final boolean fillOrKill, final boolean immediateOrCancel, final boolean postOnly) throws Exception {
        // postOnly selects LIMIT_MAKER, otherwise LIMIT. With fillOrKill set, trade throws before
        // any request is sent.
        final BinanceOrder order = trade(BinanceOrderSide.SELL, currencyPair, postOnly ? BinanceOrderType.LIMIT_MAKER : BinanceOrderType.LIMIT, sellPrice, sellAmount, fillOrKill, immediateOrCancel);
        final String orderId = order.getOrderId() + "";
        final List<TradeHistory> resultingTrades = new ArrayList<>();
        // The time comes from the transaction time of the placement, not from the order time used
        // in getOrder.
        final long myDate = order.getTransactTime() / 1000;
        final LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        final BigDecimal amount = order.getOrigQty();
        final BigDecimal filled = order.getExecutedQty();
        final BigDecimal unfilled = amount.subtract(filled);
        final BigDecimal price = order.getPrice();
        // The fee stays zero here; commissions are derived only in returnTradeHistory.
        final BigDecimal fee = BigDecimal.ZERO;
        final BigDecimal total = price.multiply(filled);
        final String type = order.getSide().name().toLowerCase();

        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            final TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }

        return new OrderResult(orderId, resultingTrades, unfilled, "", false);
    }

    @Override
    public OrderResult buy(final String currencyPair, final BigDecimal buyPrice, final BigDecimal buyAmount, final boolean fillOrKill, final boolean immediateOrCancel, final boolean postOnly) throws Exception {
        // Mirrors sell with the BUY side; the conversion of the placed order is identical.
        final BinanceOrder order = trade(BinanceOrderSide.BUY, currencyPair, postOnly ? BinanceOrderType.LIMIT_MAKER : BinanceOrderType.LIMIT, buyPrice, buyAmount, fillOrKill, immediateOrCancel);
        final String orderId = order.getOrderId() + "";
        final List<TradeHistory> resultingTrades = new ArrayList<>();
        final long myDate = order.getTransactTime() / 1000;
        final LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        final BigDecimal amount = order.getOrigQty();
        final BigDecimal filled = order.getExecutedQty();
        final BigDecimal unfilled = amount.subtract(filled);
        final BigDecimal price = order.getPrice();
        final BigDecimal fee = BigDecimal.ZERO;
        final BigDecimal total = price.multiply(filled);
        final String type = order.getSide().name().toLowerCase();

        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            final TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }

        return new OrderResult(orderId, resultingTrades, unfilled, "", false);
    }

    private BinanceOrder trade(final BinanceOrderSide tradeType, final String currencyPair, final BinanceOrderType orderType, final BigDecimal rate, final BigDecimal amount, final boolean fillOrKill, final boolean immediateOrCancel) throws Exception {
        // Defaults to GOOD_TILL_CANCELLED. fillOrKill is checked first, so with both flags set the
        // method throws NOT_SUPPORTED instead of using IMMEDIATE_OR_CANCEL.
        BinanceTimeInForce timeInEffect = BinanceTimeInForce.GOOD_TILL_CANCELLED;
        if (fillOrKill) {
            throw new Exception("NOT_SUPPORTED");
        } else if (immediateOrCancel) {
            timeInEffect = BinanceTimeInForce.IMMEDIATE_OR_CANCEL;
        }

        // Price, type and quantity are set on every placement. For example, a post-only buy of 2
        // at 0.5 becomes a LIMIT_MAKER placement with no time in force.
        final BinanceOrderPlacement orderPlacement = new BinanceOrderPlacement(BinanceSymbol.valueOf(currencyPair), tradeType);
        orderPlacement.setPrice(rate);
        orderPlacement.setType(orderType);
        orderPlacement.setQuantity(amount);
        // A post-only (LIMIT_MAKER) order is refused when it carries a time in force.
        if (orderType != BinanceOrderType.LIMIT_MAKER) {
            orderPlacement.setTimeInForce(timeInEffect);
        }

        return this.client.createOrder(orderPlacement);
    }

    @Override
    public boolean updateLeverage(final String currencyPair, final BigDecimal leverage) {
        return true;
    }

    public static MathContext getMc() {
        return BinanceTradingAPIClient.mc;
    }

    /**
     * Replaces the client built by the constructor. The stored apiKey does not change, so
     * getApiKey keeps returning the original key.
     */
    public void setClient(final BinanceApi client) {
        this.client = client;
    }
}
