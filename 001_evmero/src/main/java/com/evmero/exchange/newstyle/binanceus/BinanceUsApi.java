package com.evmero.exchange.newstyle.binanceus;

import com.evmero.exchange.oldstyle.binance.BinanceApi;

/**
 * Binance US REST API (api/v3): the Binance spot API on the US host.
 */
public class BinanceUsApi extends BinanceApi {

    public BinanceUsApi(String apiKey, String secretKey, boolean marginTrading) {
        super(apiKey, secretKey, marginTrading);
        setBaseUrl("https://api.binance.us/api/");
    }
}
