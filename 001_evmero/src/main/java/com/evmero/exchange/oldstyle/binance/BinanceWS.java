/*
 * Keeps Binance WebSocket streams for tickers, candlesticks and order-book depth alive and returns
 * the data those streams write into PublicAPIClient's shared caches. Callers poll returnTicker,
 * returnChartData and returnOrderBook. Each call is synchronized on the instance, reads listener
 * timestamps from the client cast to BinanceApiWebSocketClientImpl, closes quiet or broken
 * sessions, and reopens them no sooner than a throttle time allows. Spot tickers are spread over
 * named connections of at most 300 symbols, with subscriptions queued until the listener is ready.
 * Futures use one all-market ticker session. subscribe only records symbols; the connections are
 * built on the next returnTicker call.
 */
package com.evmero.exchange.oldstyle.binance;

import com.evmero.BinanceWSConnectionData;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.binancecore.datatype.BinanceSymbol;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomUtils;

@Log4j2
public class BinanceWS {


    private static final int SPOT_TICKER_STREAM_LIMIT = 300;
    /**
     * Used both as the number of symbols per spot connection and as the number of symbols per
     * subscribe message.
     */
    private static final int SPOT_TICKER_BATCH_SIZE = 300;
    /**
     * Pause after each full subscribe batch; the pause happens while the instance lock is held.
     */
    private static final int SPOT_TICKER_BATCH_DELAY_MS = 300;
    /**
     * Delay before a futures ticker connection may be opened again; it is written ahead into
     * lastTickerConnection rather than checked against a separate timer.
     */
    private static final int TICKER_RECONNECT_DELAY_SECONDS = 25;

    private boolean futuresTrading;
    private BinanceInterface binance;
    private ApiWebSocketClient client;

    private Closeable tickerSession;
    private Closeable depthSession;

    /**
     * Static, so all instances share it. It briefly holds the argument to onDepthEvent, and
     * otherwise records the pairs whose depth subscription is still considered active.
     */
    @Getter
    private static Set<String> depthSymbols = new HashSet<>();

    /**
     * Holds the earliest time the next futures ticker connection may be attempted, so it is
     * usually in the future.
     */
    private LocalDateTime lastTickerConnection = Util.getDateTime();
    /**
     * Earliest time another candlestick connection may be opened; set 35 seconds ahead after each
     * open.
     */
    private LocalDateTime lastCandleConnection = Util.getDateTime();
    /**
     * Earliest time the depth connection may be reopened; set 35 seconds ahead after each open.
     */
    private LocalDateTime lastDepthConnection = Util.getDateTime();
    /**
     * Time of the last depth ping, used to keep pings at least 2 seconds apart.
     */
    private LocalDateTime lastDepthPing = Util.getDateTime();

    /**
     * Candlestick connections, each carrying up to 180 kline subscriptions.
     */
    private final List<BinanceWSConnectionData> connectionDataList = new ArrayList<BinanceWSConnectionData>();
    /**
     * Insertion order decides which spot connection a symbol lands on, because partitioning walks
     * this set in order.
     */
    private final Set<String> tickerSymbols = new LinkedHashSet<>();
    /**
     * Keyed by names of the form "Ticker-N", where the number after the last '-' is parsed back by
     * closeExtraSpotTickerConnections.
     */
    private final Map<String, SpotTickerConnection> spotTickerConnections = new LinkedHashMap<>();

    public BinanceWS(BinanceInterface binance) {
        // Builds the WebSocket client from the factory. The methods below cast it to
        // BinanceApiWebSocketClientImpl, so they require that type.
        this(binance, BinanceApiClientFactory.newInstance().newWebSocketClient(binance));
    }

    BinanceWS(BinanceInterface binance, ApiWebSocketClient client) {
        this.binance = binance;
        this.client = client;
        // Futures handling is chosen from the runtime type of the API object, not from a flag.
        futuresTrading = binance instanceof BinanceFuturesApi;
    }

