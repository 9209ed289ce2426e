package com.evmero.exchange.oldstyle.binancedex;

import binancedex.BinanceDexApiRestClient;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

/**
 * A factory for creating Binance DEX API clients.
 */
public class BinanceDEXApiClientFactory {
    // If no need to use auth data, set it null, otherwise put your api key and secret
    private String apiKey;
    private String secret;

    /**
     * Instantiates a new Binance DEX API client factory.
     *
     * @param apiKey the API key
     * @param secret the Secret
     */
    private BinanceDEXApiClientFactory(String apiKey, String secret) {

        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * Creates a new factory instance.
     *
     * @param apiKey the api key
     * @param secret the Secret
     * @return the factory instance
     */
    public static BinanceDEXApiClientFactory newInstance(String apiKey, String secret) {
        return new BinanceDEXApiClientFactory(apiKey, secret);
    }

    /**
     * New instance without auth data.
     *
     * @return the factory instance
     */
    public static BinanceDEXApiClientFactory newInstance() {
        // Both fields stay null, which is the no-auth case the field comment describes.
        return new BinanceDEXApiClientFactory(null, null);
    }

    /**
     * New web socket client.
     *
     * @param dexRestClient the dex rest client
     * @param useTestNet    boolean  test net
     * @return the Binance DEX api web socket client
     */
    public ApiWebSocketClient newWebSocketClient(BinanceDexApiRestClient dexRestClient, boolean useTestNet) {
        // Every socket client shares the one HTTP client from ApiServiceGenerator. The key and
        // secret held here are not passed to it.
        return new BinanceDEXApiWebSocketClientImpl(dexRestClient, ApiServiceGenerator.getSharedClient(), useTestNet);
    }
}
