/*
 * Holds an optional API key (null from the no-argument form) and builds Oanda websocket clients on
 * ApiServiceGenerator's shared HTTP client for a given OandaPublicAPIClient, without passing the
 * key to them.
 */
package com.evmero.exchange.newstyle.oanda;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class OandaApiClientFactory {

    private String apiKey;

    private OandaApiClientFactory(String apiKey) {
        this.apiKey = apiKey;
    }

    public static OandaApiClientFactory newInstance(String apiKey) {
        return new OandaApiClientFactory(apiKey);
    }

    public static OandaApiClientFactory newInstance() {
        return new OandaApiClientFactory(null);
    }

    public ApiWebSocketClient newWebSocketClient(OandaPublicAPIClient oandaPublicAPIClient) {
        return new OandaApiWebSocketClientImpl(ApiServiceGenerator.getSharedClient(), oandaPublicAPIClient);
    }

}
