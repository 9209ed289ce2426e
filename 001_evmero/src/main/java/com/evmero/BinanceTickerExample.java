/*
 * Runs a demo that builds a websocket client from the factory, registers the all-market tickers
 * event with an empty set, then asks for one-minute candlestick streams for three pairs joined
 * into one string.
 */
package com.evmero;

import com.evmero.data.dto.generic.Interval;
import com.evmero.websocket.ApiWebSocketClient;
import com.evmero.websocket.binance.api.BinanceApiClientFactory;

import java.util.HashSet;
import java.util.Set;

public class BinanceTickerExample {

    public static void main(String[] args) {
        BinanceApiClientFactory factory = BinanceApiClientFactory.newInstance();
        ApiWebSocketClient client = factory.newWebSocketClient();

        Set<String> allTickers = new HashSet<>();

        // returns all tickers
        client.onAllMarketTickersEvent(allTickers);

        // one-minute candlesticks for three pairs, combined into a single stream
        String stream1 = "ethbtc@kline_".concat(Interval.ONE_MIN.toString());
        String stream2 = "etcbtc@kline_".concat(Interval.ONE_MIN.toString());
        String stream3 = "adabtc@kline_".concat(Interval.ONE_MIN.toString());

        // The result reads stream1/stream2/stream3/, with a slash after each name including the
        // last, and each name ending in the text of Interval.ONE_MIN.
        String test = String.format("%s/%s/%s/", stream1, stream2, stream3);

        client.onCandlestickEvent1(test);
    }
}
