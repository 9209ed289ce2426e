/*
 * Keeps BitMEX ticker, order book and candlestick websocket subscriptions alive on demand and
 * returns data from the shared caches in PublicAPIClient. Each ticker or depth call checks the
 * listener on the websocket client. If none exists, it opens a session, trying at most once per 30
 * seconds per feed. It closes and resets the session when the listener is closing or silent for 20
 * seconds, then returns the cache. Chart calls add a stream name to a static set and resubscribe
 * the whole set, in batches of 300 over up to three listener slots, when a listener is unhealthy
 * or when the set has changed and a three-minute hold-off has passed. Sessions, the stream set and
 * the reset timestamps are static and so shared by all instances.
 */
package com.evmero.exchange.oldstyle.bitmex;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.dto.marketdata.IOrderBook;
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
import java.util.Collections;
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
public class BitmexWS {
    private BitmexPublicAPIClient bitmexPublicAPIClient;
    private ApiWebSocketClient client;

    /**
     * Snapshot of chartStreams taken at the last restart; a differing hash code tells
     * returnChartData that streams were added since.
     */
    private Set<String> lastChartStreams = new HashSet<>();

    @Getter
    private static Closeable tickerSession;
    private static Closeable depthSession;
    private static List<Closeable> chartSessions = new CopyOnWriteArrayList<>();

    /**
     * Every chart stream requested so far; this class only adds to it, so each restart
     * resubscribes all of them.
     */
    private static Set<String> chartStreams = ConcurrentHashMap.newKeySet();
    /**
     * Earliest time a restart caused by a changed stream set may run; moved three minutes ahead on
     * the first request and after each restart.
     */
    private static LocalDateTime lastFillReset = Util.getDateTime();
    /**
     * While this lies in the future a restart is under way and unhealthy-listener restarts are
     * skipped; it starts one minute in the past so the first check passes.
     */
    private static LocalDateTime resetting = Util.getDateTime().minusMinutes(1);

    /**
     * Time of the last successful subscribe per feed, keyed "ticker" or "depth", used to space out
     * reconnects.
     */
    private Map<String, LocalDateTime> lastConnectionAttempt = new ConcurrentHashMap<>();


    public BitmexWS(BitmexPublicAPIClient bitmexPublicAPIClient) {
        this.bitmexPublicAPIClient = bitmexPublicAPIClient;
        BitmexApiClientFactory factory = BitmexApiClientFactory.newInstance();
        client = factory.newWebSocketClient(bitmexPublicAPIClient.getBitmexApi(), bitmexPublicAPIClient.isTestNet());
    }

    public synchronized Map<String, Ticker> returnTicker() {
        CommonWebSocketListener tickerListener = ((BitmexApiWebSocketClientImpl)client).getTickersListener();

        if (tickerListener == null) { // no ticker listener connected yet
            LocalDateTime lastAttempt = lastConnectionAttempt.get("ticker");
            // Within 30 seconds of the last attempt the cache is returned as is; with an attempt
            // at 12:00:00, a call at 12:00:20 returns the cache, and one at 12:00:31 subscribes
            // again.
            if (lastAttempt != null && lastAttempt.isAfter(Util.getDateTime().minusSeconds(30))) {
                return PublicAPIClient.tickers;
            }
            tickerSession = client.onAllMarketTickersEvent(Collections.emptySet());

            // The attempt is only recorded after a non-null session, so after a failure the next
            // call retries at once instead of waiting 30 seconds.
            if (tickerSession == null) { throw new PTNoConnectionException(Strings.getConnectionError()); }
            lastConnectionAttempt.put("ticker", Util.getDateTime());
        } else {
            if (tickerListener.isClosing()) {
                try {
                    // Closing and clearing the listener leaves it null, so the next call takes the
                    // subscribe branch.
                    tickerSession.close();
                    ((BitmexApiWebSocketClientImpl)client).resetTickerListener();
                } catch (IOException e) {
                }
            }
        }

        //restart?
        LocalDateTime tickerUpdate = ((BitmexApiWebSocketClientImpl)client).getLastTickerUpdate();
        // No update for more than 20 seconds counts as a dead feed; resetting the listener makes
        // the next call reconnect.
        if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
            try {
                tickerSession.close();
                ((BitmexApiWebSocketClientImpl)client).resetTickerListener();
            } catch (IOException e) {
            }
        }

