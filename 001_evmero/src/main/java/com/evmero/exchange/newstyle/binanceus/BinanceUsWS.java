/*
 * Talks to the Binance.US websocket API for all-market tickers and kline streams, and serves
 * readers from caches held in PublicAPIClient, which the listeners fill. returnTicker opens one
 * ticker subscription when none exists, and closes and resets it when its listener is closing or
 * silent for 20 seconds, so a later call subscribes again. returnChartData adds each requested
 * kline stream to a static set and calls restartChartStream when the listener checks fail or the
 * set has changed outside a grace window. restartChartStream closes every chart session and
 * reopens them in batches through createSession, which fills six listener slots in order. The
 * chart sessions, stream set, grace times and ticker session are static, so every instance shares
 * them.
 */
package com.evmero.exchange.newstyle.binanceus;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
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

import org.apache.commons.lang3.StringUtils;

@Log4j2
public class BinanceUsWS {

    /**
     * Supplies the book ticker symbols that the all-market ticker subscription is opened with.
     */
    private BinanceUsApi api;
    /**
     * Each use casts this client to BinanceUsApiWebSocketClientImpl to reach its listeners and
     * update times, so the factory must return that type or a ClassCastException follows.
     */
    private ApiWebSocketClient client;
    /**
     * Copy of chartStreams taken at the last restart; returnChartData compares against it to
     * detect newly requested streams. It is per instance while chartStreams is static.
     */
    private Set<String> lastChartStreams = new HashSet<>();
    /**
     * Static, so all instances share one ticker session, and each new subscription replaces it.
     */
    @Getter
    private static Closeable tickerSession;
    /**
     * Sessions opened by createSession; resetAllChartListenersAndSessions closes and clears them
     * all together.
     */
    private static List<Closeable> chartSessions = new CopyOnWriteArrayList<>();
    /**
     * Every stream name ever requested; this class only adds to it, so a restart always
     * resubscribes to all of them.
     */
    private static Set<String> chartStreams = ConcurrentHashMap.newKeySet();
    /**
     * Until this time a changed stream set does not force a restart. It is moved three minutes
     * ahead on the first request and after each restart, so streams requested in a burst share one
     * restart.
     */
    private static LocalDateTime lastFillReset = Util.getDateTime();
    /**
     * While this lies in the future a restart is running and listener checks are skipped; it
     * starts one minute in the past, meaning idle.
     */
    private static LocalDateTime resetting = Util.getDateTime().minusMinutes(1L);

    public BinanceUsWS(BinanceUsApi api) {
        this.api = api;
        BinanceUsApiClientFactory factory = BinanceUsApiClientFactory.newInstance();
        this.client = factory.newWebSocketClient();
    }

