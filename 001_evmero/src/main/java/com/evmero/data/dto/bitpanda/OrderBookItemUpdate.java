/*
 * A changed order book level with side, price and amount. Jackson ignores other keys.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderBookItemUpdate {

    /**
     * BUY or SELL; the feed names it "side".
     */
    @JsonAlias("side")
    private String type;
    private BigDecimal price;
    private BigDecimal amount;

}
