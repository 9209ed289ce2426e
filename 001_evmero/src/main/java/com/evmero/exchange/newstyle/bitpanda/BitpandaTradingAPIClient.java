/*
 * Performs authenticated Bitpanda account operations (balances, open orders, trade history, order
 * lookup, placing and cancelling orders) for the TradingDataAPIClient interface. Every request
 * carries the same header list built in the constructor from the API key. Responses are parsed
 * with the shared mapper or with Gson into Bitpanda DTOs, then turned into the program's generic
 * types, grouped per instrument code where a map is returned. All HTTP traffic goes through
 * getAndLog, postAndLogJson or deleteAndLog, which analyse each response and then record the call.
 */
package com.evmero.exchange.newstyle.bitpanda;

import com.google.gson.JsonObject;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.bitpanda.BalanceData;
import com.evmero.data.dto.bitpanda.Order;
import com.evmero.data.dto.bitpanda.OrderData;
import com.evmero.data.dto.bitpanda.OrderDataItem;
import com.evmero.data.dto.bitpanda.Trade;
import com.evmero.data.dto.bitpanda.TradeData;
import com.evmero.data.dto.bitpanda.TradeDataItem;
import com.evmero.data.dto.bitpanda.TradeFee;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

public class BitpandaTradingAPIClient implements TradingDataAPIClient {

    private final String TRADING_URL = "https://api.exchange.bitpanda.com/public/v1/";

    private final String apiKey;
    /**
     * Shared by every request: a bearer authorization built from the API key, a JSON content type
     * and an affiliate tag header.
     */
    private List<NameValuePair> secretHeader = new ArrayList<>();