    /**
     * Synchronized on the instance only, while tickerSession is static and shared.
     */
    public synchronized Map<String, Ticker> returnTicker() {
        BinanceUsApiWebSocketListener tickerListener = ((BinanceUsApiWebSocketClientImpl) client).getTickersListener();

        // A null listener means nothing is subscribed yet or the listener was reset, so a new
        // subscription is opened.
        if (tickerListener == null) {
            // Copies the key set so the subscription gets a set of its own, not a view of the map.
            Set<String> allTickers = new HashSet<>(api.allBookTickersMap().keySet());
            tickerSession = client.onAllMarketTickersEvent(allTickers);

            // A null session means the subscription could not be opened; the exception tells the
            // caller there is no connection.
            if (tickerSession == null) {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        } else if (tickerListener.isClosing()) {
            // Closing and resetting lets the next call take the null branch and subscribe again;
            // if close throws IOException the reset is skipped.
            try {
                tickerSession.close();
                ((BinanceUsApiWebSocketClientImpl) client).resetTickerListener();
            } catch(IOException e) { }
        }

        LocalDateTime tickerUpdate = ((BinanceUsApiWebSocketClientImpl) client).getLastTickerUpdate();

        // Staleness check: a last update at 10:00:00 checked at 10:00:25 is before 10:00:05, so
        // the session is closed. A null time, meaning no update yet, never triggers it.
        if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20L))) {
            try {
                tickerSession.close();
                ((BinanceUsApiWebSocketClientImpl) client).resetTickerListener();
            } catch(IOException e) { }
        }

        // Returns the shared ticker map whatever happened above, so after a reset it may hold
        // older values until the new subscription delivers.
        return PublicAPIClient.tickers;
    }

    public List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            // The pair is lower-cased and joined to the interval, e.g. "BTCUSDT" gives
            // "btcusdt@kline_" followed by the interval from getSupportedInterval.
            String stream = chartDataCache.currencyPair.toLowerCase() + "@kline_" + BinanceUsPublicAPIClient.getSupportedInterval(chartDataCache.period);

            // On the very first request a three-minute grace starts, so more streams can gather
            // before the first connection.
            if (chartStreams.size() == 0) {
                lastFillReset = Util.getDateTime().plusMinutes(3L);
            }

            chartStreams.add(stream);

            // Serves the cache when the listeners pass or a restart is running, and the set is
            // unchanged or the grace has not run out. A pair added one minute after a restart
            // therefore waits; after three minutes a changed set forces a restart.
            if ((allChartListenersOK() || resetting.isAfter(Util.getDateTime())) && (chartStreams.hashCode() == lastChartStreams.hashCode() || lastFillReset.isAfter(Util.getDateTime()))) {
                return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
            } else {
                // After a restart the cache may not yet hold data for a newly added stream, so the
                // empty default list may come back.
                restartChartStream();
                return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
            }
        } catch (PTHandledException | PTNoConnectionException pte) {
            // Connection errors pass through to the caller; any other Throwable is logged at debug
            // level and the cache is read at the end.
            throw pte;
        } catch (Throwable e) {
            log.debug(e);
        }

        return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
    }

    /**
     * Synchronized so concurrent callers on this instance do not rebuild the sessions twice.
     */
    private synchronized void restartChartStream() throws ApiException {
        // Marks a restart as running, so returnChartData calls made meanwhile serve the cache
        // without checking listeners.
        resetting = Util.getDateTime().plusMinutes(1L);
        resetAllChartListenersAndSessions();

        String streams = "";
        int currentTotal = 0;

        // each session carries at most 300 streams
        for (String chartStream : chartStreams) {
            currentTotal++;
            // Builds a "/"-joined list such as "a/b/"; createSession strips the trailing slash.
            streams = String.format("%s%s/", streams, chartStream);

            // Batches of 300: 650 streams give sessions of 300, 300 and 50. With six listener
            // slots, more than 1800 streams leave createSession without a free slot.
            if (currentTotal >= 300) {
                createSession(streams);
                streams = "";
                currentTotal = 0;
            }
        }

        if (currentTotal > 0) {
            createSession(streams);
        }

        // Snapshot taken after the sessions open, so returnChartData sees no change until a new
        // stream arrives.
        lastChartStreams = new HashSet<>(chartStreams);
        lastFillReset = Util.getDateTime().plusMinutes(3L);
        // Clears the running mark so the listener checks apply again.
        resetting = Util.getDateTime().minusMinutes(1L);
    }

    /**
     * Uses the first free listener slot in the order 1 to 6. On failure every session is closed,
     * the session list is cleared, and PTNoConnectionException is thrown.
     */
    private void createSession(String streams) {
        Closeable chartSession = null;
        // Strips the separator left after the last stream by restartChartStream.
        streams = StringUtils.removeEnd(streams, "/");

        try {
            if (((BinanceUsApiWebSocketClientImpl) client).getChartDataListener1() == null) {
                chartSession = client.onCandlestickEvent1(streams);
            } else if (((BinanceUsApiWebSocketClientImpl) client).getChartDataListener2() == null) {
                chartSession = client.onCandlestickEvent2(streams);
            } else if (((BinanceUsApiWebSocketClientImpl) client).getChartDataListener3() == null) {
                chartSession = client.onCandlestickEvent3(streams);
            } else if (((BinanceUsApiWebSocketClientImpl) client).getChartDataListener4() == null) {
                chartSession = client.onCandlestickEvent4(streams);
            } else if (((BinanceUsApiWebSocketClientImpl) client).getChartDataListener5() == null) {
                chartSession = client.onCandlestickEvent5(streams);
            } else if (((BinanceUsApiWebSocketClientImpl) client).getChartDataListener6() == null) {
                chartSession = client.onCandlestickEvent6(streams);
            }
        } catch (Exception e) {
            resetAllChartListenersAndSessions();
            throw new PTNoConnectionException("Trying to reconnect: " + e.getMessage());
        }

        // Null when all six slots are already taken or the call returned no session; everything is
        // torn down so the next restart starts from slot 1.
        if (chartSession == null) {
            resetAllChartListenersAndSessions();

            throw new PTNoConnectionException("Trying to reconnect: " + Strings.getConnectionError());
        }

        chartSessions.add(chartSession);
    }

    /**
     * Returns false when no listener or session exists, when any listener has had no update for 60
     * seconds, or when any listener is closing.
     */
    private boolean allChartListenersOK() {
        BinanceUsApiWebSocketListener cl1 = ((BinanceUsApiWebSocketClientImpl) client).getChartDataListener1();
        BinanceUsApiWebSocketListener cl2 = ((BinanceUsApiWebSocketClientImpl) client).getChartDataListener2();
        BinanceUsApiWebSocketListener cl3 = ((BinanceUsApiWebSocketClientImpl) client).getChartDataListener3();
        BinanceUsApiWebSocketListener cl4 = ((BinanceUsApiWebSocketClientImpl) client).getChartDataListener4();
        BinanceUsApiWebSocketListener cl5 = ((BinanceUsApiWebSocketClientImpl) client).getChartDataListener5();
        BinanceUsApiWebSocketListener cl6 = ((BinanceUsApiWebSocketClientImpl) client).getChartDataListener6();

        if ((cl1 == null && cl2 == null && cl3 == null && cl4 == null && cl5 == null  && cl6 == null) || chartSessions.size() == 0) {
            return false;
        }

        LocalDateTime ch1Update = ((BinanceUsApiWebSocketClientImpl) client).getLastChart1Update();
        // A stale slot gets its time set to now, so the same silence is reported at most once
        // every 60 seconds. For example, an update at 10:00:00 checked at 10:01:05 fails the
        // check, and the time becomes 10:01:05.
        if (ch1Update != null && ch1Update.isBefore(Util.getDateTime().minusSeconds(60L))) {
            ((BinanceUsApiWebSocketClientImpl) client).setLastChart1Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
            }
            return false;
        }

        LocalDateTime ch2Update = ((BinanceUsApiWebSocketClientImpl) client).getLastChart2Update();
        if (ch2Update != null && ch2Update.isBefore(Util.getDateTime().minusSeconds(60L))) {
            ((BinanceUsApiWebSocketClientImpl) client).setLastChart2Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
            }
            return false;
        }

        LocalDateTime ch3Update = ((BinanceUsApiWebSocketClientImpl) client).getLastChart3Update();
        if (ch3Update != null && ch3Update.isBefore(Util.getDateTime().minusSeconds(60L))) {
            ((BinanceUsApiWebSocketClientImpl) client).setLastChart3Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
            }
            return false;
        }

        LocalDateTime ch4Update = ((BinanceUsApiWebSocketClientImpl) client).getLastChart4Update();
        if (ch4Update != null && ch4Update.isBefore(Util.getDateTime().minusSeconds(60L))) {
            ((BinanceUsApiWebSocketClientImpl) client).setLastChart4Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
            }
            return false;
        }

        LocalDateTime ch5Update = ((BinanceUsApiWebSocketClientImpl) client).getLastChart5Update();
        if (ch5Update != null && ch5Update.isBefore(Util.getDateTime().minusSeconds(60L))) {
            ((BinanceUsApiWebSocketClientImpl) client).setLastChart5Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
            }
            return false;
        }

        LocalDateTime ch6Update = ((BinanceUsApiWebSocketClientImpl) client).getLastChart6Update();
        if (ch6Update != null && ch6Update.isBefore(Util.getDateTime().minusSeconds(60L))) {
            ((BinanceUsApiWebSocketClientImpl) client).setLastChart6Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
            }
            return false;
        }

        // Closing checks run only after all six staleness checks have passed.
        if (cl1 != null && cl1.isClosing()) {
            return false;
        }
        if (cl2 != null && cl2.isClosing()) {
            return false;
        }
        if (cl3 != null && cl3.isClosing()) {
            return false;
        }
        if (cl4 != null && cl4.isClosing()) {
            return false;
        }
        if (cl5 != null && cl5.isClosing()) {
            return false;
        }
        if (cl6 != null && cl6.isClosing()) {
            return false;
        }

        return true;
    }

    /**
     * Close errors are ignored so every session is tried. Resetting the listeners frees all six
     * slots for createSession.
     */
    private void resetAllChartListenersAndSessions() {
        for (Closeable chartSession : chartSessions) {
            try {
                chartSession.close();
            } catch (Exception e) { }
        }

        chartSessions.clear();
        ((BinanceUsApiWebSocketClientImpl) client).resetChartDataListener();
    }
}
