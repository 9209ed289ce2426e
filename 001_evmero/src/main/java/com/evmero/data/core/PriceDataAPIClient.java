package com.evmero.data.core;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;

import java.util.List;
import java.util.Map;

/**
 * Public Api. Endpoints that do not require authentication.
 */
public interface PriceDataAPIClient {
    /**
     * Returns ticker for all markets
     */
    Map<String, Ticker> returnTicker() throws Exception;

    /**
     * Returns a relevant chunk of the order book for a specific symbol (currency pair, market, ...)
     */
    OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception;

    /**
     * Returns 24h volume from exchange
     */
    Map<String, Volume> return24hVolume(String currencyPair) throws Exception;

    /**
     * Returns candlestick data from exchange
     *
     * @param startDateTime timestamp in seconds (unix timestamp)
     * @param endDateTime   timestamp in seconds (unix timestamp)
     */
    List<ChartData> returnChartData(String currencyPair, Long interval, Long startDateTime, Long endDateTime, int totalCandles, boolean ignoreWebsocket) throws Exception;

    /**
     * Returns all trading rules and symbol information of current exchange
     */
    ExchangeInfoHolder getExchangeInfo() throws Exception;

    /**
     * Sets all symbols available on the exchange; returns them in a key value pair
     *
     * @return returns symbol, symbol
     * @throws Exception is thrown when an error occurs
     */
    Map<String, String> getAvailableMarkets() throws Exception;

    /**
     * Returns the pair separator
     */
    String getPairSeparator();


    String getDefaultFiatPair();

    boolean hasMarketOrderSupport();

    /**
     * Subscribe to channel
     */
    default void subscribe(String currencyPair, String event) {
    }

    /**
     * Close all connections
     */
    default void close() {
    }

    /**
     * Wait for socket connect
     */
    default boolean isReadyToGo() {
        // Clients without a socket to wait for report ready at once, so callers polling this never
        // block on them.
        return true;
    }

    /**
     * Resolves currency pairs
     */
    default String resolveCurrencyPair(String currency, String market) throws Exception {
        // The pair separator is a template: "%c" becomes the currency and "%b" the market, as
        // literal text, not regex. Example: "%c-%b" with BTC and USDT gives "BTC-USDT".
        return getPairSeparator()
                .replace("%c", currency)
                .replace("%b", market);
    }

    /**
     * returns if the pairs should be resolved or if they're already in the correct format
     */
    default boolean usesNativePairSymbols(){
        // False by default, so pairs go through resolveCurrencyPair unless a client reports its
        // symbols are already in exchange format.
        return false;
    };

    /**
     * Reestablish connection to feeds.
     */
    default void reconnect() throws Exception {
    }
}
