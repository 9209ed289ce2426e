/*
 * Margin adjustment direction with an int code. getEnum maps 1 to ADD and 2 to REDUCE; any other
 * code, including 0 and negatives, maps to UNKNOWN.
 */
package com.evmero.data.constants;

import lombok.Getter;

@Getter
public enum UpdateMarginType {
    UNKNOWN(0),
    ADD(1),
    REDUCE(2);

    private int type;

    UpdateMarginType(int type) {
        this.type = type;
    }

    public static UpdateMarginType getEnum(int value) {
        try {
            return switch (value) {
                case 1 -> ADD;
                case 2 -> REDUCE;
                default -> UNKNOWN;
            };
        } catch (Exception ignore) {
            return UNKNOWN;
        }
    }
}
