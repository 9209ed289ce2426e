package com.evmero.exchange.newstyle.bithumb.dto;

import java.util.Map;

import lombok.Data;

/**
 * Ticker of every coin, keyed by coin; the "date" entry is removed before parsing.
 */
@Data
public class TickerHolder {

  private Map<String, TickerInfo> data;
}
