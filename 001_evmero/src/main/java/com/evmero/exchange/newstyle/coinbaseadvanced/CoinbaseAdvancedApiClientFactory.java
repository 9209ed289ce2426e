/*
 * Hands out new factory instances and builds websocket clients that pair the client from
 * ApiServiceGenerator.getSharedClient() with the public API client the caller supplies.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced;

import com.evmero.data.core.ApiServiceGenerator;

public class CoinbaseAdvancedApiClientFactory {
    public static CoinbaseAdvancedApiClientFactory newInstance() {
        return new CoinbaseAdvancedApiClientFactory();
    }

    public CoinbaseAdvancedApiWebSocketClientImpl newWebSocketClient(CoinbaseAdvancedPublicAPIClient coinbasePublicAPIClient){
        return new CoinbaseAdvancedApiWebSocketClientImpl(ApiServiceGenerator.getSharedClient(), coinbasePublicAPIClient);
    }
}
