package com.evmero.exchange.newstyle.bithumb.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Order book of every coin, keyed by coin; non-coin entries of "data" are removed before parsing.
 */
@Data
public class OrderBookHolder {

  private Map<String, OrderBookData> data;

  @Data
  public static class OrderBookData {
    private List<OrderBookEntry> bids;
    private List<OrderBookEntry> asks;
  }

  @Data
  public static class OrderBookEntry {
    private BigDecimal price;
    private BigDecimal quantity;
  }
}