    public BitpandaTradingAPIClient(String apiKey) {
        this.apiKey = apiKey;
        secretHeader.add(new BasicNameValuePair("Authorization", "Bearer " + apiKey));
        secretHeader.add(new BasicNameValuePair("content-type", "application/json"));
        secretHeader.add(new BasicNameValuePair("bp-affiliate-tag", "YOUR_AFFILIATE_TAG"));
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return "BITPANDA";
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        String url = TRADING_URL + "account/balances";
        String balanceData = getAndLog(url, secretHeader);
        BalanceData balanceInfo = Util.getMapper().readerFor(Util.getPandaBalanceType())
                .readValue(balanceData);
        Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();
        // Balances are keyed by each entry's currency pair. If two entries share a key, the later
        // one replaces the earlier.
        balanceInfo.getBalances().forEach(e -> balanceMap.put(e.getCurrencyPair(), e));
        return balanceMap;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        String url = TRADING_URL + "account/orders";
        String openOrdersData = getAndLog(url, secretHeader);

        OrderData orderData = Util.getMapper().readerFor(Util.getPandaOrderDataType())
                .readValue(openOrdersData);

        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        // Orders are grouped by instrument code. The first order of an instrument creates its
        // list, and the list is stored back after each append.
        for (OrderDataItem orderDataItem : orderData.getOrder_history()) {
            Order order = orderDataItem.getOrder();
            List<OpenOrder> openOrderList = orderMap.getOrDefault(order.getInstrument_code(), new ArrayList<>());
            // The amount is what is still open, while the total uses the full order amount. For
            // example, amount 2, filled 0.5 and price 100 give an open amount of 1.5 and a total
            // of 200.
            openOrderList.add(new OpenOrder(order.getOrder_id(), order.getSide().name().toLowerCase(Locale.ROOT),
                    order.getPrice(), order.getAmount().subtract(order.getFilled_amount()),
                    order.getPrice().multiply(order.getAmount())));
            orderMap.put(order.getInstrument_code(), openOrderList);
        }
        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(@NotNull String currencyPair) throws Exception {
        // Delegates with a limit of 1000.
        return returnTradeHistory(currencyPair, 1000);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        String url = TRADING_URL + "account/trades";
        String tradeHistoryData = getAndLog(url, secretHeader);
        TradeData tradeData = Util.getMapper().readerFor(Util.getPandaTradeDataType())
                .readValue(tradeHistoryData);
        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        for (TradeDataItem tradeDataItem : tradeData.getTrade_history()) {
            Trade trade = tradeDataItem.getTrade();
            TradeFee tradeFee = tradeDataItem.getFee();
            List<TradeHistory> tradeHistoryList = tradeHistoryMap.getOrDefault(trade.getInstrument_code(), new ArrayList<>());
            // The fee percentage becomes a fraction, for example 0.1 becomes 0.001. The total is
            // amount times price, so 0.5 at 20000 gives 10000.
            tradeHistoryList.add(new TradeHistory(Util.getLocalDateTime(trade.getTime()), trade.getPrice(),
                    trade.getAmount(), trade.getAmount().multiply(trade.getPrice()),
                    tradeFee.getFee_percentage().divide(BigDecimal.valueOf(100), Util.getMc()),
                    trade.getOrder_id(), trade.getSide().name().toLowerCase(Locale.ROOT)));
            tradeHistoryMap.put(trade.getInstrument_code(), tradeHistoryList);
        }
        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        String url = TRADING_URL + "account/orders/" + orderNumber;
        String cancelData = deleteAndLog(url, secretHeader);
        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(cancelData, JsonObject.class);
        // A response without a success field is reported as result 0.
        if (jsonObject.has("success")) {
            return new CancelOrderResult(jsonObject.get("success").getAsInt());
        } else {
            return new CancelOrderResult(0);
        }
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {

        // Fetches a single order by its number and reports its unfilled amount together with at
        // most one synthetic trade entry.
        String url = TRADING_URL + "account/orders/" + orderNumber;
        String orderData = getAndLog(url, secretHeader);
        OrderDataItem orderDataItem = Util.getMapper().readerFor(Util.getPandaOrderDataItemType())
                .readValue(orderData);
        Order order = orderDataItem.getOrder();

        List<TradeHistory> resultingTrades = new ArrayList<>();

        BigDecimal amount = order.getAmount();
        BigDecimal filled = order.getFilled_amount();
        // For example, amount 3 with 1 filled at price 50 leaves 2 unfilled and gives a total of
        // 50.
        BigDecimal unfilled = amount.subtract(filled);
        BigDecimal price = order.getPrice();
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal total = price.multiply(filled);
        String type = order.getSide().name().toLowerCase();

        // A trade entry is added only when something has filled. It uses the order's price and
        // time with zero fee, and its total covers the filled amount.
        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            TradeHistory trade = new TradeHistory(Util.getLocalDateTime(order.getTime()), price, filled, total, fee, order.getOrder_id(), type);
            resultingTrades.add(trade);
        }

        return new OrderResult(order.getOrder_id(), resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade("SELL", currencyPair, sellPrice, amount, orderTypeOrTime);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade("BUY", currencyPair, buyPrice, amount, orderTypeOrTime);
    }

    /**
     * Builds the order JSON, posts it, and converts the returned order into an OrderResult in the
     * same way getOrder does.
     */
    private OrderResult trade(String tradeType, String currencyPair, BigDecimal rate, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        String url = TRADING_URL + "account/orders/";
        JsonObject params = new JsonObject();

        params.addProperty("instrument_code", currencyPair);
        params.addProperty("side", tradeType);
        params.addProperty("amount", amount.toPlainString());
        // Only GTC becomes a LIMIT order that carries a price. Every other order type or time is
        // sent as a MARKET order, and the rate is not sent.
        if (orderTypeOrTime.equals(PTOrderTypeOrTime.GTC)) {
            params.addProperty("type", "LIMIT");
            params.addProperty("price", rate.toPlainString());
        } else {
            params.addProperty("type", PTOrderTypeOrTime.MARKET.name());
        }

        String value = postAndLogJson(url, params, secretHeader);
        // The POST response is read as a single order, not wrapped in a data item as in getOrder.
        Order order = Util.getMapper().readerFor(Util.getPandaOrderType())
                .readValue(value);

        List<TradeHistory> resultingTrades = new ArrayList<>();

        BigDecimal resAmount = order.getAmount();
        BigDecimal filled = order.getFilled_amount();
        // The unfilled amount is computed from the amount the exchange returns, not from the
        // amount requested.
        BigDecimal unfilled = resAmount.subtract(filled);
        BigDecimal price = order.getPrice();
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal total = price.multiply(filled);
        String type = order.getSide().name().toLowerCase();

        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            TradeHistory trade = new TradeHistory(Util.getLocalDateTime(order.getTime()), price, filled, total, fee, order.getOrder_id(), type);
            resultingTrades.add(trade);
        }

        return new OrderResult(order.getOrder_id(), resultingTrades, unfilled, "", true);
    }

    public synchronized String returnTradingAPICommandResults(String commandValue, List<NameValuePair> additionalPostParams) throws Exception {
        return "";
    }

    /**
     * Sends an authenticated GET. The call is recorded only after the analyzer returns normally.
     */
    public String getAndLog(String url, List<NameValuePair> headers) throws Exception {
        String result = HTTPClientManager.getHttp(url, headers);
        ResultAnalyzer.analyzeBitpandaResult(result);
        HTTPClientManager.addCall(url);
        return result;
    }

    /**
     * Posts the JSON body with the given headers. Analysis and recording of the call happen in the
     * same order as in getAndLog.
     */
    public String postAndLogJson(String url, JsonObject params, List<NameValuePair> headers) throws Exception {
        String result = HTTPClientManager.postHttpJson(url, params, headers);
        ResultAnalyzer.analyzeBitpandaResult(result);
        HTTPClientManager.addCall(url);
        return result;
    }

    /**
     * Sends a DELETE, used by cancelOrder, with the same analyse-then-record order as the other
     * request helpers.
     */
    public String deleteAndLog(String url, List<NameValuePair> headers) throws Exception {
        String result = HTTPClientManager.deleteHttp(url, headers);
        ResultAnalyzer.analyzeBitpandaResult(result);
        HTTPClientManager.addCall(url);
        return result;
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) {
        // not needed
        return true;
    }

    @Override
    public boolean updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
        return false;
    }
}
