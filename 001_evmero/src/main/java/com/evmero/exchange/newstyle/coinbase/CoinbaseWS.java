/*
 * Keeps Coinbase websocket subscriptions for tickers, order book depth and candlesticks alive and
 * hands back the shared caches in PublicAPIClient that the listeners fill. The ticker and depth
 * methods each check their listener on the client: they open a session if there is none, close it
 * when the listener is closing, and reset it when no update has arrived for 20 seconds. Chart
 * requests add their interval to chartStreams. restartChartStream resubscribes every stream in
 * batches across up to three listener slots, either when the listeners are unhealthy or when the
 * set has changed and the fill delay has passed. Callers always get whatever data is cached, even
 * if it is stale.
 */
package com.evmero.exchange.newstyle.coinbase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.dto.bitpanda.Interval;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.bitpanda.BitpandaPublicAPIClient;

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
public class CoinbaseWS {
    /**
     * Every method casts this to CoinbaseApiWebSocketClientImpl, so the factory must return that
     * type or each call fails with ClassCastException.
     */
    private ApiWebSocketClient client;
    /**
     * Copy of chartStreams taken at the last restart; returnChartData compares the two sets to
     * detect newly requested intervals.
     */
    private Set<Interval> lastChartStreams = new HashSet<>();

    @Getter
    private Closeable tickerSession;
    private Closeable depthSession;
    /**
     * CopyOnWriteArrayList lets resetAllChartListenersAndSessions iterate a snapshot while
     * sessions are being added.
     */
    private List<Closeable> chartSessions = new CopyOnWriteArrayList<>();
    /**
     * Only grows here: intervals are added per request and never removed, so every restart
     * resubscribes all intervals seen so far.
     */
    private Set<Interval> chartStreams = new HashSet<>();
    /**
     * Earliest time a changed stream set may trigger a restart; it is pushed 3 minutes ahead so
     * several new intervals are gathered into one resubscribe.
     */
    private LocalDateTime lastFillReset = Util.getDateTime();
    /**
     * While this lies in the future, a restart is treated as under way; it starts one minute in
     * the past so no restart counts as running at startup.
     */
    private LocalDateTime resetting = Util.getDateTime().minusMinutes(1);

    public CoinbaseWS(CoinbasePublicAPIClient coinbasePublicAPIClient) {
        CoinbaseApiClientFactory factory = CoinbaseApiClientFactory.newInstance();
        client = factory.newWebSocketClient(coinbasePublicAPIClient);
    }

    public synchronized Map<String, Ticker> returnTicker() {
        CoinbaseApiWebSocketListener tickerListener = ((CoinbaseApiWebSocketClientImpl) client).getTickersListener();
        if (tickerListener == null) {
            try {
                // Subscribes to every pair currently in the shared ticker map. On failure the
                // listener is reset so the next call tries again.
                tickerSession = client.onAllMarketTickersEvent(PublicAPIClient.tickers.keySet());
            } catch (Exception ignored) {
                tickerSession = null;
                ((CoinbaseApiWebSocketClientImpl) client).resetTickerListener();
            }
            if (tickerSession == null) {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        } else if (tickerListener.isClosing()) {
            try {
                tickerSession.close();
                ((CoinbaseApiWebSocketClientImpl) client).resetTickerListener();
            } catch (IOException ignored) {
            }
        }

        LocalDateTime tickerUpdate = ((CoinbaseApiWebSocketClientImpl) client).getLastTickerUpdate();
        // Staleness check, e.g. last update at 10:00:00 and now 10:00:25 is older than 20 seconds,
        // so the session is closed and the listener reset.
        if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
            try {
                tickerSession.close();
                ((CoinbaseApiWebSocketClientImpl) client).resetTickerListener();
            } catch (IOException ignored) {
            }
        }
        // Returned whether or not the data is fresh; reconnection only happens on a later call.
        return PublicAPIClient.tickers;
    }

    public List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            Interval interval = BitpandaPublicAPIClient.getSupportedInterval(chartDataCache.period);
            interval.setCurrencyPair(chartDataCache.currencyPair);
            // The first interval ever seen defers change-driven restarts by 3 minutes so that more
            // intervals can accumulate.
            if (chartStreams.size() == 0) {
                lastFillReset = Util.getDateTime().plusMinutes(3);
            }
            chartStreams.add(interval);

