/*
 * Streams KuCoin futures market and account data over OkHttp websockets and writes it into shared
 * state in PublicAPIClient and KuCoinFuturesAPI. Public sockets connect to the host that
 * fetchURLWithToken stores in wssHost, so that fetch must run before createNewWebSocketOnly or
 * createNewWebSocketTicker builds its request. Each socket gets a CommonWebSocketListener with a
 * random name, and its callback parses the frames: trade fills extend the last cached candle,
 * ticker frames replace PublicAPIClient.tickers entries, and private order matches go to
 * addWSTradeHistory. Callbacks record per-name update times that callers can read to judge
 * liveness, and the reset methods drop listeners so that fresh sockets can be opened.
 */
package com.evmero.exchange.newstyle.kucoinfutures.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;
import com.evmero.WSConnectionData;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.kucoinfutures.KuCoinFuturesAPI;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSOrder;

import java.io.Closeable;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;

@Log4j2
@Getter
public class KuCoinFuturesWebSocketClientImpl implements ApiWebSocketClient, Closeable {
    /**
     * Static, so every instance shares it; it holds the name of the newest private session, and
     * private callbacks whose name differs drop their frames.
     */
    private static String lastPrivateSession = null;
    private String wssHost = null;
    private final OkHttpClient client;

    private final KuCoinFuturesAPI kuCoinFuturesAPI;

    private final ObjectMapper objectMapper = new ObjectMapper();

    public List<CommonWebSocketListener> chartDataListeners = new CopyOnWriteArrayList<>();

    private CommonWebSocketListener privateListener;

    public Map<String, CommonWebSocketListener> backupPrivateListeners = new ConcurrentHashMap<>();
    /**
     * Chart listeners that resetChartListener moves here are looked up by name, so their sockets
     * can be closed if they keep delivering frames.
     */
    public Map<String, CommonWebSocketListener> backupChartDataListeners = new ConcurrentHashMap<>();
    /**
     * Last Util.getDateTimeSeconds value at which each backed-up chart listener was seen;
     * fillDataCallback purges entries that are 300 or more behind the current value.
     */
    public Map<String, Long> backupChartLastSeen = new ConcurrentHashMap<>();
    /**
     * Set when the private socket opens and refreshed on pongs and matched orders;
     * KucoinFuturesPrivateWS drops the session once this is more than 20 seconds old.
     */
    private LocalDateTime lastPrivateUpdate = null;

    private final List<CommonWebSocketListener> tickersListeners = new ArrayList<>();

    /**
     * Keyed by ticker listener name and refreshed on every frame that is not an error, including
     * acknowledgements without data.
     */
    private final Map<String, LocalDateTime> lastTickerUpdateMap = new ConcurrentHashMap<>();

    /**
     * Keyed by fills listener name and refreshed after each non-stray, non-error frame has been
     * handled.
     */
    private final Map<String, LocalDateTime> lastChartUpdateMap = new ConcurrentHashMap<>();

    public KuCoinFuturesWebSocketClientImpl(OkHttpClient client, KuCoinFuturesAPI kuCoinFuturesAPI) {
        this.client = client;
        this.kuCoinFuturesAPI = kuCoinFuturesAPI;
    }

    /**
     * Forgets ticker listeners and their timestamps without closing their sockets; the Closeable
     * returned by onAllMarketTickersEvent does the closing.
     */
    public void resetTickerListener() {
        this.tickersListeners.clear();
        this.lastTickerUpdateMap.clear();

    }

    @Override
    public WSConnectionData onOpenCandlestickConnection() {
        return null;
    }


    /**
     * Subscribe frame for one symbol's execution (fill) topic, with the current epoch millis as id
     * and an acknowledgement requested.
     */
    private String createFillRequestJSON(String symbol) {
        long time = System.currentTimeMillis();
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("id",time);
        objectNode.put("type","subscribe");
        objectNode.put("topic","/contractMarket/execution:" + symbol);
        objectNode.put("response",true);
        return objectNode.toString();
    }

