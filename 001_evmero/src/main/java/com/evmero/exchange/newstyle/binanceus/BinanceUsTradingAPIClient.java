/*
 * Places, cancels and reads orders for the account through BinanceUsApi, and converts its order
 * and trade types into generic balance, open-order, trade-history and order-result DTOs. buy and
 * sell both go through trade, which maps the requested order type or time-in-force onto a
 * placement request. Each then reduces the returned order to an OrderResult in the same way
 * getOrder does. Trade history joins the account's trades to its orders by order id, derives a fee
 * rate for each trade and marks pending closing orders. The setter lets the API client be replaced
 * after construction.
 */
package com.evmero.exchange.newstyle.binanceus;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.binancecore.datatype.BinanceOrder;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderPlacement;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderSide;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderType;
import com.evmero.data.dto.binancecore.datatype.BinanceSymbol;
import com.evmero.data.dto.binancecore.datatype.BinanceTimeInForce;
import com.evmero.data.dto.binancecore.datatype.BinanceTrade;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class BinanceUsTradingAPIClient implements TradingDataAPIClient {

    @Getter
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);

    private final String apiKey;

    @Setter
    private BinanceUsApi client;

    public BinanceUsTradingAPIClient(String apiKey, String apiSecret, boolean marginTrading) throws ApiException {
        this.apiKey = apiKey;
        client = new BinanceUsApi(apiKey, apiSecret, marginTrading);
    }

    @Override
    public String getApiKey() {
        return apiKey;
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
        final String value = client.balances().toString();
        List<CompleteBalance> converted = Util.getMapper().readerFor(Util.getCompleteBalanceListType()).readValue(value);
        Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();
        converted.forEach(e -> {
            // Balances are keyed by the DTO's currency field, and a duplicate key keeps the last
            // entry.
            balanceMap.put(e.getCurrencyPair(), e);
        });
        return balanceMap;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(final String currencyPair) {
        //get open orders from API as BinanceOrder list
        List<BinanceOrder> orders;
        // "ALL" is matched without regard to case here, unlike in the public client's 24-hour
        // volume lookup.
        if (currencyPair.equalsIgnoreCase("ALL")) {
            orders = client.openOrders();
        } else {
            orders = client.openOrders(BinanceSymbol.valueOf(currencyPair));
        }

        //map open orders of type BinanceOrder list to a new Map<String, list<OpenOrder>
        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();

        for (BinanceOrder order : orders) {
            // Orders are grouped by symbol: getOrDefault followed by put either appends to the
            // symbol's list or starts a new one. The last OpenOrder field is always zero.
            final List<OpenOrder> openOrderList = orderMap.getOrDefault(order.symbol, new ArrayList<>());
            openOrderList.add(new OpenOrder(String.valueOf(order.getOrderId()), order.getSide().name(), order.getPrice(), order.getOrigQty(), BigDecimal.ZERO));
            orderMap.put(order.symbol, openOrderList);
        }
        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(final String currencyPair) {
        return returnTradeHistory(currencyPair, 1000);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) {
        // Trades and orders are requested for the same symbol with the same limit, and each call
        // passes null as its second argument.
        final List<BinanceTrade> myTrades = client.myTrades(BinanceSymbol.valueOf(currencyPair), null, limit);
        final List<BinanceOrder> myOrders = client.allOrders(BinanceSymbol.valueOf(currencyPair), null, limit);

        // Collectors.toMap throws IllegalStateException if two orders share an order id.
        final Map<String, BinanceOrder> myOrdersMap = myOrders.stream()
                .collect(Collectors.toMap(e -> String.valueOf(e.getOrderId()), e -> e));

        List<TradeHistory> tradeHistoryList = new ArrayList<>();

        myTrades.forEach(e -> {
            // Milliseconds are truncated to whole seconds and read as UTC.
            long myDate = e.getTime() / 1000L;
            LocalDateTime time = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
            String orderType = e.isBuyer() ? "buy" : "sell";
            // A trade counts as closing when it sells in normal mode or buys in shorting mode. The
            // mode comes from the shared PublicAPIClient.shorting flag.
            boolean isSelling = (orderType.equalsIgnoreCase("sell") && !PublicAPIClient.shorting) || (orderType.equalsIgnoreCase("buy") && PublicAPIClient.shorting);
            BigDecimal filled = e.getQty();
            BigDecimal total = e.getPrice().multiply(filled);
            BigDecimal fee = BigDecimal.ZERO;
            // commission paid in BNB for a non-BNB pair is not counted as a fee
            if (e.getCommissionAsset().equals("BNB") && !currencyPair.startsWith(e.getCommissionAsset())) {
            } else {
                if (orderType.equals("buy")) {
                    // A buy fee is commission per filled unit, and a sell fee is commission per
                    // quote total. For example, a commission of 0.01 on a buy of 10 gives 0.001,
                    // and a sell of 10 at price 2 (total 20) with a commission of 0.02 also gives
                    // 0.001. A zero quantity or total makes the division throw.
                    fee = e.getCommission().divide(filled, mc);
                } else {
                    fee = e.getCommission().divide(total, mc);
                }
            }

            boolean pendingSell = false;
            TradeHistory th = new TradeHistory(time, e.getPrice(), e.getQty(), total, fee, String.valueOf(e.getOrderId()), orderType);
            th.setTradeId(String.valueOf(e.getId()));
            // A trade is marked pending only when it is on the closing side and its order is a
            // LIMIT order with GTC time in force.
            if (myOrdersMap.containsKey(String.valueOf(e.getOrderId())) && isSelling) {
                final boolean isLimit = myOrdersMap.get(String.valueOf(e.getOrderId())).getType().equals(BinanceOrderType.LIMIT);
                pendingSell = isLimit && myOrdersMap.get(String.valueOf(e.getOrderId())).getTimeInForce().equals(BinanceTimeInForce.GTC);
            }
            th.setPendingOrder(pendingSell);
            // Inserting each trade at index 0 reverses the order in which myTrades returned them.
            tradeHistoryList.add(0, th);
        });

        //map the trade history list to its currency pair
        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        // The result has a single entry, keyed by the pair exactly as it was passed in.
        tradeHistoryMap.put(currencyPair, tradeHistoryList);
        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(final String currencyPair, final String orderNumber, final GenericOrderType orderType) {
        // Long.valueOf throws NumberFormatException for an order number that is not numeric.
        client.deleteOrderById(BinanceSymbol.valueOf(currencyPair), Long.valueOf(orderNumber));
        return new CancelOrderResult(1);
    }

    @Override
    public OrderResult getOrder(final String currencyPair, final String orderNumber, final GenericOrderType orderType) {
        final BinanceOrder order = client.getOrderById(BinanceSymbol.valueOf(currencyPair), Long.valueOf(orderNumber));

        final String orderId = "" + order.getOrderId();
        final List<TradeHistory> resultingTrades = new ArrayList<>();

        long myDate = order.getTime() / 1000L;
        // The update time is used when present, otherwise the creation time; both are converted
        // from milliseconds to seconds.
        myDate = order.getUpdateTime() == null ? myDate : order.getUpdateTime() / 1000L;

        final LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        final BigDecimal amount = order.getOrigQty();
        final BigDecimal filled = order.getExecutedQty();
        // The subtraction is exact in decimal, so 1.5 minus 0.5 gives 1.0.
        final BigDecimal unfilled = amount.subtract(filled);
        final BigDecimal price = order.getPrice();
        final BigDecimal fee = BigDecimal.ZERO;
        // The total uses the filled quantity, not the original amount. For example, price 2,
        // amount 10 and filled 4 give a total of 8.
        final BigDecimal total = price.multiply(filled);
        final String type = order.getSide().name().toLowerCase();
        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            final TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }

        // getOrder passes true as the last flag, while buy and sell pass false.
        return new OrderResult(orderId, resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal sellAmount, final boolean reduceOnly, final PTOrderTypeOrTime orderTypeOrTime) {
        final BinanceOrder order = trade(BinanceOrderSide.SELL, currencyPair, sellPrice, sellAmount, orderTypeOrTime);
        final String orderId = "" + order.getOrderId();
        final List<TradeHistory> resultingTrades = new ArrayList<>();
        // The opening time comes from the placement's transaction time, in milliseconds truncated
        // to seconds.
        long myDate = order.getTransactTime() / 1000L;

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

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal buyAmount, final boolean reduceOnly, final PTOrderTypeOrTime orderTypeOrTime) {
        final BinanceOrder order = trade(BinanceOrderSide.BUY, currencyPair, buyPrice, buyAmount, orderTypeOrTime);
        final String orderId = "" + order.getOrderId();
        final List<TradeHistory> resultingTrades = new ArrayList<>();
        long myDate = order.getTransactTime() / 1000L;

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

    private BinanceOrder trade(BinanceOrderSide tradeType, String currencyPair, BigDecimal rate, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime) {

        // The defaults are LIMIT and good-till-cancelled. MARKET changes only the type and keeps
        // that time in force, and any case not listed keeps both defaults. A null orderTypeOrTime
        // throws in the switch.
        BinanceOrderType orderType = BinanceOrderType.LIMIT;
        BinanceTimeInForce timeInEffect = BinanceTimeInForce.GOOD_TILL_CANCELLED;

        switch (orderTypeOrTime) {
            case GTC: {
                timeInEffect = BinanceTimeInForce.GOOD_TILL_CANCELLED;
                break;
            }
            case IOC: {
                timeInEffect = BinanceTimeInForce.IMMEDIATE_OR_CANCEL;
                break;
            }
            case MARKET: {
                orderType = BinanceOrderType.MARKET;
                break;
            }
        }

        BinanceOrderPlacement orderPlacement = new BinanceOrderPlacement(BinanceSymbol.valueOf(currencyPair), tradeType);
        // The price is set even for market orders, because it is copied into every placement.
        orderPlacement.setPrice(rate);
        orderPlacement.setType(orderType);
        orderPlacement.setQuantity(amount);
        orderPlacement.setTimeInForce(timeInEffect);
        return client.createOrder(orderPlacement);
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) {
        return true;
    }

    @Override
    public boolean updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
        return false;
    }
}
