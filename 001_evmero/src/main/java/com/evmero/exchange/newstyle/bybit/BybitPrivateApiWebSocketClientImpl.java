/*
 * Opens the private Bybit v5 stream, subscribes to the execution and order topics and feeds the
 * parsed records into BybitTradingAPIClient. onPrivateEvent builds a listener whose callback
 * handles each frame on OkHttp's thread, and it connects only while privateListener is null, so
 * resetPrivateListener must run before a reconnect. The callback writes lastPrivateUpdate and
 * subscriptionFailed, which BybitPrivateWS reads to decide when to drop the connection. ping sends
 * the keep-alive whose pong also refreshes lastPrivateUpdate.
 */
package com.evmero.exchange.newstyle.bybit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.bybit.dto.BybitOrder;
import com.evmero.exchange.newstyle.bybit.dto.BybitTradeHistory;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

@Getter
@Log4j2
public class BybitPrivateApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    private final String wssPrivateHost;

    private final OkHttpClient client;
    private final BybitTradingAPIClient bybitTradingAPIClient;

    private BybitApiWebSocketListener privateListener;
    /**
     * Volatile because the OkHttp callback thread writes these and the caller's thread reads them.
     */
    private volatile LocalDateTime lastPrivateUpdate = null;
    private volatile boolean subscriptionFailed = false;
    private final List<String> subscriptions = new CopyOnWriteArrayList<>();

    public BybitPrivateApiWebSocketClientImpl(OkHttpClient client, BybitTradingAPIClient bybitTradingAPIClient) {
        this.client = client;
        this.bybitTradingAPIClient = bybitTradingAPIClient;

        this.wssPrivateHost = "wss://stream.bybit.com/v5/private";
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> symbolSet) {
        return null;
    }

    @Override
    public Closeable onPrivateEvent(JsonObject subscriptionData) {
        if (privateListener == null) {
            subscriptionFailed = false;
            lastPrivateUpdate = Util.getDateTime();
            // The assignment inside the argument stores the listener before createPrivateWebSocket
            // runs. That Closeable is returned only on this path, and every later call returns
            // null until resetPrivateListener clears the field.
            return createPrivateWebSocket(subscriptionData.toString(), privateListener = new BybitApiWebSocketListener("private", value -> {
                JsonObject message = GsonHolder.gsonWithNulls().fromJson((String) value, JsonObject.class);
                // A pong answering ping carries no topic; it only proves the link is alive and
                // refreshes the timestamp.
                if (message.has("op") && message.get("op").getAsString().equalsIgnoreCase("pong")) {
                    lastPrivateUpdate = Util.getDateTime();
                    return;
                }

                // An authorization rejection is flagged rather than thrown, and BybitPrivateWS
                // then closes the session.
                if (message.has("ret_msg") && message.get("ret_msg").getAsString().equalsIgnoreCase("Request not authorized")) {
                    log.info(message.get("ret_msg").getAsString());
                    subscriptionFailed = true;
                    return;
                }

                if (!message.has("topic")) return;
                String type = message.get("topic").getAsString();
                if (!subscriptions.contains(type))
                    subscriptions.add(type);

                // Only topic messages and pongs count as activity. Other frames return earlier and
                // leave the timestamp unchanged, so they cannot keep a stale connection alive.
                lastPrivateUpdate = Util.getDateTime();

                try {
                    if (type.equalsIgnoreCase("execution")) {
                        log.info(message.toString());
                        // The data field is a JSON array, and each element becomes one
                        // BybitTradeHistory passed to the trading client in array order.
                        List<BybitTradeHistory> bybitTradeHistoryList = Util.getMapper().readerFor(new TypeReference<List<BybitTradeHistory>>() {
                        }).readValue(message.get("data").toString());
                        for (BybitTradeHistory tradeHistory : bybitTradeHistoryList) {
                            bybitTradingAPIClient.addWSTradeHistory(tradeHistory);
                        }
                    }
                    if (type.equalsIgnoreCase("order")) {
                        List<BybitOrder> orderList = Util.getMapper().readerFor(new TypeReference<List<BybitOrder>>() {
                        }).readValue(message.get("data").toString());
                        for (BybitOrder order : orderList) {
                            if (order.getStopOrderType().equalsIgnoreCase("UNKNOWN"))
                                log.info("Order: " + message.get("data").toString());

                            // Orders still in status New are skipped, compared without case; only
                            // later states reach the order history.
                            if (!order.getOrderStatus().equalsIgnoreCase("New")) {
                                bybitTradingAPIClient.addWSOrderHistory(order);
                            }
                        }
                    }

                } catch (IOException ioException) {
                    // Jackson parse errors are IOExceptions, so a bad frame is logged and dropped
                    // without closing the socket.
                    log.error("Failed to parse private message: " + message, ioException);
                }
            }));
        }
        return null;
    }

    private Closeable createPrivateWebSocket(String jsonData, BybitApiWebSocketListener listener) {
        Request request = new Request.Builder().url(wssPrivateHost).build();
        WebSocket ws = client.newWebSocket(request, listener);
        // The caller's data goes out first and the subscribe request about a second later. The
        // sleep blocks the calling thread for that second; an interrupt cuts it short and the
        // interrupt flag is kept for the caller.
        ws.send(jsonData);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        JsonArray args = new JsonArray();
        args.add("execution");
        args.add("order");
        JsonObject subObject = new JsonObject();
        subObject.addProperty("op", "subscribe");
        subObject.add("args", args);
        ws.send(subObject.toString());
        listener.setWebsocket(ws);

        // The listener callbacks are called by hand around close, so the closing and ready flags
        // flip at once without waiting for OkHttp's own callbacks.
        return () -> {
            listener.onClosing(ws, 1000, "");
            ws.close(1000, null);
            listener.onClosed(ws, 1000, "");
        };
    }

    /**
     * Reset private listener
     */
    public void resetPrivateListener() {
        privateListener = null;
    }

    @Override
    public void close() {
        // Only logs; the socket is closed through the Closeable returned by onPrivateEvent.
        log.error("Close was called");
    }

    @Override
    public void ping(WebSocket ws) {
        // A null socket, as before the first connection, sends nothing.
        if (ws != null) {
            JsonObject pingObject = new JsonObject();
            pingObject.addProperty("op", "ping");
            ws.send(pingObject.toString());
        }
    }

}