    @Override
    public Closeable onChartCandleStick(ChartDataCache chartDataCache) {
        // The listener joins chartDataListeners before the socket opens, so its first frames are
        // not treated as stray; an exception while opening is logged and null is returned. No
        // subscription is sent here, because subKlineEvent sends it.
        String name = "Fills" + RandomStringUtils.randomNumeric(5);
        setWssHost(fetchURLWithToken());

        try {
            CommonWebSocketListener chartDataListener = new CommonWebSocketListener(name, fillDataCallback(name));
            chartDataListeners.add(chartDataListener);
            return createNewWebSocketOnly(chartDataListener);

        } catch (Exception e) {
            log.error("onChartCandleStick", e);

        }

        return null;
    }

    /**
     * Turns fill frames into updates of the newest cached candle for each matching chart cache;
     * frames arriving on a listener that has been reset are routed to stray handling instead.
     */
    private ApiCallback fillDataCallback(String name) {
        return value -> {
            try {
                JsonNode jsonNode = objectMapper.readTree(value.toString());
                // Error frames are only logged, so they neither touch candles nor refresh the
                // liveness time.
                if (jsonNode.has("type") && jsonNode.get("type").asText().equalsIgnoreCase("error")) {
                    log.info(name + "--" + value);
                    return;
                }

                // The name is no longer registered, so this socket was replaced by
                // resetChartListener and its data is ignored.
                if (chartDataListeners.stream().noneMatch(e->e.getName().equalsIgnoreCase(name))) {
                    // The close attempt is throttled per name through LogUtil.cachedDelay with 30,
                    // so a chatty stray is not closed on every frame.
                    if (LogUtil.cachedDelay("strayconnection" + name,30)) {
                        log.info("Removing stray connection: {}", name);
                        CommonWebSocketListener strayListener = backupChartDataListeners.get(name);
                        if(strayListener != null){
                            log.info("Trying to close stray connection: {}", name);
                            strayListener.getWebSocket().close(1000, "Stray connection");
                        }

                    }

                    // Refreshing this name first keeps the still-active stray from being purged in
                    // the sweep below, while silent backups age out.
                    backupChartLastSeen.put(name, Util.getDateTimeSeconds());

                    Set<String> straysSet = backupChartLastSeen.keySet();

                    for (String stray : straysSet) {
                        // For example, an entry last seen at 1000 is removed once the current
                        // value reaches 1300.
                        if (backupChartLastSeen.get(stray) + 300 <= Util.getDateTimeSeconds()) {
                            log.info("Stray cleanup {}", stray);
                            backupChartDataListeners.remove(stray);
                            backupChartLastSeen.remove(stray);
                        }
                    }

                    return;
                }

                if(jsonNode.has("data") && jsonNode.get("data").has("symbol")) {
                    String symbol = jsonNode.path("data").get("symbol").asText();
                    double price = jsonNode.path("data").get("price").asDouble();
                    long size = jsonNode.path("data").get("size").asLong();
                    // For example, price 20000.5 and size 3 give 60001.5, which is added to both
                    // volume and quoteVolume.
                    double total = price * size;
                    long timeStamp = jsonNode.path("data").get("ts").asLong();
                    // Only the leading ten digits are kept, so 1700000000123 becomes 1700000000; a
                    // value shorter than ten digits throws and is logged below.
                    timeStamp = Long.parseLong(String.valueOf(timeStamp).substring(0,10));
                    // Only caches for this symbol that already hold at least one candle are
                    // updated; others are skipped.
                    for (ChartDataCache chartDataCache : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
                        if (!chartDataCache.currencyPair.equalsIgnoreCase(symbol)) {continue;}
                        CopyOnWriteArrayList<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(chartDataCache);
                        if (chartDataList == null || chartDataList.size() == 0) {continue;}
                        ChartData chartData = chartDataList.get(chartDataList.size() - 1);

                        // The trade falls inside the newest candle, so it widens the low or high,
                        // moves the close and accumulates volume.
                        if (timeStamp < chartData.getDate() + chartDataCache.getPeriod()) {
                            if (price < chartData.getLow()) {chartData.setLow(price);}
                            if (price > chartData.getHigh()) {chartData.setHigh(price);}
                            chartData.setClose(price);
                            chartData.setVolume(chartData.getVolume() + total);
                            chartData.setQuoteVolume(chartData.getQuoteVolume() + total);
                        } else {
                            // The next candle starts at the first period boundary that contains
                            // the trade. For example, with period 60, last date 1000 and trade
                            // 1130: nextDate starts at 1060, the loop moves it to 1120, and it
                            // stops because 1130 < 1180.
                            long nextDate = chartData.getDate() + chartDataCache.getPeriod();

                            while (timeStamp >= nextDate + chartDataCache.getPeriod()) {
                                nextDate = nextDate + chartDataCache.getPeriod();
                            }

                            // The new candle opens flat at the previous close, not at this trade's
                            // price, and carries this trade's total as volume; action stores it
                            // for the pair and period.
                            ChartData newChartData = new ChartData(nextDate,
                                    chartData.getClose().doubleValue(),
                                    chartData.getClose().doubleValue(),
                                    chartData.getClose().doubleValue(),
                                    chartData.getClose().doubleValue(),
                                    total, total, "-");
                            PublicAPIClient.getChartDataAction().action(chartDataCache.getCurrencyPair(), chartDataCache.getPeriod(), newChartData);
                        }

                    }
                }

                lastChartUpdateMap.put(name, Util.getDateTime());
            } catch (Exception e) {
                log.error("fillData", e);
            }
        };
    }

