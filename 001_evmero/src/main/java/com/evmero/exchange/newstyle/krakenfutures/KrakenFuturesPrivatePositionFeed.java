/*
 * Streams Kraken Futures open positions over a private websocket. The first call to
 * snapshotPositions with credentials opens the socket and sends a challenge request. onMessage
 * answers the server's challenge with a signed subscribe to "open_positions", and from then on
 * turns each feed message into a new symbol-keyed map. Each new map replaces the volatile
 * positions field in one assignment. When a message fails to parse, the socket is cancelled and
 * the listener cleared, so the next snapshot call reconnects from the start.
 */
package com.evmero.exchange.newstyle.krakenfutures;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.newstyle.CommonWebSocketListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * Private Kraken Futures socket on the "open_positions" feed. After the challenge handshake, each
 * feed message replaces the snapshot, keyed by symbol and named as the REST openpositions fields.
 */
@Log4j2
public class KrakenFuturesPrivatePositionFeed {

    /**
     * Websocket field name to REST openpositions field name.
     */
    private static final Map<String, String> FIELDS = new HashMap<>();

    private final String apiKey;
    private final String apiSecret;
    private final String wssHost;
    /**
     * Guarded by this object's monitor. Both snapshotPositions and the error path in onMessage
     * replace it while holding that lock.
     */
    private CommonWebSocketListener listener;
    /**
     * The map is always replaced whole and never changed in place, so readers see either the old
     * snapshot or the new one.
     */
    private volatile Map<String, JsonObject> positions = Collections.emptyMap();

    public KrakenFuturesPrivatePositionFeed(String apiKey, String apiSecret, boolean demo) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.wssHost = (demo ? "wss://demo-futures.kraken.com" : "wss://futures.kraken.com") + "/ws/v1";
    }

    /**
     * Connects on first use (and again after the socket closed) and returns the latest snapshot;
     * empty until the first feed message arrives or without credentials.
     */
    public synchronized Map<String, JsonObject> snapshotPositions() {
        // Without a key and a secret no socket is opened and the result is always empty.
        if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
            return Collections.emptyMap();
        }
        if (listener == null || listener.isClosing()) {
            // Emptied on every reconnect so that positions from the old socket are not served
            // while the new one performs the handshake.
            positions = Collections.emptyMap();
            listener = new CommonWebSocketListener("Kraken Futures positions", value -> onMessage((String) value));
            WebSocket webSocket = ApiServiceGenerator.getSharedClient().newWebSocket(new Request.Builder().url(wssHost).build(), listener);
            listener.setWebsocket(webSocket);
            JsonObject challenge = new JsonObject();
            challenge.addProperty("event", "challenge");
            challenge.addProperty("api_key", apiKey);
            // First handshake step: the server replies with a challenge event, and onMessage signs
            // that challenge to subscribe.
            webSocket.send(challenge.toString());
        }
        return positions;
    }

    private void onMessage(String value) {
        try {
            JsonObject message = GsonHolder.gsonWithNulls().fromJson(value, JsonObject.class);
            // Second handshake step: both the original challenge and its signature from
            // KrakenFuturesApi.signWebSocketChallenge go back with the subscribe, along with the
            // API key.
            if (message.has("event") && "challenge".equals(message.get("event").getAsString()) && message.has("message")) {
                String challenge = message.get("message").getAsString();
                JsonObject subscribe = new JsonObject();
                subscribe.addProperty("event", "subscribe");
                subscribe.addProperty("feed", "open_positions");
                subscribe.addProperty("api_key", apiKey);
                subscribe.addProperty("original_challenge", challenge);
                subscribe.addProperty("signed_challenge", KrakenFuturesApi.signWebSocketChallenge(apiSecret, challenge));
                listener.getWebSocket().send(subscribe.toString());
            } else if (message.has("feed") && "open_positions".equals(message.get("feed").getAsString()) && message.has("positions")) {
                // A fresh map is built for each message, so positions missing from the latest
                // message vanish from the snapshot.
                Map<String, JsonObject> latest = new ConcurrentHashMap<>();
                for (JsonElement element : message.getAsJsonArray("positions")) {
                    JsonObject position = element.getAsJsonObject();
                    JsonObject mapped = new JsonObject();
                    FIELDS.forEach((wsName, restName) -> {
                        if (position.has(wsName) && !position.get(wsName).isJsonNull()) {
                            mapped.add(restName, position.get(wsName));
                        }
                    });
                    // Entries without an instrument are dropped. When a symbol repeats, the later
                    // entry overwrites the earlier one.
                    if (mapped.has("symbol")) {
                        latest.put(mapped.get("symbol").getAsString(), mapped);
                    }
                }
                positions = latest;
            }
        } catch (Exception e) {
            log.warn("Kraken Futures position message error {}", e.getMessage());
            // Locks the same monitor as snapshotPositions, so the listener is not cleared while a
            // reconnect is in progress. The old snapshot stays in place until that reconnect
            // empties it.
            synchronized (this) {
                if (listener != null) {
                    listener.getWebSocket().cancel();
                    listener = null;
                }
            }
        }
    }

    static {
        FIELDS.put("instrument", "symbol");
        FIELDS.put("balance", "size");
        FIELDS.put("entry_price", "price");
        FIELDS.put("mark_price", "markPrice");
        FIELDS.put("liquidation_threshold", "liquidationThreshold");
        FIELDS.put("effective_leverage", "leverage");
        FIELDS.put("initial_margin", "initialMargin");
    }
}
