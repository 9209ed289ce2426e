/*
 * Creates Kraken Futures client objects through static newInstance methods, storing the given API
 * key or null. Its one builder method returns a websocket client that receives the caller's public
 * API client.
 */
package com.evmero.exchange.newstyle.krakenfutures;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class KrakenFuturesApiClientFactory {

    private String apiKey;

    private KrakenFuturesApiClientFactory(String apiKey) {
        this.apiKey = apiKey;
    }

    public static KrakenFuturesApiClientFactory newInstance(String apiKey) {
        return new KrakenFuturesApiClientFactory(apiKey);
    }

    public static KrakenFuturesApiClientFactory newInstance() {
        return new KrakenFuturesApiClientFactory(null);
    }

    public ApiWebSocketClient newWebSocketClient(KrakenFuturesPublicAPIClient publicApiClient) {
        // Each call builds a new websocket client but passes the shared client from
        // ApiServiceGenerator rather than creating one.
        return new KrakenFuturesApiWebSocketClientImpl(ApiServiceGenerator.getSharedClient(), publicApiClient);
    }
}
