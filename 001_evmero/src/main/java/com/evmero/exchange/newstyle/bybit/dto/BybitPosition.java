/*
 * Holds one position record bound from JSON by Jackson, with Lombok generating accessors, equals,
 * hashCode and toString.
 */
package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unknown JSON properties are skipped rather than failing, and the no-argument constructor lets
 * Jackson create the object before setting fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@Data
public class BybitPosition {
  /**
   * Prices, amounts and times stay as strings for callers to parse; the int fields read as 0 when
   * absent.
   */
  private String symbol;
  private String leverage;
  private String avgPrice;
  private String liqPrice;
  private String riskLimitValue;
  private String takeProfit;
  private String positionValue;
  private String tpslMode;
  private int riskId;
  private String trailingStop;
  private String unrealisedPnl;
  private String markPrice;
  private String cumRealisedPnl;
  private String positionMM;
  private String createdTime;
  private int positionIdx;
  private String positionIM;
  private String updatedTime;
  private String side;
  private String bustPrice;
  private String size;
  private String positionStatus;
  private String stopLoss;
  private int tradeMode;
}
