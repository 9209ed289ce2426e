/*
 * Single-method callback that receives each typed event, usable as a lambda.
 */
package com.evmero.exchange.oldstyle.bittrex.listeners;

@FunctionalInterface
public interface Listener<EventType> {
  void onEvent(final EventType message);
}
