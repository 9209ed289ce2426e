package com.evmero.exchange.oldstyle.kucoin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * An order (id) or a fill (orderId, tradeId) as Kucoin's REST API returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinOrder {
  private String id;
  private String orderId;
  private String symbol;
  private String type;
  private String side;
  private BigDecimal price;
  private BigDecimal size;
  private BigDecimal dealSize;
  private BigDecimal dealFunds;
  private BigDecimal fee;
  private String feeCurrency;
  private long createdAt;
}
