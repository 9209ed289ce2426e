/*
 * Wraps an OkHttp WebSocket listener for one named stream and passes each text frame to an
 * ApiCallback while the connection is live. The volatile flags ready, closing and
 * connectionTerminated let other threads poll the state. Once closing is set, nothing in this
 * class clears it, so a listener instance serves one connection. A static map shared by all
 * listeners remembers names whose last connection failed, so the next open logs a restore instead
 * of a plain open. All callbacks and close are synchronized, so a close racing an open still
 * cancels the socket.
 */
package com.evmero.exchange.oldstyle.binance;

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
public class BinanceApiWebSocketListener extends WebSocketListener {

    /**
     * Keyed by listener name, so separate instances with the same name share failure state.
     */
    private static Map<String, Boolean> lastFailureMap = new ConcurrentHashMap<>();
    @Getter
    private volatile boolean closing = false;
    @Getter
    private volatile boolean ready = false;
    private ApiCallback callback;
    @Getter
    private volatile boolean connectionTerminated = false;
    @Getter
    private volatile WebSocket webSocket;
    private String name;

    public BinanceApiWebSocketListener(String name, ApiCallback callback) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {
        // Stored before the closing check, so close() and the getters see the socket even when it
        // is cancelled at once.
        this.webSocket = webSocket;
        if (closing) {
            webSocket.cancel();
            return;
        }

        super.onOpen(webSocket, response);

        if (lastFailureMap.containsKey(name)) {
            if (PublicAPIClient.testing)
                log.info(String.format("%s - Connection restored", name));

            lastFailureMap.remove(name);
        } else
            log.info(String.format("%s - Connection open", name));

        ready = true;
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        if (!closing) {
            callback.onResponse(text);
        }
    }

    @Override
    public synchronized void onClosing(WebSocket webSocket, int code, String reason) {
        log.error(name + " - connection closing {} : {}", code, reason);
        closing = true;
        ready = false;
        connectionTerminated = true;
        // 1005 means no status was received and may not be sent in a close frame, so the reply
        // uses 1000 instead.
        webSocket.close(code == 1005 ? 1000 : code, reason);
    }

    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        closing = true;
        ready = false;
        connectionTerminated = true;
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        closing = true;
        ready = false;
        connectionTerminated = true;
        lastFailureMap.put(name, true);

        // End-of-stream is treated as routine: it clears the testDelay log cache instead of
        // logging an error.
        if (t instanceof EOFException) {
            LogUtil.clearCache("testDelay");
        } else {
            try {
                log.error("Failure " + name + ": " + t.getMessage());
            } catch (Exception e) {
                log.error("{} Exception - {}", name, e);
            }
        }

        if (PublicAPIClient.testing) {
            if (!(t instanceof EOFException)) {
                log.info("Error class: {}", t.getClass().getName());
                log.error(ExceptionUtils.getStackTrace(t));
            }
        }
    }

    public synchronized void close() {
        closing = true;
        ready = false;
        connectionTerminated = true;

        // close may run before onOpen or setWebsocket supplies a socket; those methods then cancel
        // it because closing is already set.
        if (webSocket != null) {
            webSocket.cancel();
        }
    }

    public synchronized void setWebsocket(WebSocket webSocket) {
        this.webSocket = webSocket;
        if (closing && webSocket != null) {
            webSocket.cancel();
        }
    }
}
