package com.evmero.data.dto.generic;

/**
 * Candle intervals; toString gives the suffix used in kline requests and streams, e.g. "1m".
 */
public enum Interval {
    ONE_MIN("1m"), THREE_MIN("3m"), FIVE_MIN("5m"), FIFTEEN_MIN("15m"), THIRTY_MIN("30m"),
    ONE_HOUR("1h"), TWO_HOURS("2h"), FOUR_HOURS("4h"), SIX_HOURS("6h"), EIGHT_HOURS("8h"), TWELVE_HOURS("12h"),
    ONE_DAY("1d"), THREE_DAYS("3d"), ONE_WEEK("1w");

    private final String value;

    Interval(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
