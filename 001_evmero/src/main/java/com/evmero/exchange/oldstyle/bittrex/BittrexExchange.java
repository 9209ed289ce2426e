/*
 * Wraps the Bittrex REST API: signed v3 calls for orders and balances, unsigned v3 calls for
 * markets, candles and order books, and one unsigned v2 call for ticks. Every v3 call reverses the
 * pair string, so "X-Y" is sent as "Y-X", and market names in order and summary replies are
 * reversed back, which lets callers keep one pair order throughout. A signed call takes a nonce
 * from nonceFactory, builds Api-* headers in createSecretHeaders, sends through HTTPClientManager,
 * passes the reply through processResponse, then maps it with Util's shared mapper. The v2 path
 * runs getTicks, then getResponse, then getResponseBody, and uses this instance's own HttpClient,
 * context and mapper. One shared instance sits in a static field, and getInstance replaces it when
 * forceNew is set.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.JsonObject;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.utils.nonce.ExpirationTimeFactory;
import com.evmero.data.dto.bittrex.BittrexChartData;
import com.evmero.data.dto.bittrex.websocketapidto.Balance;
import com.evmero.data.dto.bittrex.websocketapidto.BalanceDelta;
import com.evmero.data.dto.bittrex.websocketapidto.BittrexOrderResult;
import com.evmero.data.dto.bittrex.websocketapidto.ExchangeSummaryState;
import com.evmero.data.dto.bittrex.websocketapidto.LiteSummaryDelta;
import com.evmero.data.dto.bittrex.websocketapidto.MarketOrdersResult;
import com.evmero.data.dto.bittrex.websocketapidto.MarketSummary;
import com.evmero.data.dto.bittrex.websocketapidto.MarketV3;
import com.evmero.data.dto.bittrex.websocketapidto.Order;
import com.evmero.data.dto.bittrex.websocketapidto.OrderDelta;
import com.evmero.data.dto.bittrex.websocketapidto.Response;
import com.evmero.data.dto.bittrex.websocketapidto.UpdateExchangeState;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.generic.exceptions.PTBanException;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.DeflateInputStream;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.LoggerFactory;

import si.mazi.rescu.HttpMethod;
import si.mazi.rescu.SynchronizedValueFactory;

/**
 * Holds the key, secret, HTTP client and mapper for one account. Besides making REST calls, it
 * carries listeners, lookup collections and prebuilt JavaTypes that it only hands out through
 * getters.
 */
public class BittrexExchange {

    private static final Logger log = LogManager.getLogger(BittrexExchange.class);

    /**
     * Public string codes for other code to compare against; nothing in this class reads them.
     */
    public static final String HUB = "c3";
    public static final String MARKET_DELTA = "uE";
    public static final String SUMMARY_DELTA = "uS";
    public static final String ORDER_DELTA = "uO";
    public static final String BALANCE_DELTA = "uB";
    public static final String SUMMARY_DELTA_LITE = "uL";


    /**
     * A separate logger whose name is the class name plus ".WebSockets", so its output can be
     * routed or filtered apart from the main logger.
     */
    private static final org.slf4j.Logger log_sockets = LoggerFactory.getLogger(BittrexExchange.class.getName().concat(".WebSockets"));

    private static final String MARKET = "market";
    private static final String MARKETS = "markets";
    private static final String CURRENCY = "currency";
    private static final String CURRENCIES = "currencies";
    private static final String ACCOUNT = "account";
    private static final String PUBLIC = "public";

    private static final List<String> terminalErrors = Arrays.asList("INSUFFICIENT_FUNDS", "APIKEY_INVALID");

    private static final String V3_URL = "https://api.bittrex.com/v3/";

    private static BittrexExchange instance = null;
    /**
     * Supplies the Api-Timestamp value for every signed call. The same value is also the first
     * part of the signed string, so the header and the signature are built from one number.
     */
    private SynchronizedValueFactory<Long> nonceFactory = new ExpirationTimeFactory(30_000L, true);
    /**
     * Created only when the secret is not blank; otherwise it stays null, and getSignatureCreator
     * returns null.
     */
    private BittrexDigest signatureCreator;
    private Map<String, LocalDateTime> nextExchangeSubscribeAttempt = new ConcurrentHashMap<>();
    private ApiKeySecret apiKeySecret;
    private boolean bittrexUS;
    private ObjectMapper mapper;
    private HttpClient httpClient;
    private HttpClientContext httpClientContext;
    private HttpFactory httpFactory;

