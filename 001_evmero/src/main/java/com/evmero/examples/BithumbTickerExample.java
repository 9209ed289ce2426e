/*
 * Demonstrates a Bithumb trading client built from placeholder key and secret: it fetches complete
 * balances, then ETH_KRW trade history, then cancels one ask order by id. Each result is
 * serialized to JSON with the shared Gson instance and logged. A private helper maps a candle
 * period in seconds to an interval label.
 */
package com.evmero.examples;

import com.evmero.data.utils.GsonHolder;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.exchange.newstyle.bithumb.BithumbTradingAPIClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BithumbTickerExample {

    public static void main(String[] args) throws Exception {
        BithumbTradingAPIClient bithumbTradingAPIClient = new BithumbTradingAPIClient("YOUR_API_KEY", "YOUR_API_SECRET");

        log.info(GsonHolder.gson().toJson(bithumbTradingAPIClient.returnCompleteBalances()));
        log.info(GsonHolder.gson().toJson(bithumbTradingAPIClient.returnTradeHistory("ETH_KRW")));

        // The order type passed alongside the pair and order id marks the order to cancel as an
        // ask.
        log.info(GsonHolder.gson().toJson(bithumbTradingAPIClient.cancelOrder("ETH_KRW", "C0102000000727450031", GenericOrderType.ASK)));
    }

    /**
     * Looks the period up by its decimal string, so 300L becomes "300" and yields "5m". Any other
     * value, including null (which String.valueOf turns into "null"), finds no entry and throws
     * IOException.
     */
    private static String getSupportedInterval(Long period) throws IOException {
        Map<String, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put("60", "1m");
        intervalMap.put("300", "5m");
        intervalMap.put("3600", "1h");
        intervalMap.put("86400", "1d");

        String interval = intervalMap.get(String.valueOf(period));

        if (interval == null) {
            throw new IOException(String.format("PT Kucoin does not support this period %s", period));
        }

        return interval;
    }

}
