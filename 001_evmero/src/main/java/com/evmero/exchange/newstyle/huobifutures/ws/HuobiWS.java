/*
 * Keeps three exchange WebSocket streams (tickers, order-book depth, chart candles) open on demand
 * and answers callers from the shared caches in PublicAPIClient, which the callbacks in
 * HuobiWebsocketClientImpl fill. Each synchronized return method first checks that stream's
 * listener on the client. If the listener is null it opens a session, if the listener is closing
 * it closes the session and resets it, and if no message has arrived for too long it tears the
 * stream down so that a later call reopens it. The ticker and chart sessions and the stream sets
 * are static and shared by all instances, while the depth session and its reconnect cooldown
 * belong to each instance.
 */
package com.evmero.exchange.newstyle.huobifutures.ws;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.huobifutures.rest.HuobiFuturesPublicAPIClient;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class HuobiWS {

    /**
     * Keys of the form "pair:period:candles" already subscribed on the current chart socket. It is
     * cleared whenever a new chart socket is opened, so each later stream gets subscribed again on
     * that socket.
     */
    private static final Set<String> chartStreams = new HashSet<>();
    private static final Set<String> depthStreams = new HashSet<>();
    /**
     * Holds the pair only while a depth connection is being made; it is cleared right after the
     * attempt and again on teardown.
     */
    @Getter
    private static final Set<String> depthSymbols = new HashSet<>();
    @Getter
    private static Closeable tickerSession;
    private static Closeable chartSession;
    private final ApiWebSocketClient client;
    private Closeable depthSession;
    /**
     * Earliest time another depth connection may be tried. Each attempt pushes it 35 s ahead, and
     * its start value is the construction time, so the first call is never held back.
     */
    private LocalDateTime lastDepthConnection = Util.getDateTime();

    public HuobiWS(HuobiFuturesPublicAPIClient huobiPublicAPIClient) {
        client = new HuobiWebsocketClientImpl(ApiServiceGenerator.getSharedClient(), huobiPublicAPIClient);
    }

    public synchronized Map<String, Ticker> returnTicker() {
        final CommonWebSocketListener tickerListner = ((HuobiWebsocketClientImpl) client).getTickersListener();
        if (tickerListner == null) {
            // A reconnect is tried only when cachedDelay allows it for the "tickerConDelay" key.
            // Otherwise the call falls through and returns whatever is cached.
            if (LogUtil.cachedDelay("tickerConDelay", 5)) {
                try {
                    // Subscribes every symbol already in the shared ticker map. That map must be
                    // filled beforehand, because the ticker callback ignores symbols that are not
                    // in it.
                    tickerSession = client.onAllMarketTickersEvent(PublicAPIClient.tickers.keySet());
                } catch (Exception e) {
                    tickerSession = null;
                }
                // A thrown error and a null return both end up here. The client returns null when
                // a ticker listener already exists.
                if (tickerSession == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
            }
        } else if (tickerListner.isClosing()) {
            try {
                if (tickerSession != null) {
                    tickerSession.close();
                }
                ((HuobiWebsocketClientImpl) client).resetTickerListener();
            } catch (IOException ignore) {
            }
        }
        LocalDateTime tickerUpdate = ((HuobiWebsocketClientImpl) client).getLastTickerUpdate();
        // lastTickerUpdate is refreshed by pings and by ticker messages. For example, a last
        // update at t=0 and a call at t=11 s gives 0 before 1, so the stream is torn down.
        if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(10))) {
            try {
                if (tickerSession != null) {
                    tickerSession.close();
                }
            } catch (IOException e) {
            } finally {
                ((HuobiWebsocketClientImpl) client).resetTickerListener();
            }
        }
        // Returns the live shared map itself, which the ticker callback keeps writing into.
        return PublicAPIClient.tickers;
    }

    public synchronized OrderBookItemHolder returnOrderBook(String currencyPair, OrderBookItemHolder orderBookItemHolder) {
        try {
            final CommonWebSocketListener depthListner = ((HuobiWebsocketClientImpl) client).getDepthListener();
            if (depthListner == null) {
                // Within 35 s of the previous attempt, the cached book or the caller's default is
                // returned without reconnecting.
                if (lastDepthConnection.isAfter(Util.getDateTime())) {
                    return PublicAPIClient.orderBookMapNew.getOrDefault(currencyPair, orderBookItemHolder);
                }
                depthSymbols.clear();
                depthSymbols.add(currencyPair);
                // This pause holds the instance lock, so other synchronized calls on this object
                // wait for it.
                Thread.sleep(500);
                // Only this pair is subscribed on the new socket. Later calls for other pairs read
                // the cache while the listener exists.
                depthSession = client.onDepthEvent(currencyPair, 0);
                lastDepthConnection = Util.getDateTime().plusSeconds(35);
                depthSymbols.clear();
                if (depthSession == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
            }
            LocalDateTime depthUpdate = ((HuobiWebsocketClientImpl) client).getLastDepthUpdate();
            LocalDateTime currentTime = Util.getDateTime();

            // Tears down when the listener is closing or when no depth tick has arrived for 210 s.
            // Clearing every cached book keeps stale levels from being served until a new snapshot
            // arrives.
            if ((depthListner != null && depthListner.isClosing()) || (depthUpdate != null && depthUpdate.isBefore(currentTime.minusSeconds(210)))) {

                try {
                    if (depthSession != null) {
                        depthSession.close();
                    }
                } catch (Exception ignore) {
                } finally {
                    // set the listener to null so that it will be restarted
                    ((HuobiWebsocketClientImpl) client).resetDepthListener();
                    depthSymbols.clear();
                    PublicAPIClient.orderBookMapNew.clear();
                }

            }
        } catch (Exception e) {
            // Every failure, including the PTNoConnectionException above, is printed here, and the
            // caller still receives the cached book or the default.
            e.printStackTrace();
        }
        return PublicAPIClient.orderBookMapNew.getOrDefault(currencyPair, orderBookItemHolder);
    }

    public synchronized List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        CommonWebSocketListener chartListner = ((HuobiWebsocketClientImpl) client).getChartDataListener();
        // The stream key includes the candle count, so the same pair and period with a different
        // total counts as a separate subscription.
        final String stream = chartDataCache.currencyPair + ":" + chartDataCache.period + ":" + chartDataCache.getTotalCandles();
        if (chartListner == null) {
            chartStreams.clear();
            chartStreams.add(stream);
            // The opening message of the new socket already subscribes this cache, which is why
            // its key was recorded above.
            chartSession = client.onChartCandleStick(chartDataCache);
            if (chartSession == null) {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        } else if (chartListner.isClosing()) {
            try {
                if (chartSession != null) {
                    chartSession.close();
                }
                ((HuobiWebsocketClientImpl) client).resetChartListener();
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }
        }

        LocalDateTime chartUpdate = ((HuobiWebsocketClientImpl) client).getLastChartUpdate();
        // Charts are treated as stale after 30 s without any message, pings included.
        if (chartUpdate != null && chartUpdate.isBefore(Util.getDateTime().minusSeconds(30))) {
            try {
                if (chartSession != null) {
                    chartSession.close();
                }
                ((HuobiWebsocketClientImpl) client).resetChartListener();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        // The listener is read again because the reset steps above may have set it to null.
        chartListner = ((HuobiWebsocketClientImpl) client).getChartDataListener();
        if (!chartStreams.contains(stream) && chartListner != null) {
            // Adds a kline subscription for a new stream on the already open socket instead of
            // opening another one.
            client.subKlineEvent(chartDataCache, chartListner.getWebSocket());
            chartStreams.add(stream);
        }
        // Falls back to a new empty list when the chart cache holds nothing for this request.
        return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
    }
}
