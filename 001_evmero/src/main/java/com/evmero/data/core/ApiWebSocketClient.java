/*
 * Defines one websocket client API for many exchanges. Every method other than close has a default
 * that does nothing or returns null or 0. Each implementation overrides only what its exchange
 * supports. Callers must therefore handle null returns: a client that does not override a
 * connection method yields no Closeable and no WSConnectionData. close is inherited from Closeable
 * without a default, so every implementation must provide it.
 */
package com.evmero.data.core;

import com.google.gson.JsonObject;
import com.evmero.WSConnectionData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Interval;
import com.evmero.exchange.newstyle.CommonWebSocketListener;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public interface ApiWebSocketClient extends Closeable {

    /**
     * Returns null unless overridden; the sub methods then take the listener this returns.
     */
    default CommonWebSocketListener openConnection(String url) {return null;}

    default void subTickers(CommonWebSocketListener commonListener, String currencyPair) {}

    default void subDepth(CommonWebSocketListener commonListener, String currencyPair) {}

    default void subKline(CommonWebSocketListener commonListener, String currencyPair) {}

    /**
     * Both connection openers return null by default, so callers must check before using the
     * result.
     */
    default WSConnectionData onOpenCandlestickConnection() {
        return null;
    }

    default WSConnectionData onOpenDepthConnection(String _market) {
        return null;
    }

    /**
     * Returns null by default, meaning no candlestick stream was opened for the cache entry.
     */
    default Closeable onChartCandleStick(ChartDataCache _chartDataCache) {
        return null;
    }

    /**
     * The six numbered variants take the same stream text and all return null unless an
     * implementation overrides them.
     */
    default Closeable onCandlestickEvent1(String _streams) {
        return null;
    }

    default Closeable onCandlestickEvent2(String _streams) {
        return null;
    }

    default Closeable onCandlestickEvent3(String _streams) {
        return null;
    }

    default Closeable onCandlestickEvent4(String _streams) {
        return null;
    }

    default Closeable onCandlestickEvent5(String _streams) {
        return null;
    }

    default Closeable onCandlestickEvent6(String _streams) {
        return null;
    }

    /**
     * Depth overloads for a single symbol or a set of markets, each with a depth limit; all return
     * null by default.
     */
    default Closeable onDepthEvent(String symbol, int limit) {return null;}

    default Closeable onDepthEvent(Set<String> markets, int limit) {
        return null;
    }

    default Closeable onDepthEvent2(Set<String> markets, int limit) {
        return null;
    }

    default Closeable onDepthEvent3(Set<String> markets, int limit) {
        return null;
    }

    /** Subscribes to candlestick updates on the given web socket. */
    default void subKlineEvent(final ChartDataCache chartDataCache, final WebSocket webSocket) {
    }

    /** Subscribes to candlestick updates on the given web socket. */
    default void subKlineEvent(final String stream, final WebSocket webSocket) {
    }

    /** Subscribes to candlestick updates on the given web socket. */
    default void subKlineEvent(final String market, final int id, final WebSocket webSocket) {
    }

    /** Subscribes to candlestick updates on the given web socket. */
    default void subKlineEvent(final String market, final String id, final WebSocket webSocket) {
    }

    /** Subscribes to depth updates on the given web socket. */
    default void subDepthEvent(final String market, final WebSocket webSocket) {
    }

    /** Subscribes to depth updates on the given web socket. */
    default void subDepthEvent(final String market, final int limit, final WebSocket webSocket) {
    }

    /**
     * Unsubscribe counterpart of subDepthEvent with the same market and limit arguments.
     */
    default void unsubDepthEvent(final String market, final int limit, final WebSocket webSocket) {
    }

    default void subTickerEvent(final String market, final String title, final WebSocket webSocket) {
    }

    default void unsubTickerEvent(final String market, final String title, final WebSocket webSocket) {
    }

    /**
     * Both ping overloads are no-ops by default, so a client that does not override them sends
     * nothing.
     */
    default void ping(WebSocket webSocket) {
    }

    default void ping(String title, WebSocket webSocket) {
    }

    default Closeable onAllMarketTickersEvent(Set<String> markets) {
        return null;
    }

    /**
     * BinanceWSConnectionData calls this for non-Binance clients; without an override its session
     * ends up null.
     */
    default Closeable createNewStreamWebSocket(String stream, WebSocketListener listener) {
        return null;
    }

    default Closeable createNewWebSocket(List<String> stream, WebSocketListener listener) {
        return null;
    }

    /**
     * Returns 0 by default, so callers dividing by or stepping with this value must handle a
     * client that has not overridden it.
     */
    default long getIntervalSeconds(Interval interval) {
        return 0;
    }

    /**
     * Takes a login payload and returns null by default.
     */
    default Closeable onPrivateEvent(JsonObject login) {
        return null;
    }
}
