/*
 * Adapts OkHttp socket events to an ApiCallback: each text frame goes to the callback as a string.
 * Open, closing and failure events are logged under the listener's name.
 */
package com.evmero.exchange.newstyle.coinbase;

import com.evmero.data.core.ApiCallback;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@Log4j2
public class CoinbaseApiWebSocketListener<T> extends WebSocketListener {

    private String name;
    private ApiCallback callback;

    @Getter
    private boolean closing = false;

    public CoinbaseApiWebSocketListener(final String name, final ApiCallback callback) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        log.info(String.format("%s - Connection open", this.name));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Only text frames are forwarded; binary frames are left to the base class and never reach
        // the callback.
        this.callback.onResponse(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        log.error(this.name + " - connection closing {} : {}", code, reason);
        this.closing = true;
    }

    /**
     * Failures are only logged. The closing flag stays unchanged, and nothing here reconnects.
     */
    public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
        try {
            log.error("Failure " + this.name + ": " + t.getMessage());
        }catch (final Exception e) {
            log.error("{} Exception - {}", this.name, e);
        }
    }
}
