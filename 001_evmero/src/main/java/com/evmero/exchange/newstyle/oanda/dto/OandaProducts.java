/*
 * Binds a product's id, minimum base size and increments from JSON; the snake_case fields match
 * the keys directly.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class OandaProducts {
    private String id;

    private BigDecimal base_min_size;
    private BigDecimal quote_increment;
    private BigDecimal base_increment;
}
