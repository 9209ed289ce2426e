/*
 * Adapts OkHttp websocket events to an ApiCallback. Each text frame goes straight to onResponse,
 * and a failure is logged and passed to onFailure. Closing, closed and failure events all set the
 * volatile closing flag, which other threads read through its getter. Nothing here ever sets it
 * back to false.
 */
package com.evmero.exchange.oldstyle.binancedex;

import com.evmero.data.core.ApiCallback;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Forwards every text frame to the callback. closing is set once the socket closes or fails, and
 * BinanceDexWS reads it to resubscribe.
 */
@Log4j2
public class BinanceDEXApiWebSocketListener<T> extends WebSocketListener {

    private ApiCallback<T> callback;

    @Getter
    private volatile boolean closing = false;

    public BinanceDEXApiWebSocketListener(ApiCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(WebSocket webSocket, String text) {
        // The cast is unchecked, so the value is always a String whatever T is.
        callback.onResponse((T) text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        closing = true;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        closing = true;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        log.error("Failure: " + t.getMessage());
        // The flag is set before the callback runs, so the callback already sees closing as true.
        closing = true;
        callback.onFailure(t);
    }
}
