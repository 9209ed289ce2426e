/*
 * Manages Blofin websocket sessions for ticker and candle streams on behalf of
 * BlofinPublicAPIClient and answers reads from shared stores: the static tickers map and the chart
 * data action. Each read also works as a health check. It opens a session when no listener exists,
 * resets a closing listener, pings when updates lag and drops the session when they stall. Session
 * handles and stream sets are static, so close() on any instance tears all of them down. Every
 * listener access casts the client to BlofinApiWebSocketClientImpl.
 */
package com.evmero.exchange.newstyle.blofin;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;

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

import static com.evmero.data.core.PublicAPIClient.getChartDataAction;
import static com.evmero.data.core.PublicAPIClient.tickers;
import static com.evmero.data.utils.Strings.getConnectionError;
import static com.evmero.data.utils.Util.getDateTime;
import static com.evmero.exchange.newstyle.blofin.BlofinPublicAPIClient.getSupportedInterval;

@Log4j2
public class BlofinWS {
    /**
     * Built by BlofinApiClientFactory; any other implementation would fail the casts below with
     * ClassCastException.
     */
    private ApiWebSocketClient client;
    private BlofinPublicAPIClient blofinPublicAPIClient;
    @Getter
    private static Closeable tickerSession;
    private static Closeable depthSession;
    private static Closeable chartSession;
    /**
     * Holds "kline.<bar>.<pair>" names this class has already treated as subscribed.
     */
    private static Set<String> chartStreams = new HashSet<>();
    private static Set<String> depthStreams = new HashSet<>();

    public BlofinWS(BlofinPublicAPIClient blofinPublicAPIClient) {
        BlofinApiClientFactory factory = BlofinApiClientFactory.newInstance();
        this.client = factory.newWebSocketClient(blofinPublicAPIClient);
        this.blofinPublicAPIClient = blofinPublicAPIClient;
    }

    public void subscribe(final String currencyPair, String event) {
        // Only "ticker" events, in any letter case, are handled. Nothing is sent until
        // returnTicker has created a ticker listener.
        if (event.equalsIgnoreCase("ticker")) {
            BlofinApiWebSocketListener tickerListener = ((BlofinApiWebSocketClientImpl) client).getTickersListener();
            if (tickerListener != null) {
                client.subTickerEvent(currencyPair, null, tickerListener.getWebSocket());
            }
        }
    }

    /**
     * Closes each session and then clears the handles and stream sets, so the next read opens
     * fresh sessions.
     */
    public synchronized void close() {
        closeSession(tickerSession);
        closeSession(depthSession);
        closeSession(chartSession);

        tickerSession = null;
        depthSession = null;
        chartSession = null;
        chartStreams.clear();
        depthStreams.clear();
    }

    /**
     * A null session is ignored; an IOException is logged at debug level so the remaining sessions
     * still get closed.
     */
    private void closeSession(Closeable session) {
        if (session == null) {
            return;
        }

        try {
            session.close();
        } catch (IOException e) {
            log.debug("Unable to close Blofin websocket session", e);
        }
    }

