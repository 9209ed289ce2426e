/*
 * Keeps one process-wide WebSocket connection to the exchange's market-data feed and turns its
 * compressed frames into in-memory state. getInstance lazily calls init, which builds the client,
 * connects with one retry, clears the chart-data map shared through PublicAPIClient and subscribes
 * to tickers plus per-pair depth, trade and detail channels. Binary frames are decompressed and
 * routed by substring: pings are answered, tickers and order books land in per-instance maps keyed
 * by upper-case symbol, and kline updates are appended to matching chart caches. Failures are
 * reported through analyzeHuobiResult instead of being thrown, and remote or abnormal closes
 * rebuild the connection through init.
 */
package com.evmero.websocket.huobi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.huobi.HuobiInterval;
import com.evmero.exchange.core.currency.CurrencyPair;
import com.evmero.exchange.core.dto.meta.CurrencyPairMetaData;
import com.evmero.exchange.core.utils.nonce.CurrentTimeNonceFactory;
import com.evmero.exchange.huobi.HuobiExchange;
import com.evmero.exchange.huobi.dto.HuobiResponse;
import com.evmero.exchange.huobi.dto.marketdata.HuobiDepth;
import com.evmero.exchange.huobi.dto.marketdata.HuobiTickersData;
import com.evmero.exchange.huobi.dto.marketdata.HuobiWebSocketTicker;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiDepthResponse;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiTickersResponse;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiWebSocketTickerResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.TextFrame;
import org.java_websocket.handshake.ServerHandshake;

import static com.evmero.exchange.generic.ResultAnalyzer.analyzeHuobiResult;
import static com.evmero.websocket.huobi.CommonUtils.byteBufferToString;
import static com.evmero.websocket.huobi.CommonUtils.uncompress;

public class HuobiWebSocketClient extends WebSocketClient {

    private static final Logger log = LogManager.getLogger(HuobiWebSocketClient.class);

    private static final String HUOBI_WEBSOCKET_API = "wss://api.huobi.pro/ws";
    /**
     * Filled with a lower-case symbol and an interval name, for example market.btcusdt.kline.5min,
     * which updateCharDataCache later splits back apart on dots.
     */
    public static final String MARKET_KLINE_TOPIC = "market.%s.kline.%s";
    /**
     * The integer fills the step level; init always passes 0.
     */
    public static final String MARKET_DEPTH_TOPIC = "market.%s.depth.step%d";
    public static final String PING = "ping";
    public static final String SUBBED = "subbed";
    public static final String MARKET_TICKERS = "market.tickers";
    public static final String ERROR = "error";
    public static final String RECEIVED_ERROR_MESSAGE_S = "Received Error Message: %s";
    public static final String KLINE = "kline";
    public static final String DEPTH = "depth";
    public static final String RECEIVED_MESSAGE = "Received Message {}";
    public static final String WEB_SOCKET_ERROR_S = "WebSocket error : %s";
    public static final String RECEIVED_MESSAGE_WITHOUT_CURRENCY = "Received Message without currency {}";
    public static final String RECEIVED_MESSAGE_WITH_NULL_RESULT = "Received Message with null result {}";
    public static final String CHART_DATA_ERROR = "ChartData error ";
    public static final String HUOBI = "Huobi";
    public static final String PT = "PT";
    public static final String HUOBI_CLOSED_CONNECTION_GOING_TO_RE_CONNCET_REASON = "Huobi closed connection. Going to re-connect. reason:{}";
    public static final String RECONNECTED = "Reconnected? : {}";
    public static final String THERE_IS_A_PROBLEM_CONNECTING_TO_WEB_SOCKET_CLIENT_TRYING_AGAIN = "There is a problem Connecting to web socket client trying again";
    public static final String TLS = "TLS";
    public static final String MISSING_ERROR_MESSAGE = "Missing error message";


    /**
     * Singleton used by the static subscribe and unsubscribe methods; reconnectBlocking replaces
     * it, so a reference obtained earlier from getInstance can point at a closed client.
     */
    private static HuobiWebSocketClient webSocketClient;
    private static HuobiExchange exchange;

