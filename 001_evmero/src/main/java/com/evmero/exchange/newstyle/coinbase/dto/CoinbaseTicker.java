/*
 * Jackson-bound ticker snapshot for one product: last price and trade size, best bid and ask, and
 * 24-hour open, low, high and volume, with time kept as text; unknown JSON fields are ignored.
 */
package com.evmero.exchange.newstyle.coinbase.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseTicker {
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