        return PublicAPIClient.tickers;
    }

    public List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            // Builds the subscription name from the mapped interval and the pair without "/XBT";
            // if the interval maps to "1m", pair "ETH/XBT" gives "tradeBin1m:ETH".
            String stream = "tradeBin" + bitmexPublicAPIClient.getSupportedInterval(chartDataCache.period) + ":" + chartDataCache.currencyPair.replace("/XBT", "");

            // On the very first request the hold-off is pushed three minutes ahead so more streams
            // can be collected before the first full subscribe.
            if (chartStreams.size() == 0) {
                // delay the first reset at startup
                lastFillReset = Util.getDateTime().plusMinutes(3);
            }
            chartStreams.add(stream);

            // Since && binds tighter than ||, this restarts when listeners are unhealthy and no
            // restart is in progress, or when the set changed and the hold-off has expired.
            if (!allChartListenersOK() && !resetting.isAfter(Util.getDateTime())
                    || (!(chartStreams.hashCode() == lastChartStreams.hashCode()) && !lastFillReset.isAfter(Util.getDateTime()))) {
                restartChartStream();
            }
        } catch (PTHandledException | PTNoConnectionException e) {
            // Connection errors reach the caller; any other failure is only logged and the cached
            // data is still returned.
            throw e;
        } catch (Throwable e) {
            log.error(e);
            //return existing data until restart
        }

        // Returns the cached candles for this request, or a new empty list when none are cached
        // yet.
        return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
    }

    public synchronized Map<String, IOrderBook> returnOrderBook() {
        CommonWebSocketListener depthListener = ((BitmexApiWebSocketClientImpl)client).getDepthListener();

        if (depthListener == null) { // no depth listener connected yet
            LocalDateTime lastAttempt = lastConnectionAttempt.get("depth");
            if (lastAttempt != null && lastAttempt.isAfter(Util.getDateTime().minusSeconds(30))) {
                return PublicAPIClient.orderBookMap;
            }
            // Same reconnect rules as returnTicker, applied to the depth listener and the order
            // book cache.
            depthSession = client.onDepthEvent(Collections.emptySet(), 0);

            if (depthSession == null) { throw new PTNoConnectionException(Strings.getConnectionError()); }
            lastConnectionAttempt.put("depth", Util.getDateTime());
        } else {
            if (depthListener.isClosing()) {
                try {
                    depthSession.close();
                    ((BitmexApiWebSocketClientImpl)client).resetDepthListener();
                } catch (IOException e) {
                }
            }
        }

        //restart?
        LocalDateTime depthUpdate = ((BitmexApiWebSocketClientImpl)client).getLastDepthUpdate();
        if (depthUpdate != null && depthUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
            try {
                depthSession.close();
                ((BitmexApiWebSocketClientImpl)client).resetDepthListener();
            } catch (IOException e) {
            }
        }

        return PublicAPIClient.orderBookMap;
    }

    private synchronized void restartChartStream() {
        // Set before any work so that returnChartData calls made meanwhile skip the
        // unhealthy-listener restart; if a session fails the method throws and this stays in the
        // future for up to a minute.
        resetting = Util.getDateTime().plusMinutes(1);
        resetAllChartListenersAndSessions();

        String streams = "";
        int currentTotal = 0;
        // Joins streams with commas and opens one session per 300; 650 streams give sessions of
        // 300, 300 and 50. A fourth batch finds no free listener slot, and createSession throws.
        for(String chartStream : chartStreams) {
            currentTotal++;
            if (StringUtils.isBlank(streams)) {
                streams = chartStream;
            } else {
                streams = String.format("%s,%s", streams, chartStream);
            }

            if (currentTotal >= 300) {
                createSession(streams);
                streams = "";
                currentTotal = 0;
            }
        }
        // Subscribes the last partial batch; an empty stream set opens no session.
        if (currentTotal > 0) {
            createSession(streams);
        }

        // Only reached when every session opened, so a failed restart leaves the snapshot
        // unchanged and is retried by later calls.
        lastChartStreams = new HashSet<>(chartStreams);
        lastFillReset = Util.getDateTime().plusMinutes(3);
        resetting = Util.getDateTime().minusMinutes(1);
    }

    /**
     * Attaches the streams to the first free listener slot, checked in order 1, 2, 3.
     */
    private void createSession(String streams) {
        Closeable chartSession = null;

        try {
            if (((BitmexApiWebSocketClientImpl)client).getChartDataListener1() == null) {
                chartSession = client.onCandlestickEvent1(streams);
            } else if (((BitmexApiWebSocketClientImpl)client).getChartDataListener2() == null) {
                chartSession = client.onCandlestickEvent2(streams);
            } else if (((BitmexApiWebSocketClientImpl)client).getChartDataListener3() == null) {
                chartSession = client.onCandlestickEvent3(streams);
            }
        } catch (Exception e) {
            // The sessions are closed and the list is cleared.
            closeChartSessions();
            // Connection problems are rethrown as PTNoConnectionException so returnChartData
            // passes them to the caller instead of swallowing them.
            throw new PTNoConnectionException("Trying to reconnect: " + e.getMessage());
        }

        // A null session means no slot was free or subscribing failed; everything is torn down so
        // the next restart starts from empty slots.
        if (chartSession == null) {
            closeChartSessions();
            ((BitmexApiWebSocketClientImpl)client).resetChartDataListener();
            throw new PTNoConnectionException("Trying to reconnect: " + Strings.getConnectionError());
        }

        chartSessions.add(chartSession);
    }

    private void closeChartSessions() {
        // Close errors are ignored so that one failing session does not keep the others open or
        // the list uncleared.
        for(Closeable openSession : chartSessions) {
            try {
                openSession.close();
            } catch (Exception e) {
            }
        }
        chartSessions.clear();
    }

    /**
     * Reports unhealthy when no listener or session exists, when any listener was silent for over
     * six minutes, or when any listener is closing.
     */
    private boolean allChartListenersOK() {
        CommonWebSocketListener cl1 = ((BitmexApiWebSocketClientImpl)client).getChartDataListener1();
        CommonWebSocketListener cl2 = ((BitmexApiWebSocketClientImpl)client).getChartDataListener2();
        CommonWebSocketListener cl3 = ((BitmexApiWebSocketClientImpl)client).getChartDataListener3();

        // no chart listener or session yet
        if ((cl1 == null && cl2 == null && cl3 == null) || (chartSessions.size() == 0)) {
            return false;
        }

        //restart?
        LocalDateTime ch1Update = ((BitmexApiWebSocketClientImpl)client).getLastChart1Update();
        // The timestamp is refreshed before returning false, so a silent listener is flagged once
        // and not again until six more minutes pass; logging waits for the startup delay.
        if (ch1Update != null && ch1Update.isBefore(Util.getDateTime().minusMinutes(6))) {
            ((BitmexApiWebSocketClientImpl)client).setLastChart1Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData1 websocket", 1, log);
            }
            return false;
        }
        //restart?
        LocalDateTime ch2Update = ((BitmexApiWebSocketClientImpl)client).getLastChart2Update();
        if (ch2Update != null && ch2Update.isBefore(Util.getDateTime().minusMinutes(6))) {
            ((BitmexApiWebSocketClientImpl)client).setLastChart2Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData2 websocket", 1, log);
            }
            return false;
        }
        //restart?
        LocalDateTime ch3Update = ((BitmexApiWebSocketClientImpl)client).getLastChart3Update();
        if (ch3Update != null && ch3Update.isBefore(Util.getDateTime().minusMinutes(6))) {
            ((BitmexApiWebSocketClientImpl)client).setLastChart3Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData3 websocket", 1, log);
            }
            return false;
        }
        // Closing checks come after the silence checks, so a silent listener's timestamp is
        // refreshed even if another is also closing.
        if (cl1 != null && cl1.isClosing()) {
            return false;
        }
        if (cl2 != null && cl2.isClosing()) {
            return false;
        }
        if (cl3 != null && cl3.isClosing()) {
            return false;
        }

        return true;
    }

    private void resetAllChartListenersAndSessions() {
        closeChartSessions();

        ((BitmexApiWebSocketClientImpl)client).resetChartDataListener();

        // Cached candles are dropped so the new subscriptions refill them rather than mixing with
        // data from closed sessions.
        PublicAPIClient.getChartDataAction().clearChartDataMap();
    }

}
