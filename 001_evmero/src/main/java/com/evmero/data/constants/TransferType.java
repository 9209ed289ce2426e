package com.evmero.data.constants;

import lombok.Getter;

@Getter
public enum TransferType {
    /**
     * Code 0 is also what getEnum falls back to for any unmatched code.
     */
    UNKNOWN(0),
    FROM_SPOT(1), //1: transfer from spot account to futures account.
    FROM_FUTURES(2);//2: transfer from futures account to spot account.

    private int type;

    TransferType(int type) {
        this.type = type;
    }

    /**
     * Only 1 and 2 map to a direction. Zero, negatives and every other code give UNKNOWN.
     */
    public static TransferType getEnum(int value) {
        try {
            return switch (value) {
                case 1 -> FROM_SPOT;
                case 2 -> FROM_FUTURES;
                default -> UNKNOWN;
            };
        } catch (Exception ignore) {
            return UNKNOWN;
        }
    }
}
