package com.evmero.examples;

import com.evmero.exchange.oldstyle.bittrex.BittrexPublicAPIClient;
import com.evmero.exchange.oldstyle.bittrex.BittrexTradingAPIClient;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BittrexTickerExample {

    public static void main(String[] args) throws Exception {
        BittrexPublicAPIClient bittrexPublicAPIClient = new BittrexPublicAPIClient("YOUR_API_KEY", "YOUR_API_SECRET", false);

        bittrexPublicAPIClient.returnTicker();
        // Pairs are dash-separated here, and 3600 is the one-hour period.
        bittrexPublicAPIClient.returnChartData("BTC-SOL", 3600L, 0L, 0L, 1000, false);
        bittrexPublicAPIClient.returnChartData("USDT-XCN", 3600L, 0L, 0L, 1000, false);


        // The trading client takes the same key pair as the public client plus a second boolean.
        BittrexTradingAPIClient bittrexTradingAPIClient = new BittrexTradingAPIClient("YOUR_API_KEY", "YOUR_API_SECRET", false, false);
        bittrexTradingAPIClient.returnCompleteBalances();
    }

}
