/*
 * Logs Bittrex market data and then account balances. All tickers are printed with change and
 * volume, and hourly candles are fetched for two fixed pairs, with the count and last candle
 * logged for each. A separate trading client, built with two false flags, then logs complete
 * balances as JSON.
 */
package com.evmero.examples;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.oldstyle.bittrex.BittrexPublicAPIClient;
import com.evmero.exchange.oldstyle.bittrex.BittrexTradingAPIClient;

import java.util.List;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BittrexTickerExample {

    public static void main(String[] args) throws Exception {
        BittrexPublicAPIClient bittrexPublicAPIClient = new BittrexPublicAPIClient("YOUR_API_KEY", "YOUR_API_SECRET", false);

        bittrexPublicAPIClient.returnTicker().forEach((pair, t) -> log.info("{}: last {} bid {} ask {} change {} volume {}",
                pair, t.getLast(), t.getHighestBid(), t.getLowestAsk(), t.getPercentChange(), t.getBaseVolume()));
        for (String pair : List.of("BTC-SOL", "USDT-XCN")) {
            // Uses a 3600-second period, zero time bounds and a limit of 1000.
            List<ChartData> candles = bittrexPublicAPIClient.returnChartData(pair, 3600L, 0L, 0L, 1000, false);
            // The isEmpty check keeps get(size - 1) from throwing when no candles come back; an
            // empty result logs "none".
            log.info("{}: {} candles, last {}", pair, candles.size(), candles.isEmpty() ? "none" : GsonHolder.gson().toJson(candles.get(candles.size() - 1)));
        }


        BittrexTradingAPIClient bittrexTradingAPIClient = new BittrexTradingAPIClient("YOUR_API_KEY", "YOUR_API_SECRET", false, false);
        log.info(GsonHolder.gson().toJson(bittrexTradingAPIClient.returnCompleteBalances()));
    }

}
