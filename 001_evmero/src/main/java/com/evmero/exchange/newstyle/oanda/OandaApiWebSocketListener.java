/*
 * Passes every text frame from a websocket to an ApiCallback unchanged and logs connection events
 * under a display name. onClosing sets the closing flag; the client's close lambda calls it
 * directly before closing the socket.
 */
package com.evmero.exchange.newstyle.oanda;

import com.evmero.data.core.ApiCallback;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@Log4j2
public class OandaApiWebSocketListener<T> extends WebSocketListener {
    private String name;
    private ApiCallback callback;
    @Getter
    private boolean closing = false;


    public OandaApiWebSocketListener(String name, ApiCallback callback) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        log.info(String.format("%s - Connection open", name));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // The raw text goes straight to the callback, which does all parsing and filtering.
        callback.onResponse(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        log.error(name + " - connection closing {} : {}", code, reason);
        closing = true;
    }

    /**
     * Only logs: this listener neither reconnects nor sets the closing flag on failure.
     */
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        try {
            log.error("Failure " + name + ": " + t.getMessage());
        } catch (Exception e) {
            log.error("{} Exception - {}", name, e);
        }
    }
}
