/*
 * Keeps Kraken spot tickers and candles current over two websockets on one host: one socket
 * carries the "ticker" channel of every known pair and the other carries "ohlc" candles. Callers
 * poll returnTicker and returnChartData, and these open or replace a socket when it is missing,
 * closing, or silent too long. Incoming messages update the shared Ticker objects in place or push
 * candles into the shared chart cache. The message handlers stamp lastTickerUpdate and
 * lastChartUpdate on each message, and the polling methods read those stamps to detect a dead
 * socket.
 */
package com.evmero.exchange.newstyle.kraken;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import static com.evmero.data.core.PublicAPIClient.getChartDataAction;
import static com.evmero.data.core.PublicAPIClient.tickers;

/**
 * Websocket side of the Kraken spot client: one socket for the "ticker" channel of every known
 * pair and one for "ohlc" candles. Pairs are named by their wsname, e.g. "XBT/USD".
 */
@Log4j2
public class KrakenWS {
    private static final String WSS_HOST = "wss://ws.kraken.com";

    /**
     * Both sockets are created on this shared OkHttp client.
     */
    private final OkHttpClient client = ApiServiceGenerator.getSharedClient();
    private final KrakenPublicAPIClient krakenPublicAPIClient;
    private CommonWebSocketListener tickerListener;
    private CommonWebSocketListener chartListener;
    /**
     * Keys of the form "currencyPair:interval" that already have an ohlc subscription on the
     * current chart socket, so each one is sent only once per socket.
     */
    private final Set<String> chartStreams = ConcurrentHashMap.newKeySet();
    /**
     * Stamped on every message from the ticker socket, including ones that are not arrays, and
     * also when the socket is opened. It stays null until the first open, and null never counts as
     * stale.
     */
    private LocalDateTime lastTickerUpdate;
    /**
     * Works like lastTickerUpdate for the chart socket, but the staleness limit is 90 seconds
     * instead of 30.
     */
    private LocalDateTime lastChartUpdate;

    public KrakenWS(KrakenPublicAPIClient krakenPublicAPIClient) {
        this.krakenPublicAPIClient = krakenPublicAPIClient;
    }

    /**
     * Adds one pair to the open ticker socket. It does nothing for other events or when no socket
     * exists yet; in that case returnTicker subscribes every pair once it opens the socket.
     */
    public void subscribe(String wsName, String event) {
        if (event.equalsIgnoreCase("ticker") && tickerListener != null) {
            tickerListener.getWebSocket().send(subscription(wsName, "ticker", 0));
        }
    }

    /**
     * Opens the ticker socket when there is none, or when it closed or stayed silent for 30
     * seconds (at most once every 5 seconds), and returns the shared ticker map.
     */
    public synchronized Map<String, Ticker> returnTicker() {
        boolean stale = lastTickerUpdate != null && lastTickerUpdate.isBefore(Util.getDateTime().minusSeconds(30));
        if ((tickerListener == null || tickerListener.isClosing() || stale) && LogUtil.cachedDelay("krakenReconnectTickers", 5)) {
            // The old socket is closed before it is replaced; close ignores a null listener.
            close(tickerListener);
            // Resetting the stamp gives the new socket a fresh 30 seconds before it can be judged
            // stale.
            lastTickerUpdate = Util.getDateTime();
            tickerListener = open("ticker", this::onTicker);
            // Pairs without a wsName are skipped because the Kraken channel names pairs by wsName.
            for (Ticker ticker : tickers.values()) {
                if (ticker.getWsName() != null) {
                    tickerListener.getWebSocket().send(subscription(ticker.getWsName(), "ticker", 0));
                }
            }
        }
        // The method returns the live shared map, not a copy, and onTicker keeps changing its
        // entries.
        return tickers;
    }

