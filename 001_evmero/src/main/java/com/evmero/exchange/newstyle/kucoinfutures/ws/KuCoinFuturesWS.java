/*
 * Keeps KuCoin futures ticker and candlestick websocket subscriptions running and returns the
 * cached data behind them, with returnTicker and returnChartData meant to be called repeatedly as
 * polls. Each call opens sessions when none exist, pings listeners at most every five seconds, and
 * tears everything down when a listener reports termination or its last update is too old. Ticker
 * symbols are split into sessions of at most 50, while chart streams are packed up to 90 per
 * listener and tracked by listener name. The session lists, the stream map and lastStream are
 * static and shared by every instance, while listeners and update times are read from the client.
 */
package com.evmero.exchange.newstyle.kucoinfutures.ws;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.kucoinfutures.KuCoinFuturesAPI;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class KuCoinFuturesWS {

    /**
     * Always built as KuCoinFuturesWebSocketClientImpl in the constructor, which is what lets the
     * methods below cast it to reach listener lists and update maps.
     */
    private final ApiWebSocketClient client;

    @Getter
    private static List<Closeable> tickerSessions = new CopyOnWriteArrayList<>();
    private static List<Closeable> chartSessions = new CopyOnWriteArrayList<>();


    /**
     * Maps each chart listener name to the "pair:period:candles" keys subscribed on it; lastStream
     * holds the name most recently added, and its list size decides whether another connection is
     * needed.
     */
    private static LinkedHashMap<String, List<String>> chartStreamsMap = new LinkedHashMap<>();
    private static String lastStream;
    /**
     * True at start and after every chart teardown, so the next returnChartData clears the shared
     * chart data map once.
     */
    private boolean resetChartDataMap = true;

    @Getter
    private static Set<String> depthSymbols = new HashSet<>();

    public KuCoinFuturesWS(KuCoinFuturesAPI kuCoinFuturesAPI) {
        this.client = new KuCoinFuturesWebSocketClientImpl(ApiServiceGenerator.getSharedClientKucoin(), kuCoinFuturesAPI);
    }

    public synchronized Map<String, Ticker> returnTicker() {

        List<CommonWebSocketListener> tickerListeners = ((KuCoinFuturesWebSocketClientImpl) client).getTickersListeners();

        // Errors from opening sessions are swallowed here so the cached tickers are still
        // returned.
        if (tickerListeners.size() == 0) {
            try {
                //Will we only create if delay passed.
                createTickerConnections();
            } catch (Exception e) {
                //We will not fail
            }
        }

        if (tickerListeners.size() > 0) {
            // A single terminated listener rebuilds every ticker session; unlike the call above, a
            // PTNoConnectionException from createTickerConnections reaches the caller here.
            if (tickerListeners.stream().anyMatch(CommonWebSocketListener::isConnectionTerminated)) {
                ((KuCoinFuturesWebSocketClientImpl) client).resetTickerListener();
                tryToCloseAllTickerConnections();
                createTickerConnections();
                log.info("Connection terminated");
                // We will only ping every 5 seconds.
            } else if (LogUtil.cachedDelay("tickerping", 5)) {
                for (CommonWebSocketListener tick : tickerListeners) {
                    client.ping(tick.getWebSocket());
                }
            }
        }

        //Some other kind of verification
        if (tickerListeners.size() > 0) {
            // Any symbol whose last update is more than 15 seconds old closes all ticker sessions
            // at once; null entries are skipped.
            for (LocalDateTime tickerUpdate : ((KuCoinFuturesWebSocketClientImpl) client).getLastTickerUpdateMap().values()) {
                if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(15))) {
                    log.info("Closing ticker connection because of update problem total: {}", ((KuCoinFuturesWebSocketClientImpl) client).getLastTickerUpdateMap());
                    tryToCloseAllTickerConnections();
                    break;
                }
            }
        }
        // Returned even when a connection step above failed and was swallowed.
        return PublicAPIClient.tickers;
    }

    private void createTickerConnections() {
        if(LogUtil.cachedDelay("tickerConDelay", 10)){
            ((KuCoinFuturesWebSocketClientImpl) client).resetTickerListener();

            int chunkIndex = 0;
            Map<Integer, List<String>> chunks = new HashMap<>();

            // Chunking trace: with 120 tickers, chunk 0 takes 50, the 51st sees size 50 and moves
            // to chunk 1, and chunk 2 ends with 20; computeIfAbsent makes chunk 0 exist before its
            // first size check.
            for (String tickerName : PublicAPIClient.tickers.keySet()) {
                chunks.computeIfAbsent(chunkIndex, k -> new ArrayList<>());

                if (chunks.getOrDefault(chunkIndex, Collections.emptyList()).size() >= 50) {
                    chunkIndex++;
                    chunks.put(chunkIndex, new ArrayList<>());
                }

                chunks.get(chunkIndex).add(tickerName);
            }

            //Kucoin let us open multiples listeners, we create one per chunk of 50 tickers.
            for (int i : chunks.keySet()) {

                List<String> tickers = chunks.get(i);

                Closeable session = client.onAllMarketTickersEvent(new HashSet<>(tickers));
                // One failed session closes all ticker sessions, including those opened earlier in
                // this loop, before aborting.
                if (session == null) {
                    tryToCloseAllTickerConnections();
                    log.error("We were not able to create a websocket session");
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
                tickerSessions.add(session);
            }
        }

        // Also reached when the delay check skipped creation, including when there are no tickers
        // to chunk, so with no earlier session left the caller gets PTNoConnectionException.
        if (tickerSessions.size() == 0) {
            throw new PTNoConnectionException(Strings.getConnectionError());
        }
    }

    /**
     * The five-second pause runs while the caller's lock on returnTicker is held, so other
     * synchronized calls on this instance wait for it.
     */
    private void tryToCloseAllTickerConnections() {
        for (Closeable session : tickerSessions) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
        }
        // An interrupt ends the pause early and the interrupt flag is kept for the caller.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        tickerSessions.clear();
        ((KuCoinFuturesWebSocketClientImpl) client).resetTickerListener();
    }

    public synchronized List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        // Maximum number of streams per chart connection.
        int streamLimit = 90;

        List<CommonWebSocketListener> chartListeners = ((KuCoinFuturesWebSocketClientImpl) client).getChartDataListeners();
        String stream = chartDataCache.currencyPair + ":" + chartDataCache.period + ":" + chartDataCache.getTotalCandles();

        // Worked before any reconciliation below: a new connection opens only when no listener has
        // been registered yet or the latest one holds exactly 90 streams.
        boolean createNewConnection = lastStream == null || (chartStreamsMap.get(lastStream).size() == streamLimit);

        //We have some configurations fetching data but we have data waiting to be closed.
        if (chartListeners.size() == 0 && chartStreamsMap.size() > 0) {
            tryToCloseAllChartDataConnections();
        }

        //We will create if needed, for example, we have 90 pairs we want to track
        if (createNewConnection) {
            // Opened before the stream bookkeeping, so a listener created here is registered by
            // the loop further down when it appears in chartListeners.
            Closeable session = client.onChartCandleStick(chartDataCache);
            if (session == null) {
                log.error("chart - We were not able to create a websocket session");
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
            chartSessions.add(session);
        }
        // We create before some conditions happens.
        // We close and create straight away, so this code will be reached with a new connection but the size will be zero.
        else if (chartListeners.size() > 0) {
            if (chartListeners.stream().anyMatch(CommonWebSocketListener::isConnectionTerminated)) {
                tryToCloseAllChartDataConnections();
            }
            // We will only ping every 5 seconds.
            else if (LogUtil.cachedDelay("chartping", 5)) {
                for (CommonWebSocketListener chart : chartListeners) {
                    client.ping(chart.getWebSocket());
                }
            }
        }

        //Some other kind of verification
        for (LocalDateTime chartUpdate : ((KuCoinFuturesWebSocketClientImpl) client).getLastChartUpdateMap().values()) {
            // Chart data gets a looser 30-second staleness limit than the 15 seconds used for
            // tickers.
            if (chartUpdate != null && chartUpdate.isBefore(Util.getDateTime().minusSeconds(30))) {
                log.info("Closing chartData connection because of update problem total: {}", ((KuCoinFuturesWebSocketClientImpl) client).getLastChartUpdateMap());
                tryToCloseAllChartDataConnections();
                break;
            }
        }

        //Lets make sure that we are tracking all sessions.
        for (CommonWebSocketListener chartListener : chartListeners) {
            // New listeners get an empty stream list and become lastStream, so the last unseen
            // listener in list order ends up as lastStream.
            if (!chartStreamsMap.containsKey(chartListener.getName())) {
                chartStreamsMap.put(chartListener.getName(), new ArrayList<>());
                lastStream = chartListener.getName();
            }
        }

        CommonWebSocketListener listenerToUse = null;
        // Picks the first listener under the limit; if all are full or none exist, listenerToUse
        // stays null and the stream is not subscribed on this call.
        for (CommonWebSocketListener chartListener : chartListeners) {
            if (chartStreamsMap.get(chartListener.getName()).size() < streamLimit) {
                listenerToUse = chartListener;
                break;
            }
        }

        boolean streamFound = false;
        // Searches every listener's list so the same pair, period and candle count is subscribed
        // only once across all connections.
        for (List<String> streams : chartStreamsMap.values()) {
            if (streams.contains(stream)) {
                streamFound = true;
                break;
            }
        }

        // Lets try to add stream
        if (!streamFound && listenerToUse != null) {
            chartStreamsMap.get(listenerToUse.getName()).add(stream);
            client.subKlineEvent(chartDataCache, listenerToUse.getWebSocket());
        }

        // Falls back to a new empty list when nothing is cached yet for this request.
        List<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());

        // The list is fetched before the clear, so this call still returns the reference obtained
        // above.
        if (resetChartDataMap) {
            PublicAPIClient.getChartDataAction().clearChartDataMap();
            resetChartDataMap = false;
        }
        return chartDataList;
    }

    /**
     * Mirrors the ticker teardown but also empties the stream map and lastStream, so the next
     * returnChartData opens a fresh connection and resubscribes every stream.
     */
    private synchronized void tryToCloseAllChartDataConnections() {
        for (Closeable session : chartSessions) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {
        }
        chartSessions.clear();
        chartStreamsMap.clear();
        lastStream = null;
        ((KuCoinFuturesWebSocketClientImpl) client).resetChartListener();
        resetChartDataMap = true;
    }
}
