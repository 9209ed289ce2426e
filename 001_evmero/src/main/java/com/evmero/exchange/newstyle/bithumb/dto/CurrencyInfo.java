package com.evmero.exchange.newstyle.bithumb.dto;

import lombok.Data;

/**
 * One currency's total_, in_use_ and available_ balance fields, kept as received.
 */
@Data
public class CurrencyInfo {

  private String total;
  private String inUse;
  private String available;
}
