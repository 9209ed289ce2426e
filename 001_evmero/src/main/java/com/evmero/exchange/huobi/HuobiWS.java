/*
 * Keeps three websocket feeds alive on demand, for tickers, candlesticks and order book depth, and
 * answers each query from maps held by the public API clients. Each synchronized return method
 * inspects its listener on the shared client. With no listener it opens a session, unless an
 * attempt for that feed was made within the last minute, in which case it returns the current
 * cached data. A closing listener, or a last update older than 30 seconds for tickers or 60
 * seconds for charts and depth, leads to closing the session and resetting the listener so a later
 * call reconnects. Sessions and chart streams are static and shared by all instances.
 */
package com.evmero.exchange.huobi;

import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.exchange.LogUtil;
import com.evmero.exchange.Strings;
import com.evmero.exchange.Util;
import com.evmero.exchange.generic.exceptions.PTHandledException;
import com.evmero.exchange.generic.exceptions.PTNoConnectionException;
import com.evmero.exchange.huobi.dto.marketdata.HuobiCoreTicker;
import com.evmero.exchange.huobi.dto.marketdata.HuobiDepth;
import com.evmero.exchange.huobi.dto.marketdata.HuobiTickersData;
import com.evmero.websocket.ApiWebSocketClient;
import com.evmero.websocket.huobi.HuobiApiClientFactory;
import com.evmero.websocket.huobi.HuobiApiWebSocketClientImpl;
import com.evmero.websocket.huobi.HuobiApiWebSocketListener;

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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HuobiWS {

    private static final Logger log = LogManager.getLogger(HuobiWS.class);
    private HuobiPublicAPIClient huobiPublicAPIClient;
    private ApiWebSocketClient client;

    private static Closeable tickerSession;
    private static Closeable depthSession;
    private static Closeable chartSession;
    /**
     * Kline stream names already subscribed on the current chart connection. It is cleared
     * whenever a new chart connection is opened or cached data is served during the reconnect
     * wait.
     */
    private static final Set<String> chartStreams = new HashSet<>();

    /**
     * Time of the last session opened per feed, keyed by ticker, chartdata and orderbook. It
     * limits reconnects to one per minute for each key.
     */
    private Map<String, LocalDateTime> lastConnectionAttempt = new ConcurrentHashMap<>();

    public HuobiWS(HuobiPublicAPIClient huobiPublicAPIClient) {
        HuobiApiClientFactory factory = HuobiApiClientFactory.newInstance();
        // Creates the websocket client from the factory, passing the public client that exposes
        // the cached data.
        client = factory.newWebSocketClient(huobiPublicAPIClient,false);
        this.huobiPublicAPIClient = huobiPublicAPIClient;
    }

    public synchronized Map<String, HuobiTickersData> returnTicker() {
        HuobiApiWebSocketListener tickerListener =
                ((HuobiApiWebSocketClientImpl) client).getTickersListener();
        // A null listener means no live ticker connection exists.
        if (tickerListener == null) {
            LocalDateTime lastAttempt = lastConnectionAttempt.get("ticker");
            // For example, an attempt at 10:00:30 followed by a call at 10:01:00 falls within the
            // minute, so cached tickers are returned without reconnecting.
            if (lastAttempt != null && lastAttempt.isAfter(Util.getDateTime().minusMinutes(1L))) {
                LogUtil.cachedInfoLog("tickerrecon", "Returning cache, will reconnect in a minute", 1, log);
                return this.huobiPublicAPIClient.getTickers();
            }
            // Subscribes to all market tickers with an empty set. A null session raises
            // PTNoConnectionException before the attempt time is recorded.
            tickerSession = client.onAllMarketTickersEvent(Collections.emptySet());
            if (tickerSession == null) {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
            ((HuobiApiWebSocketClientImpl) client).setLastTickerUpdate(null);
            lastConnectionAttempt.put("ticker", Util.getDateTime());
        } else if (tickerListener.isClosing()) {
            try {
                // Close runs before the reset, so an IOException from close leaves the listener
                // unreset.
                tickerSession.close();
                ((HuobiApiWebSocketClientImpl) client).resetTickerListener();
            } catch (IOException ignore) {
            }
        }

        LocalDateTime tickerUpdate = ((HuobiApiWebSocketClientImpl) client).getLastTickerUpdate();
        // No ticker update for over 30 seconds triggers a teardown. Here the listener is reset
        // before close, so the reset happens even if close throws.
        if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(30L))) {
            try {
                ((HuobiApiWebSocketClientImpl) client).resetTickerListener();
                tickerSession.close();
            } catch (IOException ignore) {
            }
        }

        return this.huobiPublicAPIClient.getTickers();
    }

    public synchronized List<ChartData> returnChartData(final ChartDataCache chartDataCache) {
        try {
            // For example, pair BTCUSDT gives market.btcusdt.kline followed by the interval name
            // that getSupportedInterval returns for the period.
            String stream = String.format("market.%s.kline.%s", chartDataCache.currencyPair.toLowerCase(),
                    HuobiPublicAPIClient.getSupportedInterval(Long.valueOf(chartDataCache.period)));
            HuobiApiWebSocketListener chartDataListener =
                    ((HuobiApiWebSocketClientImpl) client).getChartDataListener();
            if (chartDataListener == null) {
                LocalDateTime lastAttempt = lastConnectionAttempt.get("chartdata");
                if (lastAttempt != null && lastAttempt.isAfter(Util.getDateTime().minusMinutes(1L))) {
                    LogUtil.cachedInfoLog("chartrecon", "Returning cache, will reconnect in a minute", 1, log);
                    // Clearing the set means the next successful connection starts with no
                    // recorded subscriptions.
                    chartStreams.clear();
                    return (List) PublicAPIClient.getChartDataAction()
                            .getChartDataMap()
                            .getOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
                }
                chartStreams.clear();
                chartStreams.add(stream);
                // Opens the chart connection on this one stream and records it in chartStreams, so
                // the subscription step below skips it.
                chartSession = client.onCandlestickEvent1(stream);
                if (chartSession == null) {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
                ((HuobiApiWebSocketClientImpl) client).setLastChartUpdate(null);
                lastConnectionAttempt.put("chartdata", Util.getDateTime());
            } else if (chartDataListener.isClosing()) {
                try {
                    ((HuobiApiWebSocketClientImpl) client).resetChartDataListener();
                    chartSession.close();
                } catch (IOException ignore) {
                }
            }

            LocalDateTime chartUpdate = ((HuobiApiWebSocketClientImpl) client).getLastChartUpdate();
            // Chart data older than 60 seconds closes the session and then resets the listener, so
            // an IOException from close skips the reset.
            if (chartUpdate != null && chartUpdate.isBefore(Util.getDateTime().minusSeconds(60L))) {
                try {
                    chartSession.close();
                    ((HuobiApiWebSocketClientImpl) client).resetChartDataListener();
                } catch (IOException ignore) {
                }
            }
            // Reads the listener again, so a session closed above is not used; the call that
            // opened the connection adds nothing here.
            chartDataListener = ((HuobiApiWebSocketClientImpl) client).getChartDataListener();
            // Further pairs or periods are added as kline subscriptions on the existing socket,
            // and each stream name is recorded once.
            if (!chartStreams.contains(stream) && chartDataListener != null) {
                client.subKlineEvent(stream, chartDataListener.getWebSocket());
                chartStreams.add(stream);
            }
            // Returns the cached candles for this key, or a new empty list that is not stored in
            // the map.
            return (List) PublicAPIClient.getChartDataAction()
                    .getChartDataMap()
                    .getOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        } catch (PTHandledException | PTNoConnectionException e) {
            // Handled and no-connection exceptions reach the caller. Any other Throwable is logged
            // and the cached candles are returned instead.
            throw e;
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return (List) PublicAPIClient.getChartDataAction()
                    .getChartDataMap()
                    .getOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }

    public synchronized HuobiDepth returnOrderbook(final String currencyPair) {
        HuobiApiWebSocketListener depthListener =
                ((HuobiApiWebSocketClientImpl) client).getDepthListener();
        if (depthListener == null) {
            LocalDateTime lastAttempt = lastConnectionAttempt.get("orderbook");
            if (lastAttempt != null && lastAttempt.isAfter(Util.getDateTime().minusMinutes(1L))) {
                LogUtil.cachedInfoLog("orderbookrecon", "Returning cache, will reconnect in a minute", 1, log);
                return (HuobiDepth) this.huobiPublicAPIClient.getOrderBookMap().get(currencyPair);
            }
            try {

                // The pair list comes from a market-data ticker request; depth is then subscribed
                // for every pair with slashes removed.
                final List<HuobiCoreTicker> huobiTickers =
                        this.huobiPublicAPIClient.getMarketDataService().getTickers();

                depthSession = client.onDepthEvent(huobiTickers.stream()
                                .map(e -> e.getCurrencyPair()
                                        .replace("/","")).collect(Collectors.toSet()),1);
            } catch (Exception e) {
                log.error(e.getMessage());
                depthSession = null;
            }
            if (depthSession == null) {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
            ((HuobiApiWebSocketClientImpl) client).setLastDepthUpdate(null);
            lastConnectionAttempt.put("orderbook", Util.getDateTime());
        } else if (depthListener.isClosing()) {
            try {
                depthSession.close();
                ((HuobiApiWebSocketClientImpl) client).resetDepthListener();
            } catch (IOException ignore) {
            }
        }
        LocalDateTime depthUpdate = ((HuobiApiWebSocketClientImpl) client).getLastDepthUpdate();
        // Depth data older than 60 seconds closes the session and then resets the listener.
        if (depthUpdate != null && depthUpdate.isBefore(Util.getDateTime().minusSeconds(60L))) {
            try {
                depthSession.close();
                ((HuobiApiWebSocketClientImpl) client).resetDepthListener();
            } catch (IOException ignore) {
            }
        }


        // Returns the depth cached for the pair, or null when the map holds nothing under that
        // key.
        return (HuobiDepth) this.huobiPublicAPIClient.getOrderBookMap().get(currencyPair);
    }

    /**
     * Exposes the static ticker session, which is null until the first ticker connection succeeds.
     */
    public static Closeable getTickerSession() {
        return tickerSession;
    }
}
