/*
 * Turns Gson arrays of candles into a list of KucoinKline objects. Each candle must be a JSON
 * array of at least seven entries. Index 0 is read as a long and indexes 1 to 6 as BigDecimal,
 * passed to the KucoinKline constructor in that order. One constructor takes an array of such
 * arrays. The other takes a single candle array and yields a one-element list.
 */
package com.evmero.exchange.oldstyle.kucoin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinKlineHolder {
  List<KucoinKline> klines = new ArrayList<>();

  /**
   * Adds one kline per element, so an empty outer array leaves klines empty. An element that is
   * not an array, or that has fewer than seven entries, makes Gson throw partway through.
   */
  public KucoinKlineHolder(JsonArray jsonArray) {
    for (JsonElement jsonElement : jsonArray) {
      JsonArray klineArray = jsonElement.getAsJsonArray();
      KucoinKline kline =
          new KucoinKline(
              klineArray.get(0).getAsLong(),
              klineArray.get(1).getAsBigDecimal(),
              klineArray.get(2).getAsBigDecimal(),
              klineArray.get(3).getAsBigDecimal(),
              klineArray.get(4).getAsBigDecimal(),
              klineArray.get(5).getAsBigDecimal(),
              klineArray.get(6).getAsBigDecimal());
      klines.add(kline);
    }
  }

  /**
   * The websocket callback uses this form, because a candle message carries only one candle array.
   */
  public KucoinKlineHolder(JsonElement jsonElement) {
    JsonArray klineArray = jsonElement.getAsJsonArray();
    KucoinKline kline =
        new KucoinKline(
            klineArray.get(0).getAsLong(),
            klineArray.get(1).getAsBigDecimal(),
            klineArray.get(2).getAsBigDecimal(),
            klineArray.get(3).getAsBigDecimal(),
            klineArray.get(4).getAsBigDecimal(),
            klineArray.get(5).getAsBigDecimal(),
            klineArray.get(6).getAsBigDecimal());
    klines.add(kline);
  }
}
