/*
 * Creates Bybit websocket clients. The overload is chosen by the type of API client passed in: a
 * public client gets the public market-data socket, and a trading client gets the private socket.
 * Both share the same OkHttp client from ApiServiceGenerator. The instance stores an optional key,
 * which is null when newInstance() is called without one.
 */
package com.evmero.exchange.newstyle.bybit;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class BybitApiClientFactory {

    private String apiKey;

    private BybitApiClientFactory(String apiKey) {
        this.apiKey = apiKey;
    }

    public static BybitApiClientFactory newInstance(String apiKey) {
        return new BybitApiClientFactory(apiKey);
    }

    public static BybitApiClientFactory newInstance() {
        return new BybitApiClientFactory(null);
    }

    public ApiWebSocketClient newWebSocketClient(BybitPublicAPIClient BybitPublicAPIClient) {
        return new BybitApiWebSocketClientImpl(ApiServiceGenerator.getSharedClientBybit(), BybitPublicAPIClient);
    }

    public ApiWebSocketClient newWebSocketClient(BybitTradingAPIClient bybitTradingAPIClient) {
        return new BybitPrivateApiWebSocketClientImpl(ApiServiceGenerator.getSharedClientBybit(), bybitTradingAPIClient);
    }
}
