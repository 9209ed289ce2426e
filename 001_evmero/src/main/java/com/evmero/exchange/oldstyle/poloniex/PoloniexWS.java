/*
 * Keeps Poloniex ticker and candle websocket subscriptions alive and returns whatever ticker or
 * candle data the shared PublicAPIClient cache holds. returnTicker opens one ticker session when
 * no listener exists, tears every session down when a listener is closing, and otherwise pings the
 * listeners. returnChartData keeps a pool of candle connections of up to 200 subscriptions each,
 * opening new ones no more often than every 65 seconds. It drops connections that have been silent
 * for 30 seconds and subscribes each new stream on the first ready connection. Both public methods
 * are synchronized on the instance, but tickerSessions is static and so shared by every instance.
 */
package com.evmero.exchange.oldstyle.poloniex;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.WebSocket;

import org.apache.commons.lang3.RandomUtils;

@Log4j2
public class PoloniexWS {

    /**
     * Both public methods cast this to PoloniexApiWebSocketClientImpl, so the factory must return
     * that implementation.
     */
    private ApiWebSocketClient client;

    @Getter
    private static List<Closeable> tickerSessions = new CopyOnWriteArrayList<>();
    /**
     * Earliest time the next connection attempt is allowed. Starting at construction time lets the
     * first call connect at once.
     */
    private LocalDateTime lastTickerConnection = Util.getDateTime();
    private LocalDateTime lastCandleConnection = Util.getDateTime();
    /**
     * Candle connections. Entries whose listener was nulled by resetData are removed at the start
     * of the next returnChartData call.
     */
    private final List<PoloniexWSConnectionData> connectionDataList = new ArrayList<>();

    public PoloniexWS(PoloniexPublicAPIClient PoloniexPublicAPIClient) {
        PoloniexApiClientFactory factory = PoloniexApiClientFactory.newInstance();
        this.client = factory.newWebSocketClient(PoloniexPublicAPIClient);
    }

