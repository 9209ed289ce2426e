/*
 * Starts Binance ticker feeds chosen by the first argument. "binancespot" and "binancefutures"
 * fetch the REST ticker once to collect every symbol and pass that set to the websocket client's
 * onAllMarketTickersEvent. "binancespotreal" instead starts a thread that calls the REST ticker
 * endlessly. Any other argument only logs the start message.
 */
package com.evmero.examples;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.exchange.oldstyle.binance.BinanceApi;
import com.evmero.exchange.oldstyle.binance.BinanceApiClientFactory;
import com.evmero.exchange.oldstyle.binance.BinancePublicAPIClient;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class StagingTickerExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            log.info("No argument provided, stopping now");
            System.exit(0);
        } else {
            PublicAPIClient.testing = true;
            log.info("Start with {}", args[0]);

            if (args[0].equalsIgnoreCase("binancespot")) {
                BinanceApiClientFactory factory = BinanceApiClientFactory.newInstance();
                ApiWebSocketClient client = factory.newWebSocketClient(new BinanceApi("123","123", false));
                BinancePublicAPIClient binancePublicAPIClient = new BinancePublicAPIClient("bla", "bla", false, false, false, false);
                // Copies the keys into a new HashSet so the set passed on is separate from the
                // returned map.
                Set<String> allTickers = new HashSet<>(binancePublicAPIClient.returnTicker().keySet());
                client.onAllMarketTickersEvent(allTickers);
            } else if (args[0].equalsIgnoreCase("binancespotreal")) {
                BinancePublicAPIClient binancePublicAPIClient = new BinancePublicAPIClient("bla", "bla", false, false, false, false);
                // Polls the REST ticker endpoint without pause
                new Thread(() -> {
                    // The loop has no exit, and each exception is printed and the next call made
                    // at once. The thread is not marked daemon, so it keeps the JVM running after
                    // main returns.
                    while (true) {
                        try {
                            binancePublicAPIClient.returnTicker();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if (args[0].equalsIgnoreCase("binancefutures")) {
                BinanceApiClientFactory factory = BinanceApiClientFactory.newInstance();
                ApiWebSocketClient client = factory.newWebSocketClient(new BinanceApi("123","123", false));
                // Differs from the binancespot branch only in the fifth constructor argument,
                // which is true here.
                BinancePublicAPIClient binancePublicAPIClient = new BinancePublicAPIClient("bla", "bla", false, false, true, false);
                Set<String> allTickers = new HashSet<>(binancePublicAPIClient.returnTicker().keySet());
                client.onAllMarketTickersEvent(allTickers);
            }
        }
    }

}
