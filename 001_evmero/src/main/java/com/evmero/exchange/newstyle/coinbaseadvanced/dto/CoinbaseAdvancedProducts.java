/*
 * One product's price, 24-hour volume, minimum sizes, increments and quote currency; the
 * snake_case names are what Jackson binds through the generated setters, so renaming a field stops
 * that key being read.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Field names match the JSON keys of a product.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseAdvancedProducts {
    /**
     * Compared with the pair name callers use when looking a product up.
     */
    private String product_id;
    private BigDecimal price;
    private BigDecimal volume_24h;
    private BigDecimal base_min_size;
    private BigDecimal quote_min_size;
    private BigDecimal base_increment;
    private BigDecimal quote_increment;
    private String quote_currency_id;
}
