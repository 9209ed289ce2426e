/*
 * Streams public market data over OkHttp WebSockets and writes it into shared state held by
 * PublicAPIClient. onAllMarketTickersEvent and onCandlestickEvent1 each open one socket when no
 * listener of that kind exists yet. Each socket's listener runs a callback that parses the
 * incoming JSON. subTickerEvent and subKlineEvent then send subscribe requests over a socket the
 * caller passes in. Ticker frames update the shared ticker map in place, while candle frames
 * become ChartData handed to the chart-data action. The reset methods clear a listener field so
 * the next open call builds a new connection, and ping sends a text frame whose "pong" reply
 * refreshes the update timestamps.
 */
package com.evmero.exchange.newstyle.blofin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.Util;

import java.io.Closeable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import static com.evmero.data.utils.GsonHolder.gsonWithNulls;
import static com.evmero.data.utils.Util.getDateTime;
import static com.evmero.data.utils.Util.getDateTimeSeconds;

@Log4j2
public class BlofinApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    /**
     * Formatter for UTC timestamps with a literal trailing Z, where the milliseconds part is
     * optional in the pattern.
     */
    @Getter private DateTimeFormatter DTF = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'")
            .withZone(ZoneId.of("UTC"));

    @Getter private final String wssPublicHost;
    @Getter private final OkHttpClient client;
    @Getter private final BlofinPublicAPIClient blofinPublicAPIClient;

    @Getter private volatile BlofinApiWebSocketListener tickersListener;
    @Getter private volatile BlofinApiWebSocketListener chartDataListener;
    @Getter private volatile BlofinApiWebSocketListener depthListener;

    /**
     * Refreshed by the callbacks on every pong, event or data frame and set when a connection is
     * opened, so they show when traffic last arrived on each socket.
     */
    @Getter @Setter private volatile LocalDateTime lastTickerUpdate = null;
    @Getter @Setter private volatile LocalDateTime lastChartUpdate = null;

    /**
     * Holds topics of the form kline.<interval>.<pair>, added by the candle callback the first
     * time data arrives for that topic.
     */
    @Getter private final List<String> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Maps a pair to the getDateTimeSeconds value of the last ticker data received for it;
     * subTickerEvent reads it to decide whether to resubscribe.
     */
    @Getter private final Map<String, Long> tickerSubscriptions = new ConcurrentHashMap<>();

    public BlofinApiWebSocketClientImpl(OkHttpClient client, BlofinPublicAPIClient blofinPublicAPIClient) {
        this.client = client;
        this.blofinPublicAPIClient = blofinPublicAPIClient;
        this.wssPublicHost = "wss://openapi.blofin.com/ws/public";
    }

    @Override
    public Closeable onCandlestickEvent1(String stream) {
        // A non-null listener means a candle socket already exists, so the call returns null
        // instead of a second connection; resetChartDataListener clears the field to allow a new
        // one.
        if (chartDataListener == null) {
            lastChartUpdate = getDateTime();
            BlofinApiWebSocketListener listener = new BlofinApiWebSocketListener("candle", candleCallback());
            WebSocket webSocket = createWebSocketOnly(listener);
            // Storing the socket right away makes it reachable through the listener before onOpen
            // has run.
            listener.setWebsocket(webSocket);
            chartDataListener = listener;
            // The listener's onClosing is called before close so its ready flag drops first, and
            // onClosed is called directly afterwards; 1000 is the normal-closure code, which
            // onClosing does not log as an error.
            return () -> {
                final int code = 1000;
                listener.onClosing(webSocket, code, "");
                webSocket.close(code, null);
                listener.onClosed(webSocket, code, "");
            };
        }
        return null;
    }

    @Override
    public void subKlineEvent(String stream, String id, WebSocket webSocket) {
        if (webSocket == null) {
            log.debug("Skipping Blofin kline subscription for {} because websocket is not ready", stream);
            return;
        }
        // Builds a frame of the form {"op":"subscribe","args":[{"channel":id,"instId":stream}]},
        // so id must already be the full channel name, such as candle1m.
        JsonObject klineEventObject = new JsonObject();
        JsonArray instrumentCodes = new JsonArray();
        JsonObject object = new JsonObject();
        object.addProperty("channel", id);
        object.addProperty("instId", stream);
        instrumentCodes.add(object);
        klineEventObject.addProperty("op", "subscribe");
        klineEventObject.add("args", instrumentCodes);
        webSocket.send(klineEventObject.toString());
    }

    @Override
    public void subTickerEvent(String currencyPair, String id, WebSocket webSocket) {
        if (webSocket == null) {
            log.debug("Skipping Blofin ticker subscription for {} because websocket is not ready", currencyPair);
            return;
        }
        // Data for this pair within the last 60 on the getDateTimeSeconds clock means the
        // subscription is live, so nothing is sent. Example: data stored at 1000 and a call at
        // 1050 returns early, while a call at 1061 removes the entry and subscribes again.
        if (tickerSubscriptions.containsKey(currencyPair)) {
            if (getDateTimeSeconds() - tickerSubscriptions.get(currencyPair) <= 60) {
                return;
            }
            tickerSubscriptions.remove(currencyPair);
        }

        JsonObject tickerEventObject = new JsonObject();
        tickerEventObject.addProperty("op", "subscribe");
        JsonArray instrumentCodes = new JsonArray();
        JsonObject object = new JsonObject();
        object.addProperty("channel", "tickers");
        object.addProperty("instId", currencyPair);
        instrumentCodes.add(object);
        tickerEventObject.add("args", instrumentCodes);
        webSocket.send(tickerEventObject.toString());
        // short pause between subscription requests
        try {
            java.lang.Thread.sleep(200L);
        }
        catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        if (tickersListener == null) {
            lastTickerUpdate = getDateTime();
            BlofinApiWebSocketListener listener = new BlofinApiWebSocketListener("ticker", tickerCallback());
            WebSocket webSocket = createWebSocketOnly(listener);
            listener.setWebsocket(webSocket);
            tickersListener = listener;
            return () -> {
                final int code = 1000;
                listener.onClosing(webSocket, code, "");
                webSocket.close(code, null);
                listener.onClosed(webSocket, code, "");
                // Clearing the map means every pair is resubscribed without the 60-unit wait on
                // the next connection.
                tickerSubscriptions.clear();
            };
        }
        return null;
    }

    private ApiCallback tickerCallback() {
        return msg -> {
            // A "pong" reply to ping is plain text, not JSON, so it must be handled before
            // parsing.
            if ("pong".equalsIgnoreCase((String) msg)) {
                this.lastTickerUpdate = getDateTime();
                return;
            }
            JsonElement messageElement = gsonWithNulls().fromJson((String) msg, JsonElement.class);
            if (!messageElement.isJsonObject()) {
                return;
            }
            // Event frames, such as subscribe acknowledgements, carry no market data and only
            // refresh the timestamp.
            if (messageElement.isJsonObject() && messageElement.getAsJsonObject().has("event")) {
                this.lastTickerUpdate = getDateTime();
                return;
            }

            if (!messageElement.getAsJsonObject().has("data")) {
                return;
            }
            // Data frames are expected as {"arg":{"channel","instId"},"data":[...]}; a missing arg
            // field throws here, outside the try block below.
            String channelName = messageElement.getAsJsonObject().get("arg").getAsJsonObject().get("channel").getAsString();
            String currencyPair = messageElement.getAsJsonObject().get("arg").getAsJsonObject().get("instId").getAsString();
            JsonArray messageArray = messageElement.getAsJsonObject().get("data").getAsJsonArray();
            this.lastTickerUpdate = getDateTime();

            Map<String, Ticker> tickerMap = PublicAPIClient.tickers;
            try {
                final Ticker ticker = tickerMap.get(currencyPair);
                // A pair unknown to the shared map is dropped, and no timestamp is recorded for
                // it, so subTickerEvent keeps resubscribing it.
                if (ticker == null) {
                    log.error("This ticker is missing Or different name {}", currencyPair);
                    return;
                }
                this.tickerSubscriptions.put(currencyPair, Util.getDateTimeSeconds());

                // Only the first element of data is read; the tickers channel sends an object with
                // named fields.
                if (channelName.equalsIgnoreCase("tickers")) {
                    JsonObject message = messageArray.get(0).getAsJsonObject();
                    BigDecimal baseVolume = message.get("vol24h").getAsBigDecimal();
                    BigDecimal volume = message.get("volCurrency24h").getAsBigDecimal();
                    BigDecimal open = message.get("open24h").getAsBigDecimal();
                    BigDecimal close = message.get("last").getAsBigDecimal();
                    BigDecimal ask = message.get("askPrice").getAsBigDecimal();
                    BigDecimal bid = message.get("bidPrice").getAsBigDecimal();

                    BigDecimal percentage = BigDecimal.ZERO;
                    try {
                        // Both prices must be positive to avoid dividing by zero, otherwise the
                        // change stays zero. Example: last 110 and open 100 give 110/100 - 1 =
                        // 0.10, a fraction rather than a percentage.
                        if (close.doubleValue() > 0 && open.doubleValue() > 0) {
                            percentage = (close.divide(open, Util.getMc())).subtract(BigDecimal.ONE);
                        }
                    }
                    catch (Exception e) {
                        log.error("{}- Error calculating percentage", currencyPair);
                    }

                    ticker.setLowestAsk(ask);
                    ticker.setHighestBid(bid);
                    ticker.setLast(close);
                    ticker.setPercentChange(percentage);
                    ticker.setBaseVolume(baseVolume);
                    ticker.setQuoteVolume(volume);
                    PublicAPIClient.tickers.put(ticker.getCurrencyPair(), ticker);
                }
                else if (channelName.equalsIgnoreCase("spread")) {
                    JsonArray message = messageArray.get(0).getAsJsonArray();
                    BigDecimal ask = message.get(1).getAsBigDecimal();
                    BigDecimal bid = message.get(0).getAsBigDecimal();
                    ticker.setLowestAsk(ask);
                    ticker.setHighestBid(bid);
                    PublicAPIClient.tickers.put(ticker.getCurrencyPair(), ticker);
                }
            }
            catch (Exception e) {
                log.error("Blofin WS ticker data error {}", e.getMessage());
            }
        };
    }

    private ApiCallback candleCallback() {
        return msg -> {
            if ("pong".equalsIgnoreCase((String) msg)) {
                this.lastChartUpdate = getDateTime();
                return;
            }
            JsonElement messageElement = gsonWithNulls().fromJson((String) msg, JsonElement.class);
            if (!messageElement.isJsonObject()) {
                return;
            }
            if (messageElement.isJsonObject() && messageElement.getAsJsonObject().has("event")) {
                this.lastChartUpdate = getDateTime();
                return;
            }

            if (!messageElement.getAsJsonObject().has("data")) {
                return;
            }
            String channelName = messageElement.getAsJsonObject().get("arg").getAsJsonObject().get("channel").getAsString();
            String currencyPair = messageElement.getAsJsonObject().get("arg").getAsJsonObject().get("instId").getAsString();
            JsonArray messageArray = messageElement.getAsJsonObject().get("data").getAsJsonArray();
            this.lastChartUpdate = getDateTime();

            try {
                // The interval is the channel name without its candle prefix. Example: candle1m
                // gives 1m and the topic kline.1m.BTC-USDT.
                String interval = channelName.replace("candle", "");
                long longInterval = BlofinPublicAPIClient.getIntervalSeconds(interval);

                String topic = String.format("%s.%s.%s", "kline", interval, currencyPair);
                if (!subscriptions.contains(topic)) {
                    subscriptions.add(topic);
                }

                JsonArray chartArray = messageArray.get(0).getAsJsonArray();
                // The first array element is divided by 1000. Example: 60000 becomes 60. Elements
                // 2, 3, 1, 4, 7 and 6 fill the remaining numeric fields in that order.
                ChartData chartData = new ChartData(chartArray.get(0).getAsBigDecimal().longValue() / 1000,
                        chartArray.get(2).getAsDouble(), chartArray.get(3).getAsDouble(),
                        chartArray.get(1).getAsDouble(), chartArray.get(4).getAsDouble(),
                        chartArray.get(7).getAsDouble(), chartArray.get(6).getAsDouble(), "-");

                // Each candle frame is passed on with its pair and its interval converted to
                // seconds; any parse or lookup error is logged and the frame is dropped.
                PublicAPIClient.getChartDataAction().action(currencyPair, longInterval, chartData);
            }
            catch (Exception e) {
                log.error("Blofin WS candle data error {}", e.getMessage());
            }
        };
    }

    /**
     * Opens an OkHttp socket to the public endpoint; OkHttp then delivers events to the listener
     * on its own threads.
     */
    private WebSocket createWebSocketOnly(BlofinApiWebSocketListener listener) {
        Request request = new Request.Builder().url(wssPublicHost).build();
        return client.newWebSocket(request, listener);
    }

    public void resetTickerListener() {
        tickersListener = null;
    }

    public void resetDepthListener() {
        depthListener = null;
    }

    /**
     * Also drops the recorded kline topics and the chart timestamp, so the next connection starts
     * with no subscription history.
     */
    public void resetChartDataListener() {
        chartDataListener = null;
        subscriptions.clear();
        lastChartUpdate = null;
    }

    @Override
    public void close() {
        log.error("Close was called");
    }

    public void removeSubscription(String id) {
        subscriptions.remove(id);
    }

    @Override
    public void ping(WebSocket webSocket) {
        // A null socket means no connection has been made yet, so no ping is sent.
        if (webSocket != null) {
            webSocket.send("ping");
        }
    }
}
