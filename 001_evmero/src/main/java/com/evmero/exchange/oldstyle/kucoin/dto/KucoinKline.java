package com.evmero.exchange.oldstyle.kucoin.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One candle in Kucoin's array order: time (seconds), open, close, high, low, volume (in the base
 * coin) and turnover (in the quote currency), the latter kept as baseVolume.
 */
@AllArgsConstructor
@Data
public class KucoinKline {
  private long time;
  private BigDecimal open;
  private BigDecimal close;
  private BigDecimal high;
  private BigDecimal low;
  private BigDecimal volume;
  private BigDecimal baseVolume;
}
