/*
 * Opens OkHttp web sockets to a DEX testnet endpoint, turns their JSON messages into candle and
 * ticker objects, and pushes them into state held by PublicAPIClient: its chart data action and
 * its static tickers map. The three candlestick subscriptions share one decoding path and differ
 * only in which listener slot and last-update timestamp they fill; the first also renames an extra
 * key. The ticker subscription runs at most once until resetTickerListener clears its slot, and
 * each ticker batch also patches the newest cached candle for that pair. Sockets close through the
 * Closeable each subscription returns, not through this class's close().
 */
package com.evmero.websocket.binancedex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ChartDataHolder;
import com.evmero.data.dto.generic.ChartDataStream;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.exchange.Util;
import com.evmero.exchange.binancedex.BinanceDexPublicAPIClient;
import com.evmero.exchange.generic.ResultAnalyzer;
import com.evmero.websocket.ApiWebSocketClient;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinanceDEXApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    private static final Logger log = LogManager.getLogger(BinanceDEXApiWebSocketClientImpl.class);

    /**
     * Base for single-channel sockets; createNewWebSocket adds a slash and the channel name, so
     * the ticker channel ends up as a path segment.
     */
    private static final String WS_URL = "wss://testnet-dex.binance.org/api/ws";

    /**
     * Ends in the streams query parameter, so createNewStreamWebSocket appends the stream name
     * directly with no separator.
     */
    private static final String WS_STREAM_URL = "wss://testnet-dex.binance.org/api/stream?streams=";

    /**
     * The bracketed fraction makes milliseconds optional, the Z is matched as literal text, and
     * the UTC zone is attached to the formatter; it is only handed out through getDTF.
     */
    private DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'")
            .withZone(ZoneId.of("UTC"));

    private final OkHttpClient client;

    /**
     * Non-null means a ticker subscription has been opened; onAllMarketTickersEvent returns null
     * without connecting while it is set.
     */
    private BinanceDEXApiWebSocketListener tickersListener;

    /**
     * Each slot holds the listener from the latest call to the matching onCandlestickEvent method;
     * unlike the ticker slot, nothing checks these before a new socket is opened.
     */
    private BinanceDEXApiWebSocketListener chartDataListener1;
    private BinanceDEXApiWebSocketListener chartDataListener2;
    private BinanceDEXApiWebSocketListener chartDataListener3;

    /**
     * Null until the first message is fully processed, then set to Util.getDateTime() at the end
     * of each handler that succeeds; failed messages leave them unchanged.
     */
    private LocalDateTime lastTickerUpdate = null;
    private LocalDateTime lastChart1Update = null;
    private LocalDateTime lastChart2Update = null;
    private LocalDateTime lastChart3Update = null;

    /**
     * Used only to parse the ticker envelope and check that it has a data field; the payloads
     * themselves go through Util.getMapper().
     */
    private Gson gson = new Gson();

    /**
     * Instantiates a new Binance api web socket client.
     *
     * @param client the client
     */
    public BinanceDEXApiWebSocketClientImpl(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Open an new web socket to retrieve chart data event updates
     *
     * @param stream               the stream
     * @return the closeable
     */
    @Override
    public Closeable onCandlestickEvent1(final String stream) {
        // The listener is stored in its slot and passed on in one expression, so the slot is set
        // even when the socket cannot be created and null is returned.
        return createNewStreamWebSocket(stream, (chartDataListener1 =
                new BinanceDEXApiWebSocketListener<String>(value -> {
                    try {
                        String message = (String) value;
                        // rename short keys to the names the DTO mapping expects
                        message = message.replace("\"T\"", "\"CT\"");
                        // Only this first stream also renames the L key; streams 2 and 3 keep it.
                        // Each replace is textual and also hits any JSON string value that is
                        // exactly the quoted letter.
                        message = message.replace("\"L\"", "\"LastOrder\"");

                        ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType())
                                .readValue(message);
                        ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();
                        ChartData cd = chartDataHolder.getChartData();
                        // The incoming date is in milliseconds and the rebuilt candle stores whole
                        // seconds, e.g. 90500 becomes 90 through integer division; the stream name
                        // is copied from the envelope.
                        ChartData chartData = new ChartData((cd.getDate() / 1000L), cd.getHigh(), cd.getLow(),
                                cd.getOpen(), cd.getClose(), cd.getVolume(), cd.getQuoteVolume(),
                                chartDataStream.getStream());

                        String streamName = chartData.getStream();
                        // The text after the first underscore is taken as the interval code, so
                        // for a stream named a_b, b goes to getSecondsFromInterval. A name without
                        // an underscore throws here and is logged by the catch below.
                        String[] secondSplit = streamName.split("_");
                        String bInterval = secondSplit[1];
                        long longInterval = BinanceDexPublicAPIClient.getSecondsFromInterval(bInterval);

                        // Symbol, interval in seconds and the rebuilt candle go to the shared
                        // chart data action that updateCharDataCacheWithWebSocketTicker also
                        // reads.
                        PublicAPIClient.getChartDataAction().action(chartDataHolder.getSymbol(), longInterval, chartData);
                        lastChart1Update = Util.getDateTime();
                    } catch (Exception e) {
                        // Any failure, whether parsing, a missing field or an interval lookup,
                        // drops only this message; the socket stays open and lastChart1Update is
                        // not advanced.
                        log.error("ChartData error {}", e);
                    }
                })));
    }

    /**
     * Open an new web socket to retrieve chart data event updates
     *
     * @param stream               the stream
     * @return the closeable
     */
    @Override
    public Closeable onCandlestickEvent2(final String stream) {
        // Same decoding as onCandlestickEvent1 without the L rename; success advances
        // lastChart2Update.
        return createNewStreamWebSocket(stream, (chartDataListener2 =
                new BinanceDEXApiWebSocketListener<String>(value -> {
                    try {
                        String message = (String) value;
                        // rename short keys to the names the DTO mapping expects
                        message = message.replace("\"T\"", "\"CT\"");
                        ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType())
                                .readValue(message);
                        ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();
                        ChartData cd = chartDataHolder.getChartData();
                        ChartData chartData = new ChartData((cd.getDate() / 1000L), cd.getHigh(), cd.getLow(),
                                cd.getOpen(), cd.getClose(), cd.getVolume(), cd.getQuoteVolume(),
                                chartDataStream.getStream());

                        String streamName = chartData.getStream();
                        String[] secondSplit = streamName.split("_");
                        String bInterval = secondSplit[1];
                        long longInterval = BinanceDexPublicAPIClient.getSecondsFromInterval(bInterval);

                        PublicAPIClient.getChartDataAction().action(chartDataHolder.getSymbol(), longInterval, chartData);
                        lastChart2Update = Util.getDateTime();
                    } catch (Exception e) {
                        log.error("ChartData error {}", e);
                    }
                })));
    }

    /**
     * Open an new web socket to retrieve chart data event updates
     *
     * @param stream               the stream
     * @return the closeable
     */
    @Override
    public Closeable onCandlestickEvent3(final String stream) {
        // Same decoding as onCandlestickEvent2; success advances lastChart3Update and fills the
        // third listener slot.
        return createNewStreamWebSocket(stream, (chartDataListener3 =
                new BinanceDEXApiWebSocketListener<String>(value -> {
                    try {
                        String message = (String) value;
                        // rename short keys to the names the DTO mapping expects
                        message = message.replace("\"T\"", "\"CT\"");
                        ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType())
                                .readValue(message);
                        ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();
                        ChartData cd = chartDataHolder.getChartData();
                        ChartData chartData = new ChartData((cd.getDate() / 1000L), cd.getHigh(), cd.getLow(),
                                cd.getOpen(), cd.getClose(), cd.getVolume(), cd.getQuoteVolume(),
                                chartDataStream.getStream());

                        String streamName = chartData.getStream();
                        String[] secondSplit = streamName.split("_");
                        String bInterval = secondSplit[1];
                        long longInterval = BinanceDexPublicAPIClient.getSecondsFromInterval(bInterval);

                        PublicAPIClient.getChartDataAction().action(chartDataHolder.getSymbol(), longInterval, chartData);
                        lastChart3Update = Util.getDateTime();
                    } catch (Exception e) {
                        log.error("ChartData error {}", e);
                    }
                })));
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // Guards against a second all-tickers socket; call resetTickerListener first to subscribe
        // again.
        if (tickersListener == null) {
            final String channel = "$all@allTickers";
            return createNewWebSocket(channel, (tickersListener =
                    new BinanceDEXApiWebSocketListener<String>(value -> {
                        String message = (String) value;

                        // rename short keys to the names the DTO mapping expects
                        message = message.replace("\"l\"", "\"low\"");
                        message = message.replace("\"A\"", "\"AskAmount\"");
                        message = message.replace("\"B\"", "\"BidAmount\"");

                        JsonObject messageObject = this.gson.fromJson(message, JsonObject.class);
                        // Messages without a data field are skipped silently and leave
                        // lastTickerUpdate unchanged.
                        if (!messageObject.has("data")) {
                            return;
                        }
                        JsonArray data = messageObject.get("data").getAsJsonArray();

                        // Keyed by currency pair, so if one message lists a pair twice the later
                        // entry replaces the earlier one.
                        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();

                        try {
                            String dataArray = data.toString();
                            List<Ticker> converted = Util.getMapper().readerFor(Util.getTickerListType())
                                    .readValue(dataArray);
                            converted.forEach((e) -> {
                                Ticker ticker = tickerMap.put(e.getCurrencyPair(), e);
                            });
                        } catch (IOException ignore) {
                            // A mapping error drops the whole batch; no ticker or cache entry from
                            // this message is written.
                            log.error(ignore);
                            return;
                        }

                        // The caller's set only grows: every pair seen in any message is added and
                        // none is removed.
                        allTickers.addAll(tickerMap.keySet());

                        // Walks every known pair but acts only on pairs present in this message,
                        // so pairs missing from it keep their previous ticker in
                        // PublicAPIClient.tickers.
                        for (String tickerName : allTickers) {
                            if (tickerMap.get(tickerName) == null) {
                                continue;
                            }
                            Ticker combinedTicker = this.combineTickerBinanceWS(tickerMap.get(tickerName));
                            PublicAPIClient.tickers.put(tickerName, combinedTicker);
                            // The ticker map is written before the cache patch, so a failure in
                            // the patch still leaves the new ticker stored.
                            updateCharDataCacheWithWebSocketTicker(tickerName, combinedTicker);
                        }
                        this.lastTickerUpdate = Util.getDateTime();
                    })));
        } else {
            // Null here means a subscription already exists, not that connecting failed.
            return null;
        }
    }

    /**
     * If newWebSocket throws, the exception is swallowed, webSocket stays null and the method
     * returns null.
     */
    private Closeable createNewWebSocket(String channel, BinanceDEXApiWebSocketListener<?> listener) {
        final String streamingUrl = String.format("%s/%s", WS_URL, channel);
        Request request = new Request.Builder().url(streamingUrl).build();
        WebSocket webSocket = null;
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception e) {
            if (webSocket != null) {
                webSocket.close(1000, "Exception");
            }
        }
        if (webSocket != null) {
            final WebSocket finalWebSocket = webSocket;
            // The Closeable fires onClosing, closes with code 1000 (normal closure) and then fires
            // onClosed, so the listener sees both callbacks in that order on the caller's thread.
            return () -> {
                int code = 1000;
                listener.onClosing(finalWebSocket, code, null);
                finalWebSocket.close(code, null);
                listener.onClosed(finalWebSocket, code, null);
            };
        }
        return null;
    }

    /**
     * Same as createNewWebSocket except for how the URL is formed: the channel is appended as the
     * value of the streams query parameter.
     */
    private Closeable createNewStreamWebSocket(String channel, BinanceDEXApiWebSocketListener<?> listener) {
        final String streamingUrl = String.format("%s%s", WS_STREAM_URL, channel);
        Request request = new Request.Builder().url(streamingUrl).build();
        WebSocket webSocket = null;
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception e) {
            if (webSocket != null) {
                webSocket.close(1000, "Exception");
            }
        }
        if (webSocket != null) {
            final WebSocket finalWebSocket = webSocket;
            return () -> {
                int code = 1000;
                listener.onClosing(finalWebSocket, code, null);
                finalWebSocket.close(code, null);
                listener.onClosed(finalWebSocket, code, null);
            };
        }
        return null;
    }

    /**
     * Builds a new Ticker from six fields of the socket ticker and puts ZERO in the last
     * constructor argument; a null input gives a ticker whose fields are all ZERO.
     */
    private Ticker combineTickerBinanceWS(Ticker tickerWS) {
        BigDecimal ask = BigDecimal.ZERO;
        BigDecimal bid = BigDecimal.ZERO;
        BigDecimal quoteVolume = BigDecimal.ZERO;
        BigDecimal baseVolume = BigDecimal.ZERO;
        BigDecimal priceChangePercentage = BigDecimal.ZERO;
        BigDecimal lastPrice = BigDecimal.ZERO;

        if (tickerWS != null) {
            ask = tickerWS.getLowestAsk();
            bid = tickerWS.getHighestBid();
            quoteVolume = tickerWS.getQuoteVolume();
            baseVolume = tickerWS.getBaseVolume();
            priceChangePercentage = tickerWS.getPercentChange();
            lastPrice = tickerWS.getLast();
        }
        return new Ticker(lastPrice, ask, bid, priceChangePercentage, baseVolume, quoteVolume, BigDecimal.ZERO);
    }

    private void updateCharDataCacheWithWebSocketTicker(String symbol, Ticker ticker) {
        // Scans every cache key and acts only on those whose currencyPair equals the symbol, one
        // key per interval.
        for (ChartDataCache chartDataCache : PublicAPIClient.getChartDataAction().getChartDataMap().keySet()) {
            if (!chartDataCache.currencyPair.equals(symbol)) {
                continue;
            }
            try {
                List<ChartData> chartDataList = PublicAPIClient.getChartDataAction()
                        .getChartDataMap().get(chartDataCache);
                // An empty series has no candle to patch and is left in place.
                if (chartDataList.size() == 0) {
                    continue;
                }
                long interval = chartDataCache.getPeriod();
                ChartData chartData = chartDataList.get(chartDataList.size() - 1);
                // The newest candle counts as current until 20 seconds past its end. With date 600
                // and period 60 it is patched while the time in seconds is below 680, and from 680
                // on the series is removed instead.
                if (Util.getDateTimeSeconds() < (chartData.getDate() + interval + 20)) {
                    // The last price widens low or high only when it falls outside them, then
                    // always becomes the close, so the live candle follows trades between candle
                    // messages.
                    if (ticker.getLast().doubleValue() < chartData.getLow()) {
                        chartData.setLow(ticker.getLast().doubleValue());
                    }
                    if (ticker.getLast().doubleValue() > chartData.getHigh()) {
                        chartData.setHigh(ticker.getLast().doubleValue());
                    }
                    chartData.setClose(ticker.getLast().doubleValue());
                } else {
                    // the last candle is outdated, drop the cached chart data
                    PublicAPIClient.getChartDataAction().getChartDataMap().remove(chartDataCache);
                }
            } catch (Exception e) {
                // Errors from one cache key are reported by message text through ResultAnalyzer
                // and the loop goes on to the next key.
                ResultAnalyzer.analyzeKucoinResult("ChartData error " + e.getMessage());
            }
        }
    }

    /**
     * Reset ticker listener.
     */
    public void resetTickerListener() {
        // Only clears the slot so that onAllMarketTickersEvent will connect again; the old socket
        // is not closed here.
        this.tickersListener = null;
    }

    /**
     * Reset chart data listener.
     */
    public void resetChartDataListener() {
        // Clears the three candlestick slots without closing their sockets; the candlestick
        // subscribe methods do not read these slots.
        this.chartDataListener1 = null;
        this.chartDataListener2 = null;
        this.chartDataListener3 = null;
    }

    @Override
    public void close() {
        // Only logs; open sockets stay open until their own Closeables are closed.
        log.info("Close was called");
    }

    public DateTimeFormatter getDTF() {
        return DTF;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Returns the raw listener type, so callers get no type check on its payload.
     */
    public BinanceDEXApiWebSocketListener getTickersListener() {
        return tickersListener;
    }

    public BinanceDEXApiWebSocketListener getChartDataListener1() {
        return chartDataListener1;
    }

    public BinanceDEXApiWebSocketListener getChartDataListener2() {
        return chartDataListener2;
    }

    public BinanceDEXApiWebSocketListener getChartDataListener3() {
        return chartDataListener3;
    }

    public LocalDateTime getLastTickerUpdate() {
        return lastTickerUpdate;
    }

    public LocalDateTime getLastChart1Update() {
        return lastChart1Update;
    }

    public LocalDateTime getLastChart2Update() {
        return lastChart2Update;
    }

    public LocalDateTime getLastChart3Update() {
        return lastChart3Update;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Lets callers overwrite or clear the last-update timestamps that the handlers otherwise set
     * only after processing a message without error.
     */
    public void setLastTickerUpdate(LocalDateTime lastTickerUpdate) {
        this.lastTickerUpdate = lastTickerUpdate;
    }

    public void setLastChart1Update(LocalDateTime lastChart1Update) {
        this.lastChart1Update = lastChart1Update;
    }

    public void setLastChart2Update(LocalDateTime lastChart2Update) {
        this.lastChart2Update = lastChart2Update;
    }

    public void setLastChart3Update(LocalDateTime lastChart3Update) {
        this.lastChart3Update = lastChart3Update;
    }
}
