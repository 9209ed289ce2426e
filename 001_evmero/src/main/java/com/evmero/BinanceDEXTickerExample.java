/*
 * Exercises the Binance DEX clients. A REST client fetches the ticker and one-minute chart history
 * for two pairs. A websocket client from the factory then subscribes to all market tickers and to
 * one combined candlestick stream for the same two pairs. getSupportedInterval converts a period
 * in seconds into an interval label.
 */
package com.evmero;

import com.binance.dex.api.client.domain.CandlestickInterval;
import com.evmero.exchange.binancedex.BinanceDexPublicAPIClient;
import com.evmero.websocket.ApiWebSocketClient;
import com.evmero.websocket.binancedex.BinanceDEXApiClientFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinanceDEXTickerExample {

    private static final Logger log = LogManager.getLogger(BinanceDEXTickerExample.class);

    public static void main(String[] args) throws Exception {
        // The arguments are key, secret, a null address and testNet set to true, in the order
        // PublicAPIClient uses for this class.
        final BinanceDexPublicAPIClient binanceDexPublicAPIClient = new BinanceDexPublicAPIClient("asdf", "asdf", null, true);
        binanceDexPublicAPIClient.returnTicker();
        // Requests 1000 candles at a 60-second period, with start and end both 0.
        binanceDexPublicAPIClient.returnChartData("KOGE-76B_BNB", 60L, 0L, 0L, 1000);
        binanceDexPublicAPIClient.returnChartData("IOTA.B-40B_BNB", 60L, 0L, 0L, 1000);


        final BinanceDEXApiClientFactory factory = BinanceDEXApiClientFactory.newInstance();
        final ApiWebSocketClient client = factory.newWebSocketClient();
        Set<String> allTickers = new HashSet<>();
        client.onAllMarketTickersEvent(allTickers);

        // Listen to different candleSticks from a list
        final String candleStickCache_1 = "KOGE-76B_BNB" + "@kline_" + CandlestickInterval.ONE_MINUTE.getIntervalId();
        final String candleStickCache_2 = "IOTA.B-40B_BNB" + "@kline_" + CandlestickInterval.ONE_MINUTE.getIntervalId();
        // Both names go out in one call joined by a slash, as pair@kline_id/pair@kline_id.
        final String streams = String.format("%s/%s", candleStickCache_1, candleStickCache_2);

        client.onCandlestickEvent1(streams);
    }

    private static String getSupportedInterval(Long period) throws IOException {
        // A fresh map is built on each call and looked up by the period's decimal string. So 300L
        // becomes "300" and yields "5m", while an unlisted value such as 120 finds nothing and
        // raises IOException.
        Map<String, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put("60", "1m");
        intervalMap.put("300", "5m");
        intervalMap.put("3600", "1h");
        intervalMap.put("86400", "1d");
        String interval = intervalMap.get(String.valueOf(period));
        if (interval == null) {
            throw new IOException(String.format("PT BitmexApi does not support this period %s", period));
        }
        return interval;
    }

}
