/*
 * Keeps one private Bybit socket alive by being polled. Each registerToPrivateSocket call connects
 * when no listener exists, reconnects after an EOF termination and otherwise pings. It also closes
 * the session when authorization failed or no update came for over ten seconds. The session handle
 * is static, so all instances share it, while the connection state lives in the client built by
 * the factory.
 */
package com.evmero.exchange.newstyle.bybit;

import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class BybitPrivateWS
{

    private ApiWebSocketClient client;
    @Getter
    private static Closeable privateSession;

    public BybitPrivateWS(BybitTradingAPIClient bybitTradingAPIClient)
    {
        BybitApiClientFactory factory = BybitApiClientFactory.newInstance();
        client = factory.newWebSocketClient(bybitTradingAPIClient);
    }

    public void registerToPrivateSocket(JsonObject subscriptionData)
    {
        BybitApiWebSocketListener privateListener = ((BybitPrivateApiWebSocketClientImpl) client).getPrivateListener();
        boolean subscriptionFailed = ((BybitPrivateApiWebSocketClientImpl) client).isSubscriptionFailed();
        // Both values are read before any reconnect below, so a connection made in this call is
        // not pinged in the same call.
        if (privateListener == null && LogUtil.cachedDelay("reconnectPrivate", 5))
            makeConnection(subscriptionData);

        if (privateListener != null && privateListener.isConnectionTerminated())
        {
            makeConnection(subscriptionData);
        } else if (privateListener != null && LogUtil.cachedDelay("privateping", 5))
        {
            client.ping(privateListener.getWebSocket());
        }

        LocalDateTime lastPrivateUpdate = ((BybitPrivateApiWebSocketClientImpl) client).getLastPrivateUpdate();
        // Example: a last update at second 0 checked at second 11 gives a limit of second 1, so
        // the session is closed; checked at second 9, it stays open. Resetting the listener lets a
        // later call reconnect.
        if (subscriptionFailed || lastPrivateUpdate != null && lastPrivateUpdate.isBefore(Util.getDateTime().minusSeconds(10)))
        {
            try
            {
                log.info("private - We are closing the connection because of update reason");
                privateSession.close();
                ((BybitPrivateApiWebSocketClientImpl) client).resetPrivateListener();
            } catch (IOException e)
            {
                //do nothing.
            }
        }
    }

    private void makeConnection(JsonObject subscriptionData)
    {
        try
        {
            ((BybitPrivateApiWebSocketClientImpl) client).resetPrivateListener();
            privateSession = client.onPrivateEvent(subscriptionData);
        } catch (Exception e)
        {
            log.error("Error creating private socket connection: {}", e.getMessage());
        }
        // If onPrivateEvent threw, the static privateSession keeps its earlier value, so this
        // throws only when that value is still null.
        if (privateSession == null)
            throw new PTNoConnectionException(Strings.getConnectionError());
    }
}
