/*
 * Plain holder for ticker fields with Lombok accessors. Jackson skips unknown fields.
 */
package com.evmero.exchange.oldstyle.huobi.dto.marketdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/** The tick of a websocket market.$symbol.ticker push. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HuobiTicker {
    private BigDecimal amount;
    /**
     * count is primitive, so a missing value reads as 0.
     */
    private long count;
    private BigDecimal open;
    private BigDecimal close;
    private BigDecimal low;
    private BigDecimal high;
    private BigDecimal vol;
    private BigDecimal bid;
    private BigDecimal ask;
}
