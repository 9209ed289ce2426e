/*
 * Immutable pair of a price change and its percentage, held in final public fields that are set
 * once and read directly.
 */
package com.evmero.data.dto.generic;

import java.io.Serializable;
import java.math.BigDecimal;

public class DailyInfo implements Serializable {

    public final BigDecimal priceChange;
    public final BigDecimal priceChangePercent;

    public DailyInfo(BigDecimal priceChange, BigDecimal priceChangePercent) {
        this.priceChange = priceChange;
        this.priceChangePercent = priceChangePercent;
    }
}
