/*
 * Adapts an OkHttp web socket listener to an ApiCallback. Each text frame is passed unchanged to
 * the callback, and every failure is logged but forwarded only if closing has not begun.
 */
package com.evmero.exchange.newstyle.binanceus;

import com.evmero.data.core.ApiCallback;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@Log4j2
public class BinanceUsApiWebSocketListener<T> extends WebSocketListener {

    private ApiCallback callback;

    /**
     * Set by onClosing, whether the server starts the close or the client's Closeable calls it
     * first, and never cleared afterwards.
     */
    @Getter
    private boolean closing = false;

    public BinanceUsApiWebSocketListener(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        callback.onResponse(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        closing = true;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        log.error("Failure: " + t.getMessage());
        if (!closing) {
            callback.onFailure(t);
        }
    }
}
