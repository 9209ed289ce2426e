/*
 * Keeps ticker, order book and candle feeds open over websockets and answers callers from shared
 * caches in PublicAPIClient (tickers, orderBookMapNew and the chart data action), not from socket
 * replies. Each return method first checks its listener: a closing or terminated one is closed and
 * reset, while an open one is reused, new markets are subscribed on it, and a ping is sent at most
 * every 10 seconds. The three public methods are synchronized on the instance, so session fields
 * and the market sets only change under that lock.
 */
package com.evmero.exchange.newstyle.ftx.ws;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.ftx.FtxAPI;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.log4j.Log4j2;

import static com.evmero.data.core.PublicAPIClient.getChartDataAction;
import static com.evmero.data.core.PublicAPIClient.orderBookMapNew;
import static com.evmero.data.core.PublicAPIClient.tickers;

/**
 * Websocket side of the FTX client: one ticker socket for every known market, one order book
 * socket and one trades socket that builds candles. FTX wants a ping at least every 15 seconds.
 */
@Log4j2
public class FtxWS {

    private final FtxWebSocketClientImpl client;
    /**
     * One session is added per ticker connect; closeAll closes and clears them all together.
     */
    private final List<Closeable> tickerSessions = new CopyOnWriteArrayList<>();
    private Closeable depthSession;
    private Closeable chartSession;
    /**
     * Markets already subscribed on the current depth socket; add returning true marks a new one,
     * and clearing on a dead socket makes the next connection start over.
     */
    private final Set<String> depthMarkets = new HashSet<>();
    private final Set<String> chartMarkets = new HashSet<>();

    public FtxWS(FtxAPI ftxAPI) {
        this.client = new FtxWebSocketClientImpl(ApiServiceGenerator.getSharedClientFtx(), ftxAPI);
    }

    public boolean isTickerConnectionOpen() {
        List<CommonWebSocketListener> listeners = client.getTickersListeners();
        // An empty listener list counts as closed, so the first call connects.
        return !listeners.isEmpty() && listeners.stream().noneMatch(l -> l.isClosing() || l.isConnectionTerminated());
    }

    public synchronized Map<String, Ticker> returnTicker() {
        if (!isTickerConnectionOpen()) {
            closeAll(tickerSessions);
            client.resetTickerListener();
            // Reconnects are attempted at most once every 5 seconds; between attempts the cached
            // tickers are returned as they are.
            if (LogUtil.cachedDelay("ftxTickerConDelay", 5)) {
                // Subscribes a copy of the ticker keys at this moment; markets added to the map
                // later are not in this subscription.
                Closeable session = client.onAllMarketTickersEvent(new HashSet<>(tickers.keySet()));
                // A failed connect throws, and no session is recorded.
                if (session == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
                tickerSessions.add(session);
            }
        } else if (LogUtil.cachedDelay("ftxTickerPing", 10)) {
            // Pinging every 10 seconds stays inside the 15-second limit.
            client.getTickersListeners().forEach(l -> client.ping(l.getWebSocket()));
        }
        // A feed silent for 30 seconds is closed; the next call reconnects.
        for (LocalDateTime update : client.getLastTickerUpdates().values()) {
            // A single market unheard for 30 seconds drops every ticker session; the next call
            // reconnects.
            if (update.isBefore(Util.getDateTime().minusSeconds(30))) {
                closeAll(tickerSessions);
                client.resetTickerListener();
                break;
            }
        }
        return tickers;
    }

    /**
     * The book was seeded over REST; the socket keeps it current. Until the socket has a book for
     * the market, the given empty book is returned.
     */
    public synchronized OrderBookItemHolder returnOrderBook(String currencyPair, OrderBookItemHolder emptyOrderBook) {
        CommonWebSocketListener listener = client.getDepthListener();
        // A dead depth socket is torn down and this pair's cached book removed, but this call does
        // not reconnect: it returns the empty book, and the next call finds a null listener and
        // opens a new socket.
        if (listener != null && (listener.isClosing() || listener.isConnectionTerminated())) {
            close(depthSession);
            client.setDepthListener(null);
            depthMarkets.clear();
            orderBookMapNew.remove(currencyPair);
            return emptyOrderBook;
        }
        if (listener == null) {
            // A new socket is opened for this first market at depth 100.
            depthSession = client.onDepthEvent(currencyPair, 100);
            depthMarkets.add(currencyPair);
        } else {
            if (depthMarkets.add(currencyPair)) {
                client.subDepthEvent(currencyPair, listener.getWebSocket());
            }
            if (LogUtil.cachedDelay("ftxDepthPing", 10)) {
                client.ping(listener.getWebSocket());
            }
        }
        // Until a book for this pair is cached, the caller's empty book comes back.
        return orderBookMapNew.getOrDefault(currencyPair, emptyOrderBook);
    }

    public synchronized List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        CommonWebSocketListener listener = client.getChartDataListener();
        // Unlike the order book, a dead chart socket is reset and then reconnected in the same
        // call, because listener is set to null.
        if (listener != null && (listener.isClosing() || listener.isConnectionTerminated())) {
            close(chartSession);
            client.resetChartListener();
            chartMarkets.clear();
            listener = null;
        }
        if (listener == null) {
            chartSession = client.onChartCandleStick(chartDataCache);
            chartMarkets.add(chartDataCache.currencyPair);
        } else {
            if (chartMarkets.add(chartDataCache.currencyPair)) {
                client.subKlineEvent(chartDataCache, listener.getWebSocket());
            }
            if (LogUtil.cachedDelay("ftxChartPing", 10)) {
                client.ping(listener.getWebSocket());
            }
        }
        // Cached candles for this cache key, or a new empty list when none are stored yet.
        return getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
    }

    private void closeAll(List<Closeable> sessions) {
        sessions.forEach(this::close);
        sessions.clear();
    }

    private void close(Closeable session) {
        // Close failures are swallowed so the reset that follows still runs.
        try {
            if (session != null) {
                session.close();
            }
        } catch (Exception ignored) {
        }
    }
}
