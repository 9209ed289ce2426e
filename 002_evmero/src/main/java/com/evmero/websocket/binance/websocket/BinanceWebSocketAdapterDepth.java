/*
 * Parses each websocket text frame into a Gson JsonObject and passes it to the subclass's
 * onMessage, while connects and errors are only logged.
 */
package com.evmero.websocket.binance.websocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.websocket.binance.api.BinanceApiException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public abstract class BinanceWebSocketAdapterDepth extends WebSocketAdapter {
    private static final Logger log = LogManager.getLogger(BinanceWebSocketAdapterDepth.class);

    public BinanceWebSocketAdapterDepth() {
    }

    public void onWebSocketConnect(Session sess) {
        log.debug("onWebSocketConnect: {}", sess);
    }

    public void onWebSocketError(Throwable cause) {
        log.error("onWebSocketError: {}", cause);
    }

    public void onWebSocketText(String message) {
        log.debug("onWebSocketText message={}", message);
        // Only BinanceApiException from onMessage is caught, so a malformed frame's Gson
        // JsonSyntaxException propagates out of this method.
        try {
            JsonObject object = new Gson().fromJson(message, JsonObject.class);

            onMessage(object);
        } catch (BinanceApiException e) {
            log.error("Error in websocket message {}", e.getMessage());
        }
    }

    /**
     * A BinanceApiException thrown here is logged by onWebSocketText.
     */
    public abstract void onMessage(JsonObject json) throws BinanceApiException;
}
