/*
 * Creates Binance US socket clients. The public newInstance methods are the only way to build a
 * factory, and each newWebSocketClient call returns a new client.
 */
package com.evmero.exchange.newstyle.binanceus;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

/**
 * A factory for creating BinaceApi client objects.
 */
public class BinanceUsApiClientFactory {

    private String apiKey;

    private String secret;

    private BinanceUsApiClientFactory(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public static BinanceUsApiClientFactory newInstance(String apiKey, String secret) {
        return new BinanceUsApiClientFactory(apiKey, secret);
    }

    public static BinanceUsApiClientFactory newInstance() {
        // Builds a factory with a null key and a null secret.
        return new BinanceUsApiClientFactory(null, null);
    }

    /**
     * Creates a new asynchronous/non-blocking BinanceApi web socket client using OkHttp.
     */
    public ApiWebSocketClient newWebSocketClient() {
        // The socket client receives only the HTTP client from
        // ApiServiceGenerator.getSharedClient. The key and secret held here are not passed to it.
        return new BinanceUsApiWebSocketClientImpl(ApiServiceGenerator.getSharedClient());
    }

}
