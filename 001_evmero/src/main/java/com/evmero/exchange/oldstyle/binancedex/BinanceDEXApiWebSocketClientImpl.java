/*
 * Streams Binance DEX market data over OkHttp WebSockets and feeds it into the shared state held
 * by PublicAPIClient. Three candlestick subscriptions each parse kline frames into ChartData and
 * hand them to the chart data action. The all-tickers subscription parses every market ticker,
 * merges it with market precision data fetched once through the REST client, stores it in
 * PublicAPIClient.tickers and patches the newest cached candle of that pair with the last price.
 * Each feed records when it last handled a message in a lastXUpdate field that callers can read or
 * overwrite. A new ticker socket opens only while tickersListener is null, so resetTickerListener
 * must run before a repeat subscription takes effect.
 */
package com.evmero.exchange.oldstyle.binancedex;

import binancedex.BinanceDexApiRestClient;
import binancedex.domain.Market;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ChartDataHolder;
import com.evmero.data.dto.generic.ChartDataStream;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.Util;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each socket is shut through the Closeable returned when it was opened, not through close() of
 * this class, which only logs.
 */
public class BinanceDEXApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {
    private static final Logger log = LogManager.getLogger(BinanceDEXApiWebSocketClientImpl.class);

    /**
     * Per instance; the constructor switches them to the test network when asked.
     */
    private String WS_URL = "wss://dex.binance.org/api/ws";
    /**
     * Ends in "streams=", so createNewStreamWebSocket appends the stream name directly with no
     * separator.
     */
    private String WS_STREAM_URL = "wss://dex.binance.org/api/stream?streams=";

    //UTC timestamp with optional milliseconds
    private DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'").withZone(ZoneId.of("UTC"));

    /**
     * The factory passes ApiServiceGenerator.getSharedClient() here, so every socket this object
     * opens uses that one OkHttp client.
     */
    private final OkHttpClient client;

    private BinanceDexApiRestClient dexRestClient;

    /**
     * A non-null tickersListener blocks a second ticker socket; the three chart listeners are only
     * stored, cleared and returned by getters.
     */
    private BinanceDEXApiWebSocketListener tickersListener;
    private BinanceDEXApiWebSocketListener chartDataListener1;
    private BinanceDEXApiWebSocketListener chartDataListener2;
    private BinanceDEXApiWebSocketListener chartDataListener3;

    /**
     * Null until the matching subscription starts; then set on subscribe, after each handled
     * message, and for the chart fields also whenever a ticker patches a candle.
     */
    private LocalDateTime lastTickerUpdate = null;
    private LocalDateTime lastChart1Update = null;
    private LocalDateTime lastChart2Update = null;
    private LocalDateTime lastChart3Update = null;

    /**
     * Gson only checks the ticker frame for a "data" member; typed mapping is done by the Jackson
     * mapper from Util.getMapper().
     */
    private Gson gson = new Gson();

    /**
     * Instantiates a new binance api web socket client.
     *
     * @param dexRestClient the dex rest client
     * @param client        the client
     * @param useTestNet    whether to use the test net
     */
    public BinanceDEXApiWebSocketClientImpl(BinanceDexApiRestClient dexRestClient, OkHttpClient client, boolean useTestNet) {
        this.dexRestClient = dexRestClient;
        this.client = client;

        // Both URLs are replaced together, so plain and stream sockets always point at the same
        // network.
        if (useTestNet) {
            WS_URL = "wss://testnet-dex.binance.org/api/ws";
            WS_STREAM_URL = "wss://testnet-dex.binance.org/api/stream?streams=";
        }
    }

