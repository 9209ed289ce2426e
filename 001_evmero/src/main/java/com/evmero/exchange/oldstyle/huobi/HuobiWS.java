/*
 * Keeps websocket subscriptions for tickers, candlestick charts and order-book depth alive and
 * returns the data they feed, taken from the public client's maps or the chart-data cache. Each
 * public method is synchronized and meant to be polled. On each call it checks whether its
 * listeners are missing, stale, closing or failed. It then reopens or resubscribes and returns
 * whatever is cached at that moment, without waiting for fresh data. Reconnects are throttled
 * through lastConnectionAttempt, and the client is cast to HuobiApiWebSocketClientImpl throughout
 * to reach its listener and timestamp state.
 */
package com.evmero.exchange.oldstyle.huobi;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.oldstyle.huobi.dto.HuobiWSConnectionData;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiDepth;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiTickersData;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class HuobiWS {

    /**
     * Filled with a lower-cased pair and the interval from getSupportedInterval, giving for
     * example market.btcusdt.kline.<interval>.
     */
    public static final String MARKET_KLINE_TOPIC = "market.%s.kline.%s";
    /**
     * returnOrderbook always passes step 0, so btcusdt becomes market.btcusdt.depth.step0.
     */
    public static final String MARKET_DEPTH_TOPIC = "market.%s.depth.step%d";

    @Getter
    private ApiWebSocketClient client;
    private static Closeable depthSession;
    /**
     * Static, so every instance shares one chart session; returnChartData closes it when the
     * listener is closing or stale.
     */
    private static Closeable chartSession;
    /**
     * Kline topics already subscribed on the current chart session; cleared whenever a new chart
     * session is opened.
     */
    private static final Set<String> chartStreams = new HashSet<>();
    private static final Set<String> depthStreams = new HashSet<>();
    /**
     * The "ticker" and "chartdata" keys hold the time of the last attempt and are checked against
     * a one-minute window. The "orderbook" key holds a time five seconds in the future, used as a
     * not-before mark.
     */
    private Map<String, LocalDateTime> lastConnectionAttempt = new ConcurrentHashMap<>();
    /**
     * One entry per depth connection, each mapping its subscribed topics to a timestamp.
     */
    private final List<HuobiWSConnectionData> connectionDataList = new ArrayList<>();
    private HuobiPublicAPIClient huobiPublicAPIClient;

    public HuobiWS(HuobiPublicAPIClient publicAPIClient) {
        HuobiApiClientFactory factory = HuobiApiClientFactory.newInstance();
        this.client = factory.newWebSocketClient(publicAPIClient, false);
        this.huobiPublicAPIClient = publicAPIClient;
    }

    /**
     * Only manages connections; the returned map always comes from
     * huobiPublicAPIClient.getTickers(), and tickersMap supplies the names to subscribe when no
     * ticker listener exists.
     */
    public synchronized Map<String, HuobiTickersData> returnTicker(Map<String, HuobiTickersData> tickersMap) {
        // A copy, so that listeners removed from the client's list in the loop below do not
        // disturb iteration. Because it is taken first, a call that has just created connections
        // skips the health loop.
        List<HuobiApiWebSocketListener> tickersListeners = new ArrayList<>(((HuobiApiWebSocketClientImpl) client).getTickersListeners());
        if (tickersListeners.size() == 0) {
            LocalDateTime lastAttempt = lastConnectionAttempt.get("ticker");
            // After an attempt within the last minute, the cached tickers are returned without
            // reconnecting.
            if (lastAttempt != null && lastAttempt.isAfter(Util.getDateTime().minusMinutes(1))) {
                LogUtil.cachedInfoLog("tickerrecon", "TK Returning cache, will reconnect in a minute", 60, log);
                return huobiPublicAPIClient.getTickers();
            }
            // Failures are swallowed here. When creation throws, the "ticker" attempt time is not
            // recorded, so the next call tries again at once.
            try {
                createTickerConnections(tickersMap);
            } catch (Exception c) {
            }
        }
        if (tickersListeners.size() > 0) {
            for (HuobiApiWebSocketListener l : tickersListeners) {
                boolean restartTicker = false;
                LocalDateTime tickerUpdate = ((HuobiApiWebSocketClientImpl) client).getLastTickerUpdateMap().get(l.getName());
                // A listener whose last update is over 15 seconds old is restarted. A listener
                // that has never updated (null) is left alone.
                if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(15))) {
                    log.info("Closing ticker connection {} because update", l.getName());
                    restartTicker = true;
                }
                if (l.isPingClose()) {
                    log.info("Closing ticker connection {} because of ping", l.getName());
                    restartTicker = true;
                }
                if (l.isFailure()) {
                    log.info("Closing ticker connection {} because of failure", l.getName());
                    restartTicker = true;
                }
                if (restartTicker) {
                    // Read before closing, so that the replacement session subscribes the same
                    // ticker set.
                    Set<String> subTickers = ((HuobiApiWebSocketClientImpl) client).getTickerSubscriptions().get(l.getName());
                    try {
                        l.getCloseable().close();
                    } catch (Exception e) {
                    }
                    // The new session is opened before the old listener is removed. If opening
                    // fails, the exception leaves the old listener in the list and the next call
                    // retries it.
                    Closeable session = client.onAllMarketTickersEvent(subTickers);
                    if (session == null) {
                        log.error("We were not able to create a websocket session");
                        throw new PTNoConnectionException(Strings.getConnectionError());
                    }
                    ((HuobiApiWebSocketClientImpl) client).getTickersListeners().remove(l);
                    ((HuobiApiWebSocketClientImpl) client).getLastTickerUpdateMap().remove(l.getName());
                }
            }
        }
        return huobiPublicAPIClient.getTickers();
    }

    /**
     * Returns the cached chart list for chartDataCache, or an empty CopyOnWriteArrayList when
     * there is none.
     */
    public synchronized List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            String stream = String.format(MARKET_KLINE_TOPIC, chartDataCache.currencyPair.toLowerCase(), HuobiPublicAPIClient.getSupportedInterval(chartDataCache.period));

            HuobiApiWebSocketListener chartDataListener = ((HuobiApiWebSocketClientImpl) client).getChartDataListener();
            // No listener means no live chart session; a new one is opened unless an attempt
            // happened within the last minute.
            if (chartDataListener == null) {
                LocalDateTime lastAttempt = lastConnectionAttempt.get("chartdata");
                if (lastAttempt != null && lastAttempt.isAfter(Util.getDateTime().minusMinutes(1))) {
                    LogUtil.cachedInfoLog("chartrecon", "CD Returning cache, will reconnect in a minute", 60, log);
                    return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
                }
                // A fresh session carries only the requested topic, so earlier records are
                // dropped.
                chartStreams.clear();
                chartStreams.add(stream);
                // Replaces the static session field, which the later close calls act on.
                chartSession = client.onCandlestickEvent1(stream);
                if (chartSession == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
                ((HuobiApiWebSocketClientImpl) client).setLastChartUpdate(null);
                // The null last update set just before means the 20-second staleness check stays
                // off until the first kline arrives.
                lastConnectionAttempt.put("chartdata", Util.getDateTime());
            } else if (chartDataListener.isClosing()) {
                try {
                    ((HuobiApiWebSocketClientImpl) client).resetChartDataListener();
                    chartSession.close();
                } catch (IOException ignore) {
                }
            }

            LocalDateTime chartUpdate = ((HuobiApiWebSocketClientImpl) client).getLastChartUpdate();
            // Twenty seconds without a kline update forces a close and reset, handled like a
            // closing listener on the next call.
            if (chartUpdate != null && chartUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
                try {
                    chartSession.close();
                    ((HuobiApiWebSocketClientImpl) client).resetChartDataListener();
                } catch (IOException ignore) {
                }
            }
            // Re-read because the steps above may have reset it. Other topics are added to the
            // existing socket instead of opening a new session.
            chartDataListener = ((HuobiApiWebSocketClientImpl) client).getChartDataListener();
            if (!chartStreams.contains(stream) && chartDataListener != null) {
                client.subKlineEvent(stream, chartDataListener.getWebSocket());
                chartStreams.add(stream);
            }

            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        } catch (PTHandledException | PTNoConnectionException e) {
            // Connection errors reach the caller; any other throwable is logged and the cache is
            // returned.
            throw e;
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }

    /**
     * Makes sure currencyPair's depth topic is subscribed on some connection, then returns the
     * book held in the public client's map, which is null until one arrives.
     */
    public synchronized HuobiDepth returnOrderbook(String currencyPair) throws InterruptedException {
        try {
            String stream = String.format(MARKET_DEPTH_TOPIC, currencyPair.toLowerCase(Locale.ROOT), 0);

            // Entries without a listener are dropped, so the later loops can call the listener
            // without a null check.
            connectionDataList.removeIf(e -> e.getWebsocketListener() == null);
            // Total topics divided by 200 with integer division; for example 450 topics give 2, so
            // 3 connections are required.
            long divided = connectionDataList.stream()
                    .filter(e -> e.getWebsocketListener() != null)
                    .mapToInt(e -> e.getSubscriptionNames().size())
                    .sum() / 200;
            int totalRequiredConnections = Math.round(divided) + 1;
            if (totalRequiredConnections > connectionDataList.size()) {
                // The default of one minute ago lets the first open proceed. After each open the
                // key is five seconds ahead, and until then the cached book is returned.
                if (lastConnectionAttempt.getOrDefault("orderbook", Util.getDateTime().minusMinutes(1)).isAfter(Util.getDateTime())) {
                    return huobiPublicAPIClient.getOrderBookMap().get(currencyPair);
                }
                HuobiWSConnectionData connectionData = (HuobiWSConnectionData) client.onOpenDepthConnection(currencyPair);
                if (connectionData.getSession() == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
                // At most one new connection is added per call.
                connectionDataList.add(connectionData);
                lastConnectionAttempt.put("orderbook", Util.getDateTime().plusSeconds(5));
            }

            boolean resetChartDataMap = false;
            // Closing listeners are reset. Connections where a subscription was attempted are also
            // reset once depth updates are more than 60 seconds old.
            for (HuobiWSConnectionData connectionData : connectionDataList) {
                if (connectionData.getWebsocketListener().isClosing()) {
                    connectionData.resetData();
                    resetChartDataMap = true;
                }
                if (!connectionData.isSubscriptionAttempted()) {
                    continue;
                }
                LocalDateTime lastDepthUpdate = connectionData.getLastUpdate();
                if (lastDepthUpdate != null && lastDepthUpdate.isBefore(Util.getDateTime().minusSeconds(60))) {
                    try {
                        if (connectionData.getSession() != null) {
                            log.info("Closing depth connection. Last update: {}", lastDepthUpdate);
                            connectionData.getSession().close();
                        }
                    } catch (Exception de) {
                        log.error("depth2 error", de);
                    } finally {
                        // Runs even when close throws, so the entry is always reset.
                        connectionData.resetData();
                        resetChartDataMap = true;
                    }
                }
            }

            boolean alreadySubscribed = false;
            // A topic updated within the last minute counts as subscribed. Older entries are
            // removed so that the topic is subscribed again below.
            for (HuobiWSConnectionData connectionData : connectionDataList) {
                LocalDateTime lastUpdated = connectionData.getSubscriptionNames().get(stream);
                if (lastUpdated == null) {
                    continue;
                }
                if (lastUpdated.isAfter(Util.getDateTime().minusMinutes(1))) {
                    alreadySubscribed = true;
                    break;
                }
                connectionData.getSubscriptionNames().remove(stream);
            }

            // Picks the first ready connection with fewer than 300 topics. This cap is higher than
            // the 200 per connection used when sizing.
            HuobiWSConnectionData connectionData = connectionDataList.stream()
                    .filter(e -> e.getSubscriptionNames().size() < 300)
                    .filter(e -> e.getWebsocketListener() != null)
                    .filter(e -> e.getWebsocketListener().isReady())
                    .findFirst().orElse(null);

            if (!alreadySubscribed && connectionData != null) {
                client.subDepthEvent(stream, connectionData.getWebsocketListener().getWebSocket());
                // Stored 30 seconds in the past, so unless its time moves forward it counts as
                // subscribed for about 30 seconds before being resubscribed.
                connectionData.getSubscriptionNames().put(stream, Util.getDateTime().minusSeconds(30));
                connectionData.setSubscriptionAttempted(true);
                // A 100 ms pause after subscribing, before the connection is pinged.
                Thread.sleep(100);
                connectionData.ping();
            }
        } catch (Exception e) {
            throw e;
        }
        return huobiPublicAPIClient.getOrderBookMap().get(currencyPair);
    }

    /**
     * The body runs only when LogUtil.cachedDelay allows it under key tickerConDelay. Any existing
     * ticker listeners are reset first.
     */
    private void createTickerConnections(Map<String, HuobiTickersData> tickersMap) {
        if (LogUtil.cachedDelay("tickerConDelay", 10)) {
            log.info("Creating ticker connections");
            ((HuobiApiWebSocketClientImpl) client).resetTickerListener();
            // Splits the ticker names into groups of 200. For example, 450 names become groups 0,
            // 1 and 2 of 200, 200 and 50.
            int chunkIndex = 0;
            Map<Integer, List<String>> chunks = new HashMap<>();
            for (String tickerName : tickersMap.keySet()) {
                chunks.computeIfAbsent(chunkIndex, k -> new ArrayList<>());
                if (chunks.getOrDefault(chunkIndex, Collections.emptyList())
                        .size() >= 200) {
                    chunkIndex++;
                    chunks.put(chunkIndex, new ArrayList<>());
                }
                chunks.get(chunkIndex).add(tickerName);
            }

            // Opens one session per group with a 500 ms pause between them. If one open fails,
            // every ticker connection is closed and the method throws.
            for (int i : chunks.keySet()) {
                List<String> tickers = chunks.get(i);
                Closeable session = client.onAllMarketTickersEvent(new HashSet<>(tickers));
                if (session == null) {
                    log.error("We were not able to create a websocket session");
                    tryToCloseAllTickerConnections();
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Recorded even when the delay guard skipped creation, which starts the one-minute
        // throttle in returnTicker.
        lastConnectionAttempt.put("ticker", Util.getDateTime());
    }

    /**
     * Closes each listener's session and ignores close errors. It then waits five seconds before
     * clearing the client's listener registry.
     */
    private void tryToCloseAllTickerConnections() {
        log.info("Closing all ticker connections");
        List<HuobiApiWebSocketListener> tickersListeners = ((HuobiApiWebSocketClientImpl) client).getTickersListeners();
        for (HuobiApiWebSocketListener l : tickersListeners) {
            try {
                l.getCloseable().close();
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {
        }
        ((HuobiApiWebSocketClientImpl) client).resetTickerListener();
    }
}