    @Override
    public Closeable onDepthEvent(String symbol, int step) {
        return null;
    }

    private String convertSymbolJson(String symbol, int id) {
        ObjectNode objectNode = objectMapper.createObjectNode();

        // A positive id is used as given; otherwise the current Util.getDateTimeSeconds value
        // becomes the id.
        if (id > 0) {
            objectNode.put("id", id);
        } else {
            objectNode.put("id", Util.getDateTimeSeconds());
        }

        objectNode.put("type","subscribe");
        objectNode.put("topic","/contractMarket/level2:" + symbol);
        objectNode.put("topic","/contractMarket/execution:" + symbol);
        objectNode.put("response",true);
        return objectNode.toString();
    }

    @Override
    public Closeable onDepthEvent(Set<String> symbols, int step) {
        return null;
    }

    @Override
    public Closeable onDepthEvent2(Set<String> symbols, int step) {
        return null;
    }

    @Override
    public Closeable onDepthEvent3(Set<String> symbols, int step) {
        return null;
    }

    @Override
    public void subKlineEvent(ChartDataCache cache, WebSocket webSocket) {
        // Kline subscriptions on this exchange are served by the fill stream built by
        // createFillRequestJSON.
        String wsJson = createFillRequestJSON(cache.currencyPair);
        webSocket.send(wsJson);
    }

    @Override
    public void subKlineEvent(String stream, WebSocket webSocket) {
        String wsJson = convertSymbolJson(stream, -1);
        webSocket.send(wsJson);
    }

    @Override
    public void subKlineEvent(String stream, int id, WebSocket webSocket) {

    }

    @Override
    public void subKlineEvent(String stream, String id, WebSocket webSocket) {

    }

    @Override
    public void subDepthEvent(String stream, WebSocket webSocket) {

    }

    @Override
    public void subDepthEvent(String symbol, int id, WebSocket webSocket) {

    }

    @Override
    public void unsubDepthEvent(String symbol, int id, WebSocket webSocket) {

    }

