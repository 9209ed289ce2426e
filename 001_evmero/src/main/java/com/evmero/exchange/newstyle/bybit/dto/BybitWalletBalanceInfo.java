/*
 * Holds a wallet balance reply: account totals and margin rates kept as strings, plus per-coin
 * balances; Lombok generates the accessors and Jackson skips unknown JSON fields.
 */
package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BybitWalletBalanceInfo {
  private String totalEquity;
  private String accountIMRate;
  private String totalMarginBalance;
  private String totalInitialMargin;
  private String accountType;
  private String totalAvailableBalance;
  private String accountMMRate;
  private String totalPerpUPL;
  private String totalWalletBalance;
  private String totalMaintenanceMargin;

  /**
   * Gson fills this list from the JSON key "coin".
   */
  @SerializedName("coin")
  private List<BybitBalance> coins;
}
