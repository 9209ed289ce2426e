/*
 * Keeps one private Kucoin order socket alive through repeated calls to returnPrivateData. With no
 * listener it opens one, no more than once every 25 seconds, and throws PTNoConnectionException
 * when that fails. A closing listener gets its session closed and its state reset. An open one is
 * pinged when LogUtil.cachedDelay permits and is closed once its last update is more than 20
 * seconds old.
 */
package com.evmero.exchange.oldstyle.kucoin;

import com.google.gson.JsonObject;
import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Keeps the private trade-orders socket of a Kucoin spot account open, which feeds the websocket
 * caches of KucoinApi.
 */
public class KucoinPrivateWS {
    private final KucoinApiWebSocketClientImpl client;
    /**
     * Static, so every instance closes the session most recently opened by any of them.
     */
    private static Closeable privateSession;
    private LocalDateTime lastPrivateConnection = Util.getDateTime();

    public KucoinPrivateWS(KucoinApi kucoinApi) {
        client = new KucoinApiWebSocketClientImpl(ApiServiceGenerator.getSharedClientKucoin(), kucoinApi);
    }

    public synchronized void returnPrivateData() {
        CommonWebSocketListener privateListener = client.getPrivateListener();
        if (privateListener == null) {
            if (lastPrivateConnection.isAfter(Util.getDateTime())) return;
            privateSession = client.onPrivateEvent(new JsonObject());
            // Example: a connect at 10:00:00 blocks the next attempt until 10:00:25, whether or
            // not it succeeded.
            lastPrivateConnection = Util.getDateTime().plusSeconds(25);
            if (privateSession == null) throw new PTNoConnectionException(Strings.getConnectionError());
        } else if (privateListener.isClosing()) {
            closeSession();
            return;
        }

        // Uses the listener read at the start, so a call that has just opened the socket does not
        // ping it yet.
        if (privateListener != null && LogUtil.cachedDelay("kucoinprivateping", 5)) {
            client.ping("kucoinprivateping", privateListener.getWebSocket());
        }

        // no pong or order message for 20 seconds: close it so the next call reconnects
        LocalDateTime lastPrivateUpdate = client.getLastPrivateUpdate();
        if (lastPrivateUpdate != null && lastPrivateUpdate.isBefore(Util.getDateTime().minusSeconds(20))) closeSession();
    }

    private void closeSession() {
        try {
            privateSession.close();
        } catch (IOException ignored) {
        }
        client.resetPrivateListener();
    }
}
