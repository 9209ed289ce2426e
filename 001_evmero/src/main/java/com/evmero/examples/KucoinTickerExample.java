/*
 * Exercises the Kucoin clients with placeholder credentials in a fixed order. It fetches the
 * public ticker, then balances, then sets cross leverage 20 on ADAUSDTM. It then submits a
 * market-type buy and, after a 2 s pause, logs that order looked up by its returned order number.
 * Finally it blocks the main thread so the program does not return.
 */
package com.evmero.examples;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.oldstyle.kucoin.KucoinPublicAPIClient;
import com.evmero.exchange.oldstyle.kucoin.KucoinTradingAPIClient;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class KucoinTickerExample {

    public static void main(String[] args) throws Exception {
        KucoinPublicAPIClient kucoinPublicAPIClient = new KucoinPublicAPIClient("","","",false);
        kucoinPublicAPIClient.returnTicker();
        KucoinTradingAPIClient kucoinTradingAPIClient = new KucoinTradingAPIClient("YOUR_API_KEY",
                "YOUR_API_SECRET", "YOUR_API_PASSPHRASE", false);
        kucoinTradingAPIClient.returnCompleteBalances();
        Thread.sleep(2000);
        kucoinTradingAPIClient.updateLeverage("ADAUSDTM", LeverageMarginType.CROSSED, BigDecimal.valueOf(20));
        OrderResult orderResult = kucoinTradingAPIClient.buy("ADAUSDTM", BigDecimal.valueOf(0.10), BigDecimal.ONE, false, PTOrderTypeOrTime.MARKET);
        Thread.sleep(2000);
        log.info(GsonHolder.gson().toJson(kucoinTradingAPIClient.getOrder("ADAUSDTM", orderResult.getOrderNumber(), GenericOrderType.BID)));
        for(int i = 0; i< 50; i++) {
        }

        while(true) {
            // Joining the current thread waits for itself to end, so this never returns.
            Thread.currentThread().join();
        }
    }

    /**
     * Maps a candle period in seconds to an interval string, e.g. 3600 gives "1h"; any period
     * outside 60, 300, 3600 and 86400, such as 900, throws IOException.
     */
    private static String getSupportedInterval(Long period) throws IOException {
        Map<String, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put("60", "1m");
        intervalMap.put("300", "5m");
        intervalMap.put("3600", "1h");
        intervalMap.put("86400", "1d");

        String interval = intervalMap.get(String.valueOf(period));
        if(interval == null) {
            throw new IOException(String.format("PT Kucoin does not support this period %s", period));
        }
        return interval;
    }
}
