/*
 * Demonstrates the Binance DEX public market-data clients: it first polls tickers and one-minute
 * candle counts over REST, then opens a websocket client on the test network for all-market
 * tickers and candlestick streams of two pairs. Output goes to the Log4j logger.
 */
package com.evmero.examples;

import binancedex.BinanceDexApiClientFactory;
import binancedex.BinanceDexEnvironment;
import binancedex.domain.CandlestickInterval;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.exchange.oldstyle.binancedex.BinanceDEXApiClientFactory;
import com.evmero.exchange.oldstyle.binancedex.BinanceDexPublicAPIClient;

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
        final BinanceDexPublicAPIClient binanceDexPublicAPIClient = new BinanceDexPublicAPIClient("asdf", "asdf", null, true);
        // Each ticker entry is logged keyed by its pair, with last price, highest bid and lowest
        // ask.
        binanceDexPublicAPIClient.returnTicker().forEach((pair, t) -> log.info("{}: last {} bid {} ask {}", pair, t.getLast(), t.getHighestBid(), t.getLowestAsk()));

        // Only the number of candles returned is logged, not their contents.
        log.info("KOGE-76B_BNB 1m candles: {}", binanceDexPublicAPIClient.returnChartData("KOGE-76B_BNB", 60L, 0L, 0L, 1000, false).size());
        log.info("IOTA.B-40B_BNB 1m candles: {}", binanceDexPublicAPIClient.returnChartData("IOTA.B-40B_BNB", 60L, 0L, 0L, 1000, false).size());

        final BinanceDEXApiClientFactory factory = BinanceDEXApiClientFactory.newInstance();
        // The websocket client wraps a REST client built by the other factory and pointed at the
        // TEST_NET base URL.
        ApiWebSocketClient client = factory.newWebSocketClient(BinanceDexApiClientFactory.newInstance().newRestClient(BinanceDexEnvironment.TEST_NET.getBaseUrl()), true);
        Set<String> allTickers = new HashSet<>();
        client.onAllMarketTickersEvent(allTickers);
        String stream1 = "KOGE-76B_BNB" + "@kline_" + CandlestickInterval.ONE_MINUTE.getIntervalId();
        String stream2 = "IOTA.B-40B_BNB" + "@kline_" + CandlestickInterval.ONE_MINUTE.getIntervalId();
        // Stream names are joined with a slash into one string, giving
        // "KOGE-76B_BNB@kline_<id>/IOTA.B-40B_BNB@kline_<id>".
        final String streams = String.format("%s/%s", stream1, stream2);
        client.onCandlestickEvent1(streams);
    }

    /**
     * Looks up the period by its decimal text, so 300 becomes "300" and maps to "5m"; a null
     * period becomes "null", misses, and throws IOException like any unlisted value.
     */
    private static String getSupportedInterval(Long period) throws IOException {
        Map<String, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put("60", "1m");
        intervalMap.put("300", "5m");
        intervalMap.put("3600", "1h");
        intervalMap.put("86400", "1d");
        String interval = intervalMap.get(String.valueOf(period));
        if (interval == null) {
            throw new IOException(String.format("PT Binance does not support this period %s", period));
        }
        return interval;
    }
}