    private static final ObjectMapper mapper = new ObjectMapper();
    private static String period = "5min";

    /**
     * Response types are built once per instance and reused by each readerFor call in the message
     * handlers.
     */
    private JavaType huobiTickersResponseType = mapper.getTypeFactory().constructType(HuobiTickersResponse.class);
    private JavaType huobiTickerResponseType;
    private JavaType huobiOrderBookResponseType = mapper.getTypeFactory().constructType(HuobiDepthResponse.class);

    /**
     * Upper-case symbol to a list that handleTickersMessage trims to the latest ticker; plain
     * HashMaps are written from the socket callbacks and handed out live by the getters.
     */
    private Map<String, CopyOnWriteArrayList<HuobiTickersData>> tickers;
    private Map<String, HuobiDepth> orderBook;

    /**
     * Static, but reassigned by every constructor call; supplies the id attached to each subscribe
     * and unsubscribe request.
     */
    private static CurrentTimeNonceFactory currentTimeNonceFactory;


    /**
     * Synchronized so concurrent first calls create a single client; once one exists the argument
     * is not used.
     */
    public static synchronized HuobiWebSocketClient getInstance(HuobiExchange exchange) throws IOException {

        if (webSocketClient == null) {
            init(exchange);
        }
        return webSocketClient;
    }

