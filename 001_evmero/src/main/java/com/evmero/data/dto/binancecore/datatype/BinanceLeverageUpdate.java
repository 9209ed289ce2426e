/*
 * Plain data holder for a leverage change; Lombok generates accessors, equals, hashCode and
 * toString.
 */
package com.evmero.data.dto.binancecore.datatype;

import lombok.Data;

@Data
public class BinanceLeverageUpdate {

    private int accountId;
    private String symbol;
    private int leverage;
    private String maxNotionalValue;

}
