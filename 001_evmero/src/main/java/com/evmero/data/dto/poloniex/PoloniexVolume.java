/*
 * Serializable pair of parsed volume figures, kept together with the text they came from.
 */
package com.evmero.data.dto.poloniex;

import java.io.Serializable;
import java.math.BigDecimal;

public class PoloniexVolume implements Serializable {
    public final BigDecimal baseVolume;
    public final BigDecimal currencyVolume;
    public final String rawData;

    public PoloniexVolume(BigDecimal baseVolume, BigDecimal currencyVolume, String rawData) {

        this.baseVolume = baseVolume;
        this.currencyVolume = currencyVolume;
        this.rawData = rawData;
    }

    /**
     * Prints the stored original text rather than the parsed figures, so a null rawData gives
     * null.
     */
    @Override
    public String toString() {
        return rawData;
    }
}
