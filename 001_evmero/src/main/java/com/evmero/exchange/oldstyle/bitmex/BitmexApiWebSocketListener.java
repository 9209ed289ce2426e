package com.evmero.exchange.oldstyle.bitmex;

import com.evmero.data.core.ApiCallback;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** Forwards text frames to one callback; closing is set once the socket closes or fails. */
@Log4j2
public class BitmexApiWebSocketListener extends WebSocketListener {

    @Getter
    private final String name;
    private final ApiCallback callback;
    @Getter
    private boolean closing = false;

    public BitmexApiWebSocketListener(String name, ApiCallback callback) {
        this.name = name;
        this.callback = callback;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        log.info("{} - Connection open", name);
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
        log.error("Failure {}: {}", name, t.getMessage());
        closing = true;
    }
}