    @Override
    public void ping(WebSocket webSocket) {
        // Null sockets are ignored; the pong this provokes is what the private callback uses to
        // refresh lastPrivateUpdate.
        if(webSocket == null) {return;}
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("id", System.currentTimeMillis());
        objectNode.put("type", "ping");

        webSocket.send(objectNode.toString());
    }

    @Override
    public void ping(String name, WebSocket webSocket) {
        ping(webSocket);
    }

    /**
     * The topic accepts a comma-joined symbol list, as createNewWebSocketTicker sends it.
     */
    public String tickerRequestJson(String tickerName) {
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("id", Instant.now().toEpochMilli());
        objectNode.put("type", "subscribe");
        objectNode.put("topic", "/contractMarket/tickerV2:" + tickerName);
        objectNode.put("privateChannel", false);
        objectNode.put("response", true);
        return objectNode.toString();
    }

    /**
     * Subscribes to instrument events of subject funding.rate; tickerCallBack applies only those
     * with granularity 60000.
     */
    public String fundingRateRequestJson(String tickerName) {
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("id", Instant.now().toEpochMilli());
        objectNode.put("type", "subscribe");
        objectNode.put("topic", "/contract/instrument:" + tickerName);
        objectNode.put("subject", "funding.rate");
        objectNode.put("privateChannel", false);
        objectNode.put("response", true);
        return objectNode.toString();
    }


    /**
     * The URL is the first instance server's endpoint with the token as a query parameter. Any
     * failure, including an empty server list, is logged and null is returned.
     */
    public String fetchURLWithToken() {
        String connectionURL = null;

        try {
            JsonNode jsonNode = kuCoinFuturesAPI.getToken();

            String token = jsonNode.path("data").get("token").asText();
            String url = jsonNode.path("data").path("instanceServers").get(0).get("endpoint").asText();
            connectionURL = url + "?token=" + token;

        } catch (Exception e) {
            log.error(e);

        }

        return connectionURL;
    }


    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // Each call fetches a fresh token and host before opening the socket.
        setWssHost(fetchURLWithToken());

        // Three random digits keep names apart, but two listeners can end up with the same name.
        String name = "ticker" + RandomStringUtils.randomNumeric(3);

        CommonWebSocketListener tickersListener = new CommonWebSocketListener(name, tickerCallBack(name));

        tickersListeners.add(tickersListener);

