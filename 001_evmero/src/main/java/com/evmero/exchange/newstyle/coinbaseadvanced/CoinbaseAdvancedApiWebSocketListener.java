/*
 * Forwards each text frame received on a WebSocket to a pluggable ApiCallback and tracks
 * connection state in flags. onClosing and onFailure both set closing, and onFailure also clears
 * ready. A failure caused by EOFException marks the connection as terminated and records it by
 * name in a map shared by all instances.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced;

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
public class CoinbaseAdvancedApiWebSocketListener<T> extends WebSocketListener {

    /**
     * Static, so it is shared by every listener and keyed by name; in this class it is only ever
     * set to true.
     */
    private static Map<String, Boolean> lastFailureMap = new ConcurrentHashMap<>();

    private String name;

    @Getter
    @Setter
    private ApiCallback callback;

    @Getter
    private boolean closing = false; // System has requested the closing of the socket

    @Getter
    private boolean ready = false; // Websocket is ready to receive messages

    @Getter
    @Setter
    private WebSocket webSocket;

    @Getter
    private boolean connectionTerminated = false;

    public CoinbaseAdvancedApiWebSocketListener(String name) {
        this.name = name;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        log.info(String.format("%s - Connection open", name));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // The callback must be set before the first message arrives, or this call throws.
        callback.onResponse(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        log.error(name + " - connection closing {} : {}",code, reason);
        closing = true;

    }
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response)
    {
        // When the peer ends the stream, no error is logged; the connection is marked terminated,
        // the failure is recorded, and the "testDelay" log cache is cleared.
        if(t instanceof EOFException) {
            connectionTerminated = true;

            lastFailureMap.put(name, true);
            LogUtil.clearCache("testDelay");
        } else {
            try {
                log.error("Failure " + name + ": " +  t.getMessage());
            } catch (Exception e) {
                log.error("{} Exception - {}", name, e);
            }


        }
        // Full stack traces are logged only in testing mode, and only for failures other than EOF.
        if(PublicAPIClient.testing && !(t instanceof EOFException)) {
            log.info("Error class: {}", t.getClass().getName());
            log.error(ExceptionUtils.getStackTrace(t));
        }

        closing = true;
        ready = false;
    }
}
