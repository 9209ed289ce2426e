/*
 * Holds one product's ticker snapshot, filled by Jackson through Lombok accessors. Any JSON keys
 * without a matching field are skipped.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A 24 hour ticker snapshot for a product.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseAdvancedTicker {
    /**
     * Snake-case field names match the JSON keys directly, so no renaming annotations are needed.
     */
    private String product_id;
    private BigDecimal price;
    private BigDecimal open_24h;
    private BigDecimal low_24h;
    private BigDecimal high_24h;
    private BigDecimal volume_24h;
    private BigDecimal best_bid;
    private BigDecimal best_ask;
    private BigDecimal last_size;
    /**
     * Kept as the raw string and not parsed into a date type.
     */
    private String time;
}
