/*
 * Places and queries orders on Binance DEX for one address, where apiKey serves as the account
 * address and apiSecret as a space-separated mnemonic. The mnemonic builds the Wallet that signs
 * cancels and new orders, and the constructor ties the wallet and the REST client to the same
 * environment. Buy and sell both go through the private trade method, which turns the requested
 * order type into a time-in-force and reads the new order id from the first transaction result.
 * Balance, order and trade lookups convert the library's string amounts to BigDecimal and record
 * each call with HTTPClientManager.addCall.
 */
package com.evmero.exchange.oldstyle.binancedex;

import binancedex.BinanceDexApiClientFactory;
import binancedex.BinanceDexApiRestClient;
import binancedex.BinanceDexEnvironment;
import binancedex.Wallet;
import binancedex.domain.Account;
import binancedex.domain.Order;
import binancedex.domain.OrderList;
import binancedex.domain.OrderSide;
import binancedex.domain.OrderType;
import binancedex.domain.TimeInForce;
import binancedex.domain.TradePage;
import binancedex.domain.TransactionMetadata;
import binancedex.domain.broadcast.CancelOrder;
import binancedex.domain.broadcast.NewOrder;
import binancedex.domain.broadcast.TransactionOption;
import binancedex.domain.request.OpenOrdersRequest;
import binancedex.domain.request.TradesRequest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinanceDexTradingAPIClient implements TradingDataAPIClient {

    /**
     * Eight significant digits with half-up rounding, shared through getMc.
     */
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);

    private final String apiKey;
    private final String apiSecret;
    private final BinanceDexEnvironment env;
    private BinanceDexApiRestClient client;
    private Wallet wallet;

    public BinanceDexTradingAPIClient(String apiKey, String apiSecret, boolean useTestNet) throws Exception {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;

        if (useTestNet) {
            client =
                    BinanceDexApiClientFactory.newInstance().newRestClient(BinanceDexEnvironment.TEST_NET.getBaseUrl());
            env = BinanceDexEnvironment.TEST_NET;
        } else {
            client =
                    BinanceDexApiClientFactory.newInstance().newRestClient(BinanceDexEnvironment.PROD.getBaseUrl());
            env = BinanceDexEnvironment.PROD;
        }

        // The secret is split on single spaces, so a phrase of "a b c" yields three words. The
        // wallet is created in the same environment as the REST client.
        wallet = Wallet.createWalletFromMnemonicCode(Arrays.asList(apiSecret.split(" ")), env);
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return "BINANCEDEX";
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws IOException {
        // The API key is passed as the account address.
        Account account = client.getAccount(apiKey);
        Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();
        account.getBalances().forEach((e)-> {
            // Free and frozen amounts are parsed from strings, and a later balance with the same
            // symbol replaces the earlier one.
            CompleteBalance balance = balanceMap.put(e.getSymbol(), new CompleteBalance(e.getSymbol(),
                    new BigDecimal(e.getFree()), new BigDecimal(e.getFrozen()), BigDecimal.ZERO, null));
        });
        HTTPClientManager.addCall("balances");
        return balanceMap;

    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) {
        wallet.ensureWalletIsReady(client);
        OpenOrdersRequest openOrdersRequest = new OpenOrdersRequest();
        openOrdersRequest.setAddress(apiKey);
        // The request carries only the address, so open orders for every symbol come back grouped
        // by symbol. currencyPair only names the recorded call.
        OrderList orderList = client.getOpenOrders(openOrdersRequest);
        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        for (Order order : orderList.getOrder()) {
            // The first order of a symbol starts a new list, and the put below stores it in the
            // map.
            List<OpenOrder> openOrderList = orderMap.getOrDefault(order.getSymbol(), new ArrayList<>());
            // The remaining amount is the ordered quantity minus the cumulative filled quantity.
            // For example, 10 ordered with 4 filled leaves 6.
            openOrderList.add(new OpenOrder(String.valueOf(order.getOrderId()), order.getSide().name(), new BigDecimal(
                    order.getPrice()), new BigDecimal(order.getQuantity()).subtract(new BigDecimal(order.getCumulateQuantity())), BigDecimal.ZERO));
            orderMap.put(order.getSymbol(), openOrderList);
        }
        HTTPClientManager.addCall("openorders" + currencyPair);
        return orderMap;

    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) {
        // Defaults to the largest page that the clamp below allows.
        return returnTradeHistory(currencyPair, 1000);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) {
        TradesRequest tradesRequest = new TradesRequest();
        tradesRequest.setAddress(apiKey);
        tradesRequest.setSymbol(currencyPair);
        // Caps the page size at 1000. For example, 5000 becomes 1000, and smaller limits pass
        // unchanged.
        tradesRequest.setLimit(limit > 1000 ? 1000 : limit);
        TradePage tradePage = client.getTrades(tradesRequest);
        List<TradeHistory> tradeHistoryList = new ArrayList<>();
        tradePage.getTrade().forEach(e -> {
            // The trade time is in milliseconds and is reduced to whole seconds, then read as UTC.
            long myDate = e.getTime()/1000;
            LocalDateTime time = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
            // The trade counts as a buy when the buyer id equals this address ignoring case, and
            // as a sell otherwise.
            String orderType = e.getBuyerId().equalsIgnoreCase(apiKey) ? "buy" : "sell";

            BigDecimal filled = new BigDecimal(e.getQuantity());
            // The total is price times quantity. For example, 0.5 × 20 gives 10.0. The fee stays
            // zero.
            BigDecimal total = new BigDecimal(e.getPrice()).multiply(filled);
            BigDecimal fee = BigDecimal.ZERO;

            tradeHistoryList.add(0, new TradeHistory(time, new BigDecimal(e.getPrice()), new BigDecimal(e.getQuantity()),
                    total, fee, String.valueOf(e.getTradeId()), orderType));
        });

        // Sorting newest first sets the final order, whatever the insertion order above.
        tradeHistoryList.sort(Comparator.comparing(TradeHistory::getDate, Collections.reverseOrder()));
        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        // All trades are returned under the requested pair as the single key.
        tradeHistoryMap.put(currencyPair, tradeHistoryList);

        HTTPClientManager.addCall("tradehistory" + currencyPair);
        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
        try {
            CancelOrder cancelOrder = new CancelOrder();
            cancelOrder.setSymbol(currencyPair);
            // Warning orderNumber should be the original refId of the order.
            cancelOrder.setRefId(orderNumber);
            // The cancel is signed with the wallet and sent with default transaction options.
            List<TransactionMetadata> transactionMetadata = client.cancelOrder(cancelOrder, wallet, TransactionOption.DEFAULT_INSTANCE, false);
            HTTPClientManager.addCall("cancelorder" + currencyPair);
            if (transactionMetadata.size() > 0) {
                // Only the first transaction result decides the outcome: 1 when it reports ok, 0
                // otherwise.
                int success = transactionMetadata.get(0).isOk() ? 1 : 0;
                return new CancelOrderResult(success);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // I/O and signing failures are handed to ResultAnalyzer, and the method then falls
            // through to a result of 0. An empty result list also ends there.
            ResultAnalyzer.analyzeBinanceResult(e.getMessage());
        }
        return new CancelOrderResult(0);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
        // The order number is used directly as the exchange order id.
        Order order = client.getOrder(orderNumber);
        String orderId = "" + order.getOrderId();

        List<TradeHistory> resultingTrades = new ArrayList<>();
        long myDate = order.getOrderCreateTime().getMillis()/1000;
        LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        BigDecimal amount = new BigDecimal(order.getQuantity());
        BigDecimal filled = new BigDecimal(order.getCumulateQuantity());
        // The unfilled amount is the quantity minus the cumulative fill. With price 2, quantity 10
        // and 4 filled, unfilled is 6 and the total below is 8.
        BigDecimal unfilled = amount.subtract(filled);
        BigDecimal price = new BigDecimal(order.getPrice());
        BigDecimal fee = BigDecimal.ZERO;

        BigDecimal total = price.multiply(filled);
        // The side name is lowercased, so BUY becomes buy.
        String type = order.getSide().name().toLowerCase();

        // A single trade entry is produced only when something has filled. It is dated at order
        // creation and its total uses the filled quantity.
        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            TradeHistory trade  = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }
        HTTPClientManager.addCall("getorder" + currencyPair + "-" + orderNumber);
        return new OrderResult(orderId, resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal sellAmount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        // The returned id is empty when no order id could be read from the result.
        String orderId = trade(OrderSide.SELL, currencyPair, sellPrice, sellAmount, orderTypeOrTime);
        HTTPClientManager.addCall("sell" + currencyPair);
        // Reports the whole requested amount as remaining and no trades, because fills are not
        // known when the order is placed.
        return new OrderResult(orderId, Collections.emptyList(), sellAmount, "", false);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal buyAmount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        String orderId = trade(OrderSide.BUY, currencyPair, buyPrice, buyAmount, orderTypeOrTime);
        HTTPClientManager.addCall("buy" + currencyPair);
        // Reports the whole requested amount as remaining and no trades, because fills are not
        // known when the order is placed.
        return new OrderResult(orderId, Collections.emptyList(), buyAmount, "", false);
    }

    private String trade(OrderSide tradeType, String currencyPair, BigDecimal rate, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        // Orders are always sent as limit orders.
        OrderType orderType = OrderType.LIMIT;
        TimeInForce timeInEffect = TimeInForce.GTE;
        // GTC maps to GTE and IOC to IOC, and any other value except MARKET keeps GTE. MARKET
        // throws before anything is signed or sent.
        switch(orderTypeOrTime) {
            case GTC: timeInEffect = TimeInForce.GTE; break;
            case IOC: timeInEffect = TimeInForce.IOC; break;
            case MARKET: throw new Exception("Order Type " + orderTypeOrTime.toString() + " NOT_SUPPORTED");
            default: break;
        }

        NewOrder no = new NewOrder();
        no.setTimeInForce(timeInEffect);
        no.setOrderType(orderType);
        no.setSide(tradeType);
        // Plain strings avoid exponent notation. For example, 1E-8 is sent as 0.00000001.
        no.setPrice(rate.toPlainString());
        no.setQuantity(amount.toPlainString());
        no.setSymbol(currencyPair);

        String orderId = "";
        TransactionOption options = TransactionOption.DEFAULT_INSTANCE;
        // The order is signed with the wallet and sent with default transaction options.
        List<TransactionMetadata> transactionMetadataList = client.newOrder(no, wallet, options, true);
        if (transactionMetadataList.size() > 0) {
            TransactionMetadata transactionMetadata = transactionMetadataList.get(0);
            try {
                // The first result's data is parsed as JSON for an order_id field. A parse error
                // is swallowed, and a missing field leaves the id empty.
                JsonObject jsonObject = new Gson().fromJson(transactionMetadata.getData(), JsonObject.class);
                if (jsonObject.has("order_id")) {
                    orderId = jsonObject.get("order_id").getAsString();
                }
            } catch(Exception e) {
            }
        }

        return orderId;
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) {
        return true;
    }

    @Override
    public boolean updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
        return false;
    }

    public static MathContext getMc() {
        return mc;
    }

    /**
     * Later calls use the new client, while the wallet stays as built in the constructor.
     */
    public void setClient(BinanceDexApiRestClient client) {
        this.client = client;
    }
}
