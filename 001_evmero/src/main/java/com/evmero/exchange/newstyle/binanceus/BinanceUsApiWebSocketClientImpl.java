/*
 * Opens Binance US web socket subscriptions with OkHttp and turns their JSON messages into the
 * program's generic chart and ticker objects. Six candlestick methods each write their own
 * listener field and last-update field, so up to six kline streams can run side by side. Each
 * kline message is parsed, converted and handed to PublicAPIClient's chart data action, keyed by
 * upper-case symbol and interval seconds. The single all-market ticker subscription writes
 * converted tickers into PublicAPIClient.tickers and adds every pair name to the caller's set. The
 * last-update fields let other code see how fresh each stream is.
 */
package com.evmero.exchange.newstyle.binanceus;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataHolder;
import com.evmero.data.dto.generic.ChartDataStream;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.Util;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

@Log4j2
public class BinanceUsApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    /**
     * Every socket opened here is created from this client, which the constructor supplies.
     */
    @Getter private final OkHttpClient client;

    /**
     * Non-null once the all-market ticker stream has been opened. While it is set,
     * onAllMarketTickersEvent opens no second stream, and resetTickerListener clears it.
     */
    @Getter private BinanceUsApiWebSocketListener tickersListener;
    /**
     * Holds the listener of the numbered candlestick stream and is replaced on each call to the
     * matching onCandlestickEvent method. A replaced listener's socket is not closed here.
     */
    @Getter private BinanceUsApiWebSocketListener chartDataListener1;
    @Getter private BinanceUsApiWebSocketListener chartDataListener2;
    @Getter private BinanceUsApiWebSocketListener chartDataListener3;
    @Getter private BinanceUsApiWebSocketListener chartDataListener4;
    @Getter private BinanceUsApiWebSocketListener chartDataListener5;
    @Getter private BinanceUsApiWebSocketListener chartDataListener6;

    /**
     * Time of the last ticker message that was parsed and applied; null until the first one.
     */
    @Getter @Setter private LocalDateTime lastTickerUpdate = null;

    /**
     * Set when each candlestick stream is opened and again after each message it fully processes,
     * so a stream whose messages keep failing shows an old time.
     */
    @Getter @Setter private LocalDateTime lastChart1Update = null;
    @Getter @Setter private LocalDateTime lastChart2Update = null;
    @Getter @Setter private LocalDateTime lastChart3Update = null;
    @Getter @Setter private LocalDateTime lastChart4Update = null;
    @Getter @Setter private LocalDateTime lastChart5Update = null;
    @Getter @Setter private LocalDateTime lastChart6Update = null;

    public BinanceUsApiWebSocketClientImpl(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Closeable onCandlestickEvent1(String stream) {

        // Stamped before connecting, so the field reads as fresh even before any message arrives.
        lastChart1Update = Util.getDateTime();
        return createNewStreamWebSocket(stream, chartDataListener1 = new BinanceUsApiWebSocketListener(value -> {
            try {
                String message = (String) value;

                // Renames every quoted "T" token in the raw text to "CT" before parsing. Because
                // this is a plain text replace, it would also change a string value that is
                // exactly "T".
                message = message.replace("\"T\"", "\"CT\"");

                // Parsed as a combined-stream message, with the stream name beside the kline
                // payload; getStream below reads that name.
                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);
                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();

                ChartData cd = chartDataHolder.getChartData();

                // Copies the parsed kline into a new ChartData. The date is divided by 1000 with
                // integer division, so 90500 becomes 90, and every price and volume becomes a
                // double.
                ChartData chartData = new ChartData(cd.getDate().longValue() / 1000L,
                        cd.getHigh().doubleValue(), cd.getLow().doubleValue(),
                        cd.getOpen().doubleValue(), cd.getClose().doubleValue(),
                        cd.getVolume().doubleValue(), cd.getQuoteVolume().doubleValue(),
                        chartDataStream.getStream());

                String streamName = chartData.getStream();

                // For a stream name like btcusdt@kline_1m, splitting on @ gives btcusdt, which is
                // upper-cased to BTCUSDT. Splitting on _ gives 1m as the interval text. A name
                // with no _ throws an index error, which the catch below logs.
                String[] firstSplit = streamName.split("@");
                String[] secondSplit = streamName.split("_");

                String currency = firstSplit[0].toUpperCase();
                String bInterval = secondSplit[1];

                long longInterval = BinanceUsPublicAPIClient.getIntervalSeconds(bInterval);
                // Chart data is handed on only when every step above succeeded.
                PublicAPIClient.getChartDataAction().action(currency, longInterval, chartData);

                lastChart1Update = Util.getDateTime();

            } catch (Exception e) {
                // Any exception from parsing, splitting or the handoff is logged and the message
                // is dropped, leaving lastChart1Update unchanged.
                log.error("ChartData error {}", e);
            }
        }));
    }

    @Override
    public Closeable onCandlestickEvent2(String stream) {

        lastChart2Update = Util.getDateTime();
        // Same handling as onCandlestickEvent1, but it writes chartDataListener2 and
        // lastChart2Update.
        return createNewStreamWebSocket(stream, chartDataListener2 = new BinanceUsApiWebSocketListener(value -> {
            try {
                String message = (String) value;

                message = message.replace("\"T\"", "\"CT\"");

                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);
                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();

                ChartData cd = chartDataHolder.getChartData();

                ChartData chartData = new ChartData(cd.getDate().longValue() / 1000L,
                        cd.getHigh().doubleValue(), cd.getLow().doubleValue(),
                        cd.getOpen().doubleValue(), cd.getClose().doubleValue(),
                        cd.getVolume().doubleValue(), cd.getQuoteVolume().doubleValue(),
                        chartDataStream.getStream());

                String streamName = chartData.getStream();

                String[] firstSplit = streamName.split("@");
                String[] secondSplit = streamName.split("_");

                String currency = firstSplit[0].toUpperCase();
                String bInterval = secondSplit[1];

                long longInterval = BinanceUsPublicAPIClient.getIntervalSeconds(bInterval);
                PublicAPIClient.getChartDataAction().action(currency, longInterval, chartData);

                lastChart2Update = Util.getDateTime();

            } catch (Exception e) {
                log.error("ChartData error {}", e);
            }
        }));
    }

    @Override
    public Closeable onCandlestickEvent3(String stream) {

        lastChart3Update = Util.getDateTime();
        // Same handling as onCandlestickEvent1, but it writes chartDataListener3 and
        // lastChart3Update.
        return createNewStreamWebSocket(stream, chartDataListener3 = new BinanceUsApiWebSocketListener(value -> {
            try {
                String message = (String) value;

                message = message.replace("\"T\"", "\"CT\"");

                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);
                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();

                ChartData cd = chartDataHolder.getChartData();

                ChartData chartData = new ChartData(cd.getDate().longValue() / 1000L,
                        cd.getHigh().doubleValue(), cd.getLow().doubleValue(),
                        cd.getOpen().doubleValue(), cd.getClose().doubleValue(),
                        cd.getVolume().doubleValue(), cd.getQuoteVolume().doubleValue(),
                        chartDataStream.getStream());

                String streamName = chartData.getStream();

                String[] firstSplit = streamName.split("@");
                String[] secondSplit = streamName.split("_");

                String currency = firstSplit[0].toUpperCase();
                String bInterval = secondSplit[1];

                long longInterval = BinanceUsPublicAPIClient.getIntervalSeconds(bInterval);
                PublicAPIClient.getChartDataAction().action(currency, longInterval, chartData);

                lastChart3Update = Util.getDateTime();

            } catch (Exception e) {
                log.error("ChartData error {}", e);
            }
        }));
    }

    @Override
    public Closeable onCandlestickEvent4(String stream) {

        lastChart4Update = Util.getDateTime();
        // Same handling as onCandlestickEvent1, but it writes chartDataListener4 and
        // lastChart4Update.
        return createNewStreamWebSocket(stream, chartDataListener4 = new BinanceUsApiWebSocketListener(value -> {
            try {
                String message = (String) value;

                message = message.replace("\"T\"", "\"CT\"");

                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);
                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();

                ChartData cd = chartDataHolder.getChartData();

                ChartData chartData = new ChartData(cd.getDate().longValue() / 1000L,
                        cd.getHigh().doubleValue(), cd.getLow().doubleValue(),
                        cd.getOpen().doubleValue(), cd.getClose().doubleValue(),
                        cd.getVolume().doubleValue(), cd.getQuoteVolume().doubleValue(),
                        chartDataStream.getStream());

                String streamName = chartData.getStream();

                String[] firstSplit = streamName.split("@");
                String[] secondSplit = streamName.split("_");

                String currency = firstSplit[0].toUpperCase();
                String bInterval = secondSplit[1];

                long longInterval = BinanceUsPublicAPIClient.getIntervalSeconds(bInterval);
                PublicAPIClient.getChartDataAction().action(currency, longInterval, chartData);

                lastChart4Update = Util.getDateTime();

            } catch (Exception e) {
                log.error("ChartData error {}", e);
            }
        }));

    }

    @Override
    public Closeable onCandlestickEvent5(String stream) {

        lastChart5Update = Util.getDateTime();
        // Same handling as onCandlestickEvent1, but it writes chartDataListener5 and
        // lastChart5Update.
        return createNewStreamWebSocket(stream, chartDataListener5 = new BinanceUsApiWebSocketListener(value -> {
            try {
                String message = (String) value;

                message = message.replace("\"T\"", "\"CT\"");

                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);
                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();

                ChartData cd = chartDataHolder.getChartData();

                ChartData chartData = new ChartData(cd.getDate().longValue() / 1000L,
                        cd.getHigh().doubleValue(), cd.getLow().doubleValue(),
                        cd.getOpen().doubleValue(), cd.getClose().doubleValue(),
                        cd.getVolume().doubleValue(), cd.getQuoteVolume().doubleValue(),
                        chartDataStream.getStream());

                String streamName = chartData.getStream();

                String[] firstSplit = streamName.split("@");
                String[] secondSplit = streamName.split("_");

                String currency = firstSplit[0].toUpperCase();
                String bInterval = secondSplit[1];

                long longInterval = BinanceUsPublicAPIClient.getIntervalSeconds(bInterval);
                PublicAPIClient.getChartDataAction().action(currency, longInterval, chartData);

                lastChart5Update = Util.getDateTime();

            } catch (Exception e) {
                log.error("ChartData error {}", e);
            }
        }));

    }

    @Override
    public Closeable onCandlestickEvent6(String stream) {

        lastChart6Update = Util.getDateTime();
        // Same handling as onCandlestickEvent1, but it writes chartDataListener6 and
        // lastChart6Update.
        return createNewStreamWebSocket(stream, chartDataListener6 = new BinanceUsApiWebSocketListener(value -> {
            try {
                String message = (String) value;

                message = message.replace("\"T\"", "\"CT\"");

                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);
                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();

                ChartData cd = chartDataHolder.getChartData();

                ChartData chartData = new ChartData(cd.getDate().longValue() / 1000L,
                        cd.getHigh().doubleValue(), cd.getLow().doubleValue(),
                        cd.getOpen().doubleValue(), cd.getClose().doubleValue(),
                        cd.getVolume().doubleValue(), cd.getQuoteVolume().doubleValue(),
                        chartDataStream.getStream());

                String streamName = chartData.getStream();

                String[] firstSplit = streamName.split("@");
                String[] secondSplit = streamName.split("_");

                String currency = firstSplit[0].toUpperCase();
                String bInterval = secondSplit[1];

                long longInterval = BinanceUsPublicAPIClient.getIntervalSeconds(bInterval);
                PublicAPIClient.getChartDataAction().action(currency, longInterval, chartData);

                lastChart6Update = Util.getDateTime();

            } catch (Exception e) {
                log.error("ChartData error {}", e);
            }
        }));

    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {

        // Only the call made while tickersListener is null opens the socket. Later calls return
        // null and leave the passed set untouched.
        if (tickersListener == null) {

            final String channel = "!ticker@arr";

            // Uses the single-stream URL, so each message is parsed directly as a list of tickers
            // with no stream wrapper.
            return createNewWebSocket("!ticker@arr", tickersListener = new BinanceUsApiWebSocketListener(value -> {

                String message = (String) value;

                // Renames the short keys l, A and B to longer names before mapping. Like the kline
                // rename, this replaces every matching quoted token anywhere in the text.
                message = message.replace("\"l\"", "\"low\"");
                message = message.replace("\"A\"", "\"AskAmount\"");
                message = message.replace("\"B\"", "\"BidAmount\"");

                // Keyed by currency pair; if a pair appears twice in one message, the later entry
                // wins.
                Map<String, Ticker> tickerMap = new HashMap<>();

                // A parse failure is logged and the message is dropped, so no tickers change and
                // lastTickerUpdate keeps its previous time.
                try {
                    List<Ticker> converted = Util.getMapper().readerFor(Util.getTickerListType()).readValue(message);
                    converted.forEach(e -> tickerMap.put(e.getCurrencyPair(), e));
                } catch (IOException e) {
                    log.error("Ticker error {}", e);
                    return;
                }

                // The caller's set only grows here: every pair seen is added and none is removed.
                allTickers.addAll(tickerMap.keySet());

                // Pairs known from earlier messages but absent from this one are skipped, so their
                // entries in PublicAPIClient.tickers keep their previous values.
                for (String tickerName : allTickers) {
                    if (tickerMap.get(tickerName) == null) {
                        continue;
                    }

                    PublicAPIClient.tickers.put(tickerName, combineTickerBinanceUsWS(tickerMap.get(tickerName)));
                }

                // Reached only after a successful parse, so the time marks the last applied batch.
                lastTickerUpdate = Util.getDateTime();

            }));
        }

        // Returned when the ticker stream is already open, so callers get null instead of a
        // Closeable.
        return null;
    }

    /**
     * Open a new web socket to the Binance US api
     *
     * @param channel  the channel
     * @param listener the web socket listener
     * @return a closeable web socket
     */
    private Closeable createNewWebSocket(String channel, BinanceUsApiWebSocketListener<?> listener) {

        // For the channel !ticker@arr, the URL ends in /ws/!ticker@arr.
        String streamingUrl = String.format("%s/%s", "wss://stream.binance.us:9443/ws", channel);
        Request request = new Request.Builder().url(streamingUrl).build();

        WebSocket webSocket = null;
        // If newWebSocket throws, the exception is swallowed and the method returns null, so
        // callers must handle a null result rather than an error.
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception ignored) {
            if (webSocket != null) {
                webSocket.close(1000, "Exception");
            }
        }
        if (webSocket != null) {
            final WebSocket finalWebSocket = webSocket;
            // The returned Closeable calls the listener's onClosing first. That sets its closing
            // flag before the socket shuts down, so a failure reported during shutdown is not
            // passed to the callback. It then closes with 1000, the normal-closure code, and calls
            // onClosed directly.
            return () -> {
                int code = 1000;
                listener.onClosing(finalWebSocket, code, null);
                finalWebSocket.close(code, null);
                listener.onClosed(finalWebSocket, code, null);
            };
        }

        return null;
    }

    private Closeable createNewStreamWebSocket(String channel, BinanceUsApiWebSocketListener<?> listener) {

        // The channel is appended directly after streams= with no separator. The combined-stream
        // endpoint wraps each payload with its stream name, which the candlestick handlers read.
        String streamingUrl = String.format("%s%s", "wss://stream.binance.us:9443/stream?streams=", channel);
        Request request = new Request.Builder().url(streamingUrl).build();

        WebSocket webSocket = null;
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception ignored) {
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
     * Builds the stored ticker from the stream ticker; a null input gives a ticker whose values
     * are all zero.
     */
    private Ticker combineTickerBinanceUsWS(Ticker tickerWS) {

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

        // Turns the percent into a fraction rounded half-up to six significant digits: 12.3456789
        // becomes 0.123457 and 2.5 becomes 0.025.
        MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
        BigDecimal percChange = priceChangePercentage.divide(BigDecimal.valueOf(100L), mc);
        // The last constructor argument is always zero here.
        return new Ticker(lastPrice, ask, bid, percChange, baseVolume, quoteVolume, BigDecimal.ZERO);

    }

    /**
     * Lets the next onAllMarketTickersEvent call open a new stream; the old socket is not closed
     * here.
     */
    public void resetTickerListener() {
        tickersListener = null;
    }

    /**
     * Candlestick subscription never checks these fields, so clearing them only drops the stored
     * references.
     */
    public void resetChartDataListener() {
        chartDataListener1 = null;
        chartDataListener2 = null;
        chartDataListener3 = null;
        chartDataListener4 = null;
        chartDataListener5 = null;
        chartDataListener6 = null;
    }

    @Override
    public void close() {
        log.info("Close was called");
    }
}
