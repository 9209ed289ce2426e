/*
 * Creates Bitmex websocket clients: the private constructor leaves newInstance as the only way in,
 * and each newWebSocketClient call builds a BitmexApiWebSocketClientImpl over the shared generic
 * HTTP client from ApiServiceGenerator.
 */
package com.evmero.exchange.oldstyle.bitmex;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class BitmexApiClientFactory {

    private BitmexApiClientFactory() {
    }

    public static BitmexApiClientFactory newInstance() {
        return new BitmexApiClientFactory();
    }

    public ApiWebSocketClient newWebSocketClient(BitmexApi bitmexApi, boolean testNet) {
        return new BitmexApiWebSocketClientImpl(ApiServiceGenerator.getSharedClientGeneric(), bitmexApi, testNet);
    }
}
