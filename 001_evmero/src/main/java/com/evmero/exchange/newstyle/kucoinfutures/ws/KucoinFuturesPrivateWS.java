/*
 * Keeps one private KuCoin futures order socket alive through repeated calls to returnPrivateData,
 * using the private state of a KuCoinFuturesWebSocketClientImpl that it owns. Each call opens a
 * socket when none exists, and after a successful open it waits 25 seconds before opening again.
 * It closes and resets the socket when the listener reports closing or when no pong or fill has
 * arrived for 20 seconds. A ping throttled to once per 5 lets a working socket keep
 * lastPrivateUpdate fresh.
 */
package com.evmero.exchange.newstyle.kucoinfutures.ws;

import com.google.gson.JsonObject;
import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.kucoinfutures.KuCoinFuturesAPI;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class KucoinFuturesPrivateWS {
    private ApiWebSocketClient client;
    /**
     * Static, holding the session most recently opened by any instance; each instance closes its own.
     */
    @Getter
    private static Closeable privateSession;
    private Closeable ownPrivateSession;
    /**
     * This starts at construction time, so the first call is not held back and opens a socket at
     * once.
     */
    private LocalDateTime lastPrivateConnection = Util.getDateTime();

    public KucoinFuturesPrivateWS(KuCoinFuturesAPI kuCoinFuturesAPI) {
        client = new KuCoinFuturesWebSocketClientImpl(ApiServiceGenerator.getSharedClientKucoin(), kuCoinFuturesAPI);
    }

    /**
     * Synchronized so that concurrent callers cannot open two sessions or close the same one
     * twice.
     */
    public synchronized void returnPrivateData() {
        CommonWebSocketListener privateListener = ((KuCoinFuturesWebSocketClientImpl) client).getPrivateListener();
        if (privateListener == null) {
            // While the 25-second hold after the last open is running, no reopen is attempted.
            if (lastPrivateConnection.isAfter(Util.getDateTime())) {return;}

            ownPrivateSession = client.onPrivateEvent(new JsonObject());
            privateSession = ownPrivateSession;

            if (ownPrivateSession == null) {
                // A failed open raises PTNoConnectionException, and the next call tries again
                // because privateListener is still null.
                throw new PTNoConnectionException(Strings.getConnectionError());
            } else {
                lastPrivateConnection = Util.getDateTime().plusSeconds(25);
            }
        } else if (privateListener.isClosing()) {
            try {
                ownPrivateSession.close();
                ((KuCoinFuturesWebSocketClientImpl) client).resetPrivateListener();
            } catch (IOException ignored) {

            }
        }

        // Uses the listener read at the start of the call, so no ping goes out on the call that
        // opens the socket.
        if (privateListener != null && LogUtil.cachedDelay("privateping",5)) {
            client.ping("privateping", privateListener.getWebSocket());
        }

        LocalDateTime lastPrivateUpdate = ((KuCoinFuturesWebSocketClientImpl) client).getLastPrivateUpdate();

        // Staleness over 20 seconds forces a close and reset even if the socket still looks open.
        if (lastPrivateUpdate != null && lastPrivateUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
            try {
                ownPrivateSession.close();
                ((KuCoinFuturesWebSocketClientImpl) client).resetPrivateListener();
            } catch (IOException ignored) {
            }
        }
    }
}
