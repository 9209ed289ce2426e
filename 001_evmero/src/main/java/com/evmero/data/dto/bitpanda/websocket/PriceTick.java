/*
 * Jackson-bound price tick for one instrument, with last price, amount, best bid and best ask as
 * BigDecimal, and the time kept as a raw string. Unknown JSON fields are ignored.
 */
package com.evmero.data.dto.bitpanda.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceTick {
    @Getter @Setter private String  instrument_code;
    @Getter @Setter private BigDecimal price;
    @Getter @Setter private BigDecimal  amount;
    @Getter @Setter private BigDecimal best_bid;
    @Getter @Setter private BigDecimal best_ask;
    @Getter @Setter private String  time;

}
