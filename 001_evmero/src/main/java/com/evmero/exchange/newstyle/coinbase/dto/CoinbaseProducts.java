/*
 * Jackson-bound product settings, holding the id, minimum market funds, and the quote and base
 * increments; other fields are ignored.
 */
package com.evmero.exchange.newstyle.coinbase.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseProducts {
    private String id;
    private BigDecimal min_market_funds;
    private BigDecimal quote_increment;
    private BigDecimal base_increment;
}
