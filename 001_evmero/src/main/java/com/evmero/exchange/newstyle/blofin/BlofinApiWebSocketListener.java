/*
 * Receives OkHttp WebSocket events for a named stream and passes each text frame to an
 * ApiCallback. It also tracks the connection state in ready, closing and connectionTerminated. A
 * static map keyed by name remembers which streams ended with an EOF failure, so the next onOpen
 * for that name is treated as a restored connection rather than a new one.
 */
package com.evmero.exchange.newstyle.blofin;

import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.utils.LogUtil;

import java.io.EOFException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Log4j2
public class BlofinApiWebSocketListener extends WebSocketListener {

    /**
     * Static and keyed by name, so the failure record outlives the listener and is seen by the
     * next listener created with the same name.
     */
    private static final Map<String, Boolean> lastFailureMap = new ConcurrentHashMap<>();

    private String name;
    @Getter @Setter private ApiCallback callback;
    @Getter private volatile boolean closing = false;
    @Getter private volatile boolean ready = false;
    @Getter private volatile WebSocket webSocket;
    @Getter private volatile boolean connectionTerminated = false;

    public BlofinApiWebSocketListener(String name) {
        this.name = name;
    }

    public BlofinApiWebSocketListener(String name, ApiCallback callback) {
        this.name = name;
        this.callback = callback;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        this.webSocket = webSocket;
        // A recorded EOF failure means this open is a reconnection; its entry is removed so that
        // later opens count as new ones.
        if (lastFailureMap.containsKey(this.name)) {
            if (PublicAPIClient.testing) log.info(String.format("%s - Connection restored", this.name));
            lastFailureMap.remove(this.name);
        }
        else if (LogUtil.cachedDelay("DISPLAYCONOPEN",3600)) {
            log.info(String.format("%s - Connection open", this.name));
        }
        // Set last so ready only turns true once the socket field has been stored.
        this.ready = true;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Frames can arrive before a callback is set when the one-argument constructor is used;
        // they are dropped, and pongs are not logged.
        if (callback == null) {
            if (!"pong".equalsIgnoreCase(text)) {
                log.debug("{} - message received before callback was ready", name);
            }
            return;
        }
        callback.onResponse(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        if (code != 1000) {
            log.error(name + " - connection closing {} : {}", code, reason);
        }
        this.closing = true;
        this.ready = false;
    }

    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // An EOFException is treated as the server ending the connection: it is recorded without
        // an error log, and the "testDelay" cache entry is cleared.
        if (t instanceof EOFException) {
            connectionTerminated = true;
            lastFailureMap.put(name, true);
            LogUtil.clearCache("testDelay");
        }
        else {
            try {
                log.error("Failure " + name + ": " + t.getMessage());
            }
            catch (Exception e) {
                log.error("{} Exception - {}", name, e);
            }
        }
        if (PublicAPIClient.testing && !(t instanceof EOFException)) {
            log.info("Error class: {}", t.getClass().getName());
            log.error(ExceptionUtils.getStackTrace(t));
        }
        // Every failure leaves the listener not ready, just as onClosing does.
        this.closing = true;
        this.ready = false;
    }

    public void setWebsocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }
}
