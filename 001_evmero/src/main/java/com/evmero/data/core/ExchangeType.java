/*
 * Market kinds; getEnum needs the exact constant name and returns EMPTY otherwise.
 */
package com.evmero.data.core;

public enum ExchangeType {
    EMPTY,
    SPOT,
    MARGIN,
    USDXFUTURES,
    COINFUTURES;

    /**
     * "SPOT" gives SPOT; "spot" or null makes valueOf throw, which gives EMPTY.
     */
    public static ExchangeType getEnum(String value) {
        try {
            return valueOf(value);
        } catch (Exception e) {
            return EMPTY;
        }
    }
}
