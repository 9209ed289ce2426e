/*
 * Jackson target for a single fill: order and trade ids, account, instrument, side, raw time
 * string, and BigDecimal amount and price.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trade {

    private String order_id;
    private String trade_id;
    private String account_id;
    private String instrument_code;
    private BitpandaOrderSide side;
    private String time;
    private BigDecimal amount;
    private BigDecimal price;

}
