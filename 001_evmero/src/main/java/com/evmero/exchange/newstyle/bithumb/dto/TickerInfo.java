/*
 * Holds one ticker snapshot that Gson deserializes, mapping each snake_case JSON key to a
 * BigDecimal field so prices and volumes keep exact decimal values. Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString, and any key absent from the JSON leaves its
 * field null.
 */
package com.evmero.exchange.newstyle.bithumb.dto;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class TickerInfo {

  @SerializedName("opening_price") private BigDecimal openingPrice;
  @SerializedName("closing_price") private BigDecimal closingPrice;
  @SerializedName("min_price") private BigDecimal minPrice;
  @SerializedName("max_price") private BigDecimal maxPrice;
  @SerializedName("units_traded") private BigDecimal unitsTraded;
  @SerializedName("acc_trade_value") private BigDecimal accTradeValue;
  @SerializedName("prev_closing_price") private BigDecimal prevClosingPrice;
  @SerializedName("units_traded_24H") private BigDecimal unitsTraded24H;
  @SerializedName("acc_trade_value_24H") private BigDecimal accTradeValue24H;
  /**
   * Gson matches on the key given here and not on the field name, so renaming the field leaves
   * deserialization unchanged.
   */
  @SerializedName("fluctate_24H") private BigDecimal fluctuate24H;
  @SerializedName("fluctate_rate_24H") private BigDecimal fluctuateRate24H;
}
