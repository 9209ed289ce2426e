/*
 * Numbers the four order states: open, partial, filled and cancelled.
 */
package com.evmero.exchange.oldstyle.bittrex.enums;

public enum OrderType {
  Open(0), Partial(1), Filled(2), Cancelled(3);

  private final int typeId;

  OrderType(int rideNumber) {
    this.typeId = rideNumber;
  }
}
