package com.evmero.exchange.oldstyle.huobi.dto.marketdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

/** The tick of a websocket market.$symbol.kline.$period push; id is the candle's start in seconds. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HuobiWebSocketTicker {
    @JsonProperty("id")
    private long timeStamp;
    private BigDecimal amount;
    private BigDecimal open;
    private BigDecimal close;
    private BigDecimal low;
    private BigDecimal high;
    private BigDecimal vol;
}
