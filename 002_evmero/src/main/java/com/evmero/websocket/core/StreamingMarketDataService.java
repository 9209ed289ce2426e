package com.evmero.websocket.core;

import com.evmero.exchange.core.dto.marketdata.OrderBook;
import com.evmero.exchange.core.dto.marketdata.Trade;

import io.reactivex.Observable;

/**
 * Streaming market data for one currency pair. Each call subscribes to a separate stream. Any
 * extra arguments are passed through for the implementation to interpret.
 */
public interface StreamingMarketDataService {

  /**
   * Subscribe to the orderbook stream
   *
   * @param currencyPair the currency pair
   * @param objects optional arguments
   * @return The stream of {@link OrderBook}.
   */
  Observable<OrderBook> getOrderBook(String currencyPair, Object... objects);

  /**
   * Subscribe to the trades stream
   *
   * @param currencyPair the currency pair
   * @param objects optional arguments
   * @return The stream of {@link Trade}.
   */
  Observable<Trade> getTrades(String currencyPair, Object... objects);
}
