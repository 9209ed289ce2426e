package com.evmero.websocket.binancedex;

import com.evmero.websocket.ApiServiceGenerator;
import com.evmero.websocket.ApiWebSocketClient;

public class BinanceDEXApiClientFactory {
    private String apiKey;
    private String secret;

    private BinanceDEXApiClientFactory(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * New instance binance api client factory.
     *
     * @param apiKey the api key
     * @param secret the secret
     * @return the binance api client factory
     */
    public static BinanceDEXApiClientFactory newInstance(String apiKey, String secret) {
        return new BinanceDEXApiClientFactory(apiKey, secret);
    }

    /**
     * New instance binance api client factory.
     *
     * @return the binance api client factory
     */
    public static BinanceDEXApiClientFactory newInstance() {
        // Both credentials stay null; newWebSocketClient does not read them.
        return new BinanceDEXApiClientFactory(null, null);
    }

    /**
     * New websocket client binance api web socket client.
     *
     * @return the binance api web socket client
     */
    public ApiWebSocketClient newWebSocketClient() {
        // Every client built here wraps the one shared OkHttpClient, so connection pool and
        // dispatcher threads are common to all of them. Opening sockets never builds a new HTTP
        // client.
        return new BinanceDEXApiWebSocketClientImpl(ApiServiceGenerator.getSharedClient());
    }
}