    public synchronized Map<String, Ticker> returnTicker() {
        // Throws ClassCastException if the client is any other implementation.
        BinanceApiWebSocketClientImpl wsClient = (BinanceApiWebSocketClientImpl) client;

        if (!futuresTrading) {
            ensureSpotTickerConnections(wsClient);
        }

        if (futuresTrading) {
            ensureFuturesTickerConnection(wsClient);
        }

        BinanceApiWebSocketListener depthListener = wsClient.getDepthListener();
        LocalDateTime depthUpdate = wsClient.getLastDepthUpdate();
        LocalDateTime pingUpdate = wsClient.getLastDepthPingUpdate();

        // Pings the depth socket when both the last depth message and the last pong are over 5
        // seconds old, and no ping was sent in the last 2 seconds.
        if (depthListener != null
                && depthUpdate != null && depthUpdate.isBefore(Util.getDateTime().minusSeconds(5))
                && pingUpdate != null && pingUpdate.isBefore(Util.getDateTime().minusSeconds(5))
                && (lastDepthPing.isBefore(Util.getDateTime().minusSeconds(2)))) {

            client.ping("depth", depthListener.getWebSocket());
            lastDepthPing = Util.getDateTime();
        }

        // A pong older than 30 seconds triggers a ping whatever the depth timestamp, still subject
        // to the 2-second spacing.
        if (depthListener != null
                && pingUpdate != null && pingUpdate.isBefore(Util.getDateTime().minusSeconds(30))
                && (lastDepthPing.isBefore(Util.getDateTime().minusSeconds(2)))) {

            client.ping("depth", depthListener.getWebSocket());
            lastDepthPing = Util.getDateTime();
        }

        // Runs after the connections are ensured, so symbols queued in this call go out at once on
        // listeners that are already ready.
        if (!futuresTrading) {
            flushSpotTickerSubscriptions(wsClient);
        }

        // The shared map is filled by the stream listeners. This method only keeps the streams
        // alive and returns the map.
        return PublicAPIClient.tickers;
    }

    private void ensureFuturesTickerConnection(BinanceApiWebSocketClientImpl wsClient) {
        // A terminated or stale session is torn down. The finally block always resets the listener
        // and pushes the next attempt 25 seconds ahead, even when close fails.
        if (wsClient.hasTickerConnectionTerminated()
                || wsClient.isTickerConnectionStale(lastTickerConnection)) {
            try {
                if (tickerSession != null) {
                    log.info("Closing ticker connection. Last update: {}", wsClient.getLastTickerUpdate());
                    tickerSession.close();
                }
            } catch (Exception ex) {
                log.error("Ticker close error", ex);
            } finally {
                tickerSession = null;
                wsClient.resetTickerListener();
                lastTickerConnection = Util.getDateTime().plusSeconds(TICKER_RECONNECT_DELAY_SECONDS);
            }
        }

        // Reconnects only when no listener exists and the throttle time has passed.
        if (!wsClient.hasTickerListener() && !lastTickerConnection.isAfter(Util.getDateTime())) {
            // Set before opening, so a failed attempt that throws below still waits 25 seconds
            // before the next try.
            lastTickerConnection = Util.getDateTime().plusSeconds(TICKER_RECONNECT_DELAY_SECONDS);

            // With no subscribed symbols it falls back to every symbol from the book-ticker REST
            // map, copied into a new set.
            Set<String> allTickers = tickerSymbols.isEmpty() ? new HashSet<>(binance.allBookTickersMap().keySet()) : new HashSet<>(tickerSymbols);
            tickerSession = client.onAllMarketTickersEvent(allTickers);

            if (tickerSession == null) {
                wsClient.resetTickerListener();
                throw new PTNoConnectionException(Strings.getConnectionError());
            }

            lastTickerConnection = Util.getDateTime().plusSeconds(TICKER_RECONNECT_DELAY_SECONDS);
        }
    }

