/*
 * onAllMarketTickersEvent opens one socket subscribed to the book channel for a set of pairs; each
 * socket gets a named listener whose callback parses incoming JSON and writes prices into the
 * shared PublicAPIClient.tickers map. Every listener is also kept in tickersListeners, and
 * lastTickerUpdates holds the time of each listener's latest message, keyed by the same name.
 * createNewWebSocket is the common path: it opens the socket, queues the subscribe messages and
 * returns a Closeable that shuts it. resetTickerListener and resetChartDataListener only drop the
 * stored references and times.
 */
package com.evmero.exchange.oldstyle.poloniex;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.WSConnectionData;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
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
import okhttp3.WebSocketListener;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This class is used to make subscribe requests to the Poloniex exchange web sockets and resets the listeners of the
 * Poloniex web sockets if needed. The ticker listeners and last updates of the sockets are also kept in this class.
 * <p>
 * Web sockets on Poloniex are multiplexed, so all tickers are subscribed to on one socket instead of splitting up
 * among many sockets.
 */
@Log4j2
@Getter
public class PoloniexApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {
    private DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'").withZone(ZoneId.of("UTC"));
    private final okhttp3.OkHttpClient client;
    private final PoloniexPublicAPIClient PoloniexPublicAPIClient;
    /**
     * A copy-on-write list, so a new listener can be added while other threads read the list,
     * without locking.
     */
    private List<CommonWebSocketListener> tickersListeners = new CopyOnWriteArrayList<>();
    private CommonWebSocketListener chartDataListener1;
    private CommonWebSocketListener chartDataListener2;
    private CommonWebSocketListener chartDataListener3;
    /**
     * Keyed by listener name, such as "ticker-R042"; written from socket callback threads, hence
     * the concurrent map.
     */
    private Map<String, LocalDateTime> lastTickerUpdates = new ConcurrentHashMap<>();
    @Setter
    private LocalDateTime lastChart1Update = null, lastChart2Update = null, lastChart3Update = null;
    private final Gson gson = GsonHolder.gsonWithNulls();

    private final ObjectMapper objectMapper = new ObjectMapper();

    public PoloniexApiWebSocketClientImpl(OkHttpClient client, PoloniexPublicAPIClient PoloniexPublicAPIClient) {
        this.client = client;
        this.PoloniexPublicAPIClient = PoloniexPublicAPIClient;
    }

    /**
     * This function opens the Poloniex candlestick connection
     *
     * @return the WSConnection data for the opened web socket
     */
    @Override
    public WSConnectionData onOpenCandlestickConnection() {
        PoloniexWSConnectionData wsConnectionData = new PoloniexWSConnectionData();
        wsConnectionData.createWSConnection(this);
        return wsConnectionData;
    }

    /**
     * For channel "book" and symbols ["BTC_USDT"] this yields
     * {"event":"subscribe","channel":["book"],"symbols":["BTC_USDT"]}; the channel name is wrapped
     * in a one-element array.
     */
    private JsonObject createSubscribeObject(String channelName, JsonArray symbols) {
        JsonObject jsonObject = new JsonObject();
        JsonArray channelsArray = new JsonArray();
        channelsArray.add(channelName);

        jsonObject.addProperty("event", "subscribe");
        jsonObject.add("channel", channelsArray);
        jsonObject.add("symbols", symbols);

        return jsonObject;
    }

    /**
     * This function opens a web socket subscribed to the order book of the given Poloniex pairs.
     *
     * @param allTickers     the set of pairs to subscribe to
     * @return the Closeable web socket
     */
    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // Three random digits give only 1000 names, so two listeners can end up sharing one entry
        // in lastTickerUpdates.
        String name = "ticker-R" + RandomStringUtils.randomNumeric(3);

        // Seeded at creation so the entry exists before the first message arrives.
        lastTickerUpdates.put(name, Util.getDateTime());
        CommonWebSocketListener listener = new CommonWebSocketListener(name, true, tickerCallBack(name));
        tickersListeners.add(listener);
        List<String> channels = new ArrayList<>();