            // With healthy listeners, or during a restart window, resubscribe only if the set
            // changed and the fill delay has passed. Example: a new interval arrives at 10:01 with
            // lastFillReset at 10:03, so nothing restarts until a call at or after 10:03.
            // Unhealthy listeners restart at once.
            if (allChartListenersOK() || resetting.isAfter(Util.getDateTime())) {
                if (chartStreams.hashCode() != lastChartStreams.hashCode() && !lastFillReset.isAfter(Util.getDateTime())) {
                    restartChartStream();
                }
            } else {
                restartChartStream();
            }
            // Falls back to a new empty list when the cache has nothing for this pair and period.
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());

        } catch (PTHandledException | PTNoConnectionException e) {
            // Connection errors, including those from createSession, reach the caller. Any other
            // error is logged at debug level and the cache is returned.
            throw e;
        } catch (Throwable e) {
            log.debug(e);
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }

    public Map<String, IOrderBook> returnOrderBook() {
        CoinbaseApiWebSocketListener depthListener = ((CoinbaseApiWebSocketClientImpl) client).getDepthListener();
        if (depthListener == null) {
            // Same lifecycle as the ticker stream, but a failed subscribe is not caught here and
            // propagates to the caller.
            depthSession = client.onDepthEvent(PublicAPIClient.tickers.keySet(), 0);
            if (depthSession == null) {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        } else if (depthListener.isClosing()) {
            try  {
                depthSession.close();
                ((CoinbaseApiWebSocketClientImpl) client).resetDepthListener();
            } catch (IOException ignored) {}
        }

        LocalDateTime depthUpdate = ((CoinbaseApiWebSocketClientImpl) client).getLastDepthUpdate();
        // After 20 seconds without depth updates the listener is reset and the shared books are
        // cleared in finally, so stale books are dropped even if close throws.
        if (depthUpdate != null && depthUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
            try {
                if (depthSession != null) {
                    depthSession.close();
                }
            } catch (Exception e) {
                log.error("Depth2 error", e);
            } finally {
                ((CoinbaseApiWebSocketClientImpl) client).resetDepthListener();
                PublicAPIClient.orderBookMap.clear();
            }
        }

        return PublicAPIClient.orderBookMap;
    }

    /**
     * Returns false when there are no listeners or no sessions, when any slot has gone 60 seconds
     * without an update, or when any listener is closing.
     */
    private boolean allChartListenersOK() {
        CoinbaseApiWebSocketListener cl1 = ((CoinbaseApiWebSocketClientImpl) client).getChartDataListener1();
        CoinbaseApiWebSocketListener cl2 = ((CoinbaseApiWebSocketClientImpl) client).getChartDataListener2();
        CoinbaseApiWebSocketListener cl3 = ((CoinbaseApiWebSocketClientImpl) client).getChartDataListener3();

        if ((cl1 == null && cl2 == null && cl3 == null) || chartSessions.size() == 0) {
            return false;
        }

        LocalDateTime ch1Update = ((CoinbaseApiWebSocketClientImpl) client).getLastChart1Update();
        // The timestamp is moved to now so the same stale reading does not force a restart on
        // every call. Logging is suppressed until startLogDelay.
        if (ch1Update != null && ch1Update.isBefore(Util.getDateTime().minusSeconds(60))) {
            ((CoinbaseApiWebSocketClientImpl) client).setLastChart1Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
            }
            return false;
        }

        LocalDateTime ch2Update = ((CoinbaseApiWebSocketClientImpl) client).getLastChart2Update();
        if (ch2Update != null && ch2Update.isBefore(Util.getDateTime().minusSeconds(60))) {
            ((CoinbaseApiWebSocketClientImpl) client).setLastChart2Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
            }
            return false;
        }

        LocalDateTime ch3Update = ((CoinbaseApiWebSocketClientImpl) client).getLastChart3Update();
        if (ch3Update != null && ch3Update.isBefore(Util.getDateTime().minusSeconds(60))) {
            ((CoinbaseApiWebSocketClientImpl) client).setLastChart3Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
            }
            return false;
        }

        if (cl1 != null && cl1.isClosing()) {
            return false;
        }
        if (cl2 != null && cl2.isClosing()) {
            return false;
        }
        return cl3 == null || !cl3.isClosing();
    }

    private synchronized void restartChartStream() {
        resetting = Util.getDateTime().plusMinutes(1);
        resetAllChartListenersAndSessions();
        // Builds {"type":"SUBSCRIBE","channels":[{"properties":[...],"name":"CANDLESTICKS"}]},
        // with one property per interval holding instrument_code and time_granularity.
        JsonObject streamsObject = new JsonObject();
        streamsObject.addProperty("type", "SUBSCRIBE");
        JsonArray channels = new JsonArray();
        streamsObject.add("channels", channels);
        JsonObject candleSticks = new JsonObject();
        channels.add(candleSticks);
        JsonArray properties = new JsonArray();
        candleSticks.add("properties", properties);
        candleSticks.addProperty("name", "CANDLESTICKS");
        int currentTotal = 0;

        for(Interval chartStream :chartStreams) {
            currentTotal ++;
            JsonObject property = new JsonObject();
            property.addProperty("instrument_code", chartStream.getCurrencyPair());
            JsonObject granularity = new JsonObject();
            granularity.addProperty("unit", chartStream.getUnit());
            granularity.addProperty("period", chartStream.getPeriod());
            property.add("time_granularity", granularity);
            properties.add(property);

            // subscribe in batches of 300 streams per session
            if (currentTotal >= 300) {
                createSession(streamsObject.toString());
                // Replaces the properties array inside the same message object, so the next batch
                // carries only new streams. With 650 streams the batches are 300, 300 and 50. More
                // than 900 streams would need a fourth slot, and createSession then throws.
                properties = new JsonArray();
                candleSticks.add("properties", properties);
                currentTotal = 0;
            }
        }

        // Sends the last partial batch. A multiple of 300 leaves zero here, so no empty session is
        // opened.
        if (currentTotal > 0) {
            createSession(streamsObject.toString());
        }

        // Records the subscribed set, defers the next change-driven restart by 3 minutes, and
        // closes the restart window.
        lastChartStreams = new HashSet<>(chartStreams);
        lastFillReset = Util.getDateTime().plusMinutes(3);
        resetting = Util.getDateTime().minusMinutes(1);
    }

    private void createSession(String streams) {
        Closeable chartSession = null;
        try {
            // Fills the first free listener slot of three. If all are taken, chartSession stays
            // null and the else-branch below throws.
            if (((CoinbaseApiWebSocketClientImpl) client).getChartDataListener1() == null) {
                chartSession = client.onCandlestickEvent1(streams);
            } else if (((CoinbaseApiWebSocketClientImpl) client).getChartDataListener2() == null) {
                chartSession = client.onCandlestickEvent2(streams);
            } else if (((CoinbaseApiWebSocketClientImpl) client).getChartDataListener3() == null) {
                chartSession = client.onCandlestickEvent3(streams);
            }
        } catch (Exception e) {
            // Any subscribe failure tears down every chart session, so the next restart starts
            // from empty slots.
            resetAllChartListenersAndSessions();
            throw new PTNoConnectionException("Trying to reconnect: " + e.getMessage());
        }
        if (chartSession == null) {
            resetAllChartListenersAndSessions();
            ((CoinbaseApiWebSocketClientImpl) client).resetChartDataListener();
            throw new PTNoConnectionException("Trying to reconnect: " + Strings.getConnectionError());
        }
        chartSessions.add(chartSession);
    }

    private void resetAllChartListenersAndSessions() {
        // Close errors are ignored so that one bad session cannot stop the others being closed and
        // the list cleared.
        for (Closeable chartSession : chartSessions) {
            try {
                chartSession.close();
            } catch (Exception ignored) {
            }

        }
        chartSessions.clear();
        ((CoinbaseApiWebSocketClientImpl) client).resetChartDataListener();
    }
}