    public synchronized Map<String, Ticker> returnTicker() {
        List<CommonWebSocketListener> tickerListeners = ((PoloniexApiWebSocketClientImpl) client).getTickersListeners();

        if (tickerListeners.size() == 0) {

            // Connection attempts are throttled: for 25 seconds after an attempt, the cache is
            // returned as is.
            if (lastTickerConnection.isAfter(Util.getDateTime())) return PublicAPIClient.tickers;

            // Nothing is connected while the ticker cache is still empty.
            if (PublicAPIClient.tickers.isEmpty()) return PublicAPIClient.tickers;

            Closeable tickerSession = client.onAllMarketTickersEvent(Collections.emptySet());

            if (tickerSession == null) throw new PTNoConnectionException(Strings.getConnectionError());

            tickerSessions.add(tickerSession);

            // Give the socket a moment to open, then subscribe on the first listener
            try {
                // Sleeps while holding the instance lock, so concurrent callers wait at least a
                // second.
                Thread.sleep(1000);
                if (((PoloniexApiWebSocketClientImpl) client).getTickersListeners().size() > 0) {
                    WebSocket webSocket = ((PoloniexApiWebSocketClientImpl) client).getTickersListeners().get(0).getWebSocket();
                    ((PoloniexApiWebSocketClientImpl) client).subscribeTicker(webSocket);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            // Set even when no listener appeared, so a failed subscribe is retried only after 25
            // seconds.
            lastTickerConnection = Util.getDateTime().plusSeconds(25);

        } else if (tickerListeners.stream().anyMatch(CommonWebSocketListener::isClosing)) {
            try {
                tickerSessions.forEach(closeable -> {
                    try {
                        // Close failures are ignored so that every remaining session still gets
                        // closed.
                        closeable.close();
                    } catch (IOException ignored) {
                    }
                });
                tickerSessions.clear();
                ((PoloniexApiWebSocketClientImpl) client).resetTickerListener();
                // Shares the "tickerConDelay" key with manageDepthConnection, so this call also
                // affects when that method next opens sessions.
                LogUtil.cachedDelay("tickerConDelay", 180);
                if (PublicAPIClient.testing) log.error("The connection is closing");
            } catch (Exception e) {
                if (PublicAPIClient.testing) log.error(e.getMessage());
            }

        } else {
            // Every listener is pinged together, only when cachedDelay for "tickerping" with 10
            // allows it.
            if (LogUtil.cachedDelay("tickerping", 10)) {
                tickerListeners.forEach(listener -> client.ping("ticker", listener.getWebSocket()));
            }
        }

        return PublicAPIClient.tickers;
    }

    public synchronized List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            // Builds the subscription topic, e.g. pair BTC_USDT gives "/market/candles:BTC_USDT_"
            // followed by the interval string for the cache's period.
            String stream = "/market/candles:" + chartDataCache.currencyPair + "_" + PoloniexPublicAPIClient.getSupportedInterval(Long.valueOf(chartDataCache.period));

            // Remove closed connections
            connectionDataList.removeIf(connection -> connection.getWebsocketListener() == null);

            // Sync the number of connections most of the time
            long divided = connectionDataList.stream().filter(connection -> connection.getWebsocketListener() != null)
                    .mapToInt(connection -> connection.getSubscriptionNames().size())
                    .sum() / 200; // one connection holds 200 subscriptions
            // Integer division sets the target count. For example, 450 subscriptions give 450 /
            // 200 = 2, so 3 connections are needed, and 0 subscriptions still need 1.
            int totalRequiredConnections = Math.round(divided) + 1;
            if (totalRequiredConnections > connectionDataList.size()) {
                if (lastCandleConnection.isAfter(Util.getDateTime())) {
                    // Inside the 65-second window after the last open, the cached candles are
                    // returned without opening anything.
                    return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
                }
                PoloniexWSConnectionData connectionData = (PoloniexWSConnectionData) client.onOpenCandlestickConnection();
                if (connectionData.getSession() == null) {
                    // Don't have enough sessions and can't open a new one.
                    throw new PTNoConnectionException(Strings.getConnectionError());
                } else {
                    connectionDataList.add(connectionData);
                    lastCandleConnection = Util.getDateTime().plusSeconds(65);
                }
            }

            // Set when any connection is reset. The chart data map is cleared only after this call
            // has read its result.
            boolean resetChartDataMap = false;
            // Ping listeners
            for (PoloniexWSConnectionData connectionData : connectionDataList) {
                // Reset closing connections
                if (connectionData.getWebsocketListener().isClosing()) {
                    connectionData.resetData();
                    resetChartDataMap = true;
                }

                // Connections that have never had a subscription are skipped, so they are neither
                // timed out nor pinged.
                if (!connectionData.isSubscriptionAttempted()) continue;

                // sync this connection
                LocalDateTime chartUpdate = connectionData.getLastUpdate();
                int timeout = 30; // 30 seconds timeout

                // Example: lastUpdate 10:00:00 and now 10:00:31 is more than 30 seconds old, so
                // the session is closed and the connection reset.
                if (chartUpdate != null && chartUpdate.isBefore(Util.getDateTime().minusSeconds(timeout))) {
                    // This connection has timed out. redo..

                    try {
                        if (connectionData.getSession() != null) {
                            log.info("Closing chartdata connection. Last update: {}", chartUpdate);
                            connectionData.getSession().close();
                        }
                    } catch (Exception e) {
                        log.error("Chartdata2 error", e);
                    } finally {
                        // Do the cleanup
                        connectionData.resetData();
                        // Runs in finally, so a connection is reset even if closing its session
                        // throws.
                        resetChartDataMap = true;
                    }

                } else if (connectionData.getWebsocketListener() != null) {
                    // Ping keys include the connection name, so each connection is pinged at most
                    // as often as cachedDelay allows for its own key.
                    if (LogUtil.cachedDelay("chartping" + connectionData.getName(), 5)) {
                        client.ping("chartping" + connectionData.getName(), connectionData.getWebsocketListener().getWebSocket());
                    }
                }
            }

            // Determine If we are already subscribed to this stream.
            boolean alreadySubscribed = false;
            // A stream counts as subscribed if any connection recorded it within the last 15
            // minutes.
            for (PoloniexWSConnectionData connectionData : connectionDataList) {
                LocalDateTime lastUpdated = connectionData.getSubscriptionNames().get(stream);
                if (lastUpdated != null) {
                    if (lastUpdated.isAfter(Util.getDateTime().minusMinutes(15))) {
                        alreadySubscribed = true;
                        break;
                    }
                }
            }

            // Subscribe for this new pair or renew old subs
            if (!alreadySubscribed) {
                // Stale entries are dropped so that they no longer count toward a connection's 200
                // limit before the stream is subscribed again.
                for (PoloniexWSConnectionData connectionData : connectionDataList) {
                    // Drop the stale entry for this stream
                    connectionData.getSubscriptionNames().remove(stream);
                }
            }

            PoloniexWSConnectionData connectionData = connectionDataList.stream()
                    .filter(connection -> connection.getSubscriptionNames().size() < 200) // one connection holds 200 subscriptions
                    .filter(connection -> connection.getWebsocketListener() != null) // sanity
                    .filter(connection -> connection.getWebsocketListener().isReady())
                    .findFirst()
                    .orElse(null);

            // If no connection is ready and has room, nothing is subscribed and a later call tries
            // again.
            if (!alreadySubscribed && connectionData != null) {
                client.subKlineEvent(stream, RandomUtils.nextInt() + 1, connectionData.getWebsocketListener().getWebSocket());
                connectionData.setSubscriptionAttempted(true);
                // Stored 60 seconds in the past, which still falls inside the 15-minute window, so
                // later calls treat the stream as subscribed. The callback overwrites the time
                // when candles arrive.
                connectionData.getSubscriptionNames().put(stream, Util.getDateTime().minusSeconds(60));
                // Throttle consecutive subscriptions
                Thread.sleep(400);
            }

            List<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
            if (resetChartDataMap) {
                PublicAPIClient.getChartDataAction().clearChartDataMap();
            }
            return chartDataList;
        } catch (PTHandledException | PTNoConnectionException e) {
            // Fail
            throw e;
        } catch (Throwable e) {
            // Any other failure is logged at debug level and answered with the cached candles.
            log.debug(e);
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }

    /**
     * Splits the ticker symbols over 5 sessions, with the remainder going to the last one. For
     * example, 12 symbols give subLength 2 and slices [0,2), [2,4), [4,6), [6,8), [8,12). With
     * fewer than 5 symbols, the first four slices are empty.
     */
    private void manageDepthConnection() {
        if (LogUtil.cachedDelay("tickerConDelay", 180)) {
            // Split the tickers over 5 connections
            int size = PublicAPIClient.tickers.keySet().size();
            int subLength = size / 5;
            for (int i = 0; i < 5; i++) {
                int added = (i + 1) * subLength;
                if (i == 4) added = size;
                List<String> subset = new ArrayList<>(PublicAPIClient.tickers.keySet()).subList(Math.max(0, i * subLength), added);
                Closeable tickerSession = null;
                try {
                    tickerSession = client.onAllMarketTickersEvent(new HashSet<>(subset));
                } catch (Exception ignored) {
                }

                // A failed session throws at once, so sessions already opened in this loop stay in
                // tickerSessions.
                if (tickerSession == null) throw new PTNoConnectionException(Strings.getConnectionError());
                tickerSessions.add(tickerSession);
            }
        }
    }
}
