/*
 * Jackson target for one order: ids, instrument, time as a raw String, side enum, type and status
 * strings, and BigDecimal prices and amounts.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {

    private String order_id;
    private String account_id;
    private String instrument_code;
    private String time;
    private BitpandaOrderSide side;
    private String type;
    private String status;
    private BigDecimal trigger_price;
    private BigDecimal price;
    private BigDecimal amount;
    private BigDecimal filled_amount;

}
