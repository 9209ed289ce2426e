/*
 * Builds BigDecimal values with a fixed scale and compares them at that scale. Each
 * equalBigDecimal overload sends both sides through the same createBigDecimal step before calling
 * equals, so two values that differ only in trailing zeros still compare equal.
 */
package com.evmero.data.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class BigDecimalUtil {

    /**
     * Default number of decimal places; HALF_UP rounding applies beyond it.
     */
    private static final int SCALE = 16;

    public static BigDecimal createBigDecimal(String string) {
        // Blank or null text becomes "0", so the result is zero rather than an exception.
        if (StringUtils.isBlank(string)) string = "0";
        double value = NumberUtils.toDouble(string);
        return BigDecimal.valueOf(value).setScale(SCALE, RoundingMode.HALF_UP);
    }

    public static BigDecimal createBigDecimalTen(double value) {
        // Uses 10 places instead of SCALE; 0.12345678915 rounds HALF_UP to 0.1234567892.
        return BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_UP);
    }

    public static BigDecimal createBigDecimal(double value) {
        return BigDecimal.valueOf(value).setScale(SCALE, RoundingMode.HALF_UP);
    }

    public static BigDecimal createBigDecimal(BigDecimal value) {
        return value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public static boolean equalBigDecimal(double value1, double value2) {
        // BigDecimal.equals also compares scale, so 1.5 and 1.50 would differ; after both are set
        // to 16 places they are equal.
        return createBigDecimal(value1).equals(createBigDecimal(value2));
    }

    public static boolean equalBigDecimal(BigDecimal value1, double value2) {
        return createBigDecimal(value1).equals(createBigDecimal(value2));
    }

    public static boolean equalBigDecimal(double value1, BigDecimal value2) {
        return createBigDecimal(value1).equals(createBigDecimal(value2));
    }

    public static boolean equalBigDecimal(BigDecimal value1, BigDecimal value2) {
        return createBigDecimal(value1).equals(createBigDecimal(value2));
    }
}
