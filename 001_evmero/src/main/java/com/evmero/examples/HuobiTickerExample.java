/*
 * Polls Huobi market data without end. It first sets the shared shorting switch, builds a public
 * client for the api.huobi.pro REST host and its /ws endpoint, loads tickers, subscribes to
 * BTCUSDT and ETHUSDT ticker channels and fetches 4-hour ETHBTC candles. Every three seconds after
 * that it logs the three pairs' prices and the newest candle. A private helper maps periods to
 * interval labels.
 */
package com.evmero.examples;

import java.util.List;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.exchange.oldstyle.huobi.HuobiPublicAPIClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class HuobiTickerExample {

    public static void main(String[] args) throws Exception {
        PublicAPIClient.shorting = true;
        HuobiPublicAPIClient huobiPublicAPIClient = new HuobiPublicAPIClient("api.huobi.pro", "api.huobi.pro/ws", false);
        huobiPublicAPIClient.returnTicker();
        huobiPublicAPIClient.subscribe("BTCUSDT", "ticker");
        huobiPublicAPIClient.subscribe("ETHUSDT", "ticker");
        // 14400 seconds is 4 hours, the period the loop's log labels "4h", with a limit of 500
        // candles.
        huobiPublicAPIClient.returnChartData("ETHBTC", 14400L, 0L, 0L, 500, false);
        while (true)
        {
            Thread.sleep(3000L);
            // Any exception in one poll is logged and the loop goes on. That includes an
            // IndexOutOfBoundsException from get(size - 1) when the candle list comes back empty.
            try {
                // The alternation must match the whole key, so only those three exact pairs are
                // logged.
                huobiPublicAPIClient.returnTicker().entrySet().stream().filter(e -> e.getKey().matches("BTCUSDT|ETHUSDT|ETHBTC"))
                        .forEach(e -> log.info("{}: last {} bid {} ask {}", e.getKey(), e.getValue().getLast(), e.getValue().getHighestBid(), e.getValue().getLowestAsk()));
                List<ChartData> candles = huobiPublicAPIClient.returnChartData("ETHBTC", 14400L, 0L, 0L, 500, false);
                log.info("ETHBTC 4h: {} candles, last {}", candles.size(), GsonHolder.gson().toJson(candles.get(candles.size() - 1)));
            }
            catch (Exception e)
            {
                log.error(e);
            }
        }
    }


    /**
     * Maps 60, 300, 3600 and 86400 seconds to 1m, 5m, 1h and 1d. A period of 14400, as used above,
     * would throw IOException here.
     */
    private static String getSupportedInterval(Long period) throws IOException {
        Map<String, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put("60", "1m");
        intervalMap.put("300", "5m");
        intervalMap.put("3600", "1h");
        intervalMap.put("86400", "1d");

        String interval = intervalMap.get(String.valueOf(period));

        if (interval == null) {
            throw new IOException(String.format("PT Huobi does not support this period %s", period));
        }

        return interval;
    }

}
