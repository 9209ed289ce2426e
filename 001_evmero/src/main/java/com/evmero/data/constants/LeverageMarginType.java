/*
 * Margin modes, with a lenient parser that falls back to UNKNOWN.
 */
package com.evmero.data.constants;

import java.util.Locale;

public enum LeverageMarginType {
    UNKNOWN,
    CROSSED,
    ISOLATED;

    /**
     * "CROSS" or "CROSSED" gives CROSSED; "isolated" gives ISOLATED; null or "x" throws inside and
     * gives UNKNOWN.
     */
    public static LeverageMarginType getEnum(String value) {
        try {
            if(value.startsWith("CROSS")) return CROSSED;
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (Exception ignore) {
            return UNKNOWN;
        }
    }
}
