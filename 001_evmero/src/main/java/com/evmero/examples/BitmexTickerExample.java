/*
 * Demonstrates the Bitmex clients in two stages. REST calls come first: the public client's ticker
 * is logged per pair, and the trading client's balances and XBTUSD/BXT trade history are logged as
 * JSON. Then a factory builds a websocket client on top of the public client's underlying API
 * object and registers for all-market ticker events.
 */
package com.evmero.examples;

import com.evmero.data.utils.GsonHolder;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.exchange.oldstyle.bitmex.BitmexApiClientFactory;
import com.evmero.exchange.oldstyle.bitmex.BitmexPublicAPIClient;
import com.evmero.exchange.oldstyle.bitmex.BitmexTradingAPIClient;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BitmexTickerExample {

    public static void main(String[] args) throws Exception {
        // The public and trading clients are both given the same trailing true flag.
        BitmexPublicAPIClient bitmexPublicAPIClient = new BitmexPublicAPIClient("YOUR_API_KEY", "YOUR_API_SECRET", true);
        BitmexTradingAPIClient bitmexTradingAPIClient = new BitmexTradingAPIClient("YOUR_API_KEY", "YOUR_API_SECRET",true);

        bitmexPublicAPIClient.returnTicker().forEach((pair, t) -> log.info("{}: last {} bid {} ask {}", pair, t.getLast(), t.getHighestBid(), t.getLowestAsk()));

        log.info(GsonHolder.gson().toJson(bitmexTradingAPIClient.returnCompleteBalances()));
        log.info(GsonHolder.gson().toJson(bitmexTradingAPIClient.returnTradeHistory("XBTUSD/BXT")));

        BitmexApiClientFactory factory = BitmexApiClientFactory.newInstance();
        // The websocket client reuses the API object held by the public client, so that client
        // must exist before this call.
        ApiWebSocketClient client = factory.newWebSocketClient(bitmexPublicAPIClient.getBitmexApi(), true);
        Set<String> allTickers = new HashSet<>();
        // The set passed here is still empty.
        client.onAllMarketTickersEvent(allTickers);
    }

}
