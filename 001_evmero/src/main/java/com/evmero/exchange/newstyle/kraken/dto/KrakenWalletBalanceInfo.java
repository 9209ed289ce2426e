/*
 * Holds one wallet balance reply: account-wide totals and margin rates kept as strings, plus a
 * per-coin balance list. Lombok generates the accessors, and Jackson skips unknown fields.
 */
package com.evmero.exchange.newstyle.kraken.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KrakenWalletBalanceInfo {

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
  private List<KrakenBalance> coins;
}
