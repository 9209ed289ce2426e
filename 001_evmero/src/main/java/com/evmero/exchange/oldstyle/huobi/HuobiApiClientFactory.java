/*
 * Creates Huobi websocket clients: newInstance replaces the private constructor, and
 * newWebSocketClient builds a HuobiApiWebSocketClientImpl from the given public client and the
 * shared Huobi HTTP client.
 */
package com.evmero.exchange.oldstyle.huobi;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class HuobiApiClientFactory {

    private HuobiApiClientFactory() {
    }

    public static HuobiApiClientFactory newInstance() {
        return new HuobiApiClientFactory();
    }

    public ApiWebSocketClient newWebSocketClient(HuobiPublicAPIClient huobiPublicAPIClient, boolean testNet) {
        return new HuobiApiWebSocketClientImpl(huobiPublicAPIClient, ApiServiceGenerator.getSharedClientHuobi(), testNet);
    }
}