    public HuobiWebSocketClient(URI serverUri, Map<String, String> headers, int connectTimeout) {
        super(serverUri, new Draft_6455(), headers, connectTimeout);
        huobiTickerResponseType = mapper.getTypeFactory().constructType(HuobiWebSocketTickerResponse.class);
        orderBook = new HashMap<>();
        tickers = new HashMap<>();
        currentTimeNonceFactory = new CurrentTimeNonceFactory();
        // The library checks the connection for lost pongs every 120 seconds.
        setConnectionLostTimeout(120);
    }


    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        log.info("Opened Huobi Connection");
    }

    @Override
    public void onMessage(String s) {
        String market = null;
        try {market = uncompress(s);} catch (IOException e) {analyzeHuobiResult(String.format(WEB_SOCKET_ERROR_S, e.getMessage()));}
        log.info(RECEIVED_MESSAGE, market);
    }

    @Override
    public void onMessage(ByteBuffer socketBuffer) {
        try {
            String marketStr = byteBufferToString(socketBuffer);
            String huobiMessage = uncompress(marketStr);
            if (huobiMessage.contains(PING)) {
                keepAlive(huobiMessage);
            } else if (huobiMessage.contains(SUBBED)) {
                // subscription acknowledgements are ignored
            } else if (huobiMessage.contains(MARKET_TICKERS)) {
                handleTickersMessage(huobiMessage);
            } else if (huobiMessage.contains(ERROR)) {
                analyzeHuobiResult(String.format(RECEIVED_ERROR_MESSAGE_S, huobiMessage));
            } else if (huobiMessage.contains(KLINE)) {
                handleKlineMessage(huobiMessage);
            } else if (huobiMessage.contains(DEPTH)) {
                handleOrderBookMessage(huobiMessage);
            } else {
                log.trace(RECEIVED_MESSAGE, huobiMessage);
            }
        } catch (IOException e) {analyzeHuobiResult(String.format(WEB_SOCKET_ERROR_S, e.getMessage()));}
    }

    /**
     * Sends an empty text frame, used when a ping message carries no top-level ping field.
     */
    public void keepAlive(){
        sendFrame(new TextFrame());
    }

    /**
     * A message such as {"ping":123} is answered with {"pong":123}, echoing the same JSON node
     * back.
     */
    private void keepAlive(String huobiMessage) throws IOException {
        JsonNode ping = mapper.readTree(huobiMessage).get(PING);
        if (ping == null) keepAlive();
        else send(mapper.writeValueAsString(Collections.singletonMap("pong", ping)));
    }

    /**
     * Each message replaces the stored snapshot for its pair; levels are not merged with the
     * previous book.
     */
    public void handleOrderBookMessage(String huobiMessage) throws IOException {
        HuobiDepthResponse huobiDepthResponse = mapper.readerFor(huobiOrderBookResponseType).readValue(huobiMessage);
        if (huobiDepthResponse.getCurrencyPair() != null)
            orderBook.put(huobiDepthResponse.getCurrencyPair().toUpperCase(), huobiDepthResponse.getResult());
        else
            log.trace(RECEIVED_MESSAGE_WITHOUT_CURRENCY, huobiMessage);
    }

    public void handleKlineMessage (String huobiMessage) throws IOException {
        HuobiWebSocketTickerResponse kline = mapper.readerFor(huobiTickerResponseType).readValue(huobiMessage);
        updateCharDataCache(kline);
    }

    /**
     * checkResult reports a failed response but still returns its result, so the null check on the
     * list is what skips empty payloads.
     */
    public void handleTickersMessage (String huobiMessage) throws IOException {
        HuobiTickersResponse huobiTickerResponse = mapper.readerFor(huobiTickersResponseType).readValue(huobiMessage);
        if(huobiTickerResponse.getResult() != null){
            List<HuobiTickersData> tickerList = checkResult(huobiTickerResponse);
            if(tickerList != null) tickerList.forEach(ticker -> {
                ticker.setTimeStamp(huobiTickerResponse.getTs());
                // Each ticker is appended and older entries for the symbol are then dropped, so each
                // symbol's list holds only the latest entry; all entries from one message share the
                // envelope timestamp.
                CopyOnWriteArrayList<HuobiTickersData> pairTickers = tickers.getOrDefault(ticker.getSymbol().toUpperCase(), new CopyOnWriteArrayList<>());
                pairTickers.add(ticker);
                pairTickers.removeIf(e -> e != ticker);
                tickers.put(ticker.getSymbol().toUpperCase(), pairTickers);
            });
        }
        else
            log.trace(RECEIVED_MESSAGE_WITH_NULL_RESULT, huobiMessage);
    }

    /**
     * For channel market.btcusdt.kline.5min the interval is "5min" and the currency "BTCUSDT";
     * only caches already present as keys of the shared map are updated, none are created here,
     * and any exception from a short channel or null field is reported.
     */
    private void updateCharDataCache(HuobiWebSocketTickerResponse kline) {
        try {
            // channel format: market.<symbol>.kline.<interval>
            String interval = kline.getCh().split("\\.")[3];
            String currency = kline.getCh().split("\\.")[1].toUpperCase();
            // An interval outside the switch maps to 0, which matches only caches whose period is
            // 0.
            long longInterval = getIntervalSeconds(HuobiInterval.lookup(interval));
            List<ChartDataCache> chartDataCaches =
                    PublicAPIClient.getChartDataMap().keySet().stream()
                            .filter(e -> (e.currencyPair.equals(currency) && (e.period == longInterval)))
                            .collect(Collectors.toList());
            chartDataCaches.forEach(chardata -> convertChartDataHuobi(chardata, kline.getResult()));
        }catch (Exception e) {analyzeHuobiResult(CHART_DATA_ERROR + e.getMessage());}
    }

    /**
     * Called with keys taken from the map's key set, so the lookup normally finds the cache's
     * existing list and appends to it in place.
     */
    private void convertChartDataHuobi(ChartDataCache cache, HuobiWebSocketTicker tickersData) {
        List<ChartData> chartDataList = PublicAPIClient.getChartDataMap().getOrDefault(cache, new CopyOnWriteArrayList<>());
        if (tickersData != null && !StringUtils.isBlank(String.valueOf(tickersData))) {
            // Removing entries with the same timestamp lets repeated updates for a still-open
            // candle replace the earlier point instead of duplicating it.
            chartDataList.removeIf(e -> (e == null || e.getDate().longValue() == tickersData.getTimeStamp()));
            // With 520 entries the last 500 are copied into a new list that is stored back in the
            // map, and the add below then brings it to 501.
            if (chartDataList.size() >= 500) {
                CopyOnWriteArrayList<ChartData> newChartDataList =
                        new CopyOnWriteArrayList<>( chartDataList.subList(chartDataList.size() - 500, chartDataList.size()));
                PublicAPIClient.getChartDataMap().put(cache, newChartDataList);
                chartDataList = newChartDataList;
            }
            // Arguments are positional: timestamp, high, low, open, close, volume, amount, then an
            // empty string.
            chartDataList.add(new ChartData(tickersData.getTimeStamp(),
                    tickersData.getHigh().doubleValue(),
                    tickersData.getLow().doubleValue(),
                    tickersData.getOpen().doubleValue(),
                    tickersData.getClose().doubleValue(),
                    tickersData.getVol().doubleValue(),
                    tickersData.getAmount().doubleValue(),
                    ""
            ));
        }
    }

    /**
     * Converts an interval to seconds so it can be compared with the period field of
     * ChartDataCache keys.
     */
    private long getIntervalSeconds(HuobiInterval interval) {
        switch (interval) {
            case ONE_MIN:     return 60;
            case FIVE_MIN:    return 300;
            case FIFTEEN_MIN: return 900;
            case THIRTY_MIN:  return 1800;
            case ONE_HOUR:    return 3600;
            case ONE_DAY:     return 86400;
            default:          return 0;
        }
    }

    /**
     * Does not reuse this object: it closes the static instance, clears it and lets init build and
     * subscribe a new client, returning true whatever init achieved.
     */
    @Override
    public boolean reconnectBlocking() throws InterruptedException {
        webSocketClient.close();
        webSocketClient = null;
        init(exchange);
        return true;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Remote closes and abnormal local closes trigger a reconnect; a normal local close or a
        // failed connect does not.
        log.debug("Connection closed by " + ( remote ? HUOBI : PT ) );
        try {
            if (remote) {
                log.info(HUOBI_CLOSED_CONNECTION_GOING_TO_RE_CONNCET_REASON, reason);
                boolean reconnectBlocking = reconnectBlocking();
                log.info(RECONNECTED, reconnectBlocking);
            }
            else if (code != CloseFrame.NORMAL && code != CloseFrame.NEVER_CONNECTED) {
                log.info("Connection closed Going to re-connect. reason:{}", reason);
                boolean reconnectBlocking = reconnectBlocking();
                log.info(RECONNECTED, reconnectBlocking);
            }
        } catch (InterruptedException e) {analyzeHuobiResult(String.format("InterruptedException : %s", e.getMessage()));}
    }

    @Override
    public void onError(Exception e) {
        // Unknown-host errors are detected by class name and reported with a prefix; other errors
        // are reported only when they carry a message.
        if (!e.getClass().toString().contains("UnknownHostException")) { if (e.getMessage() != null) analyzeHuobiResult(e.getMessage());
        } else analyzeHuobiResult("Unknown Host Exception " + e.getMessage());
    }

    /**
     * The exchange must be stored first because its metadata supplies the pairs to subscribe; the
     * TLS socket is installed before connectBlocking, and a failed connect gets one retry with a
     * fresh client.
     */
    public static void init(HuobiExchange huobiExchange) {
        setExchange(huobiExchange);
        try {
            webSocketClient = new HuobiWebSocketClient(new URI(HUOBI_WEBSOCKET_API), new HashMap(), 60000);
            setupSslSocket(webSocketClient);
            if (!webSocketClient.connectBlocking()) {
                analyzeHuobiResult(THERE_IS_A_PROBLEM_CONNECTING_TO_WEB_SOCKET_CLIENT_TRYING_AGAIN);
                webSocketClient = new HuobiWebSocketClient(new URI(HUOBI_WEBSOCKET_API), new HashMap(), 60000);
                setupSslSocket(webSocketClient);
                if (!webSocketClient.connectBlocking())
                    analyzeHuobiResult(THERE_IS_A_PROBLEM_CONNECTING_TO_WEB_SOCKET_CLIENT_TRYING_AGAIN);
            }
            Map<CurrencyPair, CurrencyPairMetaData> currencyPairs = exchange.getExchangeMetaData().getCurrencyPairs();
            // Clears every cached chart series on each init, including the one a reconnect
            // triggers, so history from the previous connection is discarded.
            PublicAPIClient.getChartDataMap().clear();
            subscribeToTopic(MARKET_TICKERS);
            currencyPairs.forEach((currencyPair, currencyPairMetaData) -> {
                try {
                    // Base BTC and counter USDT give "btcusdt", so the depth topic becomes
                    // market.btcusdt.depth.step0.
                    String pair = (currencyPair.base.toString() + currencyPair.counter.toString()).toLowerCase();
                    subscribeToTopic(String.format(MARKET_DEPTH_TOPIC, pair ,0)); // 0: without aggregation
                    subscribeToTopic(String.format("market.%s.trade.detail", pair));
                    subscribeToTopic(String.format("market.%s.detail", pair));
                } catch (JsonProcessingException e) {analyzeHuobiResult("JsonProcessingException " + e.getMessage());}
            });
        } catch (URISyntaxException e) {analyzeHuobiResult("URI problem. " + e.getMessage());
        } catch (InterruptedException ignored) { } catch (JsonProcessingException e) {analyzeHuobiResult("Cant parse Json. " + e.getMessage());}
    }

    /**
     * Sends a SubModel holding the topic and a nonce id through the static client, so init must
     * have created it.
     */
    public static void subscribeToTopic(String topic) throws JsonProcessingException {
        SubModel subModel = new SubModel();
        subModel.setSub(topic);
        subModel.setId(currentTimeNonceFactory.createValue());
        webSocketClient.send(mapper.writeValueAsString(subModel));
    }

    /**
     * Mirror of subscribeToTopic, sending an UnsubModel through the same static client.
     */
    public static void unsubscribeFromTopic(String topic) throws JsonProcessingException {
        UnsubModel unsubModel = new UnsubModel();
        unsubModel.setUnsub(topic);
        unsubModel.setId(currentTimeNonceFactory.createValue());
        webSocketClient.send(mapper.writeValueAsString(unsubModel));
    }

    /**
     * Replaces the client's socket with one from a TLS factory; this must happen before
     * connecting, and any failure is only reported, leaving the default socket.
     */
    private static void setupSslSocket(final HuobiWebSocketClient appClient) {
        try {
            SSLContext sc = SSLContext.getInstance(TLS);
            // null trust managers: the JVM's default certificate validation is used
            sc.init(null, null, new SecureRandom());
            SSLSocketFactory factory = sc.getSocketFactory();
            appClient.setSocket(factory.createSocket());
        } catch (Exception e) { analyzeHuobiResult(e.getMessage()); }
    }

    /**
     * Reports the error text, or a placeholder when it is null or empty, yet always returns the
     * result so callers decide what to do with it.
     */
    protected <R> R checkResult(HuobiResponse<R> huobiResponse) {
        if (!huobiResponse.isSuccess()) {
            String huobiError = huobiResponse.getError();
            if (huobiError == null || huobiError.length() == 0) analyzeHuobiResult(MISSING_ERROR_MESSAGE);
            else analyzeHuobiResult(huobiError);
        }
        return huobiResponse.getResult();
    }

    /**
     * Reads the shared chart map; when the cache is absent a new empty list is returned but not
     * stored.
     */
    public List<ChartData> returnChartData (ChartDataCache chartDataCache) {
        return PublicAPIClient.getChartDataMap().getOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
    }

    public JavaType getHuobiTickersResponseType() { return huobiTickersResponseType; }

    public JavaType getHuobiTickerResponseType() { return huobiTickerResponseType; }

    public JavaType getHuobiOrderBookResponseType() { return huobiOrderBookResponseType; }

    /**
     * Returns the live map, so callers see later updates from the message handlers.
     */
    public Map<String, CopyOnWriteArrayList<HuobiTickersData>> getTickers() { return tickers; }

    public Map<String, HuobiDepth> getOrderBook() { return orderBook; }

    public static void setExchange(HuobiExchange exchange) { HuobiWebSocketClient.exchange = exchange; }

    public static void setPeriod(String period) { HuobiWebSocketClient.period = period; }

}
