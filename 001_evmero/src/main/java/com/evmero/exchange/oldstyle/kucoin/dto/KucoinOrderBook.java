/*
 * One book level, built from two decimal strings; a malformed string throws NumberFormatException.
 */
package com.evmero.exchange.oldstyle.kucoin.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class KucoinOrderBook {
  private BigDecimal price;
  private BigDecimal amount;

  public KucoinOrderBook(String price, String amount) {
    this.price = new BigDecimal(price);
    this.amount = new BigDecimal(amount);
  }
}
