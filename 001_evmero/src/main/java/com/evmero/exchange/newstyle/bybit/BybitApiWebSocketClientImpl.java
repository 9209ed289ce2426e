/*
 * Streams Bybit public market data over OkHttp websockets. Candle topics are parsed into ChartData
 * and handed to the shared chart-data action. Ticker and depth-1 orderbook topics update entries
 * already present in PublicAPIClient.tickers. Each listener field opens at most one socket until
 * its reset method clears it. lastTickerUpdate and lastChartUpdate are refreshed by data messages
 * and by pong replies to ping, so they record the most recent sign of life on each socket.
 */
package com.evmero.exchange.newstyle.bybit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

@Log4j2
@Getter
public class BybitApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    private DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'").withZone(ZoneId.of("UTC"));
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneId.of("UTC"));

    /**
     * Built from the client type, so a type of "spot" yields the path ending in /public/spot.
     */
    private final String wssPublicHost;
    private final OkHttpClient client;
    private final BybitPublicAPIClient bybitPublicAPIClient;

    /**
     * A non-null listener means that stream's socket has already been opened.
     */
    private BybitApiWebSocketListener tickersListener;
    private BybitApiWebSocketListener chartDataListener;
    private BybitApiWebSocketListener depthListener;

    /**
     * Volatile because the socket callback thread writes these timestamps while other threads read
     * them through the generated getters.
     */
    @Setter
    private volatile LocalDateTime lastTickerUpdate = null;
    @Setter
    private volatile LocalDateTime lastChartUpdate = null;

    /**
     * Topics that have delivered candle data are added here; removeSubscription drops them again.
     */
    private final List<String> subscriptions = new CopyOnWriteArrayList<>();

    public BybitApiWebSocketClientImpl(OkHttpClient client, BybitPublicAPIClient bybitPublicAPIClient) {
        this.client = client;
        this.bybitPublicAPIClient = bybitPublicAPIClient;
        wssPublicHost = "wss://stream.bybit.com/v5/public/" + bybitPublicAPIClient.getType();
    }

    @Override
    public Closeable onCandlestickEvent1(String stream) {
        // Only the first call opens a socket. Later calls fall through and return null until
        // resetChartDataListener clears the field.
        if (chartDataListener == null) {
            // Stamped before any message arrives, so staleness is measured from the moment the
            // socket opens.
            lastChartUpdate = Util.getDateTime();
            JsonObject subscriptionObject = new JsonObject();
            subscriptionObject.addProperty("op", "subscribe");

            JsonArray klineDataArray = new JsonArray();
            klineDataArray.add(stream);
            subscriptionObject.add("args", klineDataArray);

            // The listener is assigned inline, so the field is set before the socket starts
            // sending it messages.
            return createNewWebSocket(subscriptionObject.toString(), chartDataListener = new BybitApiWebSocketListener("candle", (value) -> {

                JsonObject message = GsonHolder.gsonWithNulls().fromJson((String) value, JsonObject.class);
                // A pong reply to ping() carries no data but still proves the socket is alive.
                if (message.has("ret_msg") && message.get("ret_msg").getAsString().equalsIgnoreCase("pong")) {
                    lastChartUpdate = Util.getDateTime();
                    return;
                }
                // Subscription acknowledgements carry no topic and are skipped.
                if (!message.has("topic")) {
                    return; // ignore meta data sent along
                }
                String topic = message.get("topic").getAsString();

                if (!subscriptions.contains(topic)) {
                    subscriptions.add(topic);
                }

                lastChartUpdate = Util.getDateTime();

                // A body that cannot be parsed is dropped after it is logged.
                try {
                    // The data field is an array of candles. Each one is tagged as coming from the
                    // socket and then cached.
                    List<ChartData> chartDataList = Util.getMapper().readerFor(new TypeReference<List<ChartData>>() {
                    }).readValue(message.get("data").toString());

                    for (ChartData chartData : chartDataList) {
                        chartData.setStream("socket");
                        updateCharDataCacheWithWebSocketKline(topic, chartData);
                    }
                } catch (IOException e) {
                    log.error("Bybit WS candle data error {}", e.getMessage());
                }
            }));
        }

        return null;
    }

    @Override
    public void subKlineEvent(String stream, String id, WebSocket webSocket) {
        JsonObject subscribeEvent = new JsonObject();
        subscribeEvent.addProperty("op", "subscribe");

        JsonArray klineDataArray = new JsonArray();
        klineDataArray.add(stream);
        subscribeEvent.add("args", klineDataArray);

        webSocket.send(subscribeEvent.toString());
    }

    @Override
    public void subDepthEvent(String stream, WebSocket webSocket) {
        JsonObject subscribeEvent = new JsonObject();
        subscribeEvent.addProperty("op", "subscribe");

        JsonArray depthDataArray = new JsonArray();
        // The stream must be JSON array text. Its elements are copied into args so that several
        // topics go out in one frame; text that is not an array fails in fromJson.
        depthDataArray.addAll(GsonHolder.gsonWithNulls().fromJson(stream, JsonArray.class));
        subscribeEvent.add("args", depthDataArray);

        webSocket.send(subscribeEvent.toString());
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // Uses the same one-socket guard as the candle stream, cleared by resetTickerListener.
        if (tickersListener == null) {
            lastTickerUpdate = Util.getDateTime();

            // Builds one frame per pair with two topics, so BTCUSDT subscribes to tickers.BTCUSDT
            // and orderbook.1.BTCUSDT. An empty set opens a socket with no subscriptions.
            List<JsonObject> objects = new ArrayList<>();
            try {
                for (String currencyPair : allTickers) {
                    JsonObject subscriptionObject = new JsonObject();
                    subscriptionObject.addProperty("op", "subscribe");

                    JsonArray instrumentCodes = new JsonArray();
                    instrumentCodes.add("tickers." + currencyPair);
                    instrumentCodes.add("orderbook.1." + currencyPair);
                    subscriptionObject.add("args", instrumentCodes);
                    objects.add(subscriptionObject);
                }
            } catch (Exception e) {
                // If building any frame fails, no socket is opened and tickersListener stays null,
                // so a later call can try again.
                return null;
            }
            return createNewWebSocketMultiRequest(objects, tickersListener = new BybitApiWebSocketListener("ticker", (value) -> {
                JsonObject message = GsonHolder.gsonWithNulls().fromJson((String) value, JsonObject.class);
                if (message.has("ret_msg") && message.get("ret_msg").getAsString().equalsIgnoreCase("pong")) {
                    lastTickerUpdate = Util.getDateTime();
                    return;
                } else if (!message.has("type")) {
                    if (message.has("success") && message.has("ret_msg") && !message.get("success").getAsBoolean()) {
                        log.error(message.get("ret_msg"));
                    }
                    return; // ignore meta data sent along
                }

                lastTickerUpdate = Util.getDateTime();

                // Only pairs already in this shared map are updated; messages for symbols it does
                // not hold are ignored.
                Map<String, Ticker> tickerMap = PublicAPIClient.tickers;
                if (message.get("topic").getAsString().startsWith("orderbook")) {
                    try {
                        // Orderbook snapshots are skipped and only deltas are applied.
                        if (!message.get("type").getAsString().equalsIgnoreCase("delta")) {
                            return;
                        }
                        JsonObject jsonObject = message.get("data").getAsJsonObject();
                        String symbol = jsonObject.get("s").getAsString();
                        Ticker ticker = tickerMap.get(symbol);
                        if (ticker != null) {
                            // Each loop keeps the price of the last listed level. An empty side
                            // leaves the cached bid or ask unchanged.
                            for (JsonElement element : jsonObject.get("b").getAsJsonArray()) {
                                BigDecimal bid = element.getAsJsonArray().get(0).getAsBigDecimal();
                                ticker.setHighestBid(bid);
                            }
                            for (JsonElement element : jsonObject.get("a").getAsJsonArray()) {
                                BigDecimal ask = element.getAsJsonArray().get(0).getAsBigDecimal();
                                ticker.setLowestAsk(ask);
                            }
                        }
                    } catch (Exception e) {
                        log.error("Bybit WS orderbook data error {}", e.getMessage());
                    }

                } else {
                    String dataToRead = bybitPublicAPIClient.getType().equalsIgnoreCase("SPOT") ? "snapshot" : "delta";
                    if (message.get("type").getAsString().equalsIgnoreCase(dataToRead)) { // spot reads snapshots, other types read deltas
                        try {
                            Ticker wsTicker = Util.getMapper().readerFor(new TypeReference<Ticker>() {
                            }).readValue(message.get("data").getAsJsonObject().toString());
                            Ticker ticker = tickerMap.get(wsTicker.getCurrencyPair());
                            if (ticker != null) {
                                // A zero value is treated as not sent and keeps the cached figure.
                                // Funding rate is also checked for null.
                                if (wsTicker.getLast().doubleValue() != 0D) {
                                    ticker.setLast(wsTicker.getLast());
                                }
                                if (wsTicker.getPercentChange().doubleValue() != 0D) {
                                    ticker.setPercentChange(wsTicker.getPercentChange());
                                }
                                if (wsTicker.getBaseVolume().doubleValue() != 0D) {
                                    ticker.setBaseVolume(wsTicker.getBaseVolume());
                                }
                                if (wsTicker.getQuoteVolume().doubleValue() != 0D) {
                                    ticker.setQuoteVolume(wsTicker.getQuoteVolume());
                                }
                                if (wsTicker.getFundingRate() != null && wsTicker.getFundingRate().doubleValue() != 0D) {
                                    ticker.setFundingRate(wsTicker.getFundingRate());
                                }
                                // Puts the same object back under its own key.
                                PublicAPIClient.tickers.put(ticker.getCurrencyPair(), ticker);
                            }
                        } catch (IOException e) {
                            log.error("Bybit WS ticker data error {}", e.getMessage());
                        }
                    }
                }
            }));
        }

        return null;
    }

    /**
     * Opens the socket and then hands over every subscribe frame to it in order.
     */
    private Closeable createNewWebSocketMultiRequest(List<JsonObject> subscribeObjects, BybitApiWebSocketListener listener) {
        Request request = new Request.Builder().url(wssPublicHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        for (JsonObject jsonSubscribeData : subscribeObjects) {
            webSocket.send(jsonSubscribeData.toString());
        }
        listener.setWebsocket(webSocket);

        // The returned Closeable calls the listener's closing and closed hooks itself around close
        // with code 1000, so the listener sees both without waiting for the peer's callbacks.
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, "");
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, "");
        };
    }

    /**
     * Single-frame form of createNewWebSocketMultiRequest, with the same closing behaviour.
     */
    private Closeable createNewWebSocket(String jsonSubscribeData, BybitApiWebSocketListener listener) {
        Request request = new Request.Builder().url(wssPublicHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        webSocket.send(jsonSubscribeData);
        listener.setWebsocket(webSocket);

        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, "");
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, "");
        };
    }

    private void updateCharDataCacheWithWebSocketKline(String topic, ChartData chartData) {
        try {
            // The topic is split on dots, so "kline.5.BTCUSDT" gives interval "5" and pair
            // "BTCUSDT". A topic with fewer than three parts throws and ends up in the catch
            // below.
            String currencyPair = topic.split("\\.")[2];
            String interval = topic.split("\\.")[1];
            long longInterval = BybitPublicAPIClient.getIntervalSeconds(interval);
            // For example, 1000000 ms becomes 1000 s.
            chartData.setDate(chartData.getDate() / 1000); // milliseconds to seconds

            // swap volume and quote volume
            double volume = chartData.getVolume();
            // The two volume fields are exchanged before the candle reaches the chart-data action.
            chartData.setVolume(chartData.getQuoteVolume());
            chartData.setQuoteVolume(volume);
            PublicAPIClient.getChartDataAction().action(currencyPair, longInterval, chartData);
        } catch (Exception e) {
            // Any parse or cache failure is passed to ResultAnalyzer instead of being thrown back
            // into the socket callback.
            ResultAnalyzer.analyzeBitmexResult("ChartData error " + e.getMessage());
        }
    }

    /**
     * The reset methods only clear the guard so the next subscribe call opens a fresh socket. They
     * do not close the old one; that is done through the Closeable returned earlier.
     */
    public void resetTickerListener() {
        tickersListener = null;
    }

    public void resetDepthListener() {
        depthListener = null;
    }

    public void resetChartDataListener() {
        chartDataListener = null;
    }

    @Override
    public void close() {
        // Only logs. Sockets are shut through the Closeables returned by the subscribe methods.
        log.error("Close was called");
    }

    public void removeSubscription(String id) {
        subscriptions.remove(id);
    }

    @Override
    public void ping(WebSocket webSocket) {
        // A null socket is ignored. The server's pong reply is handled by the listeners above,
        // which refresh their timestamps.
        if (webSocket != null) {
            JsonObject pingObject = new JsonObject();
            pingObject.addProperty("op", "ping");
            webSocket.send(pingObject.toString());
        }
    }
}