    /**
     * Makes sure the chart socket is open and subscribed to this pair at this interval, then
     * returns whatever candles are cached. Any failure on the way is logged at debug level, and
     * the cached list is still returned.
     */
    public synchronized List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            String interval = KrakenPublicAPIClient.getSupportedInterval(chartDataCache.period);
            boolean stale = lastChartUpdate != null && lastChartUpdate.isBefore(Util.getDateTime().minusSeconds(90));
            if (chartListener == null || chartListener.isClosing() || stale) {
                close(chartListener);
                // A new socket has no subscriptions, so the set is cleared and each stream gets
                // resubscribed on its next request.
                chartStreams.clear();
                lastChartUpdate = Util.getDateTime();
                chartListener = open("ohlc", this::onCandle);
            }
            Ticker ticker = tickers.get(chartDataCache.currencyPair);
            String stream = chartDataCache.currencyPair + ":" + interval;
            // The add call runs only when the pair is known and has a wsName, so an unknown pair
            // is not marked as subscribed and is tried again on the next call.
            if (ticker != null && ticker.getWsName() != null && chartStreams.add(stream)) {
                // The interval must parse as an int, e.g. "5". The server echoes it back in the
                // channel name "ohlc-5", and onCandle reads it from there.
                chartListener.getWebSocket().send(subscription(ticker.getWsName(), "ohlc", Integer.parseInt(interval)));
            }
        } catch (Exception e) {
            log.debug(e);
        }
        // The list is filled asynchronously by onCandle. It is empty until the first candle for
        // this pair and period arrives.
        return getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
    }

    /**
     * [channelID, {"a":[ask,..],"b":[bid,..],"c":[last,..],"v":[today,24h],"p":[today,24h]}, "ticker", "XBT/USD"]
     */
    private void onTicker(Object value) {
        JsonElement element = GsonHolder.gsonWithNulls().fromJson((String) value, JsonElement.class);
        // The stamp is set before the array check, so non-array messages such as event objects
        // also count as liveness.
        lastTickerUpdate = Util.getDateTime();
        if (!element.isJsonArray()) {
            return;
        }
        JsonArray message = element.getAsJsonArray();
        // The last element is the pair's wsName. byWsName maps it back to the shared Ticker, and
        // messages for unknown pairs are dropped.
        Ticker ticker = byWsName(message.get(message.size() - 1).getAsString());
        if (ticker == null) {
            return;
        }
        // Element 1 is the data object. Element 0 of each price array is the price, and element 1
        // of "v" and "p" holds the 24h figures. Any parse error here is caught and logged by the
        // wrapper in open.
        JsonObject data = message.get(1).getAsJsonObject();
        ticker.setLast(data.get("c").getAsJsonArray().get(0).getAsBigDecimal());
        ticker.setHighestBid(data.get("b").getAsJsonArray().get(0).getAsBigDecimal());
        ticker.setLowestAsk(data.get("a").getAsJsonArray().get(0).getAsBigDecimal());
        // Same volume convention as the REST ticker: base volume is 24h average price times volume.
        ticker.setBaseVolume(data.get("p").getAsJsonArray().get(1).getAsBigDecimal().multiply(data.get("v").getAsJsonArray().get(1).getAsBigDecimal()));
        ticker.setQuoteVolume(data.get("v").getAsJsonArray().get(1).getAsBigDecimal());
    }

    /**
     * [channelID, [time, etime, open, high, low, close, vwap, volume, count], "ohlc-5", "XBT/USD"]
     */
    private void onCandle(Object value) {
        // Same parsing and liveness stamping as onTicker, but for the chart socket.
        JsonElement element = GsonHolder.gsonWithNulls().fromJson((String) value, JsonElement.class);
        lastChartUpdate = Util.getDateTime();
        if (!element.isJsonArray()) {
            return;
        }
        JsonArray message = element.getAsJsonArray();
        Ticker ticker = byWsName(message.get(message.size() - 1).getAsString());
        // The second-to-last element is the channel name, e.g. "ohlc-5". Stripping the prefix
        // leaves "5", which getIntervalSeconds turns into the period; a period of 0 means the
        // interval is not recognised and the message is skipped.
        long period = KrakenPublicAPIClient.getIntervalSeconds(message.get(message.size() - 2).getAsString().replace("ohlc-", ""));
        if (ticker == null || period == 0) {
            return;
        }
        JsonArray c = message.get(1).getAsJsonArray();
        // The candle starts one period before its end time.
        long date = c.get(1).getAsBigDecimal().longValue() - period;
        // The array order is [time, etime, open, high, low, close, vwap, volume, count]. It maps
        // to date, high, low, open and close, then vwap times volume as quote volume, then volume,
        // then the channel name.
        ChartData chartData = new ChartData(date, c.get(3).getAsDouble(), c.get(4).getAsDouble(), c.get(2).getAsDouble(), c.get(5).getAsDouble(),
                c.get(6).getAsDouble() * c.get(7).getAsDouble(), c.get(7).getAsDouble(), message.get(message.size() - 2).getAsString());
        // The candle is handed to the shared chart action under the pair's currencyPair key, so
        // returnChartData can read it back from the cache.
        getChartDataAction().action(ticker.getCurrencyPair(), period, chartData);
    }

    /**
     * Linear scan that returns the first ticker whose wsName equals the given name, or null when
     * none does.
     */
    private Ticker byWsName(String wsName) {
        for (Ticker ticker : tickers.values()) {
            if (wsName.equals(ticker.getWsName())) {
                return ticker;
            }
        }
        return null;
    }

    /**
     * Builds e.g.
     * {"event":"subscribe","pair":["XBT/USD"],"subscription":{"name":"ohlc","interval":5}}. An
     * interval of 0 leaves out the interval field, which is how ticker subscriptions are sent.
     */
    private String subscription(String wsName, String name, int interval) {
        JsonObject object = new JsonObject();
        object.addProperty("event", "subscribe");
        JsonArray pairs = new JsonArray();
        pairs.add(wsName);
        object.add("pair", pairs);
        JsonObject subscription = new JsonObject();
        subscription.addProperty("name", name);
        if (interval > 0) {
            subscription.addProperty("interval", interval);
        }
        object.add("subscription", subscription);
        return object.toString();
    }

    private CommonWebSocketListener open(String name, ApiCallback<Object> callback) {
        // The callback is wrapped so that an exception in a handler is logged at debug level
        // instead of escaping into the listener.
        CommonWebSocketListener listener = new CommonWebSocketListener("Kraken " + name, value -> {
            try {
                callback.onResponse(value);
            } catch (Exception e) {
                log.debug("Kraken {} message error {}", name, e.getMessage());
            }
        });
        WebSocket webSocket = client.newWebSocket(new Request.Builder().url(WSS_HOST).build(), listener);
        // The listener has to exist before newWebSocket is called, so the socket is attached to it
        // afterwards. Callers reach the socket through getWebSocket.
        listener.setWebsocket(webSocket);
        return listener;
    }

    private void close(CommonWebSocketListener listener) {
        if (listener != null && listener.getWebSocket() != null) {
            // Closes with status 1000, the normal-closure code.
            listener.getWebSocket().close(1000, null);
        }
    }
}
