/*
 * Tracks the state of one WebSocket connection and forwards every text frame to an ApiCallback.
 * OkHttp invokes the overridden callbacks: ready turns true on open and false on closing or
 * failure. An EOFException failure sets connectionTerminated, which BybitPrivateWS checks to
 * reconnect. A static map shared by all listeners remembers, per name, that the last connection
 * ended in an EOF failure, so the next open under that name is reported as restored.
 */
package com.evmero.exchange.newstyle.bybit;

import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.utils.LogUtil;

import java.io.EOFException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Log4j2
public class BybitApiWebSocketListener extends WebSocketListener {

    /**
     * Keyed by listener name rather than by instance, so the mark left by one connection's EOF
     * failure is seen by the next listener created with the same name.
     */
    private static Map<String, Boolean> lastFailureMap = new ConcurrentHashMap<>();

    private WebSocket webSocket;
    @Getter
    private volatile boolean closing = false;
    @Getter
    private volatile boolean ready = false;
    @Getter
    private volatile boolean connectionTerminated = false;
    private ApiCallback callback;
    private String name;

    public BybitApiWebSocketListener(String name, ApiCallback callback) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        if (lastFailureMap.containsKey(this.name)) {
            if (PublicAPIClient.testing)
                log.info(String.format("%s - Connection restored", name));
            lastFailureMap.remove(this.name);
        } else {
            log.info(String.format("%s - Connection open", name));
        }
        ready = true;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        callback.onResponse(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        log.error(name + " - connection closing {} : {}", code, reason);
        // These flags are never set back in this instance; BybitPrivateApiWebSocketClientImpl
        // creates a new listener for each connection.
        closing = true;
        ready = false;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // An EOF is treated as the server ending the connection. It is recorded for the restore
        // message and raised as connectionTerminated instead of being logged as an error.
        if (t instanceof java.io.EOFException) {
            connectionTerminated = true;
            lastFailureMap.put(name, true);
            LogUtil.clearCache("testDelay");
        } else {
            try {
                log.error("Failure " + this.name + ": " + t.getMessage());
            } catch (Exception e) {
                log.error("{} Exception - {}", name, e);
            }
        }
        if (PublicAPIClient.testing && !EOFException.class.isAssignableFrom(t.getClass())) {
            log.info("Error class: {}", t.getClass().getName());
            log.error(ExceptionUtils.getStackTrace(t));
        }
        closing = true;
        ready = false;
    }

    public void setWebsocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public WebSocket getWebSocket() {
        return webSocket;
    }
}