    /**
     * Ignores every event except "ticker", compared case-insensitively. The pair is upper-cased
     * with Locale.ROOT and a duplicate is dropped. No network call is made here, even for spot.
     */
    public synchronized void subscribe(String currencyPair, String event) {
        if (!event.equalsIgnoreCase("ticker")) {
            return;
        }

        String symbol = currencyPair.toUpperCase(Locale.ROOT);
        if (!tickerSymbols.add(symbol)) {
            return;
        }

        if (futuresTrading) {
            return;
        }
    }

    private void ensureSpotTickerConnections(BinanceApiWebSocketClientImpl wsClient) {
        // When no symbols are wanted, every spot connection is closed.
        if (tickerSymbols.isEmpty()) {
            if (!spotTickerConnections.isEmpty()) {
                resetSpotTickerConnections(wsClient);
            }
            return;
        }

        // Broken connections are dropped first, so the loop below opens fresh ones under the same
        // names.
        removeBrokenSpotTickerConnections(wsClient);

        // For example, 650 symbols give partitions of 300, 300 and 50, which map to Ticker-1,
        // Ticker-2 and Ticker-3.
        List<List<String>> symbolPartitions = partitionSpotTickerSymbols();

        // If any existing connection holds a symbol outside its new partition, all spot
        // connections are rebuilt rather than moving symbols between them.
        if (spotTickerLayoutChanged(symbolPartitions)) {
            resetSpotTickerConnections(wsClient);
        }

        for (int i = 0; i < symbolPartitions.size(); i++) {
            String connectionName = getSpotTickerConnectionName(i);
            SpotTickerConnection connection = spotTickerConnections.computeIfAbsent(connectionName, name -> new SpotTickerConnection(name));

            // Opens the stream when the connection is new or its session was cleared, and throws
            // PTNoConnectionException if no session comes back.
            if (connection.getSession() == null) {
                Closeable session = wsClient.openSpotTickerStream(connectionName);
                if (session == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
                connection.setSession(session);
            }

            // Newly assigned symbols are queued until the stream is ready to accept subscriptions
            Set<String> desiredSymbols = new LinkedHashSet<>(symbolPartitions.get(i));
            for (String symbol : desiredSymbols) {
                // Only symbols newly added to the connection are queued, so symbols already
                // subscribed are never sent again.
                if (connection.getSymbols().add(symbol)) {
                    connection.getPendingSymbols().add(symbol);
                }
            }
        }

        // Drops connections whose index is beyond the current number of partitions, for example
        // Ticker-3 once only two partitions remain.
        closeExtraSpotTickerConnections(symbolPartitions.size(), wsClient);
    }

    private void removeBrokenSpotTickerConnections(BinanceApiWebSocketClientImpl wsClient) {
        // Iterates over a copy of the keys so the map can be changed inside the loop.
        for (String connectionName : new ArrayList<>(spotTickerConnections.keySet())) {
            SpotTickerConnection connection = spotTickerConnections.get(connectionName);
            if (connection == null) {
                continue;
            }

            BinanceApiWebSocketListener listener = wsClient.getSpotTickerListener(connection.getName());
            // A connection counts as healthy only if the client has a listener under its name that
            // is neither closing nor terminated.
            if (listener != null && !listener.isClosing() && !listener.isConnectionTerminated()) {
                continue;
            }

            log.info("Resetting {} because the listener is no longer healthy", connection.getName());
            spotTickerConnections.remove(connectionName);
            closeSpotTickerConnection(connection);
            wsClient.resetSpotTickerListener(connectionName);
        }
    }

    /**
     * Only connections that already exist are compared. Extra wanted symbols do not count as a
     * change, because they are appended as pending symbols.
     */
    private boolean spotTickerLayoutChanged(List<List<String>> symbolPartitions) {
        for (int i = 0; i < symbolPartitions.size(); i++) {
            SpotTickerConnection connection = spotTickerConnections.get(getSpotTickerConnectionName(i));
            if (connection == null) {
                continue;
            }

            Set<String> desiredSymbols = new LinkedHashSet<>(symbolPartitions.get(i));
            if (!desiredSymbols.containsAll(connection.getSymbols())) {
                return true;
            }
        }

        return false;
    }

    private void closeExtraSpotTickerConnections(int requiredConnections, BinanceApiWebSocketClientImpl wsClient) {
        List<String> extraConnections = new ArrayList<>(spotTickerConnections.keySet());
        for (String connectionName : extraConnections) {
            // Maps "Ticker-3" to index 2. The connection is kept when that index is below
            // requiredConnections.
            int connectionIndex = Integer.parseInt(
                    connectionName.substring(connectionName.lastIndexOf('-') + 1)) - 1;
            if (connectionIndex < requiredConnections) {
                continue;
            }

            SpotTickerConnection connection = spotTickerConnections.remove(connectionName);
            closeSpotTickerConnection(connection);
            wsClient.resetSpotTickerListener(connectionName);
        }
    }

    /**
     * Closes every session, forgets all connections, and asks the client to drop all spot
     * listeners, so the next pass starts from nothing.
     */
    private void resetSpotTickerConnections(BinanceApiWebSocketClientImpl wsClient) {
        for (SpotTickerConnection connection : spotTickerConnections.values()) {
            closeSpotTickerConnection(connection);
        }
        spotTickerConnections.clear();
        wsClient.resetSpotTickerListeners();
    }

    /**
     * Null-safe. A close error is only logged, and the session is cleared either way, so
     * ensureSpotTickerConnections will open a new one.
     */
    private void closeSpotTickerConnection(SpotTickerConnection connection) {
        if (connection == null || connection.getSession() == null) {
            return;
        }

        try {
            connection.getSession().close();
        } catch (Exception ex) {
            log.error("Ticker2 error", ex);
        }

        connection.setSession(null);
    }

    /**
     * Splits tickerSymbols in insertion order into chunks of SPOT_TICKER_BATCH_SIZE. Only the last
     * chunk can be shorter, and an empty set gives an empty list.
     */
    private List<List<String>> partitionSpotTickerSymbols() {
        List<List<String>> partitions = new ArrayList<>();
        List<String> currentPartition = new ArrayList<>();

        for (String symbol : tickerSymbols) {
            currentPartition.add(symbol);

            if (currentPartition.size() == SPOT_TICKER_BATCH_SIZE) {
                partitions.add(currentPartition);
                currentPartition = new ArrayList<>();
            }
        }

        if (!currentPartition.isEmpty()) {
            partitions.add(currentPartition);
        }

        return partitions;
    }

    private String getSpotTickerConnectionName(int index) {
        // Names are 1-based: index 0 becomes "Ticker-1".
        return "Ticker-" + (index + 1);
    }

    private void flushSpotTickerSubscriptions(BinanceApiWebSocketClientImpl wsClient) {
        for (SpotTickerConnection connection : spotTickerConnections.values()) {
            BinanceApiWebSocketListener tickerListener = wsClient.getSpotTickerListener(connection.getName());
            // Skips connections whose listener is missing or not yet ready. Their pending symbols
            // stay queued for a later call.
            if (tickerListener == null || !tickerListener.isReady() || connection.getPendingSymbols().isEmpty()) {
                continue;
            }

            flushPendingTickerSubscriptions(connection, tickerListener);
        }
    }

    private void flushPendingTickerSubscriptions(
            SpotTickerConnection connection,
            BinanceApiWebSocketListener tickerListener) {
        BinanceApiWebSocketClientImpl wsClient = (BinanceApiWebSocketClientImpl) client;
        List<String> batch = new ArrayList<>();

        // Iterates over a copy because each symbol is removed from the pending set as it joins a
        // batch. Removed symbols are not queued again if the send fails.
        for (String symbol : new LinkedHashSet<>(connection.getPendingSymbols())) {
            batch.add(symbol);
            connection.getPendingSymbols().remove(symbol);

            // With 450 pending symbols, 300 are sent, the thread sleeps 300 ms, and the remaining
            // 150 are sent after the loop with no sleep.
            if (batch.size() == SPOT_TICKER_BATCH_SIZE) {
                wsClient.subTickerEvents(batch, tickerListener.getWebSocket());
                batch = new ArrayList<>();

                try {
                    Thread.sleep(SPOT_TICKER_BATCH_DELAY_MS);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag instead of swallowing it, and moves on to the
                    // next batch.
                    Thread.currentThread().interrupt();
                }
            }
        }

        if (!batch.isEmpty()) {
            wsClient.subTickerEvents(batch, tickerListener.getWebSocket());
        }
    }

    /**
     * One spot ticker stream: every symbol assigned to it, the subset not yet sent to the server,
     * and the open session, which is null until opened or after closing.
     */
    private static class SpotTickerConnection {

        @Getter
        private final String name;
        @Getter
        private final Set<String> symbols = new LinkedHashSet<>();
        @Getter
        private final Set<String> pendingSymbols = new LinkedHashSet<>();
        @Getter
        private Closeable session;

        private SpotTickerConnection(String name) {
            this.name = name;
        }

        private void setSession(Closeable session) {
            this.session = session;
        }
    }

    public synchronized List<ChartData> returnChartData(final ChartDataCache chartDataCache) {
        int timeout;
        try {
            // The stream name is the lower-cased pair, "@kline_" and the supported interval for
            // the period.
            String stream = chartDataCache.currencyPair.toLowerCase() + "@kline_" + BinancePublicAPIClient.getSupportedInterval(chartDataCache.period);
            boolean resetChartDataMap = false;

            // Entries without a listener are discarded before counting, so they do not occupy a
            // connection slot.
            connectionDataList.removeIf(e -> e.getWebsocketListener() == null);
            if (LogUtil.cachedDelay("pingcandles", 10)) {
                connectionDataList.forEach(e -> {
                    e.ping();
                });
            }

            // One candle connection per 180 subscriptions
            long divided = connectionDataList.stream()
                    .filter(e -> e.getWebsocketListener() != null)
                    .mapToInt(e -> e.getSubscriptionNames().size())
                    .sum() / 180;

            // Integer division first: 350 subscriptions give 350 / 180 = 1, so two connections are
            // required. At most one connection is opened per call.
            int totalRequiredConnections = Math.round(divided) + 1;

            if (totalRequiredConnections > connectionDataList.size()) {
                // While throttled, returns whatever candles are cached instead of opening a
                // connection.
                if (lastCandleConnection.isAfter(Util.getDateTime())) {
                    return PublicAPIClient.getChartDataAction()
                            .getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
                }

                BinanceWSConnectionData connectionData = (BinanceWSConnectionData) client.onOpenCandlestickConnection();
                if (connectionData.getSession() == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
                connectionDataList.add(connectionData);

                lastCandleConnection = Util.getDateTime().plusSeconds(35);
            }

            for (BinanceWSConnectionData connectionData : connectionDataList) {
                // A closing listener has its data reset, and the shared chart map is flagged to be
                // cleared at the end of the call.
                if (connectionData.getWebsocketListener().isClosing()) {
                    connectionData.resetData();
                    resetChartDataMap = true;
                }

                if (connectionData.isSubscriptionAttempted()) {
                    LocalDateTime chartUpdate = connectionData.getLastUpdate();
                    boolean dapi = binance.getBaseUrl().contains("dapi");
                    // Connections on a base URL containing "dapi" may stay quiet for 180 seconds;
                    // all others for 30 seconds.
                    timeout = dapi ? 180 : 30;

                    // A quiet connection is closed and reset even if close throws, and the chart
                    // map is flagged for clearing.
                    if (chartUpdate != null && chartUpdate.isBefore(Util.getDateTime().minusSeconds(timeout))) {
                        try {
                            if (connectionData.getSession() != null) {
                                log.info("Closing {} connection. Last update: {}", connectionData.getName(), chartUpdate);
                                connectionData.getSession().close();
                            }
                        } catch (Exception ex) {
                            log.error("Chartdata2 error", ex);
                        } finally {
                            connectionData.resetData();
                            resetChartDataMap = true;
                        }
                    }
                }
            }

            // Searches every connection, so a stream is never subscribed on two connections.
            boolean alreadySubscribed = false;
            for (BinanceWSConnectionData connectionData : connectionDataList) {
                if (connectionData.getSubscriptionNames().contains(stream)) {
                    alreadySubscribed = true;
                    break;
                }
            }

            // Picks the first connection with room below 180 subscriptions whose listener is
            // ready. When none is ready, the stream is subscribed on a later call.
            BinanceWSConnectionData connectionData = connectionDataList.stream()
                    .filter(e -> e.getSubscriptionNames().size() < 180)
                    .filter(e -> e.getWebsocketListener() != null)
                    .filter(e -> e.getWebsocketListener().isReady())
                    .findFirst().orElse(null);

            if (!alreadySubscribed && connectionData != null) {
                // RandomUtils.nextInt() returns a value from 0 up to Integer.MAX_VALUE - 1, so
                // adding one gives a positive id without overflow.
                client.subKlineEvent(stream, RandomUtils.nextInt() + 1, connectionData.getWebsocketListener().getWebSocket());
                connectionData.setSubscriptionAttempted(true);

                // Sleeps 2 seconds while holding the instance lock, which blocks the other
                // synchronized methods for that time.
                Thread.sleep(2000);
                connectionData.ping();
            }

            // The list is read before any clear, so this call can still return candles that were
            // cached before the reset.
            List<ChartData> chartDataList = PublicAPIClient.getChartDataAction()
                    .getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());

            if (resetChartDataMap) {
                PublicAPIClient.getChartDataAction().clearChartDataMap();
            }

            return chartDataList;

        } catch (PTHandledException | PTNoConnectionException ex) {
            throw ex;

        } catch (Throwable throwable) {
            log.debug(throwable);
            return PublicAPIClient.getChartDataAction()
                    .getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }

    public synchronized OrderBookItemHolder returnOrderBook(String currencyPair, OrderBookItemHolder apiOrderBookItemHolder) {
        int timeout;
        try {
            BinanceApiWebSocketListener depthListener = ((BinanceApiWebSocketClientImpl) client).getDepthListener();
            // Only one depth connection exists. Without a listener it opens one, unless the
            // 35-second throttle still applies.
            if (depthListener == null) {
                if (lastDepthConnection.isAfter(Util.getDateTime())) {
                    return PublicAPIClient.orderBookMapNew.getOrDefault(currencyPair, apiOrderBookItemHolder);
                }

                // The static set carries just this pair into onDepthEvent and is cleared
                // afterwards. The pair is therefore subscribed through the explicit path below on
                // a later call, because the local listener is still null in this call.
                depthSymbols.clear();
                depthSymbols.add(currencyPair);
                depthSession = client.onDepthEvent(depthSymbols, 0);
                depthSymbols.clear();

                if (depthSession == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }

                lastDepthConnection = Util.getDateTime().plusSeconds(35);
            }

            boolean dapi = binance.getBaseUrl().contains("dapi");
            // The depth timeout is 180 seconds for "dapi" URLs and 210 seconds otherwise.
            timeout = dapi ? 180 : 210;

            LocalDateTime depthUpdate = ((BinanceApiWebSocketClientImpl) client).getLastDepthUpdate();
            LocalDateTime pingUpdate = ((BinanceApiWebSocketClientImpl) client).getLastDepthPingUpdate();
            LocalDateTime currentTime = Util.getDateTime();

            // Sends a single ping when depth has been quiet for 5 seconds and no pong has been
            // recorded yet.
            if (depthListener != null &&
                    depthUpdate != null && depthUpdate.isBefore(currentTime.minusSeconds(5)) && pingUpdate == null) {

                client.ping("depth", depthListener.getWebSocket());
            }

            boolean resetBecauseOfPing = false;
            long secondsBetween = 0;

            if (depthUpdate != null && pingUpdate != null) {
                // Absolute gap between the last depth message and the last pong. For example,
                // depth at 12:00:00 and pong at 12:06:00 give 360, which is over 300 and forces a
                // reset.
                secondsBetween = Math.abs(ChronoUnit.SECONDS.between(depthUpdate, pingUpdate));
            }

            // A pong older than 45 seconds also forces a reset.
            if ((pingUpdate != null && pingUpdate.isBefore(currentTime.minusSeconds(45)))
                    || secondsBetween > 300) {
                resetBecauseOfPing = true;
            }

            if ((depthUpdate != null && depthUpdate.isBefore(currentTime.minusSeconds(timeout))) ||
                    resetBecauseOfPing) {

                // The finally block always resets the listener and clears both the symbol set and
                // the order-book cache, after a 2-second sleep, even when close fails.
                try {
                    if (depthSession != null) {
                        depthSession.close();
                    }
                } catch (Exception ex) {
                    log.error("Depth2 error", ex);
                } finally {
                    ((BinanceApiWebSocketClientImpl) client).resetDepthListener();
                    depthSymbols.clear();

                    Thread.sleep(2000);
                    depthSymbols.clear();
                    PublicAPIClient.orderBookMapNew.clear();
                }
            }

            // Subscribes a pair that is not yet recorded, once the listener is ready. It
            // unsubscribes first with its own id, then subscribes with a fresh id and waits 1
            // second for futures or 2 seconds for spot.
            if (!depthSymbols.contains(currencyPair) && depthListener != null && depthListener.isReady()) {
                int unsubid = RandomUtils.nextInt() + 1;
                client.unsubDepthEvent(currencyPair, unsubid, depthListener.getWebSocket());

                int id = RandomUtils.nextInt() + 1;
                // The stale book is removed and the pair recorded before the subscribe, so
                // concurrent readers see no old data.
                PublicAPIClient.orderBookMapNew.remove(currencyPair);
                depthSymbols.add(currencyPair);

                client.subDepthEvent(currencyPair, id, depthListener.getWebSocket());
                Thread.sleep(futuresTrading ? 1000 : 2000);

                // A subscription id still pending after the wait means the subscribe was not confirmed
                ((BinanceApiWebSocketClientImpl) client).removeSubscription(unsubid);
                // When the subscribe id is still tracked, it is removed and the pair stays
                // recorded. Otherwise the pair is dropped from depthSymbols, so the next call
                // subscribes it again.
                if (((BinanceApiWebSocketClientImpl) client).getSubscriptions().contains(id)) {
                    ((BinanceApiWebSocketClientImpl) client).removeSubscription(id);
                } else {
                    depthSymbols.remove(currencyPair);
                }

                // Seeds the cache with a REST depth snapshot parsed into an OrderBookItemHolder.
                String orderBookData = binance.depth(BinanceSymbol.valueOf(currencyPair)).toString();
                OrderBookItemHolder orderBookItemHolder = (OrderBookItemHolder) Util.getMapper()
                        .readerFor(Util.getOrderbookItemHolderType())
                        .readValue(orderBookData);

                PublicAPIClient.orderBookMapNew.put(currencyPair, orderBookItemHolder);
            }

            // Falls back to the caller's holder when no order book is cached for the pair.
            return PublicAPIClient.orderBookMapNew.getOrDefault(currencyPair, apiOrderBookItemHolder);

        } catch (PTHandledException | PTNoConnectionException ex) {
            // Connection and handled errors are rethrown. Anything else is logged at info level
            // and the cached or fallback book is returned.
            throw ex;

        } catch (Throwable throwable) {
            log.info(throwable);
            return PublicAPIClient.orderBookMapNew.getOrDefault(currencyPair, apiOrderBookItemHolder);
        }
    }
}
