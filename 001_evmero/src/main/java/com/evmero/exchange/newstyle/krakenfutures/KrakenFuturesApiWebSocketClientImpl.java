/*
 * Keeps Kraken Futures tickers current over one public websocket. onAllMarketTickersEvent opens
 * the socket and subscribes the "ticker" feed for a set of product ids. onTicker writes prices,
 * funding rates and mark prices into the shared ticker map and stamps lastTickerUpdate on every
 * message. The owning client reads tickersListener and lastTickerUpdate to decide when to ping,
 * drop or reopen the socket. It drops a socket with the returned Closeable followed by
 * resetTickerListener, because a new socket opens only once tickersListener is null again.
 */
package com.evmero.exchange.newstyle.krakenfutures;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;

import java.io.Closeable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Set;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import static com.evmero.data.core.PublicAPIClient.tickers;

/**
 * Public Kraken Futures socket: the "ticker" feed of the given symbols updates the shared tickers.
 */
@Log4j2
public class KrakenFuturesApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    private final OkHttpClient client;
    private final String wssHost;
    @Getter
    private volatile CommonWebSocketListener tickersListener;
    @Getter
    private volatile LocalDateTime lastTickerUpdate;

    public KrakenFuturesApiWebSocketClientImpl(OkHttpClient client, KrakenFuturesPublicAPIClient publicAPIClient) {
        this.client = client;
        // The test-net flag on the public client selects the demo host; both hosts use the
        // "/ws/v1" path.
        this.wssHost = (publicAPIClient.isTestNet() ? "wss://demo-futures.kraken.com" : "wss://futures.kraken.com") + "/ws/v1";
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> markets) {
        // A second call while a listener is set opens nothing and returns null instead of a
        // Closeable.
        if (tickersListener != null) {
            return null;
        }
        // Stamping before the socket opens gives the caller's 60-second silence check a fresh
        // start.
        lastTickerUpdate = Util.getDateTime();
        CommonWebSocketListener listener = new CommonWebSocketListener("Kraken Futures ticker", value -> onTicker((String) value));
        WebSocket webSocket = client.newWebSocket(new Request.Builder().url(wssHost).build(), listener);
        listener.setWebsocket(webSocket);
        // All markets go out in one subscribe message; an empty set sends an empty product_ids
        // array.
        webSocket.send(subscription(markets.toArray(new String[0])));
        tickersListener = listener;
        // The returned Closeable calls the listener's closing and closed callbacks itself, around
        // a normal close(1000). It leaves tickersListener set, so the caller must still call
        // resetTickerListener.
        return () -> {
            listener.onClosing(webSocket, 1000, "");
            webSocket.close(1000, null);
            listener.onClosed(webSocket, 1000, "");
        };
    }

    @Override
    public void subTickerEvent(String market, String title, WebSocket webSocket) {
        // Adds one product to an already open socket. The title argument is not used.
        webSocket.send(subscription(market));
    }

    /**
     * {"feed":"ticker","product_id":"PF_XBTUSD","bid":..,"ask":..,"last":..,"funding_rate":..,"markPrice":..}
     */
    private void onTicker(String value) {
        try {
            JsonObject message = GsonHolder.gsonWithNulls().fromJson(value, JsonObject.class);
            // Stamped before the feed filter, so heartbeat and subscription messages also count as
            // updates.
            lastTickerUpdate = Util.getDateTime();
            if (!message.has("feed") || !"ticker".equals(message.get("feed").getAsString()) || !message.has("product_id")) {
                return;
            }
            // The product id is upper-cased so it matches the upper-case keys of the shared map,
            // e.g. "pf_xbtusd" matches "PF_XBTUSD".
            Ticker ticker = tickers.get(message.get("product_id").getAsString().toUpperCase());
            if (ticker == null) {
                return;
            }
            BigDecimal last = decimal(message, "last");
            BigDecimal bid = decimal(message, "bid");
            BigDecimal ask = decimal(message, "ask");
            // Absent or zero values keep the previous figure.
            if (last != null && last.signum() != 0) ticker.setLast(last);
            if (bid != null && bid.signum() != 0) ticker.setHighestBid(bid);
            if (ask != null && ask.signum() != 0) ticker.setLowestAsk(ask);
            // Unlike the prices above, a zero funding rate or mark price is still written; only an
            // absent or null field is skipped.
            if (decimal(message, "funding_rate") != null) ticker.setFundingRate(decimal(message, "funding_rate"));
            if (decimal(message, "markPrice") != null) ticker.setMarkPrice(decimal(message, "markPrice"));
        } catch (Exception e) {
            log.debug("Kraken Futures ticker message error {}", e.getMessage());
        }
    }

    /**
     * Returns null for a missing field or a JSON null, so callers can tell "absent" apart from
     * zero.
     */
    private static BigDecimal decimal(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsBigDecimal() : null;
    }

    /**
     * Builds e.g. {"event":"subscribe","feed":"ticker","product_ids":["PF_XBTUSD","PI_XBTUSD"]}.
     */
    private static String subscription(String... markets) {
        JsonObject object = new JsonObject();
        object.addProperty("event", "subscribe");
        object.addProperty("feed", "ticker");
        JsonArray productIds = new JsonArray();
        for (String market : markets) {
            productIds.add(market);
        }
        object.add("product_ids", productIds);
        return object.toString();
    }

    /**
     * Clears only the reference and does not close the socket. The next onAllMarketTickersEvent
     * call can then open a new one.
     */
    public void resetTickerListener() {
        tickersListener = null;
    }

    @Override
    public void ping(WebSocket webSocket) {
        if (webSocket != null) {
            // The heartbeat feed sends a message every few seconds, which refreshes lastTickerUpdate.
            JsonObject object = new JsonObject();
            object.addProperty("event", "subscribe");
            object.addProperty("feed", "heartbeat");
            webSocket.send(object.toString());
        }
    }

    @Override
    public void close() {
        log.debug("Close was called");
    }
}
