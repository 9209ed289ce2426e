/*
 * Wraps a signalr4j HubConnection. connect builds a fresh connection and hub proxy, subscribes the
 * stored handlers on it and blocks until start completes. Handlers are kept in a list, so each new
 * connection subscribes them again. authenticate and subscribe call hub methods and block for the
 * reply. Both need connect to have run first, because hub is null until then.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.log4j.Log4j2;

/**
 * SignalR hub client; handler objects get the hub's events by method name and survive reconnects.
 */
@Log4j2
public class SocketClient {

    private final String url;
    private final List<Object> messageHandlers = new CopyOnWriteArrayList<>();
    private HubConnection connection;
    private HubProxy hub;

    public SocketClient(String url) {
        this.url = url;
    }

    public boolean connect() throws Exception {
        // A new connection object is built on every call; the previous one is not reused.
        connection = new HubConnection(url, "", false, (message, level) -> log.trace(message));
        hub = connection.createHubProxy(BittrexExchange.HUB);
        connection.stateChanged((oldState, newState) -> log.debug("Socket state {} -> {}", oldState, newState));
        connection.error(e -> log.error("Socket error: {}", e.getMessage()));
        // Done before start, so every stored handler is in place on the new proxy.
        messageHandlers.forEach(hub::subscribe);
        // Blocks until the start future completes; a failed start surfaces as an exception from
        // get.
        connection.start().get();
        return isConnected();
    }

    public void reconnect() throws Exception {
        // The old connection is stopped first, so the old and new connections do not both stay
        // running.
        if (connection != null)
            connection.stop();
        connect();
    }

    public boolean isConnected() {
        return connection != null && connection.getState() == ConnectionState.Connected;
    }

    public void setMessageHandler(Object handler) {
        messageHandlers.add(handler);
        // If a hub already exists, the handler is also subscribed there now. Otherwise the next
        // connect subscribes it.
        if (hub != null)
            hub.subscribe(handler);
    }

    public SocketResponse authenticate(String apiKey, String apiSecret) throws Exception {
        long timestamp = System.currentTimeMillis();
        String randomContent = UUID.randomUUID().toString();
        // Signs the timestamp text followed by the random UUID with HMAC-SHA512 keyed by the
        // secret, e.g. timestamp 1000 and content "abc" sign "1000abc".
        String signedContent = EncryptionUtility.calculateHash(apiSecret, timestamp + randomContent, "HmacSHA512");
        return hub.invoke(SocketResponse.class, "Authenticate", apiKey, timestamp, randomContent, signedContent).get();
    }

    public SocketResponse[] subscribe(String[] channels) throws Exception {
        // The cast to Object passes the array as one argument instead of spreading it as varargs.
        return hub.invoke(SocketResponse[].class, "Subscribe", (Object) channels).get();
    }
}
