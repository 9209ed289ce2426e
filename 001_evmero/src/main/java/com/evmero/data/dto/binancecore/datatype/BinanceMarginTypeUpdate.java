/*
 * Result of a margin type update: a status code and a message.
 */
package com.evmero.data.dto.binancecore.datatype;

import lombok.Data;

@Data
public class BinanceMarginTypeUpdate {

    private int code;
    private String msg;
}
