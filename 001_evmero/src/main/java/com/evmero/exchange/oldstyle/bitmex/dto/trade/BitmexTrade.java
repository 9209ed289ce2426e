package com.evmero.exchange.oldstyle.bitmex.dto.trade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

import org.knowm.xchange.bitmex.dto.trade.BitmexSide;

/** A row of the trade table; timestamp is the ISO text Bitmex sends. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitmexTrade {
    private String timestamp;
    private String symbol;
    private BitmexSide side;
    private BigDecimal size;
    private BigDecimal price;
}