        return createNewWebSocketTicker(allTickers, tickersListener);
    }

    private ApiCallback tickerCallBack(String name){
        return value -> {
            try {
                // The payload is cast to String, so a non-string value throws and is logged by the
                // catch.
                JsonNode jsonNode = objectMapper.readTree((String) value);

                if (jsonNode.has("type") && jsonNode.get("type").asText().equalsIgnoreCase("error")) {
                    log.info(value);
                    return;
                }

                // Frames without data, such as subscription acknowledgements, only mark the
                // listener as alive.
                if(!jsonNode.has("data")){
                    lastTickerUpdateMap.put(name, Util.getDateTime());
                    return;
                }

                if(jsonNode.has("subject") && jsonNode.get("subject").asText().equalsIgnoreCase("funding.rate")){
                    lastTickerUpdateMap.put(name, Util.getDateTime());
                    // The symbol comes from the topic suffix, and only symbols already present in
                    // PublicAPIClient.tickers are updated.
                    String symbol = jsonNode.get("topic").asText().replace("/contract/instrument:","");
                    Ticker restTicker = PublicAPIClient.tickers.get(symbol);

                    if(restTicker == null){return;}

                    // Funding events with any other granularity are ignored.
                    if(jsonNode.get("data").get("granularity").longValue() == 60000){
                        restTicker.setFundingRate(jsonNode.get("data").get("fundingRate").decimalValue());
                    }

                    return;
                }

                // Data without a symbol marks the listener alive but changes no ticker.
                if(!jsonNode.get("data").has("symbol")){
                    lastTickerUpdateMap.put(name, Util.getDateTime());
                    return;
                }

                String symbol = jsonNode.get("data").get("symbol").asText();

                // Returns null when there is no ticker for the symbol, so a symbol is never added
                // to the map here; only existing entries are replaced.
                Ticker ticker = createTicker(jsonNode.get("data"), symbol);

                if(ticker == null){return;}



                PublicAPIClient.tickers.put(symbol,ticker);
                lastTickerUpdateMap.put(name, Util.getDateTime());



            } catch (Exception e) {
                log.error("tickerCallBack {}", ExceptionUtils.getStackTrace(e));
            }
        };

    }

    /**
     * Builds a new Ticker from the stored one, taking best bid and ask from the frame when present
     * and every other field from the stored ticker.
     */
    private Ticker createTicker(JsonNode jsonNode, String symbol){
        Ticker restTicker = PublicAPIClient.tickers.get(symbol);

        if(restTicker == null){return null;}

        // A missing bid or ask keeps the stored value; for example, a frame with only bestAskPrice
        // 101.5 changes the ask alone.
        double bidPrice = jsonNode.has("bestBidPrice") ? jsonNode.get("bestBidPrice").asDouble() : restTicker.getHighestBid().doubleValue();
        double askPrice = jsonNode.has("bestAskPrice") ? jsonNode.get("bestAskPrice").asDouble() : restTicker.getLowestAsk().doubleValue();

        Ticker ticker = new Ticker(symbol, restTicker.getLast(), BigDecimal.valueOf(askPrice), BigDecimal.valueOf(bidPrice),
                restTicker.getPercentChange(), restTicker.getBaseVolume(), restTicker.getQuoteVolume(), restTicker.getMinTradeSize(),
                restTicker.getFundingRate());

        ticker.setMinTradeSize(restTicker.getMinTradeSize());
        ticker.setPricePrecision(restTicker.getPricePrecision());
        ticker.setPriceMultiples(restTicker.getPriceMultiples());
        ticker.setAmountPrecision(restTicker.getAmountPrecision());
        ticker.setAmountMultiples(restTicker.getAmountMultiples());
        ticker.setFundingRate(restTicker.getFundingRate());

        return ticker;
    }

    @Override
    public void close() {
    }

    /**
     * Opens a socket to wssHost without subscribing and binds it to the listener; the returned
     * Closeable notifies the listener of closing, closes with code 1000, then notifies it of
     * closure.
     */
    private Closeable createNewWebSocketOnly(CommonWebSocketListener listener) {
        Request request = new Request.Builder().url(wssHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        listener.setWebsocket(webSocket);

        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    private Closeable createNewWebSocketTicker(Set<String> chunchedTickers, CommonWebSocketListener listener) {
        Request request = new Request.Builder().url(wssHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        listener.setWebsocket(webSocket);

        // All symbols go into one subscription per topic, for example "XBTUSDTM,ETHUSDTM".
        String coins = String.join(",", chunchedTickers);

        // OkHttp queues messages sent before the handshake completes, so both subscriptions go out
        // once the socket opens.
        webSocket.send(tickerRequestJson(coins));
        webSocket.send(fundingRateRequestJson(coins));


        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    public void setWssHost(String wssHost) {
        this.wssHost = wssHost;
    }


    /**
     * Moves current chart listeners into the backup maps with a fresh last-seen time and clears
     * the registry, so their sockets are treated as stray and closed when they next deliver a
     * frame.
     */
    public void resetChartListener() {
        for (CommonWebSocketListener listener : chartDataListeners) {
            backupChartDataListeners.put(listener.getName(), listener);
            backupChartLastSeen.put(listener.getName(), Util.getDateTimeSeconds());
        }

        chartDataListeners.clear();
        lastChartUpdateMap.clear();
    }

    @Override
    public Closeable onPrivateEvent(JsonObject data) {
        // At most one private socket exists at a time; while privateListener is set, calls return
        // null, and resetPrivateListener allows a new socket to be opened.
        if (privateListener == null) {
            lastPrivateUpdate = Util.getDateTime();
            String endpoint;
            String token;
            List<String> channels = new ArrayList<>();

            try {
                // The pair carries the endpoint as key and the token as value; failure to obtain
                // them returns null.
                Pair<String, String> pair = kuCoinFuturesAPI.getPrivateToken();
                channels.add("/contractMarket/tradeOrders");
                endpoint = pair.getKey();
                token = pair.getValue();
            } catch (Exception e) {
                log.error("onPrivateEvent", e);
                return null;
            }

            String name = "private" + RandomStringUtils.randomNumeric(3);
            // Marking this name as the newest session makes any older private socket that is still
            // open drop its frames.
            lastPrivateSession = name;

            // privateListener is assigned inside the argument list, so it is already set before
            // createNewWebSocket opens the socket.
            return createNewWebSocket(
                    endpoint,
                    token,
                    channels,
                    true,
                    privateListener = new CommonWebSocketListener(name, value -> {
                        JsonObject message = GsonHolder.gson().fromJson((String) value, JsonObject.class);

                        // Frames from a session that is no longer the newest are dropped, with the
                        // log line throttled per name over 60.
                        if (!name.equalsIgnoreCase(lastPrivateSession)) {
                            if (LogUtil.cachedDelay("strayconnection" + name,60)) {
                                log.info("Ignoring stray connection {}", name);
                            }
                            return;
                        }

                        // Pongs answering ping only refresh liveness.
                        if (message.has("type") && message.get("type").getAsString().equalsIgnoreCase("pong")) {
                            lastPrivateUpdate = Util.getDateTime();
                            return;
                        }

                        if (message.has("type") && message.get("type").getAsString().equalsIgnoreCase("message")) {
                            if(!message.has("data")){return;}
                            log.info(name + " : " + message);
                            try {
                                KucoinWSOrder wsOrder = GsonHolder.gson().fromJson(message.get("data").toString(), KucoinWSOrder.class);
                                // Only fills (status match) reach the trade history; other order
                                // events are logged and dropped.
                                if(!wsOrder.getStatus().equalsIgnoreCase("match")){return;}

                                kuCoinFuturesAPI.addWSTradeHistory(wsOrder);


                                lastPrivateUpdate = Util.getDateTime();
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            }
                            return;
                        }
                    })
            );
        }
        return null;
    }

    /**
     * Opens a socket at endpoint?token=token and queues one subscribe frame per channel before
     * binding the socket to the listener.
     */
    private Closeable createNewWebSocket(String endpoint, String token, List<String> channels, boolean privateChannel, CommonWebSocketListener listener) {
        String streamingUrl = String.format("%s?token=%s", endpoint, token);
        Request request = new Request.Builder().url(streamingUrl).build();
        WebSocket webSocket = client.newWebSocket(request, listener);

        for (String channel : channels) {
            final JsonObject jsonObject = new JsonObject();
            // The id is a 13-digit random string rather than a timestamp.
            jsonObject.addProperty("id", RandomStringUtils.randomNumeric(13));
            jsonObject.addProperty("type", "subscribe");
            jsonObject.addProperty("topic", channel);
            jsonObject.addProperty("privateChannel", privateChannel);
            jsonObject.addProperty("response", true);
            webSocket.send(jsonObject.toString());
        }

        listener.setWebsocket(webSocket);

        // Closes with code 1000 and passes the reason to both listener notifications, but not to
        // the socket itself.
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, "Bot restarting connection");
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, "Bot restarting connection");
        };
    }

    /**
     * Clearing both fields lets the next onPrivateEvent open a new socket and stops the staleness
     * check until that socket opens.
     */
    public void resetPrivateListener() {
        privateListener = null;
        lastPrivateUpdate = null;
    }
}
