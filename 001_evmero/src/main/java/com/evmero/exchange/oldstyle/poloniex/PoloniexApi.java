package com.evmero.exchange.oldstyle.poloniex;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

/**
 * The PoloniexApi class contains the signed HTTP request calls to the Poloniex exchange.
 */
@Slf4j
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
public class PoloniexApi {
    /**
     * Paths are appended to host. Some share a value ("/orders" for listing and cancel-all,
     * "/orders/" for get and cancel by id), so the HTTP method alone tells those calls apart.
     */
    private static final String V2_ACCOUNTS = "/accounts/";
    private static final String V2_BALANCES = "/accounts/balances";
    private static final String V2_TRADES = "/trades";
    private static final String V2_ORDERS = "/orders";
    private static final String V2_ORDERS_BYID = "/orders/";
    private static final String V2_TRADE_HISTORY = "/trades";
    private static final String V2_ORDERS_CANCELBYIDS = "/orders/cancelByIds";
    private static final String V2_ORDERS_CANCELBYID = "/orders/";
    private static final String V2_ORDERS_CANCEL_ALL = "/orders";
    private static final String V2_ORDERS_BATCH_CANCEL_ALL_ORDERS = "/orders/batchCancelAllOrders";
    private static final String V2_ORDERS_TIMESTAMP = "/orders/timestamp";

    /**
     * Credentials and base URL are fixed at construction, and every call below signs its request
     * with them.
     */
    private final String apiKey;
    private final String secretKey;
    private final String host;

