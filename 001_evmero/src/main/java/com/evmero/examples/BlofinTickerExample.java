/*
 * Runs a Blofin demonstration against the "copy-futures" and "futures" markets. It enables the
 * shared shorting switch, warms the public ticker twice, and logs balances and LEVER-USDT trade
 * history from a passphrase-authenticated trading client. It then places an IOC sell on ADA-USDT.
 * After that it loops without end, polling the ticker every three seconds and subscribing to
 * ticker channels for five pairs.
 */
package com.evmero.examples;

import com.evmero.data.utils.GsonHolder;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.exchange.newstyle.blofin.BlofinPublicAPIClient;
import com.evmero.exchange.newstyle.blofin.BlofinTradingAPIClient;

import java.math.BigDecimal;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BlofinTickerExample {

    public static void main(String[] args) throws Exception {
        // shorting is a static field, so it is set on the PublicAPIClient class rather than on one
        // instance, and here it is set before the client is constructed.
        PublicAPIClient.shorting = true;
        BlofinPublicAPIClient publicAPIClient = new BlofinPublicAPIClient("copy-futures");
        publicAPIClient.returnTicker();

        publicAPIClient.returnTicker();
        BlofinTradingAPIClient blofinTradingAPIClient = new BlofinTradingAPIClient("futures",
                "YOUR_API_KEY", "YOUR_API_SECRET", "YOUR_PASSPHRASE");
        log.info(GsonHolder.gson().toJson(blofinTradingAPIClient.returnCompleteBalances()));
        log.info(GsonHolder.gson().toJson(blofinTradingAPIClient.returnTradeHistory("LEVER-USDT")));

        // The sell uses the IOC order type, so any part that cannot fill at once is not left
        // resting.
        log.info(GsonHolder.gson().toJson(blofinTradingAPIClient.sell("ADA-USDT", BigDecimal.valueOf(0.68), BigDecimal.valueOf(1), true, PTOrderTypeOrTime.IOC)));

        // The loop has no exit, so main only ends through an exception or by killing the process.
        while (true)

        {

            Thread.sleep(3000L);

            // String.matches needs the whole key to match, so only the exact BTC, ETH, ADA and SOL
            // USDT pairs are logged. LTC-USDT is subscribed below but filtered out here.
            publicAPIClient.returnTicker().entrySet().stream().filter(e -> e.getKey().matches("(BTC|ETH|ADA|SOL)-USDT"))
                    .forEach(e -> log.info("{}: last {} bid {} ask {}", e.getKey(), e.getValue().getLast(), e.getValue().getHighestBid(), e.getValue().getLowestAsk()));
            // These subscribe calls repeat on every pass of the loop.
            publicAPIClient.subscribe("BTC-USDT", "ticker");
            publicAPIClient.subscribe("ETH-USDT", "ticker");
            publicAPIClient.subscribe("LTC-USDT", "ticker");
            publicAPIClient.subscribe("ADA-USDT", "ticker");
            publicAPIClient.subscribe("SOL-USDT", "ticker");
        }

    }

}
