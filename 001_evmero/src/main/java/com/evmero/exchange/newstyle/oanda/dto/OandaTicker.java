/*
 * Holds one ticker snapshot for a product as Jackson binds it, with prices and 24-hour figures as
 * BigDecimal, the time kept as a string, and unknown JSON fields ignored.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaTicker {
    private String product_id;
    private BigDecimal price;
    private BigDecimal open_24h;
    private BigDecimal low_24h;
    private BigDecimal high_24h;
    private BigDecimal volume_24h;
    private BigDecimal best_bid;
    private BigDecimal best_ask;
    private BigDecimal last_size;
    private String time;
}
