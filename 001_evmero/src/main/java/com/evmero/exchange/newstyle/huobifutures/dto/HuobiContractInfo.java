package com.evmero.exchange.newstyle.huobifutures.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode and both constructors. The all-args constructor
 * follows field order, so reordering fields changes its signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HuobiContractInfo {
    private String symbol;

    // Contract code
    private String contract_code;

    // Contract size
    private BigDecimal contract_size;

    // The minimum order price change
    private BigDecimal price_tick;

    // Date of delivery
    private String delivery_time;

    // Date of contract creation
    private Long create_date;

    // Contract status
    private Integer contract_status;

    // Settlement date
    private Long settlement_date;

    // Contract margin mode
    private String support_margin_mode;
}