    /**
     * Retrieves the orders, optionally filtered by symbol
     *
     * @param symbol Optional (use "all" for all pairs)
     * @return List of orders
     * @throws Exception Unknown Exception
     */
    public List<PoloniexOrder> getOrders(String symbol) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // A blank symbol, or "all" in any letter case, sends no symbol filter, so every pair is
        // returned. Any other value is sent as given.
        if(StringUtils.isNotBlank(symbol) && !symbol.equalsIgnoreCase("ALL")) {
            map.put("symbol",symbol);
        }
        Request request = PoloniexSignatureHelper.generateGetRequest(apiKey, secretKey, host, V2_ORDERS, map);
        String response = PoloniexSignatureHelper.executeGetRequestWithRetry(request);
        // The response must be a JSON array. The anonymous TypeReference keeps the element type so
        // the mapper builds PoloniexOrder objects.
        return Util.getMapper().readerFor(new TypeReference<List<PoloniexOrder>>() {
        }).readValue(response);
    }

    /**
     * Retrieve an order based on the order id.
     *
     * @param  orderNumber  The order number
     * @return              The Poloniex order
     * @throws Exception    Unknown Exception
     */
    public PoloniexOrder getOrderById(String orderNumber) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // The order number is appended to the path as is and the map stays empty, so the path is
        // the only selector.
        Request request = PoloniexSignatureHelper.generateGetRequest(apiKey, secretKey, host, V2_ORDERS_BYID + orderNumber, map);
        String response = PoloniexSignatureHelper.executeGetRequestWithRetry(request);
        return Util.getMapper().readerFor(new TypeReference<PoloniexOrder>() {
        }).readValue(response);
    }

    /**
     * Retrieve the trade history, optionally filtered by symbol.
     *
     * @param symbol Optional (use "ALL" for all pairs)
     * @return List of orders
     * @throws Exception Unknown Exception
     */
    public List<PoloniexOrder> getTradeHistory(String symbol) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // Same rule as getOrders: blank or "ALL" means no filter.
        if (StringUtils.isNotBlank(symbol) && !symbol.equalsIgnoreCase("ALL")) {
            map.put("symbol", symbol);
        }

        Request request = PoloniexSignatureHelper.generateGetRequest(apiKey, secretKey, host, V2_TRADES, map);
        String response = PoloniexSignatureHelper.executeGetRequestWithRetry(request);
        return Util.getMapper().readerFor(new TypeReference<List<PoloniexOrder>>() {
        }).readValue(response);
    }

    public void accounts() throws UnsupportedEncodingException {
        Map<String, Object> map = new HashMap<>();
        Request request = PoloniexSignatureHelper.generateGetRequest(apiKey, secretKey, host, V2_ACCOUNTS, map);
        // This goes through executeRequest rather than the retrying helper, and the response is
        // only logged, never returned.
        String response = PoloniexSignatureHelper.executeRequest(request);
        log.info("accountResponse: {}", response);
    }

    /**
     * Retrieve the account balances.
     *
     * @return The response of the request
     * @throws Exception Unknown Exception
     */
    public String balances() throws Exception {
        Map<String, Object> map = new HashMap<>();
        Request request = PoloniexSignatureHelper.generateGetRequest(apiKey, secretKey, host, V2_BALANCES, map);
        // The raw JSON text is returned, and parsing is left to the caller.
        String response = PoloniexSignatureHelper.executeGetRequestWithRetry(request);
        return response;
    }

    /**
     * Place order
     *
     * @param symbol        symbol name
     * @param accountType   account type
     * @param type          order type
     * @param side          order side
     * @param timeInForce   order time in force
     * @param price         order price, sent only if not blank
     * @param quantity      order quantity, sent only if not blank
     * @param clientOrderId client order id, sent only if not blank
     * @return Order Id
     */
    public String placeOrder(String symbol, String accountType, String type, String side, String timeInForce, String price, String quantity, String clientOrderId) {
        // Delegates with amount null, so no amount field is sent.
        return placeOrder(symbol, accountType, type, side, timeInForce, price, quantity, null, clientOrderId);
    }

    /**
     * Place order
     *
     * @param symbol        symbol name
     * @param accountType   account type
     * @param type          order type
     * @param side          order side
     * @param timeInForce   order time in force
     * @param price         order price, sent only if not blank
     * @param quantity      order quantity, sent only if not blank
     * @param amount        order amount, sent only if not blank
     * @param clientOrderId client order id, sent only if not blank
     * @return Order Id
     */
    public String placeOrder(String symbol, String accountType, String type, String side, String timeInForce, String price, String quantity, String amount, String clientOrderId) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("symbol", symbol);
        paramMap.put("accountType", accountType);
        paramMap.put("type", type);
        paramMap.put("side", side);
        paramMap.put("timeInForce", timeInForce);
        // Optional fields are left out of the body when blank, so an empty or whitespace value is
        // never sent.
        if (StringUtils.isNotBlank(price)) {
            paramMap.put("price", price);
        }
        if (StringUtils.isNotBlank(quantity)) {
            paramMap.put("quantity", quantity);
        }
        if (StringUtils.isNotBlank(amount)) {
            paramMap.put("amount", amount);
        }
        if (StringUtils.isNotBlank(clientOrderId)) {
            paramMap.put("clientOrderId", clientOrderId);
        }
        Request request = PoloniexSignatureHelper.generateBodyRequest(apiKey, secretKey, host, "POST", V2_ORDERS, paramMap);
        // Unlike the read calls, this uses executeRequest rather than the retrying helper.
        String response = PoloniexSignatureHelper.executeRequest(request);
        JsonObject responseObj = GsonHolder.gson().fromJson(response, JsonObject.class);
        // Only the id field is used. If the response lacks it, get returns null and getAsString
        // throws a NullPointerException.
        return responseObj.get("id").getAsString();
    }

    /**
     * Cancel Open Orders By Ids
     *
     * @param orderIds Either orderIds or clientOrderIds must be provided.
     * @param clientOrderIds Either orderIds or clientOrderIds must be provided.
     */
    public void cancelByIds(List<Long> orderIds, List<String> clientOrderIds) {
        Map<String, Object> paramMap = new HashMap<>();
        // Null or empty lists are left out. If both are, the body carries no ids at all.
        if (Objects.nonNull(orderIds) && orderIds.size() > 0) {
            paramMap.put("orderIds", orderIds);
        }
        if (Objects.nonNull(clientOrderIds) && clientOrderIds.size() > 0) {
            paramMap.put("clientOrderIds", clientOrderIds);
        }
        Request request = PoloniexSignatureHelper.generateBodyRequest(apiKey, secretKey, host, "DELETE", V2_ORDERS_CANCELBYIDS, paramMap);
        PoloniexSignatureHelper.executeRequest(request);
    }

    /**
     * Cancel an open order by its id.
     *
     * @param id Order ID
     * @return The response of the request
     */
    public String cancelById(String id) {
        // The id becomes a path segment, and the body map is empty.
        String path = V2_ORDERS_CANCELBYID + id;
        Request request = PoloniexSignatureHelper.generateBodyRequest(apiKey, secretKey, host, "DELETE", path, new HashMap<>());
        String response = PoloniexSignatureHelper.executeRequest(request);
        // The response goes through ResultAnalyzer before it is returned.
        ResultAnalyzer.analyzePoloniexResult(response);
        return response;
    }

    /**
     * Cancel All Orders
     *
     * @param symbolList Symbol names
     */
    public void cancelAll(List<String> symbolList) {
        Map<String, Object> paramMap = Maps.newHashMap();
        // A null list sends no symbols key, while an empty list is still put in the map.
        if (Objects.nonNull(symbolList)) {
            paramMap.put("symbols", symbolList);
        }
        String path = V2_ORDERS_CANCEL_ALL;
        // Uses the DELETE-specific builder, unlike the other cancel calls.
        Request request = PoloniexSignatureHelper.generateBodyRequestForDelete(apiKey, secretKey, host, "DELETE", path, paramMap);
        String response = PoloniexSignatureHelper.executeRequest(request);
        log.info("cancelResponse: {}", response);
    }

    /**
     * Cancel All Open Orders Requests
     *
     * @param accountType account type, sent only if not blank
     * @param symbol      Symbol Name, sent only if not blank
     */
    public void batchCancelAllOrders(String accountType, String symbol) {
        Map<String, Object> paramMap = new HashMap<>();
        // Either filter is omitted when blank.
        if (StringUtils.isNotBlank(symbol)) {
            paramMap.put("symbol", symbol);
        }
        if (StringUtils.isNotBlank(accountType)) {
            paramMap.put("accountType", accountType);
        }
        Request request = PoloniexSignatureHelper.generateBodyRequest(apiKey, secretKey, host, "DELETE", V2_ORDERS_BATCH_CANCEL_ALL_ORDERS, paramMap);
        PoloniexSignatureHelper.executeRequest(request);
    }

    /**
     * Retrieve the server timestamp.
     *
     * @return The timestamp response from the server
     */
    public String timestamp() {
        // Built directly, not through the signature helper, so it carries no auth headers.
        // "Connection: close" asks the server not to keep the connection alive.
        Request request = new Request.Builder()
                .url(host + "/timestamp")
                .addHeader("Connection", "close")
                .build();
        String response = PoloniexSignatureHelper.executeGetRequestWithRetry(request);
        return response;
    }

    /**
     * Retrieve the trades, optionally from a start time.
     *
     * @param startTime initial time of the range, sent only if not null
     * @return the trades from the starting time
     */
    public String getTrades(Long startTime) throws UnsupportedEncodingException {
        Map<String, Object> map = new HashMap<>();
        // Without startTime the request carries no parameters.
        if (Objects.nonNull(startTime)) {
            map.put("startTime", startTime);
        }
        Request request = PoloniexSignatureHelper.generateGetRequest(apiKey, secretKey, host, V2_TRADES, map);
        String response = PoloniexSignatureHelper.executeGetRequestWithRetry(request);
        log.info("getOrdersResponse: {}", response);
        return response;
    }
}
