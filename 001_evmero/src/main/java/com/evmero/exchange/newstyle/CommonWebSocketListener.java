/*
 * Adapts OkHttp WebSocket events for one named connection: text frames go straight to the
 * ApiCallback, and binary frames are gunzipped through CommonUtil.decode, but only for
 * HuobiFutures. The ready flag becomes true on open and false on closing or failure. A static map
 * keyed by name links instances, so an end-of-stream failure on one listener makes the next open
 * under the same name log a restored connection instead of a new one.
 */
package com.evmero.exchange.newstyle;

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

import okio.ByteString;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Log4j2
public class CommonWebSocketListener extends WebSocketListener {

    /**
     * Static so the failure mark survives the listener being replaced by a new instance with the
     * same name.
     */
    private static final Map<String, Boolean> lastFailureMap = new ConcurrentHashMap<>();

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private ApiCallback callback;

    @Getter
    private boolean closing = false;

    @Getter
    private boolean ready = false;

    /**
     * Passed to LogUtil.cachedDelay to throttle the open and closing log lines; it stays 0 unless
     * displayOnce sets it to 2.
     */
    private int messageDelay = 0;

    @Getter
    private boolean connectionTerminated = false;

    @Getter
    private WebSocket webSocket;

    @Getter
    @Setter
    private String exchangeName;

    public CommonWebSocketListener(String name) {
        this(name, false, null);
    }

    public CommonWebSocketListener(String name, ApiCallback callback) {
        this(name, false, callback);
    }

    public CommonWebSocketListener(String name, boolean displayOnce, ApiCallback callback) {
        super();
        this.callback = callback;
        this.name = name;

        if (displayOnce) {
            messageDelay = 2;
        }
    }

    /**
     * Leaves name, callback and exchangeName null, so they must be set before any message or open
     * event arrives.
     */
    public CommonWebSocketListener() {

    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);

        // Returns true only after an EOF failure under this name; clearing the mark means only the
        // first reopen is treated as a restore.
        if (lastFailureMap.containsKey(name)) {
            if (PublicAPIClient.testing) {
                log.info(String.format("%s - Connection restored", name));
            }
            lastFailureMap.remove(name);
        } else if (LogUtil.cachedDelay("onopendelay", messageDelay)) {
            log.info(String.format("%s - Connection open", name));
        }

        ready = true;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        // Any frame text is passed on unparsed; callback must already be set.
        callback.onResponse(text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);

        // Binary frames from any other exchange are dropped, and a decompression error is printed
        // without reaching the callback.
        if (exchangeName.equalsIgnoreCase("HuobiFutures")) {
            try {
                String message = new String(CommonUtil.decode(bytes.toByteArray()));
                callback.onResponse(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        if (LogUtil.cachedDelay("onclosingdelay", messageDelay)) {
            log.error(name + " - connection closing {} : {}", code, reason);
        }
        closing = true;
        ready = false;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
    }

    /**
     * Only an EOFException marks the name as terminated for the restore path in onOpen; other
     * errors are just logged. Either way the listener is marked closing and not ready.
     */
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (t instanceof EOFException) {
            connectionTerminated = true;
            lastFailureMap.put(name, true);
            LogUtil.clearCache("testDelay");
        } else {
            try {
                log.error("Failure " + name + ": " + t.getMessage());
            } catch (Exception e) {
                log.error("{} Exception - {}", name, e);
            }
        }
        if (PublicAPIClient.testing) {
            if(!(t instanceof EOFException)) {
                log.info("Error class: {}", t.getClass().getName());
                log.error(ExceptionUtils.getStackTrace(t));
            }
        }
        closing = true;
        ready = false;
    }

    /**
     * Stores the socket for later use through getWebSocket, since nothing in the event callbacks
     * assigns it.
     */
    public void setWebsocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }
}
