/*
 * Wraps the KuCoin REST API v1 over Apache HTTP. Public market calls send an empty header list.
 * Account and order calls build signed headers from a timestamp, the HTTP method, the path with
 * its query, and the body. Every response goes through processResponse, which reads the body, sets
 * the shared slow-down flag and records the call. The caller then takes the JSON "data" field with
 * Gson and maps it to DTOs with Jackson. Signed timestamps add a cached server-clock offset from
 * checkTimeDifference to the nonce factory's value, and two bounded caches hold order updates that
 * websocket code pushes in.
 */
package com.evmero.exchange.oldstyle.kucoin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonObject;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.utils.nonce.ExpirationTimeFactory;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import org.knowm.xchange.bitmex.BitmexException;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinBalance;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinCancelledHolder;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinKline;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinKlineHolder;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinOrder;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinOrderBookHolder;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinOrderHolder;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinTicker;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSOrder;
import com.evmero.exchange.oldstyle.kucoin.dto.Symbol;
import com.evmero.exchange.oldstyle.kucoin.service.KucoinDigest;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import si.mazi.rescu.HttpMethod;
import si.mazi.rescu.SynchronizedValueFactory;

@Log4j2
public class KucoinApi {

    private final String apiKey;
    private final String passphrase;
    /**
     * Default production base, replaced by the sandbox host when testNet is set. Every URL is host
     * + version + endpoint, and only the version + endpoint part is signed.
     */
    private String host = "https://api.kucoin.com";
    private String version = "/api/v1/";

    /**
     * Set only when the secret is non-blank, so every signed call, including the passphrase
     * header, needs a non-blank secret. Public calls never touch it.
     */
    private KucoinDigest signatureCreator;
    private KucoinDigest partnerSignatureCreator;
    private SynchronizedValueFactory<Long> nonceFactory = new ExpirationTimeFactory(0L, true);
    /**
     * Never filled, so public endpoints that pass it go out without auth headers.
     */
    private List<NameValuePair> nvpHeaders = new ArrayList<>();

    /**
     * Capped at 500 by addWSTradeHistory. The copy-on-write list lets readers iterate while
     * websocket callbacks append, at the cost of a full copy on each add.
     */
    @Getter
    private List<KucoinWSOrder> tradeHistoryCache = new CopyOnWriteArrayList<>();
    /**
     * Keyed by order id in insertion order and capped at 500 by addWSOrderHistory. Unlike the
     * trade list, it is a plain LinkedHashMap with no locking.
     */
    @Getter
    private LinkedHashMap<String, KucoinWSOrder> orderHistoryCache = new LinkedHashMap<>();

    public KucoinApi(String key, String secret, String passphrase, boolean testNet) {
        this.apiKey = key;
        this.passphrase = passphrase;

        if (testNet) {
            this.host = "https://openapi-sandbox.kucoin.com";
        }

        if (StringUtils.isNotBlank(secret)) {
            this.signatureCreator = new KucoinDigest(secret);
            this.partnerSignatureCreator = new KucoinDigest("YOUR_PARTNER_SECRET");
        }

        // Fetches the offset once when the object is built. If the static offset is already
        // non-zero, this makes no network call.
        checkTimeDifference();
    }

    /**
     * Unsigned call that reads "data" as a long. checkTimeDifference calls it, so it must not call
     * checkTimeDifference itself, or the offset lookup would recurse.
     */
    public long getServerTime() throws IOException {
        final String url = String.format("%s%stimestamp", this.host, this.version);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, nvpHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return jsonObject.get("data").getAsLong();
    }

