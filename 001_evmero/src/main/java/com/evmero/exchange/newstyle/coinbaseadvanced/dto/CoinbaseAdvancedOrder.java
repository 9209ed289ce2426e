package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * An order or a fill; field names match the JSON keys.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseAdvancedOrder {
    private String id;
    private String order_id;
    private String product_id;
    private String side;
    private BigDecimal price;
    private BigDecimal size;
    private BigDecimal filled_size;
    private BigDecimal executed_value;
    private String created_at;
}