    @Override
    public Closeable onCandlestickEvent1(String stream) {
        // Stamped at subscription so the field is not null while waiting for the first candle.
        lastChart1Update = Util.getDateTime();
        return createNewStreamWebSocket(stream, chartDataListener1 = new BinanceDEXApiWebSocketListener<String>(value -> {
            try {
                String message = value;
                //rename keys before mapping
                message = message.replace("\"T\"", "\"CT\"");
                // The replace is plain text over the whole frame, so any quoted string exactly "L"
                // (key or value) is rewritten; only this first slot renames "L", the other two
                // leave it.
                message = message.replace("\"L\"", "\"LastOrder\"");
                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);

                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();
                ChartData cd = chartDataHolder.getChartData();
                // Divides the received date by 1000, e.g. 1600000060000 becomes 1600000060,
                // keeping candle dates in seconds as compared against Util.getDateTimeSeconds() in
                // updateCharDataCacheWithWebSocketTicker; the stream name travels on the copy.
                ChartData chartData = new ChartData(cd.getDate()/1000, cd.getHigh(), cd.getLow(), cd.getOpen(), cd.getClose(), cd.getVolume(), cd.getQuoteVolume(), chartDataStream.getStream());

                String streamName = chartData.getStream();
                String[] secondSplit = streamName.split("_");
                // The interval code is the text after the first underscore, so a name "pair_1h"
                // gives "1h"; a name without an underscore throws ArrayIndexOutOfBoundsException,
                // which the catch logs and the frame is dropped.
                String bInterval = secondSplit[1];
                long longInterval = BinanceDexPublicAPIClient.getSecondsFromInterval(bInterval);

                PublicAPIClient.getChartDataAction().action(chartDataHolder.getSymbol(), longInterval, chartData);

                // Reached only when parsing and the action call succeed, so a failing frame leaves
                // the previous time in place.
                lastChart1Update = Util.getDateTime();
            } catch (Exception e) {
                log.error("ChartData error {}", e);
            }
        }));
    }

    @Override
    public Closeable onCandlestickEvent2(String stream) {
        lastChart2Update = Util.getDateTime();
        // Same handling as onCandlestickEvent1 except that the "L" key keeps its name; the stamp
        // goes to lastChart2Update.
        return createNewStreamWebSocket(stream, chartDataListener2 = new BinanceDEXApiWebSocketListener<String>(value -> {
            try {
                String message = value;
                //rename keys before mapping
                message = message.replace("\"T\"", "\"CT\"");
                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);

                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();
                ChartData cd = chartDataHolder.getChartData();
                ChartData chartData = new ChartData(cd.getDate()/1000, cd.getHigh(), cd.getLow(), cd.getOpen(), cd.getClose(), cd.getVolume(), cd.getQuoteVolume(), chartDataStream.getStream());

                String streamName = chartData.getStream();
                String[] secondSplit = streamName.split("_");
                String bInterval = secondSplit[1];
                long longInterval = BinanceDexPublicAPIClient.getSecondsFromInterval(bInterval);

                PublicAPIClient.getChartDataAction().action(chartDataHolder.getSymbol(), longInterval, chartData);

                lastChart2Update = Util.getDateTime();
            } catch (Exception e) {
                log.error("ChartData error {}", e);
            }
        }));
    }

    @Override
    public Closeable onCandlestickEvent3(String stream) {
        lastChart3Update = Util.getDateTime();
        // Same handling as onCandlestickEvent2, stamped into lastChart3Update.
        return createNewStreamWebSocket(stream, chartDataListener3 = new BinanceDEXApiWebSocketListener<String>(value -> {
            try {
                String message = value;
                //rename keys before mapping
                message = message.replace("\"T\"", "\"CT\"");
                ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);

                ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();
                ChartData cd = chartDataHolder.getChartData();
                ChartData chartData = new ChartData(cd.getDate()/1000, cd.getHigh(), cd.getLow(), cd.getOpen(), cd.getClose(), cd.getVolume(), cd.getQuoteVolume(), chartDataStream.getStream());

                String streamName = chartData.getStream();
                String[] secondSplit = streamName.split("_");
                String bInterval = secondSplit[1];
                long longInterval = BinanceDexPublicAPIClient.getSecondsFromInterval(bInterval);

                PublicAPIClient.getChartDataAction().action(chartDataHolder.getSymbol(), longInterval, chartData);

                lastChart3Update = Util.getDateTime();
            } catch (Exception e) {
                log.error("ChartData error {}", e);
            }
        }));
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // While a ticker listener exists, calls open nothing and return null; resetTickerListener
        // clears the guard.
        if ( tickersListener == null) {
            String channel = "$all@allTickers";
            // Fetched once per subscription over REST and captured by the listener, so precision
            // data reflects the market list at subscribe time.
            List<Market> markets = dexRestClient.getMarkets();

            return createNewWebSocket(channel, tickersListener = new BinanceDEXApiWebSocketListener<String>(value -> {
                String message = value;
                //rename lower case keys
                message = message.replace("\"l\"", "\"low\"");
                //rename upper case keys
                message = message.replace("\"A\"", "\"AskAmount\"");
                // These replacements are also plain text over the whole frame and hit any quoted
                // string equal to "l", "A" or "B".
                message = message.replace("\"B\"", "\"BidAmount\"");

                JsonObject messageObject = gson.fromJson(message, JsonObject.class);
                // Frames without a "data" member are skipped and lastTickerUpdate keeps its
                // previous time.
                if (!messageObject.has("data"))
                    return;
                JsonArray data = messageObject.get("data").getAsJsonArray();

                Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
                try {
                    String dataArray = data.toString();
                    List<Ticker> converted = Util.getMapper().readerFor(Util.getTickerListType()).readValue(dataArray);
                    // Keyed by currency pair; if two entries share a pair, the later one
                    // overwrites the earlier.
                    converted.forEach(e -> {
                        Ticker ticker = tickerMap.put(e.getCurrencyPair(), e);
                    });
                } catch (IOException ignore) {
                    // After a parse failure the message is dropped and lastTickerUpdate keeps its
                    // previous time.
                    log.error(ignore);
                    return;
                }

                //go through our list of tickers we are using and set the values
                for (String tickerName : allTickers) {
                    // Only pairs listed in allTickers and present in this frame are written; other
                    // pairs keep their earlier value in PublicAPIClient.tickers.
                    if (tickerMap.get(tickerName) == null)
                        continue;
                    // Builds "BASE_QUOTE" from each market and compares it with the ticker name;
                    // with no match the Optional is empty and the precision fields stay unset.
                    Optional<Market> optionalMarket = markets.stream().filter(m -> (m.getBaseAssetSymbol() + "_" + m.getQuoteAssetSymbol()).equals(tickerName)).findFirst();
                    Ticker combinedTicker = combineTickerBinanceWS(tickerMap.get(tickerName), optionalMarket);

                    PublicAPIClient.tickers.put(tickerName, combinedTicker);
                    // The combined ticker is stored first, then its last price is pushed into the
                    // open candles of the same pair.
                    updateCharDataCacheWithWebSocketTicker(tickerName, combinedTicker);
                }

                lastTickerUpdate = Util.getDateTime();
            }));
        }

        // Reached only when a ticker listener already exists.
        return null;
    }

    private Closeable createNewWebSocket(String channel, BinanceDEXApiWebSocketListener<?> listener) {
        // Inserts a slash, so channel "$all@allTickers" gives WS_URL followed by
        // "/$all@allTickers".
        String streamingUrl = String.format("%s/%s", WS_URL, channel);
        Request request = new Request.Builder().url(streamingUrl).build();

        WebSocket webSocket = null;
        try {
            // OkHttp's newWebSocket starts connecting in the background and reports connection
            // failures to the listener's onFailure rather than throwing here.
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception e) {
            if (webSocket != null)
                webSocket.close(1000, "Exception");
        }

        if (webSocket == null) {
            return null;
        }

        final WebSocket finalWebSocket = webSocket;
        // The returned Closeable uses status 1000 (normal closure) and calls the listener's
        // onClosing and onClosed itself around close(), on the caller's thread.
        return () -> {
            final int code = 1000;
            listener.onClosing(finalWebSocket, code, null);
            finalWebSocket.close(code, null);
            listener.onClosed(finalWebSocket, code, null);
        };
    }

    private Closeable createNewStreamWebSocket(String channel, BinanceDEXApiWebSocketListener<?> listener) {
        // Concatenates without a separator, so the stream name lands straight after "streams=".
        String streamingUrl = String.format("%s%s", WS_STREAM_URL, channel);
        Request request = new Request.Builder().url(streamingUrl).build();

        WebSocket webSocket = null;
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception e) {
            if (webSocket != null)
                webSocket.close(1000, "Exception");
        }

        if (webSocket == null) {
            return null;
        }

        final WebSocket finalWebSocket = webSocket;
        return () -> {
            final int code = 1000;
            listener.onClosing(finalWebSocket, code, null);
            finalWebSocket.close(code, null);
            listener.onClosed(finalWebSocket, code, null);
        };
    }

    /**
     * Every field starts at zero, so a null tickerWS yields an all-zero ticker; otherwise six
     * websocket values are copied and zero is passed as the last constructor argument.
     */
    private Ticker combineTickerBinanceWS(Ticker tickerWS, Optional<Market> optionalMarket) {
        //default all the values for case we don't get a value back
        BigDecimal ask = BigDecimal.ZERO;
        BigDecimal bid = BigDecimal.ZERO;
        BigDecimal quoteVolume = BigDecimal.ZERO;
        BigDecimal baseVolume = BigDecimal.ZERO;
        BigDecimal priceChangePercentage = BigDecimal.ZERO;
        BigDecimal lastPrice = BigDecimal.ZERO;

        if (tickerWS != null) {
            //if we get the value from tickerWS, set it here...
            ask = tickerWS.getLowestAsk();
            bid = tickerWS.getHighestBid();
            quoteVolume = tickerWS.getQuoteVolume();
            baseVolume = tickerWS.getBaseVolume();
            priceChangePercentage = tickerWS.getPercentChange();
            lastPrice = tickerWS.getLast();
        }

        //create it with the values we got, or the defaults
        Ticker ticker = new Ticker(lastPrice, ask, bid, priceChangePercentage, baseVolume, quoteVolume, BigDecimal.ZERO);

        if (optionalMarket.isPresent()) {
            Market market = optionalMarket.get();
            //price precision
            if (market.getTickSize().split("\\.").length > 1) {
                // Counts pieces of the fraction split on "0": tick size "0.00100000" gives
                // fraction "00100000", which splits to ["", "", "1"] after trailing empties are
                // dropped, so precision is 3; a single piece leaves precision unset.
                String[] precision = market.getTickSize().split("\\.")[1].split("0");
                if (precision.length > 1)
                    ticker.setPricePrecision(precision.length);
            }
            //amount precision
            if (market.getLotSize().split("\\.").length > 1) {
                // Same count as price precision, applied to the lot size.
                String[] precision = market.getLotSize().split("\\.")[1].split("0");
                if (precision.length > 1)
                    ticker.setAmountPrecision(precision.length);
            }
            //amount multiples
            if (market.getLotSize().split("\\.").length > 1) {
                // Takes the integer part of the lot size, so "1.00000000" gives 1 and "0.001"
                // gives 0; lot sizes without a decimal point leave multiples unset.
                String multiples = market.getLotSize().split("\\.")[0];
                ticker.setAmountMultiples(new BigDecimal(multiples));
            }
        }

        return ticker;
    }

    private void updateCharDataCacheWithWebSocketTicker(String symbol, Ticker ticker) {
        //go through all our chart data candles we are tracking...
        //if the current time is inside any of these candles, update the values with what the WS returns...that should give us a real time chart data
        boolean somethingUpdated = false;
        // Walks every cached chart key and keeps only those of this pair, so each period tracked
        // for the pair is patched.
        for (ChartDataCache chartDataCache : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
            //we are doing one pair at a time, so skip this one if it does not match
            if (!chartDataCache.currencyPair.equals(symbol))
                continue;

            try {
                List<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(chartDataCache);
                // Empty candle lists are skipped; nothing is created here.
                if (chartDataList.size() == 0)
                    continue;

                //the interval of the chartDataCache
                long interval = chartDataCache.getPeriod();
                //last candle on our chart
                ChartData chartData = chartDataList.get(chartDataList.size() - 1);
                //only update while the candle has not passed its close time plus a 20 second margin
                if (Util.getDateTimeSeconds() < chartData.getDate() + interval + 20) {
                    // Example: last candle date 1600000000 with interval 60 is patched while the
                    // current second is below 1600000080; the last price widens low or high and
                    // always becomes the close.
                    if (ticker.getLast().doubleValue() < chartData.getLow())
                        chartData.setLow(ticker.getLast().doubleValue());
                    if (ticker.getLast().doubleValue() > chartData.getHigh())
                        chartData.setHigh(ticker.getLast().doubleValue());
                    chartData.setClose(ticker.getLast().doubleValue());
                    somethingUpdated = true;
                } else {
                    //time went over this current candle and closed it, tell rest api to grab this value
                    PublicAPIClient.getChartDataAction().removeChartDataTree(chartDataCache);
                }
            } catch (Exception e) {
                // A failure on one cache entry is reported and the loop goes on with the next.
                ResultAnalyzer.analyzeKucoinResult("ChartData error " + e.getMessage());
            }
        }

        // Any patched candle of any period refreshes all three chart timestamps, not only the slot
        // that subscribed to that period.
        if (somethingUpdated) {
            //mark chart data as updated
            lastChart1Update = Util.getDateTime();
            lastChart2Update = Util.getDateTime();
            lastChart3Update = Util.getDateTime();
        }
    }

    /**
     * Clears only the reference; the socket opened earlier stays open until its returned Closeable
     * is closed.
     */
    public void resetTickerListener() {
        tickersListener = null;
    }

    /**
     * Clears the references only; open chart sockets stay open until their returned Closeables are
     * closed.
     */
    public void resetChartDataListener() {
        chartDataListener1 = null;
        chartDataListener2 = null;
        chartDataListener3 = null;
    }

    @Override
    public void close() {
        log.info("Close was called");
    }

    /**
     * The pattern takes seconds with an optional three-digit millisecond part and a literal Z,
     * read in UTC.
     */
    public DateTimeFormatter getDTF() {
        return DTF;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public BinanceDexApiRestClient getDexRestClient() {
        return dexRestClient;
    }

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
     * Setters let callers overwrite a freshness timestamp directly, e.g. back to null.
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