    public Map<String, Ticker> returnTicker() {
        BlofinApiWebSocketListener tickerListener = ((BlofinApiWebSocketClientImpl) client).getTickersListener();
        if (tickerListener == null) {

            // Reconnect attempts are gated by a 5-second delay key and subscribe every pair in the
            // shared tickers; a null session throws PTNoConnectionException.
            if (LogUtil.cachedDelay("reconnectTickers", 5)) {
                Set<String> wsNames = new HashSet<>();
                for (Ticker ticker : tickers.values()) {
                    wsNames.add(ticker.getCurrencyPair());
                }
                tickerSession = client.onAllMarketTickersEvent(wsNames);
                if (tickerSession == null) {
                    throw new PTNoConnectionException(getConnectionError());
                }
            }
        } else if (tickerListener.isClosing()) {
            try {
                if (tickerSession != null) tickerSession.close();
                ((BlofinApiWebSocketClientImpl) client).resetTickerListener();
            } catch (IOException ignored) {
            }
        }
        LocalDateTime tickerUpdate = ((BlofinApiWebSocketClientImpl) client).getLastTickerUpdate();
        // After 5 seconds without an update it pings, at most as often as the 10-second key
        // allows; after 20 seconds it closes and resets. A gap of 8 seconds only pings, while 25
        // seconds pings and resets.
        if (tickerListener != null && tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(5L))) {
            if (LogUtil.cachedDelay("tickerping", 10)) {
                client.ping(tickerListener.getWebSocket());
            }
        }
        if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20L))) {
            try {
                if (tickerSession != null) tickerSession.close();
                ((BlofinApiWebSocketClientImpl) client).resetTickerListener();
            } catch (IOException ignored) {
            }
        }

        // Returns the shared map itself, which the listeners update.
        return tickers;
    }

    public List<ChartData> returnChartData(final ChartDataCache chartDataCache) {
        try {
            BlofinApiWebSocketListener chartDataListener = ((BlofinApiWebSocketClientImpl) client).getChartDataListener();

            String period = getSupportedInterval(chartDataCache.period);
            // Period 300 for BTC-USDT gives "kline.5m.BTC-USDT".
            String stream = String.format("%s.%s.%s", "kline", period, chartDataCache.currencyPair);

            // A new session carries no subscriptions, so the recorded streams are cleared before
            // opening one with this stream and fetching its listener.
            if (chartDataListener == null) {
                chartStreams.clear();
                chartSession = client.onCandlestickEvent1(stream);
                if (chartSession == null) {
                    throw new PTNoConnectionException(getConnectionError());
                }
                chartDataListener = ((BlofinApiWebSocketClientImpl) client).getChartDataListener();
            } else if (chartDataListener.isClosing()) {
                try {
                    if (chartSession != null) chartSession.close();
                    ((BlofinApiWebSocketClientImpl) client).resetChartDataListener();
                    // Empties the shared chart store along with resetting the listener.
                    getChartDataAction().clearChartDataMap();
                } catch (IOException ignored) {
                }
            }

            LocalDateTime chartUpdate = ((BlofinApiWebSocketClientImpl) client).getLastChartUpdate();
            // Pings whenever any chart update has been seen, gated by a 10-second key, and is not
            // conditioned on lag the way tickers are. After 30 seconds without an update the
            // session is closed and reset.
            if (chartDataListener != null && chartUpdate != null) {
                if (LogUtil.cachedDelay("chart-ping", 10)) {
                    client.ping(chartDataListener.getWebSocket());
                }
            }
            if (chartUpdate != null && chartUpdate.isBefore(getDateTime().minusSeconds(30L))) {
                try {
                    chartSession.close();
                    ((BlofinApiWebSocketClientImpl) client).resetChartDataListener();
                } catch (IOException ignored) {
                }
            }

            // Records the stream, subscribes by the ticker's pair on channel "candle" plus the
            // bar, and waits 100 ms. The stream stays recorded only if the client's subscription
            // set contains it, and that set entry is then removed; otherwise the stream is
            // unrecorded so the next call retries.
            if (!chartStreams.contains(stream)) {
                if (chartDataListener != null) {
                    chartStreams.add(stream);
                    Ticker ticker = tickers.get(chartDataCache.currencyPair);
                    if (ticker != null) {
                        client.subKlineEvent(ticker.getCurrencyPair(), "candle" + period, chartDataListener.getWebSocket());
                        Thread.sleep(100L);
                    }
                    if (((BlofinApiWebSocketClientImpl) client).getSubscriptions().contains(stream)) {
                        ((BlofinApiWebSocketClientImpl) client).removeSubscription(stream);
                    } else {
                        chartStreams.remove(stream);
                    }
                }
            }

            return getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        } catch (PTHandledException | PTNoConnectionException e) {
            throw e;
        } catch (Throwable e) {
            log.debug(e);
            return getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }
}
