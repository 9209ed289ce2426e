package com.evmero.exchange.oldstyle.bitmex.dto.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/** A row of the instrument table (REST /instrument and the websocket instrument feed). */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitmexTicker {
    private String symbol;
    private BigDecimal lastPrice;
    private BigDecimal askPrice;
    private BigDecimal bidPrice;
    private BigDecimal lastChangePcnt;
    private BigDecimal volume24h;
    private BigDecimal turnover24h;
    private BigDecimal fundingRate;
    private BigDecimal lotSize;
    private String expiry;
}
