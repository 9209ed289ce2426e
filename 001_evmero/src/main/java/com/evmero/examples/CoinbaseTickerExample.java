/*
 * Calls the Coinbase Advanced public client twice for tickers, then fetches 60-second ETH-USDT
 * candles and the ETH-USD order book, discarding every result.
 */
package com.evmero.examples;

import com.evmero.exchange.newstyle.coinbaseadvanced.CoinbaseAdvancedPublicAPIClient;

public class CoinbaseTickerExample {

    public static void main(String[] args) throws Exception {
        CoinbaseAdvancedPublicAPIClient coinbasePublicAPIClient = new CoinbaseAdvancedPublicAPIClient("YOUR_API_KEY", "YOUR_API_SECRET");
        coinbasePublicAPIClient.returnTicker();
        coinbasePublicAPIClient.returnTicker();
        // Passes 0L for both time bounds and a limit of 1000.
        coinbasePublicAPIClient.returnChartData("ETH-USDT", 60L, 0L, 0L, 1000, false);
        coinbasePublicAPIClient.returnOrderBook("ETH-USD");
    }

}
