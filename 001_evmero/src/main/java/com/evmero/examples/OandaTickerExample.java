package com.evmero.examples;

import com.evmero.exchange.newstyle.oanda.OandaApiClientFactory;
import com.evmero.exchange.newstyle.oanda.OandaPublicAPIClient;

public class OandaTickerExample {
    public static void main(String[] args) throws Exception {
        OandaApiClientFactory.newInstance();

        // Replace the placeholder account id and token before running.
        OandaPublicAPIClient oandaPublicAPIClient = new OandaPublicAPIClient(false, "YOUR_ACCOUNT_ID","YOUR_API_TOKEN");
        oandaPublicAPIClient.returnTicker();
    }
}
