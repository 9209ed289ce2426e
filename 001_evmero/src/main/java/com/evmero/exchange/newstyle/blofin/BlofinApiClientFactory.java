package com.evmero.exchange.newstyle.blofin;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

/**
 * Creates BloFin websocket clients. The stored apiKey is not used when building the client.
 */
public class BlofinApiClientFactory {
    /**
     * The API key.
     */
    private String apiKey;

    /**
     * Instantiates a new Blofin api client factory.
     *
     * @param apiKey    the api key
     */
    private BlofinApiClientFactory(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * New instance blofin api client factory.
     *
     * @param apiKey    the api key
     * @return the blofin api client factory
     */
    public static BlofinApiClientFactory newInstance(String apiKey) {
        return new BlofinApiClientFactory(apiKey);
    }

    /**
     * New instance blofin api client factory.
     *
     * @return the blofin api client factory
     */
    public static BlofinApiClientFactory newInstance() {
        // Factory with a null key, for public data only.
        return new BlofinApiClientFactory(null);
    }

    /**
     * New websocket client blofin api web socket client.
     *
     * @return the blofin api web socket client
     */
    public ApiWebSocketClient newWebSocketClient(BlofinPublicAPIClient blofinPublicAPIClient) {
        // Each client is built on the HTTP client returned by getSharedClient, not on one owned by
        // this factory.
        return new BlofinApiWebSocketClientImpl(ApiServiceGenerator.getSharedClient(), blofinPublicAPIClient);
    }
}
