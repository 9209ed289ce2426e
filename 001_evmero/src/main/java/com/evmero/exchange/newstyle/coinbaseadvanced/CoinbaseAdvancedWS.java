/*
 * Keeps the ticker and candlestick websocket streams of the Coinbase Advanced client alive and
 * answers both kinds of request from caches held in PublicAPIClient. returnTicker runs two ticker
 * connections over the ticker key set. It closes and resets them all when fewer than two exist,
 * when any is terminated, or when any ticker is more than 20 seconds old. returnChartData adds
 * each requested interval to chartStreams and rebuilds every candlestick session through
 * restartChartStream when a listener is stale or closing, or when the requested set changed after
 * the last rebuild's grace period. Listener objects and their update times live in the websocket
 * client; this class holds only session handles, interval sets and timing marks.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.bitpanda.Interval;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.bitpanda.BitpandaPublicAPIClient;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomStringUtils;

@Log4j2
public class CoinbaseAdvancedWS {

    private CoinbaseAdvancedPublicAPIClient publicAPIClient;
    private CoinbaseAdvancedApiWebSocketClientImpl client;
    /**
     * Copy of chartStreams taken at the end of each rebuild; returnChartData compares its hash
     * code with that of chartStreams to notice newly requested intervals.
     */
    private Set<Interval> lastChartStreams = new HashSet<>();
    /**
     * Closeable handles returned by createSession; they are closed and cleared before each
     * rebuild, and an empty list makes allChartListenersOK report false.
     */
    private List<Closeable> chartSessions = new CopyOnWriteArrayList<>();
    /**
     * Every interval requested so far; nothing removes entries, so each rebuild subscribes all of
     * them again.
     */
    private Set<Interval> chartStreams = new HashSet<>();
    /**
     * Until this time a changed interval set does not force a rebuild; it is moved three minutes
     * ahead on the first request and after each rebuild.
     */
    private LocalDateTime lastFillReset = Util.getDateTime();
    /**
     * One minute ahead while restartChartStream runs and one minute back once it finishes; if a
     * rebuild throws, it stays in the future for up to a minute, and returnChartData treats the
     * listeners as healthy meanwhile.
     */
    private LocalDateTime resetting = Util.getDateTime().minusMinutes(1);

    public CoinbaseAdvancedWS(CoinbaseAdvancedPublicAPIClient coinbasePublicAPIClient) {
        CoinbaseAdvancedApiClientFactory factory = CoinbaseAdvancedApiClientFactory.newInstance();
        this.publicAPIClient = coinbasePublicAPIClient;
        this.client = factory.newWebSocketClient(coinbasePublicAPIClient);
    }

    public synchronized Map<String, Ticker> returnTicker() {
        List<CommonWebSocketListener> tickerListeners = client.getTickersListeners();
        if (tickerListeners.size() == 0) {
            openTickerConnections(PublicAPIClient.tickers.keySet());
        }
        // Two healthy connections are required: with one listener left, or one terminated out of
        // two, all are closed and a fresh pair is opened.
        if (tickerListeners.size() < 2 || tickerListeners.stream().anyMatch(CommonWebSocketListener::isConnectionTerminated)) {
            for (CommonWebSocketListener listener : client.getTickersListeners()) {
                try {
                    listener.getWebSocket().close(1000, "Other connection terminated");
                } catch (Exception e) {
                    log.error("Error closing websocket, {}", e.getMessage());
                }
            }
            client.resetTickerListener();
            openTickerConnections(PublicAPIClient.tickers.keySet());
        } else if (tickerListeners != null) {
            if (LogUtil.cachedDelay("tickerping", 5)) {
            }
        }

        Map<String, LocalDateTime> tickerUpdateMap = client.getLastTickerUpdateMap();

        // Check to see if any ticker hasn't updated in the last 20 seconds
        if (tickerUpdateMap.values().stream().anyMatch(e -> e.isBefore(Util.getDateTime().minusSeconds(20)))) {
            // Closing without reopening here means a stale map is still returned once; the
            // recovery happens on the next call.
            for (CommonWebSocketListener listener : client.getTickersListeners()) {
                // Kill the existing connections
                try {
                    listener.getWebSocket().close(1000, "Other connection terminated");
                } catch (Exception e) {
                    log.error("Error closing websocket, {}", e.getMessage());
                }
            }
            client.resetTickerListener();
            // The next request to returnTicker() should automatically create new connections
        }


        // The shared static map filled by the ticker callbacks, returned even right after a stale
        // reset.
        return PublicAPIClient.tickers;
    }


    /**
     * Throws PTNoConnectionException unless at least two ticker listeners are registered
     * afterwards; an opening error first closes and resets every listener, so that check then
     * fails.
     */
    private void openTickerConnections(Set<String> tickers) {
        try {
            // On an opening error all ticker listeners are closed and reset, so the listener count
            // check after the loop fails the call.
            List<Set<String>> splitSets = Util.split(new HashSet<>(tickers), 2);
            for (Set<String> set : splitSets) {
                // Connection names are "ticker-R" plus three random digits, so two names can
                // collide.
                String name = "ticker-R" + RandomStringUtils.randomNumeric(3);
                CommonWebSocketListener commonWebSocketListener = client.openConnection(name);
                // The callback is bound to this listener's name before the listener is registered
                // and subscribed.
                commonWebSocketListener.setCallback(client.tickerCallBack(commonWebSocketListener.getName()));
                client.getTickersListeners().add(commonWebSocketListener);
                for (String key : set) {
                    client.subTickers(commonWebSocketListener, key);
                }
            }
        } catch (Exception e) {
            log.error("Error opening ticker websockets, {}", e.getMessage());
            for (CommonWebSocketListener listener : client.getTickersListeners()) {
                try {
                    listener.getWebSocket().close(1000, "Other connection terminated");
                } catch (Exception closeError) {
                    log.error("Error closing websocket, {}", closeError.getMessage());
                }
            }
            client.resetTickerListener();
        }
        if (client.getTickersListeners().size() < 2) {
            throw new PTNoConnectionException(Strings.getConnectionError());
        }
    }

    public List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            // The supported interval for the requested period is resolved, then tagged with the
            // currency pair so that it also identifies the instrument.
            Interval interval = BitpandaPublicAPIClient.getSupportedInterval(chartDataCache.period);
            interval.setCurrencyPair(chartDataCache.currencyPair);
            if (chartStreams.size() == 0) {
                //will give 3 minutes before we go into check mode after restart
                lastFillReset = Util.getDateTime().plusMinutes(3);
            }
            chartStreams.add(interval);
            // Don't reset again while a reset is still pending
            if (allChartListenersOK() || resetting.isAfter(Util.getDateTime())) {
                // Cached data is returned when the hash code still matches the last subscribed set
                // or the three-minute grace is running; otherwise the set changed and a rebuild
                // follows.
                if (chartStreams.hashCode() == lastChartStreams.hashCode() || lastFillReset.isAfter(Util.getDateTime())) {
                    return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
                }
            }
            restartChartStream(); // restart the stream if the chartListeners are not ok or the streams changed
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        } catch (PTHandledException | PTNoConnectionException e) {
            throw e;
        } catch (Throwable e) {
            log.debug(e);
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }

    private boolean allChartListenersOK() {
        CommonWebSocketListener cl1 = client.getChartDataListener1();
        CommonWebSocketListener cl2 = client.getChartDataListener2();
        CommonWebSocketListener cl3 = client.getChartDataListener3();
        // With no listener objects or no open sessions there is nothing to check, which forces a
        // rebuild.
        if (cl1 == null && cl2 == null && cl3 == null || chartSessions.size() == 0) {
            return false;
        }
        LocalDateTime ch1Update = client.getLastChart1Update();
        // An update older than 60 seconds marks the stream dead. The timestamp is set to now so
        // the same stale value does not trigger again straight away. A restart message is logged
        // only after the startup log delay.
        if (ch1Update != null && ch1Update.isBefore(Util.getDateTime().minusSeconds(60))) {
            client.setLastChart1Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
            }
            return false;
        }
        LocalDateTime ch2Update = client.getLastChart2Update();
        if (ch2Update != null && ch2Update.isBefore(Util.getDateTime().minusSeconds(60))) {
            client.setLastChart2Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
            }
            return false;
        }
        LocalDateTime ch3Update = client.getLastChart3Update();
        if (ch3Update != null && ch3Update.isBefore(Util.getDateTime().minusSeconds(60))) {
            client.setLastChart3Update(Util.getDateTime());
            if (Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) {
                LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log);
            }
            return false;
        }

        // A listener that is in the middle of closing also counts as unhealthy.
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

    private synchronized void restartChartStream() {
        // Marks a reset as in progress so that concurrent returnChartData calls do not start
        // another one before this one finishes.
        resetting = Util.getDateTime().plusMinutes(1);
        resetAllChartListenersAndSessions();
        // Builds {"type":"SUBSCRIBE","channels":[{"properties":[...],"name":"CANDLESTICKS"}]},
        // where each property names an instrument and its time granularity.
        JsonObject streamsObject = new JsonObject();
        streamsObject.addProperty("type","SUBSCRIBE");
        JsonArray channels = new JsonArray();
        streamsObject.add("channels", channels);

        JsonObject candleSticks = new JsonObject();
        channels.add(candleSticks);

        JsonArray properties = new JsonArray();
        candleSticks.add("properties", properties);
        candleSticks.addProperty("name","CANDLESTICKS");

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
            // Each batch of 300 properties is sent as its own session and then replaced by an
            // empty array. For example, 650 intervals give sessions of 300, 300 and 50, while
            // exactly 300 give a single session.
            if (currentTotal >= 300) {
                createSession(streamsObject.toString());
                properties = new JsonArray();
                candleSticks.add("properties", properties);
                currentTotal = 0;
            }
        }

        if (currentTotal > 0) {
            createSession(streamsObject.toString());
        }

        // The snapshot, the grace period and the cleared reset mark are only set when every
        // session opened without throwing.
        lastChartStreams = new HashSet<>(chartStreams);
        lastFillReset = Util.getDateTime().plusMinutes(3);
        resetting = Util.getDateTime().minusMinutes(1);
    }

    /**
     * Uses the first free listener slot in the order 1, 2, 3. When all three are taken the session
     * stays null and the call throws, which happens for a fourth batch beyond 900 intervals.
     */
    private void createSession(String streams) {
        Closeable chartSession = null;
        try {
            if (client.getChartDataListener1() == null) {
                chartSession = client.onCandlestickEvent1(streams);
            }
            else if (client.getChartDataListener2() == null) {
                chartSession = client.onCandlestickEvent2(streams);
            }
            else if (client.getChartDataListener3() == null) {
                chartSession = client.onCandlestickEvent3(streams);
            }
        } catch (Exception e) {
            // The session list is cleared without closing the handles, and the error is rethrown
            // as a connection failure.
            chartSessions.clear();
            throw new PTNoConnectionException("Trying to reconnect: " + e.getMessage());
        }

        if (chartSession == null) {
            chartSessions.clear();
            client.resetChartDataListener();
            throw new PTNoConnectionException("Trying to reconnect: " + Strings.getConnectionError());
        } else {
            chartSessions.add(chartSession);
        }
    }

    /**
     * Close errors are ignored so that every session gets its close call before the list and the
     * client's chart listeners are reset.
     */
    private void resetAllChartListenersAndSessions() {
        for (Closeable chartSession : chartSessions) {
            try {
                chartSession.close();
            } catch (Exception ignore) {
                //ignore error
            }
        }
        chartSessions.clear();
        client.resetChartDataListener();
    }
}
