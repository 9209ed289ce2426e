/*
 * Plain Jackson-bound ticker snapshot for one symbol. Unknown properties are skipped, and Lombok
 * supplies the accessors.
 */
package com.evmero.exchange.oldstyle.kucoin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinTicker {
  private String symbol;
  private BigDecimal buy;
  private BigDecimal sell;
  private BigDecimal lastTradedPrice;
  private BigDecimal last;
  private long datetime;
  private BigDecimal changeRate;
  private BigDecimal changePrice;
  private BigDecimal high;
  private BigDecimal low;
  private BigDecimal vol;
  private BigDecimal volValue;
}
