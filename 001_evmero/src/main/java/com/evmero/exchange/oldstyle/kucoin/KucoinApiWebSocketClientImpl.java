/*
 * Opens Kucoin websockets over the given OkHttp client and feeds their messages into the program's
 * caches: all-market ticker updates go into PublicAPIClient.tickers, and private order events go
 * into KucoinApi's order and trade history. Every socket goes through createNewWebSocket, which
 * fetches an endpoint and token from KucoinApi, connects, sends one subscribe message per topic
 * and returns a Closeable that also runs the listener's close callbacks. The two listeners and
 * their last-update times are the shared state; KucoinPrivateWS reads them through the Lombok
 * getters and clears the private pair with resetPrivateListener.
 */
package com.evmero.exchange.oldstyle.kucoin;

import com.google.gson.JsonObject;
import com.evmero.WSConnectionData;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSConnectionData;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSOrder;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Kucoin spot websockets: each connection first fetches a token (bullet-public or bullet-private)
 * and connects to the endpoint it names.
 */
@Log4j2
@Getter
public class KucoinApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {
    private final OkHttpClient client;
    private final KucoinApi kucoinApi;
    private CommonWebSocketListener tickersListener;
    private LocalDateTime lastTickerUpdate = null;
    /**
     * A non-null value means a private socket is in use, so onPrivateEvent will not open a second
     * one.
     */
    private CommonWebSocketListener privateListener;
    /**
     * Set when the private socket opens and on every pong or order message; KucoinPrivateWS closes
     * the socket once this falls more than 20 seconds behind.
     */
    private LocalDateTime lastPrivateUpdate = null;

    public KucoinApiWebSocketClientImpl(OkHttpClient client, KucoinApi kucoinApi) {
        this.client = client;
        this.kucoinApi = kucoinApi;
    }

    @Override
    public WSConnectionData onOpenCandlestickConnection() {
        KucoinWSConnectionData connectionData = new KucoinWSConnectionData();
        connectionData.createWSConnection(this);
        return connectionData;
    }

    /**
     * Subscribes /market/ticker:all and updates last, ask and bid of the tickers already loaded.
     */
    @Override
    public Closeable onAllMarketTickersEvent(Set<String> markets) {
        lastTickerUpdate = Util.getDateTime();
        String name = "ticker-" + RandomStringUtils.randomNumeric(3);
        tickersListener = new CommonWebSocketListener(name, value -> {
            try {
                JsonObject message = GsonHolder.gson().fromJson((String) value, JsonObject.class);
                lastTickerUpdate = Util.getDateTime();
                // Messages lacking either field, such as pongs, are ignored here, though they have
                // already refreshed the timestamp above.
                if (!message.has("data") || !message.has("subject")) return;
                // The subject is used as the ticker key, so symbols not yet in the shared map are
                // skipped rather than added.
                Ticker ticker = PublicAPIClient.tickers.get(message.get("subject").getAsString());
                if (ticker == null) return;
                JsonObject data = message.get("data").getAsJsonObject();
                ticker.setLast(data.get("price").getAsBigDecimal());
                ticker.setLowestAsk(data.get("bestAsk").getAsBigDecimal());
                ticker.setHighestBid(data.get("bestBid").getAsBigDecimal());
            } catch (Exception e) {
                log.error("{} -- {}", name, e.getMessage());
            }
        });
        Closeable session = createNewWebSocket(false, Collections.singletonList("/market/ticker:all"), tickersListener);
        // A failed token fetch leaves no socket, so the listener is dropped and the caller gets
        // null.
        if (session == null) resetTickerListener();
        return session;
    }

    public void resetTickerListener() {
        tickersListener = null;
        lastTickerUpdate = null;
    }

    @Override
    public Closeable createNewStreamWebSocket(String stream, WebSocketListener listener) {
        // A null stream opens the socket without any subscription, and the listener must be a
        // CommonWebSocketListener or the cast throws ClassCastException.
        return createNewWebSocket(false, stream == null ? Collections.emptyList() : Collections.singletonList(stream), (CommonWebSocketListener) listener);
    }

