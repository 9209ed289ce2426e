/*
 * Exercises the KuCoin clients with testNet false. The REST client fetches tickers and 1000
 * ETH-BTC candles at a 300-second period. The factory then builds a websocket client from that
 * same REST client and subscribes to all market tickers with an empty mutable set.
 * getSupportedInterval converts a period in seconds to an interval label, or throws IOException
 * when none is listed.
 */
package com.evmero;

import com.evmero.exchange.kucoin.KucoinPublicAPIClient;
import com.evmero.websocket.ApiWebSocketClient;
import com.evmero.websocket.kucoin.KucoinApiClientFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KucoinTickerExample {

    private static final Logger log = LogManager.getLogger(KucoinTickerExample.class);

    public static void main(String[] args) throws Exception {
        final KucoinPublicAPIClient kucoinPublicAPIClient = new KucoinPublicAPIClient("asdf", "asdf", false);
        kucoinPublicAPIClient.returnTicker();
        kucoinPublicAPIClient.returnChartData("ETH-BTC", 300L, 0L, 0L, 1000);

        final KucoinApiClientFactory factory = KucoinApiClientFactory.newInstance();
        final ApiWebSocketClient client = factory.newWebSocketClient(kucoinPublicAPIClient);
        Set<String> allTickers = new HashSet<>();
        client.onAllMarketTickersEvent(allTickers);
    }

    private static String getSupportedInterval(Long period) throws IOException {
        Map<String, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put("60", "1m");
        intervalMap.put("300", "5m");
        intervalMap.put("3600", "1h");
        intervalMap.put("86400", "1d");
        // Lookup uses the period's decimal string, so 3600L gives "1h", while 600L matches nothing
        // and raises the exception.
        String interval = intervalMap.get(String.valueOf(period));
        if (interval == null) {
            throw new IOException(String.format("PT BitmexApi does not support this period %s", period));
        }
        return interval;
    }

}