        // With an empty set no subscribe message is queued, yet a socket is still opened.
        if (allTickers.size() > 0) {
            JsonArray symbolsArray = new JsonArray();
            for (String key : allTickers) {
                symbolsArray.add(key);
            }
            channels.add(createSubscribeObject("book", symbolsArray).toString());
        }

        return createNewWebSocket(channels, listener);
    }

    private ApiCallback tickerCallBack(String name) {
        return value -> {
            // Kept outside the parse so the outer catch can log the raw text even when parsing
            // fails.
            String message2 = "";

            try {
                message2 = (String) value;
                // A non-String value throws ClassCastException here, which the outer catch logs.
                JsonObject message = gson.fromJson((String) value, JsonObject.class);

                //Record the time of the last message
                lastTickerUpdates.put(name, Util.getDateTime());
                //If theres no data for some reason
                if (!message.has("data")) {
                    // Messages without a data field have already refreshed the timestamp above, so
                    // they still count as activity.
                    return;
                }

                // A message without a channel field throws here and is logged by the outer catch;
                // symbols not already in the tickers map are ignored.
                if (message.get("channel").getAsString().equalsIgnoreCase("ticker")) {
                    JsonArray tickerData = message.get("data").getAsJsonArray();
                    for (JsonElement element : tickerData) {
                        JsonObject tickerObject = element.getAsJsonObject();

                        String symbol = tickerObject.get("symbol").getAsString();

                        Map<String, Ticker> tickerMap = PublicAPIClient.tickers;
                        Ticker ticker = tickerMap.get(symbol);


                        if (ticker != null) {
                            try {
                                // If one field is missing or not numeric, the setters after it are
                                // skipped, while those before it stay applied to the ticker.
                                ticker.setPercentChange(tickerObject.get("dailyChange").getAsBigDecimal());
                                ticker.setLast(tickerObject.get("close").getAsBigDecimal());
                                ticker.setBaseVolume(tickerObject.get("amount").getAsBigDecimal());
                                ticker.setQuoteVolume(tickerObject.get("quantity").getAsBigDecimal());
                                // The ticker is changed in place, so this puts the same object
                                // back under its symbol.
                                tickerMap.put(symbol, ticker);
                            } catch (Exception e) {
                                log.error("{} -- {}", name, e.getMessage());
                            }
                        }
                    }
                }

                // Checked separately from the ticker branch, so a message whose channel matches
                // neither is only timestamped.
                if (message.get("channel").getAsString().equalsIgnoreCase("book")) {
                    JsonArray bookData = message.get("data").getAsJsonArray();
                    for (JsonElement element : bookData) {
                        JsonObject tickerObject = element.getAsJsonObject();

                        JsonArray asks = tickerObject.get("asks").getAsJsonArray();
                        JsonArray bids = tickerObject.get("bids").getAsJsonArray();

                        String symbol = tickerObject.get("symbol").getAsString();

                        Map<String, Ticker> tickerMap = PublicAPIClient.tickers;
                        Ticker ticker = tickerMap.get(symbol);
                        if (ticker == null) {
                            continue;
                        }

                        try {
                            // Only the first level of each side is read, and its first element is
                            // taken as the price; a level such as ["30000.5","0.1"] sets the
                            // lowest ask to 30000.5, while a zero or negative price leaves the
                            // ticker unchanged.
                            if (asks.size() > 0 && asks.get(0).getAsJsonArray().get(0).getAsDouble() > 0) {
                                ticker.setLowestAsk(asks.get(0).getAsJsonArray().get(0).getAsBigDecimal());
                                ticker.setLast(ticker.getLowestAsk());
                            }

                            // Bids are handled after asks, so when both sides have a price, last
                            // ends up as the highest bid.
                            if (bids.size() > 0 && bids.get(0).getAsJsonArray().get(0).getAsDouble() > 0) {
                                ticker.setHighestBid(bids.get(0).getAsJsonArray().get(0).getAsBigDecimal());
                                ticker.setLast(ticker.getHighestBid());
                            }
                        } catch (Exception e) {
                            log.error(e);
                        }

                        // Reached even when the try above failed, leaving whatever fields were
                        // already set.
                        tickerMap.put(symbol, ticker);
                    }
                }

                // Stamped again once the message is processed, so the time reflects its
                // completion.
                lastTickerUpdates.put(name, Util.getDateTime());
            } catch (Exception e) {
                // Every failure ends here, so the callback never throws back into the listener.
                log.error(message2 + "----" + ExceptionUtils.getStackTrace(e));
                log.error(e.getMessage());
            }
        };
    }

    private Closeable createNewWebSocket(List<String> channels, CommonWebSocketListener listener) {
        Request request = new Request.Builder().url(PoloniexPublicAPIClient.getPUBLIC_WS_URL()).build();
        final WebSocket webSocket = client.newWebSocket(request, listener);
        // OkHttp queues messages sent before the socket is open, so subscriptions go out once the
        // connection is made.
        for (String channel : channels) {
            webSocket.send(channel);
        }
        listener.setWebsocket(webSocket);

        // The returned Closeable closes with code 1000 and calls the listener's onClosing and
        // onClosed directly around webSocket.close, with the reason "Bot restarting connection".
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, "Bot restarting connection");
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, "Bot restarting connection");
        };
    }

    @Override
    public Closeable createNewStreamWebSocket(String channel, WebSocketListener genericListener) {
        // The listener is cast to CommonWebSocketListener. Any other type throws
        // ClassCastException.
        return createNewWebSocket(Collections.singletonList(channel), (CommonWebSocketListener) genericListener);
    }

    @Override
    public Closeable createNewWebSocket(List<String> channels, WebSocketListener genericListener) {
        // Any listener that is not a CommonWebSocketListener throws ClassCastException here.
        return createNewWebSocket(channels, (CommonWebSocketListener) genericListener);
    }

    @Override
    public void subKlineEvent(String stream, int id, WebSocket webSocket) {
        JsonObject jsonObject = new JsonObject();
        // The id is a random 13-digit string; the int id argument is not used in the message.
        jsonObject.addProperty("id", RandomStringUtils.randomNumeric(13));
        jsonObject.addProperty("type", "subscribe");
        jsonObject.addProperty("topic", stream);
        jsonObject.addProperty("privateChannel", false);
        jsonObject.addProperty("response", true);

        webSocket.send(jsonObject.toString());
    }

    /**
     * This function resets the listener list for the tickers web socket
     */
    public void resetTickerListener() {
        // No socket is closed here; the Closeables returned by onAllMarketTickersEvent must be
        // closed separately.
        tickersListeners.clear();
        lastTickerUpdates.clear();
    }

    /**
     * This function resets the listener list for the all charts data web sockets
     */
    public void resetChartDataListener() {
        // Only drops the references; any sockets those listeners belong to are not closed by this
        // method.
        chartDataListener1 = null;
        chartDataListener2 = null;
        chartDataListener3 = null;
    }

    @Override
    public void ping(String name, WebSocket webSocket) {
        // The name is not used; it delegates to the single-argument ping.
        ping(webSocket);
    }

    @Override
    public void ping(WebSocket webSocket) {
        // A null socket makes this a no-op, as in subscribeTicker.
        if (webSocket == null) {return;}
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("event", "ping");
        webSocket.send(jsonObject.toString());
    }

    /**
     * This function subscribes the web socket to the ticker channel for all Poloniex pairs
     *
     * @param webSocket  the web socket
     */
    public void subscribeTicker(WebSocket webSocket) {
        if (webSocket == null) {return;}

        JsonArray symbolsArrayAll = new JsonArray();
        // Sends {"event":"subscribe","channel":["ticker"],"symbols":["all"]}; the ticker branch of
        // tickerCallBack handles the data it brings.
        symbolsArrayAll.add("all");
        webSocket.send(createSubscribeObject("ticker", symbolsArrayAll).toString());
    }

    @Override
    public void close() {
        // Only logs: listeners, sockets and the timestamp map are left as they are.
        log.info("Close was called");
    }
}
