/*
 * Immutable price and amount precision of one currency pair, as built by ExchangeMetaData.
 */
package com.evmero.data.core.dto.meta;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CurrencyPairMetaData {
    private final int pricePrecision;
    private final int amountPrecision;
}
