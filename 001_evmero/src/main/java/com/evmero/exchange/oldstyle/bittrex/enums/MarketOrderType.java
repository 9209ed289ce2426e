/*
 * Numbers the three order-book delta actions: add, remove and update.
 */
package com.evmero.exchange.oldstyle.bittrex.enums;

public enum MarketOrderType {
  ADD(0), REMOVE(1), UPDATE(2);

  private final int value;

  MarketOrderType(int newType) {
    value = newType;
  }

}
