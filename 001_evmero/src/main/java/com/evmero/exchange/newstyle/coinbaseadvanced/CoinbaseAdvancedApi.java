/*
 * Signs and sends REST requests to the Coinbase Advanced Trade brokerage API and maps its JSON
 * replies onto the package's DTOs. Each public method builds a path and query string, calls one of
 * the GET, DELETE or POST helpers, and reads one array or object out of the reply with Jackson.
 * Every helper builds headers through createSecretHeaders, which stamps the current epoch second
 * and an HMAC signature. It then passes the parsed reply to ResultAnalyzer and records the call
 * with HTTPClientManager. The class holds no state and all its methods are static.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedBalance;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedHistoricRate;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedOrder;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedProducts;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import si.mazi.rescu.HttpMethod;

public class CoinbaseAdvancedApi {
    private static final String BASE_URL = "https://api.coinbase.com";

    public static List<CoinbaseAdvancedHistoricRate> marketCandles(String apiKey, String apiSecret, String currencyPair, long start, long end, String interval) throws Exception {
        String path = "/api/v3/brokerage/products/" + currencyPair + "/candles";

        // Default params ${granularity} ${start} ${end}
        String params = String.format("?granularity=%s&start=%s&end=%s",interval, start, end);

        String result = getAndLog(apiKey, apiSecret, path, params);

        // getAndLog returns the already parsed reply as text, so it is parsed again here to pick
        // out the candles array.
        JsonObject resultObject = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);

        // The array is turned back into JSON text so Jackson can bind it; a reply without a
        // candles member makes get return null and the call throws.
        return Util.getMapper().readValue(resultObject.get("candles").getAsJsonArray().toString(), new TypeReference<List<CoinbaseAdvancedHistoricRate>>() {});
    }

    /**
     * Get all book tickers
     */
    public static List<CoinbaseAdvancedProducts> allBookTickers(String apiKey, String apiSecret) throws Exception {
        String path = "/api/v3/brokerage/products";
        String productsData = getAndLog(apiKey, apiSecret, path, "");

        JsonObject result = GsonHolder.gson().fromJson(productsData, JsonObject.class);
        // Only the products array is bound; any other top-level members of the reply are dropped.
        return Util.getMapper().readValue(result.get("products").getAsJsonArray().toString(), new TypeReference<List<CoinbaseAdvancedProducts>>() {
        });
    }

    public static JsonElement getAllOrderBook(String apiKey, String apiSecret, String currencyPair) throws Exception {
        String path = "/api/v3/brokerage/product_book";
        String params = String.format("?product_id=%s", currencyPair);

        // getAndLogJson is called directly to keep the parsed tree; only the pricebook member is
        // returned, or null when the reply has none.
        JsonObject orderBrokerage = getAndLogJson(apiKey, apiSecret, path, params).getAsJsonObject();
        return orderBrokerage.get("pricebook");
    }

    /**
     * Getting the balance
     */
    public static List<CoinbaseAdvancedBalance> getAccountBalances(String apiKey, String apiSecret) throws Exception {
       String path = "/api/v3/brokerage/accounts";
       String result = getAndLog(apiKey, apiSecret, path, "");

        // Binds the accounts array of the reply to balance DTOs.
        return Util.getMapper().readerFor(new TypeReference<List<CoinbaseAdvancedBalance>>() {
        }).readValue(GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class).get("accounts").getAsJsonArray().toString());
    }

    /**
     * Gives a list of Open Orders for a currency pair
     */
    public static List<CoinbaseAdvancedOrder> getOpenOrders(String apiKey, String apiSecret, String currencyPair) throws Exception {
        String path = "/api/v3/brokerage/orders";
        String params = "?product_id="+currencyPair+"&status=open";

        // Any casing of ALL drops the product filter, so open orders for every product are
        // requested.
        if(currencyPair.equalsIgnoreCase("ALL")) {
            // get all open orders
            params = "?status=open";
        }

        String result = getAndLog(apiKey, apiSecret, path, params);

        return Util.getMapper().readerFor(new TypeReference<List<CoinbaseAdvancedOrder>>() {
        }).readValue(GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class).get("orders").getAsJsonArray().toString());
    }

    public static CoinbaseAdvancedOrder getOrder(String apiKey, String apiSecret, String orderId) throws Exception {
        String path = "/api/v3/brokerage/orders/"+orderId;
        String params = "";

        try {
            String result = getAndLog(apiKey, apiSecret, path, params);
            return Util.getMapper().readerFor(new TypeReference<CoinbaseAdvancedOrder>() {
            }).readValue(result);
        } catch(Exception e) {
            // Any failure, including one thrown by the helper's result check, lands here; only a
            // message containing NotFound yields a stub order whose fields other than the id stay
            // at their defaults, and anything else is rethrown.
            if (e.getMessage().contains("NotFound")) {
                // unknown order: return a stub carrying only the id

                CoinbaseAdvancedOrder order = new CoinbaseAdvancedOrder();
                order.setId(orderId);

                return order;
            }

            throw e;
        }
    }

    public static CancelOrderResult cancelOrder(String apiKey, String apiSecret, String orderId) throws Exception {
        String path = "/api/v3/brokerage/orders/"+orderId;
        String params = "";

        // Failures surface only as exceptions from deleteAndLog; the body it returns is not read.
        deleteAndLog(apiKey, apiSecret, path, params);

        // Always assume a successful delete
        return new CancelOrderResult(1);
    }

    // Returns the list of fills for a currency pair
    public static List<CoinbaseAdvancedOrder> getFills(String apiKey, String apiSecret, String currencyPair) throws Exception {
       String path = "/api/v3/brokerage/fills";
       String params = "?product_id="+currencyPair;

       String result = getAndLog(apiKey, apiSecret, path, params);

       return Util.getMapper().readerFor(new TypeReference<List<CoinbaseAdvancedOrder>>() {
       }).readValue(GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class).get("fills").getAsJsonArray().toString());
    }

    /**
     * Works like the other overload but narrows the fills to one order; both ids go into the query
     * string unencoded.
     */
    public static List<CoinbaseAdvancedOrder> getFills(String apiKey, String apiSecret, String currencyPair, String orderId) throws Exception {
        String path = "/api/v3/brokerage/fills";
        String params = "?product_id="+currencyPair+"&order_id="+orderId;

        String result = getAndLog(apiKey, apiSecret, path, params);

        return Util.getMapper().readerFor(new TypeReference<List<CoinbaseAdvancedOrder>>() {
        }).readValue(GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class).get("fills").getAsJsonArray().toString());
    }

    public static OrderResult trade(String apiKey, String apiSecret,
                                    String tradeType, String currencyPair,
                                    BigDecimal rate, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        String path = "/api/v3/brokerage/orders";

        // The same object is signed as text in postAndLogResultJson and handed to postHttpJson, so
        // every property must be set before that call.
        JsonObject params = new JsonObject();
        params.addProperty("product_id", currencyPair);
        params.addProperty("side", tradeType);
        params.addProperty("size", amount.toPlainString());

        // These defaults remain for any enum constant the switch does not list: a limit order with
        // an empty time_in_force.
        String timeInEffect = "";
        String orderType = "limit";

        // MARKET becomes a market IOC order with no price; IOC and GTC stay limit orders and set
        // only the time in force.
        switch (orderTypeOrTime) {
            case MARKET:
                orderType = "market";
                timeInEffect = "IOC";
                break;
            case IOC:
                timeInEffect = "IOC";
                break;
            case GTC:
                timeInEffect = "GTC";
                break;
        }

        params.addProperty("time_in_force", timeInEffect);
        params.addProperty("type", orderType);

        // Only limit orders carry a price, so rate is never read for MARKET and may then be null.
        if (orderType.equalsIgnoreCase("limit")) {
            params.addProperty("price", rate.toPlainString());
        }

        String result = postAndLogResultJson(apiKey, apiSecret, path, params);

        // -> Let's interprete the result

        CoinbaseAdvancedOrder order = Util.getMapper().readerFor(new TypeReference<CoinbaseAdvancedOrder>() {
        }).readValue(result);

        List<TradeHistory> resultingTrades = new java.util.ArrayList<>();
        BigDecimal quantity = order.getSize();
        BigDecimal filled = order.getFilled_size();
        // Remaining quantity is size minus filled size, e.g. size 2 and filled 0.5 leave 1.5; with
        // no filled size the whole size counts as unfilled.
        BigDecimal unfilled = filled != null ? quantity.subtract(filled) : quantity;
        BigDecimal price = order.getPrice();
        BigDecimal fee = BigDecimal.ZERO;

        // A trade entry is made only when filled size and price are both present and filled is
        // above zero; its total is filled times price, e.g. 0.5 at 100 gives 50, and its fee is
        // always zero.
        if (filled != null && price != null) {
            BigDecimal total = filled.multiply(price);
            String type = order.getSide().toLowerCase();

            if (filled.compareTo(BigDecimal.ZERO) > 0) {
                TradeHistory trade = new TradeHistory(Util.getLocalDateTime(order.getCreated_at()), price, filled, total, fee, order.getId(), type);
                resultingTrades.add(trade);
            }
        }

        // The order id, the zero or one trade, and the unfilled amount go back with an empty
        // string and false.
        return new OrderResult(order.getId(), resultingTrades, unfilled, "", false);
    }

    /*============ HELPER FUNCTIONS ============*/

    private static String getAndLog(String apiKey, String apiSecret, String path, String params) throws Exception {
        // Serializes the checked JSON tree back to text for callers that bind it with Jackson.
        return getAndLogJson(apiKey, apiSecret, path, params).toString();
    }

    private static JsonElement getAndLogJson(String apiKey, String apiSecret, String path, String params) throws Exception {
        String url = BASE_URL + path + params;

        // Only the path is signed, never the query string, and the body part of the signature is
        // empty for GET.
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, apiKey, apiSecret, path, "");
        String result = HTTPClientManager.getHttp(url, secretHeaders);

        JsonElement jsonElement = GsonHolder.gsonWithNulls().fromJson(result, JsonElement.class);
        ResultAnalyzer.analyzeCoinbaseResult(jsonElement);

        // The call is recorded only after analyzeCoinbaseResult returns without throwing.
        HTTPClientManager.addCall(url);

        return jsonElement;
    }

    public static String deleteAndLog(String apiKey, String apiSecret, String path, String params) throws Exception {

        String url = BASE_URL + path + params;
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.DELETE, apiKey, apiSecret, path, "");
        String result = HTTPClientManager.deleteHttp(url, secretHeaders);

        // Unlike GET and POST, the DELETE call is recorded before the reply is checked, so it is
        // counted even when the check throws.
        HTTPClientManager.addCall(url);

        JsonElement object = GsonHolder.gsonWithNulls().fromJson(result, JsonElement.class);
        ResultAnalyzer.analyzeCoinbaseResult(object);

        return result;
    }

    private static String postAndLogResultJson(String apiKey, String apiSecret, String path, JsonObject params) throws Exception {
        String url = BASE_URL + path;

        // originalParams feeds only the logged call: each property is appended as &key=value, e.g.
        // product_id X and side Y give &product_id=X&side=Y, so the logged URL reads
        // ...?&product_id=X&side=Y.
        String originalParams = "";
        for(Map.Entry<String, JsonElement> entry: params.entrySet()) {
            originalParams = String.format("%s&%s=%s", originalParams, entry.getKey(), entry.getValue().getAsString());
        }

        // The signature covers the body text from params.toString(), while the URL holds only the
        // bare path.
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.POST, apiKey, apiSecret, path, params.toString());

        String result = HTTPClientManager.postHttpJson(url, params, secretHeaders);
        HTTPClientManager.addCall(String.format("%s?%s", url, originalParams));

        JsonObject object = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);
        ResultAnalyzer.analyzeCoinbaseResult(object);

        return object.toString();
    }

    private static List<NameValuePair> createSecretHeaders(HttpMethod httpMethod, String apiKey, String apiSecret, String path,  String data) {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        // One epoch-second timestamp is shared by the header and the signature so the two agree.
        String timestamp = String.valueOf(Instant.now().getEpochSecond());

        secretHeaders.add(new BasicNameValuePair("content-type", "application/json"));
        secretHeaders.add(new BasicNameValuePair("CB-ACCESS-KEY", apiKey));
        secretHeaders.add(new BasicNameValuePair("CB-ACCESS-TIMESTAMP", timestamp));
        secretHeaders.add(new BasicNameValuePair("CB-ACCESS-SIGN", generateSignature(apiSecret, timestamp, httpMethod, path, data)));

        return secretHeaders;
    }

    // Hex-encoded HMAC-SHA256 over timestamp + method + path + body
    private static String generateSignature(String apiSecret, String timestamp, HttpMethod method, String path, String data) {
        // The method is rendered through its string form, e.g. timestamp 100, GET and path
        // /api/v3/brokerage/accounts give 100GET/api/v3/brokerage/accounts.
        String complete = String.format("%s%s%s%s", timestamp, method, path, data);
        // The secret's UTF-8 bytes are used directly as the HMAC key, with no decoding step.
        HmacUtils hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, apiSecret.getBytes(StandardCharsets.UTF_8));

        byte[] signatureBytes = hmacUtils.hmac(complete.getBytes(StandardCharsets.UTF_8));

        // Hex.encodeHexString yields lowercase hex digits.
        return Hex.encodeHexString(signatureBytes);
    }
}
