package com.evmero.exchange.oldstyle.bitmex.dto.trade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/** A row of the position table; websocket updates carry only the changed fields. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitmexPosition {
    private Integer account;
    private String symbol;
    private String currency;
    private Boolean isOpen;
    private Boolean crossMargin;
    private BigDecimal leverage;
    private BigDecimal currentQty;
    private BigDecimal posMargin;
    private BigDecimal avgEntryPrice;
    private String openingTimestamp;
    private String timestamp;
}
