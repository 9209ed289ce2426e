/*
 * Holds an API key and secret and is built only through the two static factories, the no-argument
 * one leaving both null. newWebSocketClient uses neither credential: it pairs the OkHttp client
 * from ApiServiceGenerator.getSharedClientGeneric() with the given public API client.
 */
package com.evmero.exchange.oldstyle.poloniex;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class PoloniexApiClientFactory {
    private String apiKey;
    private String secret;

    private PoloniexApiClientFactory(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public static PoloniexApiClientFactory newInstance(String apiKey, String secret){
        return new PoloniexApiClientFactory(apiKey, secret);
    }

    public static PoloniexApiClientFactory newInstance() {
        return new PoloniexApiClientFactory(null, null);
    }

    public ApiWebSocketClient newWebSocketClient(PoloniexPublicAPIClient PoloniexPublicAPIClient) { return new PoloniexApiWebSocketClientImpl(ApiServiceGenerator.getSharedClientGeneric(), PoloniexPublicAPIClient); }

}
