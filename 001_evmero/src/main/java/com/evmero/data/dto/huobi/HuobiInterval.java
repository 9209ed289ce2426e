/*
 * Candle intervals, each with the text code it is sent as; lookup maps a code back to its
 * constant.
 */
package com.evmero.data.dto.huobi;

import java.util.Arrays;

import lombok.Getter;

@Getter
public enum HuobiInterval {
    ONE_MIN("1min"), FIVE_MIN("5min"), FIFTEEN_MIN("15min"), THIRTY_MIN("30min"), ONE_HOUR("60min"),
    FOUR_HOUR("4hour"), ONE_DAY("1day"), ONE_WEEK("1week"), ONE_MONTH("1mon"), ONE_YEAR("1year");

    private final String code;

    HuobiInterval(String code) {
        this.code = code;
    }

    public static HuobiInterval lookup(String code) {
        // Exact, case-sensitive match, so an unknown code such as "2min" returns null instead of
        // throwing.
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
