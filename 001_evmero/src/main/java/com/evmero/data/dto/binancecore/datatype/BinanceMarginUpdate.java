/*
 * Result of a margin update: amount, type, and the reply's code and message.
 */
package com.evmero.data.dto.binancecore.datatype;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class BinanceMarginUpdate {

    private BigDecimal amount;
    private int code;
    private String msg;
    private int type;
}
