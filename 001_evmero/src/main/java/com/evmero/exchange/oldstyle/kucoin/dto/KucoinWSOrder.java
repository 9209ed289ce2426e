package com.evmero.exchange.oldstyle.kucoin.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * The data of a private trade-orders websocket message.
 */
@Data
public class KucoinWSOrder {
  private String symbol;
  private String orderId;
  private String side;
  private String status;
  private long orderTime;
  private BigDecimal matchPrice;
  private BigDecimal matchSize;
  private BigDecimal remainSize;
}
