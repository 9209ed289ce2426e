/*
 * Sets up the Oanda client factory, then builds a public client with placeholder account id and
 * token and logs the last, bid and ask price for each pair it returns.
 */
package com.evmero.examples;

import lombok.extern.log4j.Log4j2;
import com.evmero.exchange.newstyle.oanda.OandaApiClientFactory;
import com.evmero.exchange.newstyle.oanda.OandaPublicAPIClient;

@Log4j2
public class OandaTickerExample {
    public static void main(String[] args) throws Exception {
        OandaApiClientFactory.newInstance();

        OandaPublicAPIClient oandaPublicAPIClient = new OandaPublicAPIClient(false, "YOUR_ACCOUNT_ID","YOUR_API_TOKEN");
        oandaPublicAPIClient.returnTicker().forEach((pair, t) -> log.info("{}: last {} bid {} ask {}", pair, t.getLast(), t.getHighestBid(), t.getLowestAsk()));
    }
}
