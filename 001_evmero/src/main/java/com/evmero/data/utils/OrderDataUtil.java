/*
 * Nudges very small order rates by one hundred-millionth. Buy rates go up and sell rates go down,
 * but only when the rate is above zero and below 0.001. Other rates, and null inputs, come back
 * unchanged.
 */
package com.evmero.data.utils;

import java.math.BigDecimal;
import java.util.Locale;

public class OrderDataUtil {
    public static BigDecimal fixBuyRateLowSatoshiCoins(String type, BigDecimal rate) {
        if (type == null || rate == null) return rate;
        String typeLowercase = type.toLowerCase(Locale.ROOT);
        // The type match is a case-insensitive substring test; for type "limit_buy", rate 0.0005
        // becomes 0.00050001, while 0.001 or more is returned as is.
        if (typeLowercase.contains("buy") && rate.compareTo(BigDecimal.ZERO) > 0 && rate.compareTo(BigDecimal.valueOf(0.001)) < 0) {
            return rate.add(BigDecimal.valueOf(0.00000001));
        }
        return rate;
    }
    public static BigDecimal fixSellRateLowSatoshiCoins(String type, BigDecimal rate) {
        if (type == null || rate == null) return rate;
        String typeLowercase = type.toLowerCase(Locale.ROOT);
        // For type "SELL", rate 0.0005 becomes 0.00049999.
        if (typeLowercase.contains("sell") && rate.compareTo(BigDecimal.ZERO) > 0 && rate.compareTo(BigDecimal.valueOf(0.001)) < 0) {
            return rate.subtract(BigDecimal.valueOf(0.00000001));
        }
        return rate;
    }
}
