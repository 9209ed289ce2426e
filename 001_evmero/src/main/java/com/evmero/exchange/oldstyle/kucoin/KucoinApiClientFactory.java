/*
 * Creates KuCoin websocket clients, each built from the shared KuCoin HTTP client and the
 * KucoinApi passed in. newInstance stores an optional key and secret, and the no-argument form
 * leaves both null.
 */
package com.evmero.exchange.oldstyle.kucoin;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class KucoinApiClientFactory {

    private String apiKey;
    private String secret;

    private KucoinApiClientFactory(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public static KucoinApiClientFactory newInstance(String apiKey, String secret) {
        return new KucoinApiClientFactory(apiKey, secret);
    }

    public static KucoinApiClientFactory newInstance() {
        return new KucoinApiClientFactory(null, null);
    }

    public ApiWebSocketClient newWebSocketClient(KucoinApi kucoinApi) {
        return new KucoinApiWebSocketClientImpl(ApiServiceGenerator.getSharedClientKucoin(), kucoinApi);
    }

}