    private List<String> marketsAvailable = new ArrayList<>();

    private Map<String, BigDecimal> minTradeSize = new ConcurrentHashMap<>();

    private Observable<Throwable> webSocketErrorListener = new Observable<>();
    private Observable<ConnectionStateChange> webSocketStateChangeListener = new Observable<>();

    private JavaType updateExchangeStateType;
    private JavaType exchangeSummaryStateType;
    private JavaType orderDeltaStateType;
    private JavaType balanceDeltaStateType;
    private JavaType exchangeSummaryLiteStateType;

    /**
     * Builds a new instance on first use or when forceNew is true, and that instance replaces the
     * old one for all later callers. When an instance exists and forceNew is false, the key,
     * secret and bittrexUS arguments are ignored.
     */
    public static BittrexExchange getInstance(String apiKey, String secretKey, boolean bittrexUS, boolean forceNew) {
        if (instance == null || forceNew)
            instance = new BittrexExchange(apiKey, secretKey, bittrexUS);

        return instance;
    }

    /**
     * Same rule as the other getInstance, but the given HttpFactory supplies the HTTP client and
     * context of the new instance.
     */
    public static BittrexExchange getInstance(String apiKey, String secret, boolean bittrexUS, HttpFactory httpFactory, boolean forceNew) {
        if (instance != null && !forceNew) {
            return instance;
        }

        instance = new BittrexExchange(apiKey, secret, bittrexUS, httpFactory);
        return instance;
    }

    private BittrexExchange(String apikey, String secret, boolean bittrexUS) {
        this(apikey, secret, bittrexUS, new HttpFactory());
    }

    /**
     * Builds the mapper used by getResponseBody and handed out by getMapper: unknown JSON fields
     * are skipped, and ZonedDateTime values go through DateTimeDeserializer. The v3 methods read
     * replies with Util.getMapper() instead, so settings made here do not reach them. The type
     * constants need the mapper, so they are built after it; the client and context come last.
     */
    private BittrexExchange(String apikey, String secret, boolean bittrexUS, HttpFactory httpFactory) {
        this.apiKeySecret = new ApiKeySecret(apikey, secret);
        this.httpFactory = httpFactory;
        this.bittrexUS = bittrexUS;
        if (StringUtils.isNotBlank(secret))
            this.signatureCreator = new BittrexDigest(secret);

        this.mapper = new ObjectMapper();
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Register custom deserializer for ZonedDateTime
        SimpleModule module = new SimpleModule();

        module.addDeserializer(ZonedDateTime.class, new DateTimeDeserializer());

        this.mapper.registerModule(module);

        constructJavaBittrexTypes();

        this.httpClient = httpFactory.createClient();
        this.httpClientContext = httpFactory.createClientContext();
    }

    /**
     * Resolves the five message types once, so readers can reuse them through the getters instead
     * of building a JavaType for each message.
     */
    private void constructJavaBittrexTypes() {
        this.updateExchangeStateType = this.mapper.getTypeFactory().constructType(UpdateExchangeState.class);
        this.exchangeSummaryStateType = this.mapper.getTypeFactory().constructType(ExchangeSummaryState.class);
        this.orderDeltaStateType = this.mapper.getTypeFactory().constructType(OrderDelta.class);
        this.balanceDeltaStateType = this.mapper.getTypeFactory().constructType(BalanceDelta.class);
        this.exchangeSummaryLiteStateType = this.mapper.getTypeFactory().constructType(LiteSummaryDelta.class);
    }

