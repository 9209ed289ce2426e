/*
 * Best bid and ask prices and quantities for one symbol, as plain data.
 */
package com.evmero.data.dto.binancecore.datatype;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class BinanceTicker {

    public String symbol;
    public BigDecimal bidPrice;
    public BigDecimal bidQty;
    public BigDecimal askPrice;
    public BigDecimal askQty;
}