    public List<KucoinBalance> getAccountBalances() throws IOException {
        // Every signed call builds its timestamp this way: the nonce factory value plus the offset
        // returned by checkTimeDifference. The same string goes into KC-API-TIMESTAMP and into the
        // signature.
        final String timestamp = Long.toString(nonceFactory.createValue() + checkTimeDifference());

        // The query string is part of the signed path, so it must match the request URL character
        // for character.
        String path = this.version + "accounts?type=trade";
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, timestamp, path, "");
        final String url = String.format("%s%s", this.host, path);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<List<KucoinBalance>>() {
        }).readValue(jsonObject.get("data").toString());
    }

    /**
     * Returns one page only; callers pass currentPage and loop themselves.
     */
    public KucoinOrderHolder getOpenOrders(int currentPage) throws IOException {
        final String timestamp = Long.toString(nonceFactory.createValue() + checkTimeDifference());

        String path = this.version + String.format("orders?status=active&currentPage=%s", currentPage);
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, timestamp, path, "");
        final String url = String.format("%s%s", this.host, path);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<KucoinOrderHolder>() {
        }).readValue(jsonObject.get("data").toString());
    }

    public KucoinOrderHolder getFills(String symbol) throws IOException {
        final String timestamp = Long.toString(nonceFactory.createValue() + checkTimeDifference());

        String symbolParam = "";
        // "ALL" in any letter case drops the filter. For example, "ETH-BTC" gives
        // fills?currentPage=1&pageSize=500&symbol=ETH-BTC, while "all" leaves a trailing "&",
        // which is signed and sent as it stands.
        if (!symbol.equalsIgnoreCase("ALL")) {
            symbolParam = "symbol=" + symbol;
        }

        // Only the first page of up to 500 fills is fetched, so older fills past that page are not
        // returned.
        String path = this.version + String.format("fills?currentPage=1&pageSize=500&%s", symbolParam);
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, timestamp, path, "");
        final String url = String.format("%s%s", this.host, path);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<KucoinOrderHolder>() {
        }).readValue(jsonObject.get("data").toString());
    }

    /**
     * Same single page of up to 500 fills as getFills, filtered by order id instead of symbol; the
     * id goes into the URL unescaped.
     */
    public KucoinOrderHolder getFillsByOrderId(String orderId) throws IOException {
        final String timestamp = Long.toString(nonceFactory.createValue() + checkTimeDifference());

        String symbolParam = "orderId=" + orderId;

        String path = this.version + String.format("fills?currentPage=1&pageSize=500&%s", symbolParam);
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, timestamp, path, "");
        final String url = String.format("%s%s", this.host, path);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<KucoinOrderHolder>() {
        }).readValue(jsonObject.get("data").toString());
    }

    public List<KucoinKline> marketCandles(String symbol, String candleSize, long startAt, long endAt) throws IOException {
        final String url = String.format("%s%smarket/candles?symbol=%s&type=%s&startAt=%s&endAt=%s", this.host, this.version, symbol, candleSize, startAt, endAt);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, nvpHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        // Candle rows come back as JSON arrays rather than objects, so they are parsed by
        // KucoinKlineHolder instead of Jackson.
        return new KucoinKlineHolder(jsonObject.get("data").getAsJsonArray()).getKlines();
    }

    public KucoinOrderBookHolder getDepth(String currencyPair) throws IOException {
        // Unsigned book snapshot; the pair string is placed in the query unescaped.
        final String url = String.format("%s%smarket/orderbook/level2_100?symbol=%s", this.host, this.version, currencyPair);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, nvpHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<KucoinOrderBookHolder>() {
        }).readValue(jsonObject.get("data").toString());
    }

    public List<Symbol> symbols() throws IOException, BitmexException {
        final String url = this.host + this.version + "symbols";
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, nvpHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<List<Symbol>>() {
        }).readValue(jsonObject.get("data").toString());
    }

    public List<KucoinTicker> allTickers() throws IOException, BitmexException {
        final String url = this.host + this.version + "market/allTickers";
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, nvpHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        // Unlike the other list calls, tickers sit one level deeper, under data.ticker.
        return Util.getMapper().readerFor(new TypeReference<List<KucoinTicker>>() {
        }).readValue(jsonObject.get("data").getAsJsonObject().get("ticker").toString());
    }

    /**
     * Fetches websocket connection details and returns (endpoint, token). It takes only the first
     * instance server even if several are listed. A reply without "data" is logged and raised as a
     * plain Exception.
     */
    public Pair<String, String> getToken() throws Exception {
        final String url = this.host + this.version + "bullet-public";
        HttpResponse response;
        String lastResponse;

        // POST with no body and no auth headers.
        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.postHttpWithResponse(url, null, nvpHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        if (jsonObject.has("data")) {
            JsonObject data = jsonObject.get("data").getAsJsonObject();
            String token = data.get("token").getAsString();
            String endpoint = data.get("instanceServers").getAsJsonArray().get(0).getAsJsonObject().get("endpoint").getAsString();

            return new ImmutablePair<>(endpoint, token);
        }

        log.error("The data {}", jsonObject.toString());
        throw new Exception("We got incorrect data " + jsonObject.toString());
    }

    /**
     * Signed counterpart of getToken. The signature uses an empty body string to match the null
     * POST body sent below.
     */
    public Pair<String, String> getPrivateToken() throws Exception {
        final String timestamp = Long.toString(nonceFactory.createValue() + checkTimeDifference());

        String path = this.version + "bullet-private";
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.POST, timestamp, path, "");

        final String url = this.host + path;
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.postHttpWithResponse(url, null, secretHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        if (jsonObject.has("data")) {
            JsonObject data = jsonObject.get("data").getAsJsonObject();
            String token = data.get("token").getAsString();
            String endpoint = data.get("instanceServers").getAsJsonArray().get(0).getAsJsonObject().get("endpoint").getAsString();

            return new ImmutablePair<>(endpoint, token);
        }

        log.error("The data {}", jsonObject.toString());
        throw new Exception("We got incorrect data " + jsonObject.toString());
    }

    public List<String> getMarkets() throws IOException, BitmexException {
        final String url = this.host + this.version + "markets";
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, nvpHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<List<String>>() {
        }).readValue(jsonObject.get("data").toString());
    }

    public KucoinOrder getOrder(String orderId) throws IOException {
        final String timestamp = Long.toString(nonceFactory.createValue() + checkTimeDifference());

        String path = this.version + String.format("orders/%s", orderId);
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, timestamp, path, "");
        final String url = String.format("%s%s", this.host, path);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<KucoinOrder>() {
        }).readValue(jsonObject.get("data").toString());
    }

    /**
     * Calls toPlainString on price and orderQuantity, so both must be non-null; a null throws
     * NullPointerException before any request is made.
     */
    public KucoinOrderHolder placeOrder(String symbol, String side, BigDecimal orderQuantity, BigDecimal price, String orderType, String timeInForce) throws IOException {
        final String timestamp = Long.toString(nonceFactory.createValue() + checkTimeDifference());

        String path = this.version + "orders";
        JsonObject params = new JsonObject();
        // clientOid is the current milliseconds followed by 10 random letters, so two orders
        // placed in the same millisecond still get different ids.
        params.addProperty("clientOid", System.currentTimeMillis() + RandomStringUtils.randomAlphabetic(10));
        params.addProperty("symbol", symbol);
        params.addProperty("side", side);
        params.addProperty("type", orderType);
        params.addProperty("price", price.toPlainString());
        params.addProperty("size", orderQuantity.toPlainString());
        params.addProperty("timeInForce", timeInForce);

        // The signature covers the Gson serialization of params as it stands here, so any property
        // added after this line would not be covered by the signature.
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.POST, timestamp, path, GsonHolder.gsonWithNulls().toJson(params));
        // Adding this header after signing does not matter, because the signature covers only
        // timestamp, method, path and body.
        secretHeaders.add(new BasicNameValuePair("content-type", "application/json"));

        final String url = String.format("%s%s", this.host, path);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.postHttpWithResponseJson(url, params, secretHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        return Util.getMapper().readerFor(new TypeReference<KucoinOrderHolder>() {
        }).readValue(jsonObject.get("data").toString());
    }

    /**
     * Returns true only when the exact id string (case-sensitive) appears in the response's
     * cancelled list. A list without it, or an empty list, gives false rather than an exception.
     */
    public boolean cancelOrder(String orderID) throws IOException {
        final String timestamp = Long.toString(nonceFactory.createValue() + checkTimeDifference());

        String path = this.version + "orders/" + orderID;

        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.DELETE, timestamp, path, "");
        final String url = String.format("%s%s", this.host, path);
        HttpResponse response;
        String lastResponse;

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.deleteHttpWithResponse(url, secretHeaders);
        response = responseHolder.getResponse();
        lastResponse = processResponse(url, response);

        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
        KucoinCancelledHolder cancelledHolder = Util.getMapper().readerFor(new TypeReference<KucoinCancelledHolder>() {
        }).readValue(jsonObject.get("data").toString());

        // check that our cancelled order number is in the list
        for (String orderNumber : cancelledHolder.getCancelledOrderIds()) {
            if (orderNumber.equals(orderID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null response yields "" and skips analysis, throttling and call counting. A status below
     * 400 reads the body, or keeps "" when there is none. Statuses 502 and 503 set the slow-down
     * flag and throw before analysis. Any other error status uses the body, or the reason phrase
     * when there is no body, so the analyzer always gets some text.
     */
    private String processResponse(String url, HttpResponse response) throws IOException {
        String lastResponse = "";
        if (response == null) {
            return lastResponse;
        }

        if (response.getStatusLine().getStatusCode() < 400) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                lastResponse = EntityUtils.toString(entity);
            }
            log.trace("Response: {}", lastResponse);
        } else if (response.getStatusLine().getStatusCode() == 503) {
            PublicAPIClient.slowDown = true;
            throw new PTHandledException("Kucoin is overloaded (503), we will slow down a bit");
        } else if (response.getStatusLine().getStatusCode() == 502) {
            PublicAPIClient.slowDown = true;
            throw new PTHandledException("Kucoin is having problems (502), we will slow down a bit");
        } else {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                lastResponse = EntityUtils.toString(entity);
            } else {
                lastResponse = response.getStatusLine().getReasonPhrase(); // no body, fall back to the reason phrase
            }
        }

        // now we can check if we should throw an error based on the response
        ResultAnalyzer.analyzeKucoinResult(lastResponse);

        // Reached only if the analyzer did not throw. Any status other than 429 clears the shared
        // flag, so the next processed call after a 502 or 503 ends that slow-down.
        PublicAPIClient.slowDown = response.getStatusLine().getStatusCode() == 429;

        // Records the call for this URL only when the response got this far; the paths that throw
        // skip it.
        HTTPClientManager.addCall(url);
        return lastResponse;
    }

    /**
     * The signed string is timestamp, method name, path with query, then body. For example,
     * "12345" + "GET" + "/api/v1/orders/abc" + "" gives "12345GET/api/v1/orders/abc".
     */
    private String generateSignature(HttpMethod method, String path, String expires, String data) {
        String complete = String.format("%s%s%s%s", expires, method.name(), path, data);
        return signatureCreator.digestString(complete);
    }

    /**
     * The partner string is nonce, then the fixed partner id literal, then the API key, signed
     * with partnerSignatureCreator rather than the account secret.
     */
    private String generatePartnerSignature(String nonce, String apiKey) {
        String complete = String.format("%s%s%s", nonce, "YOUR_PARTNER_ID", apiKey);
        return partnerSignatureCreator.digestString(complete);
    }

    private List<NameValuePair> createSecretHeaders(HttpMethod httpMethod, String nonce, String path, String data) {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("KC-API-KEY", apiKey));
        secretHeaders.add(new BasicNameValuePair("KC-API-TIMESTAMP", nonce));
        secretHeaders.add(new BasicNameValuePair("KC-API-SIGN", generateSignature(httpMethod, path, nonce, data)));
        // With key version 2, the passphrase is sent as a digest made with the API secret rather
        // than in plain text.
        secretHeaders.add(new BasicNameValuePair("KC-API-PASSPHRASE", signatureCreator.digestString(passphrase)));
        secretHeaders.add(new BasicNameValuePair("KC-API-KEY-VERSION", "2"));
        secretHeaders.add(new BasicNameValuePair("KC-API-PARTNER", "YOUR_PARTNER_ID"));
        secretHeaders.add(new BasicNameValuePair("KC-API-PARTNER-SIGN", generatePartnerSignature(nonce, this.apiKey)));

        return secretHeaders;
    }

    /**
     * The 501st add drops index 0, the oldest entry, so the list keeps the latest 500 in arrival
     * order.
     */
    public void addWSTradeHistory(KucoinWSOrder wsOrder) {
        tradeHistoryCache.add(wsOrder);

        if (tradeHistoryCache.size() > 500) {
            // remove oldest entry
            tradeHistoryCache.remove(0);
        }
    }

    /**
     * Putting an existing order id again replaces its value but keeps its original insertion
     * position. Eviction therefore goes by when the id was first seen, not by its last update.
     */
    public void addWSOrderHistory(KucoinWSOrder wsOrder) {
        orderHistoryCache.put(wsOrder.getOrderId(), wsOrder);

        if (orderHistoryCache.size() > 500) {
            // remove oldest entry
            orderHistoryCache.remove(orderHistoryCache.entrySet().iterator().next().getKey());
        }
    }

    /**
     * Fetches the server offset once and stores it in the static PublicAPIClient.timeDifference,
     * which all instances share. Zero means unknown: a failed fetch leaves it at 0 so the next
     * signed call retries, and a true offset of exactly 0 is fetched again every time. Example:
     * server time 1,000,500 and local time 1,000,000 store 500 and return 1,500.
     */
    private long checkTimeDifference() {
        if (PublicAPIClient.timeDifference == 0) {
            try {
                long serverTime = this.getServerTime();
                long time = Util.getDateTimeMilli();
                PublicAPIClient.timeDifference = serverTime - time;
            } catch (Exception e) {
                PublicAPIClient.timeDifference = 0;
            }
        }

        // server time difference plus one extra second
        return PublicAPIClient.timeDifference + 1000;
    }
}
