/*
 * Handles OkHttp WebSocket events for one Huobi stream: it decompresses binary frames into text,
 * answers pings, and forwards the rest to an ApiCallback. The ready, closing, pingClose and
 * failure flags record connection state for callers to read. The client sets the socket and
 * Closeable after creation.
 */
package com.evmero.exchange.oldstyle.huobi;

import com.evmero.data.core.ApiCallback;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.ZipUtil;

import java.io.Closeable;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Log4j2
public class HuobiApiWebSocketListener extends WebSocketListener {

    @Getter
    private String name;

    private ApiCallback callback;

    @Getter
    private boolean closing = false;

    @Getter
    private boolean pingClose = false;

    @Getter
    private boolean failure = false;

    @Getter
    private boolean ready = false;

    @Getter
    private WebSocket webSocket;

    @Getter
    @Setter
    private Closeable closeable;

    public HuobiApiWebSocketListener(String name, ApiCallback callback) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        log.info(String.format("%s - Connection open", this.name));
        ready = true;
    }

    // binary frames arrive compressed
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // The decompressed bytes are turned into a String with the platform default charset and
        // passed to the text handler.
        byte[] uncompress = ZipUtil.decompress(bytes.toByteArray());
        onMessage(webSocket, new String(uncompress));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Pings are answered only when the per-listener cachedDelay gate allows it; the reply
        // replaces each "ping" with "pong", e.g. {"ping":5} becomes {"pong":5}. A ping refused by
        // the gate falls to the else branch and is forwarded unanswered.
        if (text.contains("ping") && LogUtil.cachedDelay("pinddelay" + name, 4)) {
            webSocket.send(text.replace("ping", "pong"));
            callback.onResponse(text);
        } else if (!text.contains("pong") && !text.contains("subbed")) {
            callback.onResponse(text);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // After a ping close, later closing reasons are neither logged nor flagged as closing.
        if (reason.contains("ping")) {
            pingClose = true;
        } else {
            if (!pingClose) {
                log.error(this.name + " - connection closing {} : {}", code, reason);
                closing = true;
            }
        }
        ready = false;
    }

    /**
     * Overrides the base failure callback. The flags are set after the try, so they change even if
     * logging throws.
     */
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        try {
            log.error("Failure " + this.name + ": " + t.getMessage());
            log.error("Failure " + this.name + ": " + ExceptionUtils.getStackTrace(t));
        } catch (Exception e) {
            log.error("{} Exception - {}", this.name, e);
        }
        failure = true;
        closing = true;
        ready = false;
    }

    /**
     * Named differently from the generated getter; the client passes the socket returned by
     * newWebSocket.
     */
    public void setWebsocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }
}
