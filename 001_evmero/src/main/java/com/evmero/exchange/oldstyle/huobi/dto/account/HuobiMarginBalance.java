/*
 * Holds a margin account balance read from JSON. The constructor maps the hyphenated keys
 * fl-price, fl-type and risk-rate to final fields and passes id, state, type and list to
 * HuobiBalance.
 */
package com.evmero.exchange.oldstyle.huobi.dto.account;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

import org.knowm.xchange.huobi.dto.account.HuobiBalanceRecord;

public class HuobiMarginBalance extends HuobiBalance {
    private final String symbol;
    private final BigDecimal flPrice;
    private final String flType;
    private final BigDecimal riskRate;

    /**
     * Each parameter carries a JsonProperty name, so Jackson can bind JSON keys to this
     * constructor's arguments.
     */
    public HuobiMarginBalance(@JsonProperty("id") long id,
                              @JsonProperty("state") String state,
                              @JsonProperty("type") String type,
                              @JsonProperty("list") List<HuobiBalanceRecord> list,
                              @JsonProperty("symbol") String symbol,
                              @JsonProperty("fl-price") BigDecimal flPrice,
                              @JsonProperty("fl-type") String flType,
                              @JsonProperty("risk-rate") BigDecimal riskRate) {
        super(id, state, type, list);
        this.symbol = symbol;
        this.flPrice = flPrice;
        this.flType = flType;
        this.riskRate = riskRate;
    }
}
