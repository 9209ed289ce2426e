package com.evmero.exchange.oldstyle.binance;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

/**
 * Builds Binance web socket clients; the key and secret are held per factory instance.
 */
public class BinanceApiClientFactory {

    private String apiKey;
    private String secret;

    private BinanceApiClientFactory(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * New instance binance api client factory.
     *
     * @param apiKey the api key
     * @param secret the secret
     * @return the binance api client factory
     */
    public static BinanceApiClientFactory newInstance(String apiKey, String secret) {
        return new BinanceApiClientFactory(apiKey, secret);
    }

    /**
     * New instance binance api client factory.
     *
     * @return the binance api client factory
     */
    public static BinanceApiClientFactory newInstance() {
        // Creates a factory with no credentials, so both fields stay null.
        return new BinanceApiClientFactory(null, null);
    }

    /**
     * New web socket client api web socket client.
     *
     * @param binanceInterface the binance interface
     * @return the api web socket client
     */
    public ApiWebSocketClient newWebSocketClient(BinanceInterface binanceInterface) {
        // Every client from this factory shares the one Binance HTTP client from
        // ApiServiceGenerator.
        return new BinanceApiWebSocketClientImpl(ApiServiceGenerator.getSharedClientBinance(), binanceInterface);
    }

}
