/*
 * Lists Bitpanda market data through a keyless public client. The ticker map fetched first
 * supplies the pair list for everything after it. That list drives the candle request, one REST
 * order-book request per pair with bid and ask counts logged, and finally a depth subscription on
 * a websocket client built from the same public client. A private helper maps periods in seconds
 * to interval labels.
 */
package com.evmero.examples;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.exchange.newstyle.bitpanda.BitpandaApiClientFactory;
import com.evmero.exchange.newstyle.bitpanda.BitpandaPublicAPIClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BitpandaTickerExample {

    public static void main(String[] args) throws Exception {
        BitpandaPublicAPIClient bitpandaPublicAPIClient = new BitpandaPublicAPIClient();
        // The key set of this map is reused both for the order-book loop and for the depth
        // subscription.
        Map<String, Ticker> tickers = bitpandaPublicAPIClient.returnTicker();
        tickers.forEach((pair, t) -> log.info("{}: last {} bid {} ask {}", pair, t.getLast(), t.getHighestBid(), t.getLowestAsk()));

        // Asks for candles with a 300-second period, which the log labels 5m, passing 0L for both
        // time arguments and 1000 as the limit.
        log.info("BTC_EUR 5m candles: {}", bitpandaPublicAPIClient.returnChartData("BTC_EUR", 300L,0L, 0L, 1000, false).size());


        BitpandaApiClientFactory factory = BitpandaApiClientFactory.newInstance();
        ApiWebSocketClient client = factory.newWebSocketClient(bitpandaPublicAPIClient);
        Set<String> allTickers = new HashSet<>();
        // Makes one blocking REST call per ticker pair, so the number of requests before the
        // subscription grows with the number of listed pairs.
        for (String currencyPair : tickers.keySet()){
            OrderBookItemHolder book = bitpandaPublicAPIClient.returnOrderBook(currencyPair);
            log.info("{} book: {} bids, {} asks", currencyPair, book.getBuys().size(), book.getSells().size());
        }

        // Subscribes to depth for every ticker pair, passing 0 as the second argument.
        client.onDepthEvent(tickers.keySet(), 0);
    }


    /**
     * A period of 300L becomes "300" and maps to "5m". Unlisted or null periods throw IOException.
     */
    private static String getSupportedInterval(Long period) throws IOException {
        Map<String, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put("60", "1m");
        intervalMap.put("300", "5m");
        intervalMap.put("3600", "1h");
        intervalMap.put("86400", "1d");

        String interval = intervalMap.get(String.valueOf(period));

        if (interval == null) {
            throw new IOException(String.format("PT Bitpanda does not support this period %s", period));
        }

        return interval;
    }
}
