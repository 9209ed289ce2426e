/*
 * Calls the Bitmex REST v1 endpoints through one private call method. That method builds the URL,
 * signs the request when a key is set, sends it on the shared OkHttp client and binds the reply
 * with Jackson. Each public method packs its parameters with params() in insertion order; GET puts
 * them in the query string and other verbs send them as a JSON body. The signature covers the
 * exact path-with-query and body strings that are sent. processTradeHistory is a static helper
 * that turns one position into a one-trade history entry.
 */
package com.evmero.exchange.oldstyle.bitmex;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.utils.Util;
import com.evmero.exchange.oldstyle.bitmex.dto.account.BitmexTicker;
import com.evmero.exchange.oldstyle.bitmex.dto.trade.BitmexPosition;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.knowm.xchange.bitmex.dto.account.BitmexMarginAccount;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexKline;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexPrivateOrder;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexPublicOrder;
import org.knowm.xchange.exceptions.ExchangeException;
import si.mazi.rescu.HttpMethod;

/** Bitmex REST v1 over the shared OkHttp client; private calls carry the api-expires/api-key/api-signature headers. */
public class BitmexApi {
    /**
     * Added in front of every path inside call, and part of the path that gets signed.
     */
    private static final String PREFIX = "/api/v1";
    private static final MediaType JSON = MediaType.get("application/json");

    private final String apiKey;
    private final String secretKey;
    @Getter
    private final String baseUrl;