    @Override
    public void subKlineEvent(String stream, int id, WebSocket webSocket) {
        // The caller's id becomes the message id, and the topic is always subscribed as public.
        webSocket.send(subscribeJson(String.valueOf(id), stream, false));
    }

    @Override
    public void ping(WebSocket webSocket) {
        if (webSocket == null) return;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", String.valueOf(System.currentTimeMillis()));
        jsonObject.addProperty("type", "ping");
        webSocket.send(jsonObject.toString());
    }

    @Override
    public void ping(String name, WebSocket webSocket) {
        ping(webSocket);
    }

    /**
     * Opens the private trade-orders socket when none is open. Every order message goes to the
     * order history cache, matches also to the trade history cache.
     */
    @Override
    public Closeable onPrivateEvent(JsonObject data) {
        // Returns null without touching the open socket when one is already in use.
        if (privateListener != null) return null;
        lastPrivateUpdate = Util.getDateTime();
        String name = "private" + RandomStringUtils.randomNumeric(3);
        privateListener = new CommonWebSocketListener(name, value -> {
            try {
                JsonObject message = GsonHolder.gson().fromJson((String) value, JsonObject.class);
                if (message.has("type") && message.get("type").getAsString().equalsIgnoreCase("pong")) {
                    // A pong only refreshes the time; this is what keeps a quiet but healthy
                    // socket from being closed by KucoinPrivateWS.
                    lastPrivateUpdate = Util.getDateTime();
                    return;
                }
                // Only type "message" with a data body is treated as an order event; every other
                // type ends here.
                if (!message.has("type") || !message.get("type").getAsString().equalsIgnoreCase("message") || !message.has("data")) return;
                log.info("{} : {}", name, message);
                KucoinWSOrder wsOrder = GsonHolder.gson().fromJson(message.get("data").toString(), KucoinWSOrder.class);
                kucoinApi.addWSOrderHistory(wsOrder);
                if ("match".equalsIgnoreCase(wsOrder.getStatus())) kucoinApi.addWSTradeHistory(wsOrder);
                lastPrivateUpdate = Util.getDateTime();
            } catch (Exception e) {
                log.error("{} -- {}", name, e.getMessage());
            }
        });
        Closeable session = createNewWebSocket(true, Collections.singletonList("/spotMarket/tradeOrders"), privateListener);
        if (session == null) resetPrivateListener();
        return session;
    }

    public void resetPrivateListener() {
        privateListener = null;
        lastPrivateUpdate = null;
    }

    private String subscribeJson(String id, String topic, boolean privateChannel) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("type", "subscribe");
        jsonObject.addProperty("topic", topic);
        jsonObject.addProperty("privateChannel", privateChannel);
        jsonObject.addProperty("response", true);
        return jsonObject.toString();
    }

    /**
     * Gives null when the token cannot be had, so callers report no connection.
     */
    private Closeable createNewWebSocket(boolean privateChannel, List<String> topics, CommonWebSocketListener listener) {
        Pair<String, String> endpointToken;
        try {
            endpointToken = privateChannel ? kucoinApi.getPrivateToken() : kucoinApi.getToken();
        } catch (Exception e) {
            log.error("Kucoin websocket token: {}", e.getMessage());
            return null;
        }
        // The token is appended as the token query parameter of the endpoint named by the pair's
        // key.
        Request request = new Request.Builder().url(endpointToken.getKey() + "?token=" + endpointToken.getValue()).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        // Subscriptions are sent right after newWebSocket returns, and OkHttp queues them until
        // the connection is open; each one gets a random 13-digit id.
        for (String topic : topics) {
            webSocket.send(subscribeJson(RandomStringUtils.randomNumeric(13), topic, privateChannel));
        }
        listener.setWebsocket(webSocket);

        return () -> {
            // The listener's closing and closed callbacks are called directly around the close
            // with normal-closure code 1000, so its state changes at once instead of waiting for
            // the server's reply.
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    @Override
    public void close() {
    }
}
