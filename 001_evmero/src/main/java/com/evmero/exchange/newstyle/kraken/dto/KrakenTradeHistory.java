/*
 * Jackson-mapped trade record. It keeps the order id, pair, time, side, price, volume and fee, and
 * ignores every other field.
 */
package com.evmero.exchange.newstyle.kraken.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KrakenTradeHistory {
    private String ordertxid;
    private String pair;
    private BigDecimal time;
    private String type;
    private BigDecimal price;
    private BigDecimal vol;
    private BigDecimal fee;
}