    public BitmexApi(String apiKey, String secretKey, boolean testNet) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.baseUrl = testNet ? "https://testnet.bitmex.com" : "https://www.bitmex.com";
    }

    /** The api-expires value: now plus one minute, in epoch seconds. */
    public String createNonce() {
        // Integer division drops the milliseconds, so 1000500 ms gives 1000 + 60 = 1060.
        return String.valueOf(System.currentTimeMillis() / 1000 + 60);
    }

    public List<Header> createSecretHeaders(HttpMethod method, String nonce, String path, String body) {
        // Hex HMAC-SHA256 over verb, path with query, expiry and body joined with no separators.
        // For example a GET signs "GET" + "/api/v1/position" + "1060" + "". The path and body must
        // be exactly the strings that are sent.
        String signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey).hmacHex(method.name() + path + nonce + body);
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("api-expires", nonce));
        headers.add(new BasicHeader("api-key", apiKey));
        headers.add(new BasicHeader("api-signature", signature));
        return headers;
    }

    public List<BitmexTicker> getTickers() throws IOException {
        return call(HttpMethod.GET, "/instrument/active", Collections.emptyMap(), new TypeReference<List<BitmexTicker>>() {});
    }

    public List<BitmexPublicOrder> getOrderBook(String symbol) throws IOException {
        // Level-2 book for one symbol with the depth parameter set to 25.
        return call(HttpMethod.GET, "/orderBook/L2", params("symbol", symbol, "depth", 25), new TypeReference<List<BitmexPublicOrder>>() {});
    }

    /** Newest first, as Bitmex returns them with reverse=true. */
    public List<BitmexKline> getKlines(String symbol, String binSize, int count) throws IOException {
        return call(HttpMethod.GET, "/trade/bucketed", params("binSize", binSize, "partial", true, "symbol", symbol, "count", count, "reverse", true),
                new TypeReference<List<BitmexKline>>() {});
    }

    public List<BitmexMarginAccount> getMarginAccountsStatus() throws IOException {
        return call(HttpMethod.GET, "/user/margin", params("currency", "all"), new TypeReference<List<BitmexMarginAccount>>() {});
    }

    public List<BitmexPosition> getPositions() throws IOException {
        return call(HttpMethod.GET, "/position", Collections.emptyMap(), new TypeReference<List<BitmexPosition>>() {});
    }

    /** Open orders of a symbol, or of every symbol for "ALL". */
    public List<BitmexPrivateOrder> getOpenOrders(String symbol) throws IOException {
        // The filter is a JSON string that call URL-encodes along with every other value; count
        // caps the reply at 500 rows.
        Map<String, Object> params = params("filter", "{\"open\":true}", "count", 500);
        if (!BitmexTradingAPIClient.ALL.equals(symbol)) {
            params.put("symbol", symbol);
        }
        return call(HttpMethod.GET, "/order", params, new TypeReference<List<BitmexPrivateOrder>>() {});
    }

    public List<BitmexPrivateOrder> getOrder(String symbol, String orderId) throws IOException {
        // orderId is spliced into the filter JSON as is.
        return call(HttpMethod.GET, "/order", params("symbol", symbol, "filter", "{\"orderID\":\"" + orderId + "\"}"),
                new TypeReference<List<BitmexPrivateOrder>>() {});
    }

    public boolean cancelOrder(String orderId) throws IOException {
        List<BitmexPrivateOrder> orders = call(HttpMethod.DELETE, "/order", params("orderID", orderId), new TypeReference<List<BitmexPrivateOrder>>() {});
        // True only when a returned row has this id and no error; an empty reply gives false.
        return orders.stream().anyMatch(o -> orderId.equals(o.getId()) && o.getError() == null);
    }

    public BitmexPrivateOrder placeOrder(String symbol, String side, BigDecimal orderQty, BigDecimal price, String ordType,
                                         boolean reduceOnly, String timeInForce) throws IOException {
        Map<String, Object> params = params("symbol", symbol, "side", side, "orderQty", orderQty, "ordType", ordType, "timeInForce", timeInForce);
        // Market orders send no price, so price may be null for them.
        if (!BitmexTradingAPIClient.ORDER_TYPE_MARKET.equals(ordType)) {
            params.put("price", price);
        }
        // Reduce-only orders add execInst ReduceOnly to the body.
        if (reduceOnly) {
            params.put("execInst", "ReduceOnly");
        }
        return call(HttpMethod.POST, "/order", params, new TypeReference<BitmexPrivateOrder>() {});
    }

    /** Leverage 0 switches the position to cross margin. */
    public BitmexPosition updateLeveragePosition(String symbol, BigDecimal leverage) throws IOException {
        return call(HttpMethod.POST, "/position/leverage", params("symbol", symbol, "leverage", leverage), new TypeReference<BitmexPosition>() {});
    }

    /** amount in satoshi; negative removes margin. */
    public BitmexPosition updateMarginAmount(String symbol, BigDecimal amount) throws IOException {
        return call(HttpMethod.POST, "/position/transferMargin", params("symbol", symbol, "amount", amount), new TypeReference<BitmexPosition>() {});
    }

    /** Records an open position as one trade under "SYMBOL/XBT": entry price, size, buy when long. */
    public static void processTradeHistory(BitmexPosition position, Map<String, List<TradeHistory>> tradeHistoryMap) {
        // A position without an entry price or a quantity is skipped and leaves the map untouched.
        if (position.getAvgEntryPrice() == null || position.getCurrentQty() == null) {
            return;
        }
        // Uses the opening time when present, else the row's timestamp.
        String time = position.getOpeningTimestamp() != null ? position.getOpeningTimestamp() : position.getTimestamp();
        BigDecimal amount = position.getCurrentQty().abs();
        List<TradeHistory> trades = new ArrayList<>();
        // Example: entry 30000 and quantity -100 give amount 100, total 3000000, fee 0 and side
        // "sell". A quantity of 0 is recorded as "buy" because its signum is 0.
        trades.add(new TradeHistory(Util.getLocalDateTime(time), position.getAvgEntryPrice(), amount, position.getAvgEntryPrice().multiply(amount),
                BigDecimal.ZERO, position.getSymbol(), position.getCurrentQty().signum() >= 0 ? "buy" : "sell"));
        // put replaces any earlier list under the key, such as "XBTUSD/XBT", so each symbol holds
        // one entry.
        tradeHistoryMap.put(position.getSymbol() + "/XBT", trades);
    }

    /**
     * Takes alternating keys and values; keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value. LinkedHashMap keeps
     * insertion order for both the query and the body.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private <T> T call(HttpMethod method, String path, Map<String, Object> params, TypeReference<T> type) throws IOException {
        String fullPath = PREFIX + path;
        String body = "";
        // GET sends parameters only in the query; an empty map leaves the path bare, and the body
        // stays "".
        if (method == HttpMethod.GET) {
            if (!params.isEmpty()) {
                fullPath += "?" + params.entrySet().stream()
                        .map(e -> e.getKey() + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                        .collect(Collectors.joining("&"));
            }
        } else {
            // The body is serialized once, and that same string is both signed and sent.
            body = Util.getMapper().writeValueAsString(params);
        }
        Request.Builder builder = new Request.Builder().url(baseUrl + fullPath)
                .method(method.name(), method == HttpMethod.GET ? null : RequestBody.create(body, JSON));
        // Without a key the request goes out unsigned.
        if (apiKey != null) {
            createSecretHeaders(method, createNonce(), fullPath, body).forEach(h -> builder.addHeader(h.getName(), h.getValue()));
        }
        // try-with-resources closes the response on every path, throws included.
        try (Response response = ApiServiceGenerator.getSharedClient().newCall(builder.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // A non-2xx status throws ExchangeException with the code and body text; the
                // message shows the path without the prefix.
                throw new ExchangeException("Bitmex " + method + " " + path + " failed: " + response.code() + " " + text);
            }
            // On success an empty body makes Jackson throw, which surfaces as the method's
            // IOException.
            return Util.getMapper().readValue(text, type);
        }
    }
}
