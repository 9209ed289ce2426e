/*
 * Exercises the Huobi clients. The REST client is built first and handed to the websocket factory.
 * Tickers are fetched, then fetched again after a five-second pause, and finally all market
 * tickers are subscribed with an empty set. getSupportedInterval maps a period in seconds to an
 * interval label and throws IOException for any period it does not list.
 */
package com.evmero;

import com.evmero.exchange.huobi.HuobiPublicAPIClient;
import com.evmero.websocket.ApiWebSocketClient;
import com.evmero.websocket.huobi.HuobiApiClientFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HuobiTickerExample {

    private static final Logger log = LogManager.getLogger(HuobiTickerExample.class);

    public static void main(String[] args) throws Exception {
        final HuobiPublicAPIClient huobiPublicAPIClient = new HuobiPublicAPIClient();

        final HuobiApiClientFactory factory = HuobiApiClientFactory.newInstance();

        // The websocket client is built from the REST client, with false as the factory's second
        // argument.
        final ApiWebSocketClient client = factory.newWebSocketClient(huobiPublicAPIClient, false);
        huobiPublicAPIClient.returnTicker();


        Thread.sleep(5000);

        huobiPublicAPIClient.returnTicker();
        // Collections.emptySet() is immutable, so any attempt to add to it throws
        // UnsupportedOperationException.
        client.onAllMarketTickersEvent(Collections.emptySet());
    }

    private static String getSupportedInterval(Long period) throws IOException {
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
