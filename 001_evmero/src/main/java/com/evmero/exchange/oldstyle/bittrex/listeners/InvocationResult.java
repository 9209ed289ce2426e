/*
 * Callback that receives a typed result through one completion call.
 */
package com.evmero.exchange.oldstyle.bittrex.listeners;

public interface InvocationResult<T> {
  void complete(final T data);
}
