/*
 * Ticker update for one instrument, with last price, percentage change and volume as exact
 * decimals. Unknown keys are ignored.
 */
package com.evmero.data.dto.bitpanda.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketTickerUpdateItem {
    @Getter @Setter private String instrument;
    @Getter @Setter private BigDecimal last_price;
    @Getter @Setter private BigDecimal price_change_percentage;
    @Getter @Setter private BigDecimal volume;
}
