/*
 * Keeps three exchange websocket feeds alive on demand (tickers, order-book depth and
 * candlesticks) and hands back the shared maps and lists on PublicAPIClient that the listeners
 * fill. Each return method works as a polling health check: it subscribes when no listener exists,
 * and it closes the session when the listener is closing or has been silent too long, leaving the
 * next call to resubscribe. Chart requests collect their intervals in a static set. When that set
 * changes or a chart listener goes stale, restartChartStream closes every chart session and
 * resubscribes in batches spread over up to three listener slots. The session handles and timing
 * fields are static, so all instances share them.
 */
package com.evmero.exchange.newstyle.bitpanda;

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

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class BitpandaWS {

    /**
     * Every use casts this to BitpandaApiWebSocketClientImpl, so the factory must return that type
     * or each method fails with a ClassCastException.
     */
    private ApiWebSocketClient client;
    /**
     * Copy of chartStreams taken at the end of the last completed restart; returnChartData
     * compares hash codes against it to notice newly requested intervals.
     */
    private Set<Interval> lastChartStreams = new HashSet<>();
    /**
     * Handle of the ticker subscription; it is set to null when subscribing throws.
     */
    @Getter
    private static Closeable tickerSession;
    private static Closeable depthSession;
    /**
     * One handle per subscription batch made by createSession; they are closed and cleared
     * together, and the copy-on-write list lets the close loop iterate a snapshot while other
     * threads add entries.
     */
    private static List<Closeable> chartSessions = new CopyOnWriteArrayList<>();
    /**
     * Every interval and pair requested so far; a concurrent set because returnChartData is not
     * synchronized, and nothing in this class removes entries.
     */
    private static Set<Interval> chartStreams = ConcurrentHashMap.newKeySet();
    /**
     * Earliest time at which a change in chartStreams may trigger a restart. It is moved three
     * minutes ahead on the first request and after each restart, so a burst of new intervals is
     * gathered into one resubscribe.
     */
    private static LocalDateTime lastFillReset = Util.getDateTime();
    /**
     * While this lies in the future, a restart for unhealthy listeners is suppressed; it starts a
     * minute in the past so the first check can restart.
     */
    private static LocalDateTime resetting = Util.getDateTime().minusMinutes(1);

    public BitpandaWS(BitpandaPublicAPIClient bitpandaPublicAPIClient) {
        BitpandaApiClientFactory factory = BitpandaApiClientFactory.newInstance();
        this.client = factory.newWebSocketClient(bitpandaPublicAPIClient);
    }

    /**
     * Synchronized so two callers cannot both subscribe when the listener is missing.
     */
    public synchronized Map<String, Ticker> returnTicker() {
        BitpandaApiWebSocketListener tickerListener = ((BitpandaApiWebSocketClientImpl)client).getTickersListener();
        if (tickerListener == null) {
            try {
                // Subscribes for every pair currently keyed in the ticker map; on an exception the
                // listener is reset so the next call starts again from the null-listener branch.
                tickerSession = client.onAllMarketTickersEvent(PublicAPIClient.tickers.keySet());
            } catch (Exception e) {
                tickerSession = null;
                ((BitpandaApiWebSocketClientImpl)client).resetTickerListener();
            }

            if (tickerSession == null) {
                // Fails loudly instead of returning a map that nothing is filling.
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        } else if (tickerListener.isClosing()) {
            try {
                // Closing the session and clearing the listener makes the next call take the null
                // branch and subscribe afresh.
                tickerSession.close();
                ((BitpandaApiWebSocketClientImpl)client).resetTickerListener();
            } catch (IOException e) {

            }
        }

        LocalDateTime tickerUpdate = ((BitpandaApiWebSocketClientImpl)client).getLastTickerUpdate();
        if (tickerUpdate != null) {
            // Missing update for 20 seconds, abort connection/it will be recreated by the check above on next iteration
            if (tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
                try {
                    tickerSession.close();
                    ((BitpandaApiWebSocketClientImpl)client).resetTickerListener();
                } catch (IOException e) {

                }
            }
        }
        // Returns the live map written by the listener, which may be partly filled just after a
        // resubscribe.
        return PublicAPIClient.tickers;
    }

    /**
     * Registers the requested interval, restarts the chart subscription if needed, and always
     * answers from the cached chart data (an empty list when none exists yet).
     */
    public List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            Interval interval = BitpandaPublicAPIClient.getSupportedInterval(chartDataCache.period);
            interval.setCurrencyPair(chartDataCache.currencyPair);

            // The first request starts the three-minute collection window before any set-change
            // restart.
            if (chartStreams.size() == 0) {
                lastFillReset = Util.getDateTime().plusMinutes(3);
            }

            chartStreams.add(interval);

            // First restart trigger: listeners missing, stale or closing, unless a restart began
            // less than a minute ago.
            if (!allChartListenersOK() && !resetting.isAfter(Util.getDateTime())) {
                restartChartStream();
                return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
            }

            // Second trigger: the interval set differs from the last subscription and the window
            // has passed. Example: a restart at minute 0 and a new interval at minute 1 wait until
            // minute 3.
            if (chartStreams.hashCode() != lastChartStreams.hashCode() && !lastFillReset.isAfter(Util.getDateTime())) {
                restartChartStream();
                return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
            } else {
                return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
            }
        }
        catch (PTHandledException | PTNoConnectionException e) {
            // Connection and handled errors reach the caller; anything else is logged at debug
            // level and answered from the cache.
            throw e;
        } catch (Throwable e) {
            log.debug(e);
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }

    /**
     * Follows the same open, close-on-closing and 20-second staleness steps as returnTicker, but
     * it is not synchronized and subscribe exceptions propagate.
     */
    public Map<String, IOrderBook> returnOrderBook() {
        BitpandaApiWebSocketListener depthListener = ((BitpandaApiWebSocketClientImpl)client).getDepthListener();
        if (depthListener == null) {
            depthSession = client.onDepthEvent(PublicAPIClient.tickers.keySet(), 0);

            if (depthSession == null) {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        } else if (depthListener.isClosing()) {
            try {
                depthSession.close();
                ((BitpandaApiWebSocketClientImpl)client).resetDepthListener();
            } catch (IOException e) {

            }
        }

        LocalDateTime depthUpdate = ((BitpandaApiWebSocketClientImpl)client).getLastDepthUpdate();
        if (depthUpdate != null) {
            // Missing update for 20 seconds, abort connection/it will be recreated by the check above on next iteration
            if (depthUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
                try {
                    depthSession.close();
                    ((BitpandaApiWebSocketClientImpl)client).resetDepthListener();
                } catch (IOException e) {

                }
            }
        }
        return PublicAPIClient.orderBookMap;
    }

    /**
     * Returns false when no listener or no session exists, when any stream has had no update for
     * over 60 seconds, or when any listener is closing.
     */
    private boolean allChartListenersOK() {
        BitpandaApiWebSocketListener cl1 = ((BitpandaApiWebSocketClientImpl)client).getChartDataListener1();
        BitpandaApiWebSocketListener cl2 = ((BitpandaApiWebSocketClientImpl)client).getChartDataListener2();
        BitpandaApiWebSocketListener cl3 = ((BitpandaApiWebSocketClientImpl)client).getChartDataListener3();
        if (cl1 == null && cl2 == null && cl3 == null || chartSessions.size() == 0) {
            return false;
        }

        // Check the last update time of every stream and restart if one is stale
        LocalDateTime ch1Update = ((BitpandaApiWebSocketClientImpl)client).getLastChart1Update();
        if (ch1Update != null) {
            if (ch1Update.isBefore(Util.getDateTime().minusSeconds(60))) {
                ((BitpandaApiWebSocketClientImpl)client).setLastChart1Update(Util.getDateTime());
                // Logged only after the startup log delay has passed.
                if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                    LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
                }
                return false;
            }
        }
        LocalDateTime ch2Update = ((BitpandaApiWebSocketClientImpl)client).getLastChart2Update();
        if (ch2Update != null) {
            if (ch2Update.isBefore(Util.getDateTime().minusSeconds(60))) {
                ((BitpandaApiWebSocketClientImpl)client).setLastChart2Update(Util.getDateTime());
                if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                    LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
                }
                return false;
            }
        }
        LocalDateTime ch3Update = ((BitpandaApiWebSocketClientImpl)client).getLastChart3Update();
        if (ch3Update != null) {
            if (ch3Update.isBefore(Util.getDateTime().minusSeconds(60))) {
                ((BitpandaApiWebSocketClientImpl)client).setLastChart3Update(Util.getDateTime());
                if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                    LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
                }
                return false;
            }
        }

        if (cl1 != null) {
            if (cl1.isClosing()) {
                return false;
            }
        }
        if (cl2 != null) {
            if (cl2.isClosing()) {
                return false;
            }
        }
        if (cl3 != null) {
            if (cl3.isClosing()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Synchronized, and resetting is pushed a minute ahead before any work, so callers in
     * returnChartData that see unhealthy listeners do not start a second restart meanwhile.
     */
    private synchronized void restartChartStream() {
        // Set resetting to ensure it doesn't get spawned multiple times
        resetting = Util.getDateTime().plusMinutes(1);

        // Reset all active sessions and listeners
        resetAllChartListenersAndSessions();

        // Builds one SUBSCRIBE message with a single CANDLESTICKS channel whose properties array
        // carries one entry per interval.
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
        for (Interval chartStream : chartStreams) {
            currentTotal++;
            JsonObject property = new JsonObject();
            property.addProperty("instrument_code", chartStream.getCurrencyPair());

            JsonObject granularity = new JsonObject();
            granularity.addProperty("unit", chartStream.getUnit());
            granularity.addProperty("period", chartStream.getPeriod());

            property.add("time_granularity", granularity);
            properties.add(property);

            // Each full batch of 300 is sent as its own session. Example: 650 intervals give
            // sessions of 300, 300 and 50; since createSession fills at most three slots, more
            // than 900 intervals cannot all be subscribed.
            if (currentTotal >= 300) {
                createSession(streamsObject.toString());
                // The earlier batch was already serialized to a string, so replacing the
                // properties array only affects the next batch.
                properties = new JsonArray();
                candleSticks.add("properties", properties);
                currentTotal = 0;
            }
        }
        // Sends the leftover batch; an empty chartStreams creates no session at all.
        if (currentTotal > 0) {
            createSession(streamsObject.toString());
        }

        // Save new state
        lastChartStreams = new HashSet<>(chartStreams);
        lastFillReset = Util.getDateTime().plusMinutes(3);
        resetting = Util.getDateTime().minusMinutes(1);
    }

    /**
     * Uses the first empty listener slot of the three. Any failure, or all slots being taken,
     * closes every chart session and throws so a later call retries from scratch.
     */
    private void createSession(String streams) {
        Closeable chartSession = null;

        try {
            if (((BitpandaApiWebSocketClientImpl)client).getChartDataListener1() == null) {
                chartSession = client.onCandlestickEvent1(streams);
            } else if (((BitpandaApiWebSocketClientImpl)client).getChartDataListener2() == null) {
                chartSession = client.onCandlestickEvent2(streams);
            } else if (((BitpandaApiWebSocketClientImpl)client).getChartDataListener3() == null) {
                chartSession = client.onCandlestickEvent3(streams);
            }
        } catch (Exception e) {
            resetAllChartListenersAndSessions();
            throw new PTNoConnectionException("Trying to reconnect: " + e.getMessage());
        }

        if (chartSession == null) {
            resetAllChartListenersAndSessions();
            throw new PTNoConnectionException("Trying to reconnect: " + Strings.getConnectionError());
        }

        chartSessions.add(chartSession);
    }

    private void resetAllChartListenersAndSessions() {
        // Errors from close are swallowed so each session still gets its close attempt before the
        // list and listener state are cleared.
        for (Closeable chartSession : chartSessions) {
            try {
                chartSession.close();
            } catch (Exception e) {}
        }

        chartSessions.clear();

        ((BitpandaApiWebSocketClientImpl)client).resetChartDataListener();
    }

}
