/*
 * Jackson-bound order book snapshot whose ask and bid levels arrive as lists of strings. Its
 * custom getters turn them into KucoinOrderBook objects.
 */
package com.evmero.exchange.oldstyle.kucoin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinOrderBookHolder {
  private long sequence;
  private List<List<String>> asks;
  private List<List<String>> bids;

  /**
   * This replaces the getter Lombok would generate. Each call builds a new list from entries 0 and
   * 1 of every level. A null asks list, or a level with fewer than two entries, throws. Any
   * entries after the second are dropped.
   */
  public List<KucoinOrderBook> getAsks() {
    List<KucoinOrderBook> convertedAsks = new ArrayList<>();
    for (List<String> ask : asks) {
      KucoinOrderBook kucoinOrderBook = new KucoinOrderBook(ask.get(0), ask.get(1));
      convertedAsks.add(kucoinOrderBook);
    }
    return convertedAsks;
  }

  /**
   * Bids are converted the same way as asks, and a null bids list throws in the same way.
   */
  public List<KucoinOrderBook> getBids() {
    List<KucoinOrderBook> convertedBids = new ArrayList<>();
    for (List<String> bid : bids) {
      KucoinOrderBook kucoinOrderBook = new KucoinOrderBook(bid.get(0), bid.get(1));
      convertedBids.add(kucoinOrderBook);
    }
    return convertedBids;
  }
}