    /**
     * Base64-decodes the wire string and returns a stream that inflates the compressed bytes as
     * they are read. Nothing is read here; the caller reads the JSON from the stream and owns
     * closing it.
     */
    public InputStream decode(String wireData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(wireData));
        return new DeflateInputStream(bais);
    }

    /**
     * Signed GET of one order by uuid, with the empty string signed as the body. The exchange
     * field comes back in exchange order and is reversed, so "ETH-BTC" becomes "BTC-ETH". A field
     * without "-" would fail with an array index exception.
     */
    public Order getOrder(String uuid) throws Exception {
        String nonce = nonceFactory.createValue().toString();
        String url = V3_URL + "orders/"+uuid;
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, nonce, url, "");

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        HttpResponse response = responseHolder.getResponse();
        String lastResponse = processResponse(url, response);

        Order order = Util.getMapper().readerFor(Util.getBittrexOrderType()).readValue(lastResponse);

        String base = order.getExchange().split("-")[1];
        String currency = order.getExchange().split("-")[0];
        order.setExchange(base + "-" + currency);

        return order;
    }

    /**
     * When the argument is "ALL" in any case, the request has no marketSymbol filter; otherwise
     * "BTC-ETH" adds marketSymbol=ETH-BTC. The query string is part of the URL that is signed, so
     * it must be complete before createSecretHeaders runs. The request asks for a page size of
     * 200.
     */
    public List<Order> getOrderHistory(String currencyPair) throws Exception {
        String url = V3_URL + "orders/closed?pageSize=200";

        if(!currencyPair.equalsIgnoreCase("ALL")){
            String newBase = currencyPair.split("-")[0];
            String newCurrency = currencyPair.split("-")[1];

            String newCurrencyPair = newCurrency + "-" +newBase;
            url += "&marketSymbol=" + newCurrencyPair;
        }

        String nonce = nonceFactory.createValue().toString();

        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, nonce, url, "");

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        HttpResponse response = responseHolder.getResponse();
        String lastResponse = processResponse(url, response);

        List<Order> openOrders = Util.getMapper().readerFor(Util.getBittrexOrderListType()).readValue(lastResponse);

        openOrders.forEach(e -> {
            String base = e.getExchange().split("-")[1];
            String currency = e.getExchange().split("-")[0];
            e.setExchange(base + "-" + currency);
        });

        return openOrders;
    }

    /**
     * Signed GET of all open orders; each order's exchange field is reversed back in the same way
     * as in getOrder.
     */
    public List<Order> getOpenOrders() throws Exception {

        String nonce = nonceFactory.createValue().toString();
        String url = V3_URL + "orders/open";
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, nonce, url, "");

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        HttpResponse response = responseHolder.getResponse();
        String lastResponse = processResponse(url, response);

        List<Order> openOrders = Util.getMapper().readerFor(Util.getBittrexOrderListType()).readValue(lastResponse);

        openOrders.forEach(e -> {
            String base = e.getExchange().split("-")[1];
            String currency = e.getExchange().split("-")[0];
            e.setExchange(base + "-" + currency);
        });

        return openOrders;
    }

    /**
     * Places a buy, sending "BTC-ETH" as marketSymbol "ETH-BTC". The MARKET type sends type MARKET
     * with no limit field, so rate is ignored; every other PTOrderTypeOrTime sends type LIMIT with
     * limit set to rate. timeInForce is passed through unchanged, and only the new order's uuid is
     * returned.
     */
    public BittrexOrderResult buy(String currencyPair, BigDecimal quantity, BigDecimal rate, PTOrderTypeOrTime orderType, String timeInForce) throws Exception {
        String newBase = currencyPair.split("-")[0];
        String newCurrency = currencyPair.split("-")[1];

        String newCurrencyPair = newCurrency + "-" +newBase;

        String nonce = nonceFactory.createValue().toString();
        String url = V3_URL + "orders";
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("marketSymbol", newCurrencyPair);
        jsonObject.addProperty("direction", "BUY");
        jsonObject.addProperty("type", orderType.equals(PTOrderTypeOrTime.MARKET) ? "MARKET" : "LIMIT");
        jsonObject.addProperty("quantity", quantity);
        if (!orderType.equals(PTOrderTypeOrTime.MARKET))
            jsonObject.addProperty("limit", rate);
        jsonObject.addProperty("timeInForce", timeInForce);


        // The signature covers this exact JSON text through its content hash, so the body that is
        // posted must serialise to the same string. The two headers added after it are not part of
        // the signed data.
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.POST, nonce, url, jsonObject.toString());
        secretHeaders.add(new BasicNameValuePair("Application-id", "YOUR_APPLICATION_ID"));
        secretHeaders.add(new BasicNameValuePair("content-type", "application/json"));

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.postHttpWithResponseJson(url, jsonObject, secretHeaders);
        HttpResponse response = responseHolder.getResponse();

        String lastResponse = processResponse(url, response);
        Order order = Util.getMapper().readerFor(Util.getBittrexOrderType()).readValue(lastResponse);

        return new BittrexOrderResult(order.getOrderUuid());
    }


    /**
     * The sell counterpart of buy, with direction SELL. The pair reversal, the choice between
     * MARKET and LIMIT, and the order of signing before the extra headers are the same.
     */
    public BittrexOrderResult sell(String currencyPair, BigDecimal quantity, BigDecimal rate, PTOrderTypeOrTime orderType, String timeInForce) throws Exception {
        String newBase = currencyPair.split("-")[0];
        String newCurrency = currencyPair.split("-")[1];

        String newCurrencyPair = newCurrency + "-" +newBase;

        String nonce = nonceFactory.createValue().toString();
        String url = V3_URL + "orders";
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("marketSymbol", newCurrencyPair);
        jsonObject.addProperty("direction", "SELL");
        jsonObject.addProperty("type", orderType.equals(PTOrderTypeOrTime.MARKET) ? "MARKET" : "LIMIT");
        jsonObject.addProperty("quantity", quantity);
        if (!orderType.equals(PTOrderTypeOrTime.MARKET))
            jsonObject.addProperty("limit", rate);
        jsonObject.addProperty("timeInForce", timeInForce);

        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.POST, nonce, url, jsonObject.toString());
        secretHeaders.add(new BasicNameValuePair("Application-id", "YOUR_APPLICATION_ID"));
        secretHeaders.add(new BasicNameValuePair("content-type", "application/json"));

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.postHttpWithResponseJson(url, jsonObject, secretHeaders);
        HttpResponse response = responseHolder.getResponse();

        String lastResponse = processResponse(url, response);
        Order order = Util.getMapper().readerFor(Util.getBittrexOrderType()).readValue(lastResponse);

        return new BittrexOrderResult(order.getOrderUuid());
    }

    /**
     * Signed DELETE of an order by uuid.
     */
    public CancelOrderResult cancel(String uuid) throws Exception {
        String nonce = nonceFactory.createValue().toString();
        String url = V3_URL + "orders/"+uuid;
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.DELETE, nonce, url, "");

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.deleteHttpWithResponse(url, secretHeaders);
        HttpResponse response = responseHolder.getResponse();

        // A 404 is answered with result 0 here, because processResponse would throw a
        // PTHandledException for it.
        if (response.getStatusLine().getStatusCode() == 404)
            return new CancelOrderResult(0);

        String lastResponse = processResponse(url, response);
        Order order = Util.getMapper().readerFor(Util.getBittrexOrderType()).readValue(lastResponse);

        String base = order.getExchange().split("-")[1];
        String currency = order.getExchange().split("-")[0];
        order.setExchange(base + "-" + currency);

        // Any other order status after the delete gives 0. A status of CLOSED, in any case, gives
        // 1.
        if (order.getStatus().equalsIgnoreCase("CLOSED"))
            return new CancelOrderResult(1);

        return new CancelOrderResult(0);
    }

    /**
     * Unsigned GET of all markets. Each market is keyed as quote-base, so quote BTC with base ETH
     * gives "BTC-ETH", the same order callers use elsewhere. If two markets share a key, only the
     * later one stays in the map.
     */
    public Map<String, MarketV3> getMarketsV3() throws Exception {
        String url = V3_URL + "markets";
        String data = HTTPClientManager.getHttp(url, null);

        ResultAnalyzer.analyzeBittrexResult(data);

        Map<String, MarketV3> marketV3Map = new HashMap<>();

        List<MarketV3> marketV3List = Util.getMapper().readerFor(Util.getMarketV3ListType()).readValue(data);

        marketV3List.forEach(e -> {
            MarketV3 v = marketV3Map.put(String.format("%s-%s", e.getQuoteCurrencySymbol(), e.getBaseCurrencySymbol()), e);
        });

        return marketV3Map;
    }

    /**
     * Unsigned GET of market summaries. Each market name is reversed from exchange order back to
     * caller order before the list is returned.
     */
    public List<MarketSummary> getMarketSummariesV3() throws Exception {
        String url = V3_URL + "markets/summaries";
        String data = HTTPClientManager.getHttp(url, null);

        ResultAnalyzer.analyzeBittrexResult(data);

        List<MarketSummary> summaries = Util.getMapper().readerFor(Util.getMarketSummaryListType()).readValue(data);

        summaries.forEach(e -> {
            String base = e.getMarketName().split("-")[1];
            String currency = e.getMarketName().split("-")[0];

            e.setMarketName(base + "-" + currency);
        });

        return summaries;
    }

    /**
     * Applies the same name reversal as getMarketSummariesV3, then keys the map by the reversed
     * name. The reversal must run first, or the keys would be in exchange order. Duplicate names
     * keep the later entry.
     */
    public Map<String, MarketSummary> getMarketTickersV3() throws Exception {
        String url = V3_URL + "markets/tickers";
        String data = HTTPClientManager.getHttp(url, null);

        ResultAnalyzer.analyzeBittrexResult(data);

        Map<String, MarketSummary> marketTickersMap = new HashMap<>();

        List<MarketSummary> marketV3List = Util.getMapper().readerFor(Util.getMarketSummaryListType()).readValue(data);

        marketV3List.forEach(e -> {
            String base = e.getMarketName().split("-")[1];
            String currency = e.getMarketName().split("-")[0];

            e.setMarketName(base + "-" + currency);
        });

        marketV3List.forEach(e -> {
            MarketSummary summary = marketTickersMap.put(e.getMarketName(), e);
        });

        return marketTickersMap;
    }

    /**
     * Recent candles for the reversed pair. The Interval constant's name goes into candleInterval
     * as written, for example MINUTE_5.
     */
    public List<BittrexChartData> getMarketCandlesV3(String currencyPair, Interval interval) throws Exception {

        String base = currencyPair.split("-")[0];
        String currency = currencyPair.split("-")[1];

        String newCurrencyPair = currency + "-" + base;
        String url = V3_URL + String.format("markets/%s/candles?candleInterval=%s", newCurrencyPair, interval.name());

        String data = HTTPClientManager.getHttp(url, null);

        ResultAnalyzer.analyzeBittrexResult(data);
        return Util.getMapper().readerFor(Util.getBittrexChartDataListType()).readValue(data);
    }

    /**
     * startTime 0 asks for the recent candles; otherwise the historical page that holds startTime
     * (epoch seconds, UTC): by year, plus month (HOUR_1) or month/day (minutes) when addDayMonth.
     */
    public List<BittrexChartData> getMarketCandlesV3(String currencyPair, Interval interval, long startTime, boolean addDayMonth) throws Exception {
        String newCurrencyPair = currencyPair.split("-")[1] + "-" + currencyPair.split("-")[0];
        String page = "recent";
        // Example: a startTime on day 5 of month 3, with MINUTE_5 and addDayMonth, gives
        // historical/<year>/3/5, while HOUR_1 gives historical/<year>/3. Without addDayMonth, only
        // the year is used. Month and day are not zero-padded, and every interval other than
        // HOUR_1, DAY_1 included, gets the day part.
        if (startTime != 0) {
            ZonedDateTime start = Instant.ofEpochSecond(startTime).atZone(ZoneOffset.UTC);
            page = "historical/" + start.getYear();
            if (addDayMonth)
                page += "/" + start.getMonthValue() + (interval.equals(Interval.HOUR_1) ? "" : "/" + start.getDayOfMonth());
        }
        String url = V3_URL + String.format("markets/%s/candles/%s/%s", newCurrencyPair, interval.name(), page);

        String data = HTTPClientManager.getHttp(url, null);

        ResultAnalyzer.analyzeBittrexResult(data);
        return Util.getMapper().readerFor(Util.getBittrexChartDataListType()).readValue(data);
    }

    /**
     * v2 call through getResponse. The market name goes out without reversal, and tickInterval is
     * the enum constant's name, for example fiveMin. HTTP failures come back as an unsuccessful
     * Response, except a 429, which throws PTBanException.
     */
    public Response<MarketSummary[]> getTicks(String market, V2Interval tickInterval) {
        return getResponse(new TypeReference<Response<MarketSummary[]>>() {
                           },
                UrlBuilder.v2(bittrexUS).withGroup(MARKET).withMethod("getticks")
                        .withArgument("marketName", market).withArgument("tickInterval", tickInterval.toString()));
    }


    /**
     * Unsigned order book for the reversed pair at depth 500. The result is returned as mapped,
     * with no name rewriting.
     */
    public MarketOrdersResult getMarketOrderBookV3(String currencyPair) throws Exception {
        String base = currencyPair.split("-")[0];
        String currency = currencyPair.split("-")[1];

        String newCurrencyPair = currency + "-" + base;

        String url = V3_URL + String.format("markets/%s/orderbook?depth=500", newCurrencyPair);
        String data = HTTPClientManager.getHttp(url, null);

        ResultAnalyzer.analyzeBittrexResult(data);

        return Util.getMapper().readerFor(Util.getBittrexMarketOrderResultType()).readValue(data);

    }

    /**
     * Signed GET of all balances, returned as mapped with no pair handling.
     */
    public List<Balance> getBalances() throws Exception {
        String nonce = nonceFactory.createValue().toString();
        String url = V3_URL + "balances";
        List<NameValuePair> secretHeaders = createSecretHeaders(HttpMethod.GET, nonce, url, "");

        HTTPClientManager.ResponseHolder responseHolder = HTTPClientManager.getHttpWithResponse(url, secretHeaders);
        HttpResponse response = responseHolder.getResponse();
        String lastResponse = processResponse(url, response);

        return Util.getMapper().readerFor(Util.getBittrexBalanceListType()).readValue(lastResponse);
    }

    /**
     * Delegates to getResponseBody and, when the result is not successful, logs the built URL and
     * the message at debug level.
     */
    private <Result> Response<Result> getResponse(TypeReference<?> resultType, UrlBuilder urlBuilder) {
        Response<Result> result = getResponseBody(resultType, urlBuilder);
        if (!result.isSuccess()) {
            log.debug("Request to URL {} failed with error {}", urlBuilder.build(), result.getMessage());
        }

        return result;
    }

    private <Result> Response<Result> getResponseBody(TypeReference<?> resultType, UrlBuilder urlBuilder) {
        CloseableHttpResponse httpResponse = null;
        try {
            HttpRequestBase request;
            // Only unsecured URLs are handled. A secure builder throws NotImplementedException,
            // which is not an IOException, so it passes the catch below and reaches the caller.
            if (urlBuilder.isSecure()) {
                throw new NotImplementedException("Not used anymore");
            }else{
                request = new HttpGet(urlBuilder.build());
                request.addHeader("accept", "application/json");
            }

            // A daemon Timer aborts the request after 60 seconds. The abort surfaces as an
            // IOException from execute, which the catch turns into a failed Response with the
            // exception's message.
            int hardTimeout = 60; // seconds
            TimerTask task = new TimerTask() {
                public void run() {
                    request.abort();
                }
            };
            (new Timer(true)).schedule(task, hardTimeout * 1000);

            log.trace("Executing HTTP request: {}", request.toString());
            httpResponse = (CloseableHttpResponse) httpClient.execute(request, httpClientContext);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            // On 200, the body is checked by ResultAnalyzer, the URL is recorded through
            // HTTPClientManager.addCall, the timer task is cancelled, and the JSON is mapped to
            // resultType. On 429, a PTBanException is thrown carrying a time 5 seconds after
            // Util.getDateTime(). Any other code logs a warning and returns a failed Response
            // holding the reason phrase.
            if (responseCode == HttpStatus.SC_OK) {
                String json = Utils.convertStreamToString(httpResponse.getEntity().getContent());
                ResultAnalyzer.analyzeBittrexResult(json);
                HTTPClientManager.addCall(request.getURI().toURL().toString());

                log.trace("REST JSON result: {}", json);

                task.cancel();
                return mapper.readerFor(resultType).readValue(json);
            } else if (responseCode == 429) {
                throw new PTBanException("We have been banned", Util.getDateTime().plusSeconds(5));
            }

            log.warn("HTTP request failed with error code {} and reason {}", responseCode,
                    httpResponse.getStatusLine().getReasonPhrase());

            task.cancel();

            return new Response<>(false, httpResponse.getStatusLine().getReasonPhrase(), null);
        } catch (IOException e) {
            // eg. thread abort because of timeout
            return new Response<>(false, e.getMessage(), null);
        } finally {
            // Closes the entity stream and then the response whenever one was received, including
            // on the paths that throw. A failure during cleanup is only logged at debug level.
            if (httpResponse != null) {
                try {
                    httpResponse.getEntity().getContent().close();
                    httpResponse.close();
                } catch (IOException e) {
                    log.debug("Failed to cleanup HttpResponse", e);
                }
            }
        }
    }

    /**
     * Signs timestamp, URL, method name and content hash, joined with no separator in that order,
     * using HMAC-SHA512 keyed by the secret. createSecretHeaders passes the nonce as expires and
     * the content hash as data.
     */
    private String generateSignature(HttpMethod method, String path, String expires, String data) throws Exception {
        String complete = String.format("%s%s%s%s", expires, path, method.name(), data);
        return EncryptionUtility.calculateHash(apiKeySecret.getSecret(), complete, "HmacSHA512");
    }

    /**
     * Builds the four Api-* headers. The body text is hashed first, and for GET and DELETE that
     * text is the empty string. The full URL, query string included, is what gets signed, so the
     * signed URL must match the one requested character for character.
     */
    private List<NameValuePair> createSecretHeaders(HttpMethod httpMethod, String nonce, String url, String data) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        String contentHash = EncryptionUtility.hashData(data);
        secretHeaders.add(new BasicNameValuePair("Api-Key", apiKeySecret.getKey()));
        secretHeaders.add(new BasicNameValuePair("Api-Timestamp", nonce));
        secretHeaders.add(new BasicNameValuePair("Api-Content-Hash", contentHash));
        secretHeaders.add(new BasicNameValuePair("Api-Signature", generateSignature(httpMethod, url, nonce, contentHash)));

        return secretHeaders;
    }

    /**
     * A status below 400 reads the body, which stays "" when there is no entity. A 401 throws
     * "Unauthorized request". Any other status of 400 or above throws with the body as the
     * message, or with "code-reason" such as "500-Internal Server Error" when the body is blank. A
     * null response skips all of this, and "" goes on to ResultAnalyzer before it is returned.
     */
    private String processResponse(String url, HttpResponse response) throws IOException {
        String lastResponse = "";

        if (response != null) {
            if (response.getStatusLine().getStatusCode() < 400) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    lastResponse = EntityUtils.toString(entity);
                }
            } else if (response.getStatusLine().getStatusCode() == 401) {
                throw new PTHandledException("Unauthorized request");
            } else if (response.getStatusLine().getStatusCode() == 200) {
            } else {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    lastResponse = EntityUtils.toString(entity);
                }

                String message = String.format("%s-%s", response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase());
                if(StringUtils.isNotBlank(lastResponse))
                    message = lastResponse;

                throw new PTHandledException(message);
            }
        }

        ResultAnalyzer.analyzeBittrexResult(lastResponse);

        return lastResponse;
    }

    public SynchronizedValueFactory<Long> getNonceFactory() {
        return nonceFactory;
    }

    public BittrexDigest getSignatureCreator() {
        return signatureCreator;
    }

    public Map<String, LocalDateTime> getNextExchangeSubscribeAttempt() {
        return nextExchangeSubscribeAttempt;
    }

    public ApiKeySecret getApiKeySecret() {
        return apiKeySecret;
    }

    public boolean isBittrexUS() {
        return bittrexUS;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public HttpClientContext getHttpClientContext() {
        return httpClientContext;
    }

    public HttpFactory getHttpFactory() {
        return httpFactory;
    }

    /**
     * Returns the live list, so changes made by the caller are seen by every holder of this
     * instance.
     */
    public List<String> getMarketsAvailable() {
        return marketsAvailable;
    }

    /**
     * Returns the live concurrent map, not a copy.
     */
    public Map<String, BigDecimal> getMinTradeSize() {
        return minTradeSize;
    }

    public Observable<Throwable> getWebSocketErrorListener() {
        return webSocketErrorListener;
    }

    public Observable<ConnectionStateChange> getWebSocketStateChangeListener() {
        return webSocketStateChangeListener;
    }

    public JavaType getUpdateExchangeStateType() {
        return updateExchangeStateType;
    }

    public JavaType getExchangeSummaryStateType() {
        return exchangeSummaryStateType;
    }

    public JavaType getOrderDeltaStateType() {
        return orderDeltaStateType;
    }

    public JavaType getBalanceDeltaStateType() {
        return balanceDeltaStateType;
    }

    public JavaType getExchangeSummaryLiteStateType() {
        return exchangeSummaryLiteStateType;
    }

    /**
     * The constant names are placed into v3 candle URLs as written, so renaming a constant changes
     * the request that is sent.
     */
    public enum Interval {
        MINUTE_1,
        MINUTE_5,
        HOUR_1,
        DAY_1
    }

    /**
     * The constant names are sent as the tickInterval argument of getticks.
     */
    public enum V2Interval {
        oneMin,
        fiveMin,
        thirtyMin,
        hour,
        day,
    }
}
