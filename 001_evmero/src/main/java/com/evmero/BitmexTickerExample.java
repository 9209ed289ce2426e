/*
 * Exercises the BitMEX clients. With testNet true, the REST client fetches tickers and 200
 * five-minute candles. A websocket client then subscribes to all tickers and to two trade-bin
 * topics. After that, main loops forever, checking each second whether the chart listener reports
 * that it is closing.
 */
package com.evmero;

import com.evmero.exchange.bitmex.BitmexPublicAPIClient;
import com.evmero.websocket.ApiWebSocketClient;
import com.evmero.websocket.bitmex.BitmexApiClientFactory;
import com.evmero.websocket.bitmex.BitmexApiWebSocketClientImpl;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BitmexTickerExample {

    private static final Logger log = LogManager.getLogger(BitmexTickerExample.class);

    public static void main(String[] args) throws Exception {
        final BitmexPublicAPIClient bitmexPublicAPIClient = new BitmexPublicAPIClient("asdf", "asdf", true);
        bitmexPublicAPIClient.returnTicker();
        bitmexPublicAPIClient.returnChartData("XBTUSD" + "/" + "XBT", 300L, 0L, 0L, 200);

        final BitmexApiClientFactory factory = BitmexApiClientFactory.newInstance();
        final ApiWebSocketClient client = factory.newWebSocketClient(true);

        Set<String> allTickers = new HashSet<>();
        client.onAllMarketTickersEvent(allTickers);

        // Listen to different candleSticks from a list
        final String candleStickCache_1 = "tradeBin5m" + ":" + "XBTUSD"; // bitmex
        final String candleStickCache_2 = "tradeBin1h" + ":" + "XBTUSD"; // bitmex

        String streams = null;
        if (streams == null) {
            // Topics are comma-joined here, giving "tradeBin5m:XBTUSD,tradeBin1h:XBTUSD".
            streams = String.format("%s,%s", candleStickCache_1, candleStickCache_2);
        } else {
            streams = String.format("%s,%s,%s", streams, candleStickCache_1, candleStickCache_2);
        }


        client.onCandlestickEvent1(streams);


        do {
            // The cast requires the factory to have returned a BitmexApiWebSocketClientImpl; any
            // other implementation fails here with ClassCastException.
            if(((BitmexApiWebSocketClientImpl) client).getChartDataListener1().isClosing()){
                log.info("Chart websocket is closing");
            }
            // The one-second sleep paces the poll, and because the loop has no exit it keeps the
            // main thread alive.
            Thread.sleep(1 * 1000);
        } while (true);
    }

}
