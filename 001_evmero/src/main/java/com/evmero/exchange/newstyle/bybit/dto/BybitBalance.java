/*
 * One coin's balance figures, kept as strings exactly as received; Jackson skips any key not named
 * by a field.
 */
package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BybitBalance {
  private String coin;
  private String equity;
  private String walletBalance;
  private String free;
  private String locked;
  private String availableToWithdraw;
  private String totalPositionIM;
}
