/*
 * Streams prices over a websocket and folds each tick into the shared ticker map and into the
 * newest candle of every cached chart series for that pair. onAllMarketTickersEvent builds the
 * streaming path from the account id and the requested instruments. It opens the socket through
 * createNewWebSocket with a listener whose callback parses each message. Heartbeats only refresh
 * lastTickerUpdate, while ticker messages become a Ticker that combineTickerOandaWS merges into
 * the shared map and that updateCharDataCacheWithWebSocketTicker applies to the charts. A stream
 * is opened only while tickersListener is null, and the public client's account must already be
 * loaded because the path reads its id.
 */
package com.evmero.exchange.newstyle.oanda;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.oanda.dto.OandaTicker;

import java.io.Closeable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

@Log4j2
public class OandaApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    @Getter
    private final OkHttpClient client;
    @Getter
    private final OandaPublicAPIClient oandaPublicAPIClient;

    /**
     * Also serves as the guard against a second subscription: it is set in the same call that
     * opens the stream and cleared only by resetTickerListener.
     */
    @Getter
    private OandaApiWebSocketListener tickersListener;

    @Getter
    private OandaApiWebSocketListener chartDataListener1;
    @Getter
    private OandaApiWebSocketListener chartDataListener2;
    @Getter
    private OandaApiWebSocketListener chartDataListener3;
    @Getter
    private OandaApiWebSocketListener depthListener;

    /**
     * Set when the stream is requested, then refreshed on every heartbeat and every accepted tick.
     */
    @Getter
    @Setter
    private LocalDateTime lastTickerUpdate = null;
    @Getter
    @Setter
    private LocalDateTime lastChart1Update = null;
    @Getter
    @Setter
    private LocalDateTime lastChart2Update = null;
    @Getter
    @Setter
    private LocalDateTime lastChart3Update = null;
    @Getter
    private LocalDateTime lastDepthUpdate = null;

    @Getter
    private Gson gson = GsonHolder.gsonWithNulls();

    public OandaApiWebSocketClientImpl(OkHttpClient client, OandaPublicAPIClient oandaPublicAPIClient) {
        this.client = client;
        this.oandaPublicAPIClient = oandaPublicAPIClient;
    }

    @Override
    public Closeable onCandlestickEvent1(String stream) {
        return null;
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        if (tickersListener == null) {
            lastTickerUpdate = Util.getDateTime();
            // Instruments are joined with commas, so a set of EUR_USD and GBP_USD gives
            // "instruments=EUR_USD,GBP_USD" in the set's iteration order.
            String path = "/v3/accounts/" + oandaPublicAPIClient.getAccount().getId() + "/pricing/stream?instruments=" + String.join(",", allTickers);
            // The listener is assigned to tickersListener inside the argument list, so the guard
            // is in place before the socket exists. The caller receives the Closeable only on this
            // path; later calls fall through and get null.
            return createNewWebSocket(oandaPublicAPIClient.getOandaApi().getToken(), path, "",
                    tickersListener = new OandaApiWebSocketListener<String>("ticker", value -> {
                        JsonObject message = gson.fromJson((String) value, JsonObject.class);
                        // Frames without a type field are dropped without logging.
                        if (!message.has("type")) {
                            return;
                        }
                        if (message.get("type").getAsString().equalsIgnoreCase("heartbeat")) {
                            lastTickerUpdate = Util.getDateTime();
                            return;
                        } else if (message.get("type").getAsString().equalsIgnoreCase("ticker")) {
                            try {
                                // The JsonObject is turned back into text and read with the shared
                                // mapper. A mapping failure lands in the catch below, which only
                                // logs the message.
                                OandaTicker oandaTicker = Util.getMapper().readerFor(OandaTicker.class).readValue(message.toString());
                                // A tick with no price, a zero price or no time changes neither
                                // the ticker map nor the charts.
                                if (oandaTicker.getPrice() == null || oandaTicker.getPrice().doubleValue() == 0 || oandaTicker.getTime() == null) {
                                    return;
                                }
                                // The value is the percentage change from the 24h open. For
                                // example, 1.10 against 1.00 gives 10. It stays zero when the open
                                // is not positive, which avoids dividing by zero.
                                BigDecimal perc = BigDecimal.ZERO;
                                if(oandaTicker.getOpen_24h().doubleValue()>0) {
                                    perc = oandaTicker.getPrice().subtract(oandaTicker.getOpen_24h()).multiply(BigDecimal.valueOf(100)).divide(oandaTicker.getOpen_24h(), Util.getMc());
                                }
                                // The sixth argument is the 24h volume times the price, for
                                // example 1000 units at 1.10 gives 1100.
                                Ticker ticker = new Ticker(oandaTicker.getProduct_id(), oandaTicker.getPrice(), oandaTicker.getBest_ask(), oandaTicker.getBest_bid(), perc, oandaTicker.getVolume_24h().multiply(oandaTicker.getPrice()), oandaTicker.getVolume_24h(), BigDecimal.ZERO, BigDecimal.ZERO);
                                // The merge keeps ask, bid, minimum trade size and precisions from
                                // the stored entry, not from this tick, so a pair not yet in the
                                // map gets zeros for them.
                                PublicAPIClient.tickers.put(oandaTicker.getProduct_id(), combineTickerOandaWS(PublicAPIClient.tickers.get(oandaTicker.getProduct_id()), ticker));

                                LocalDateTime time = Util.getLocalDateTime(oandaTicker.getTime());
                                // The tick time becomes epoch seconds in UTC, and last_size is
                                // used as the traded amount added to the candle.
                                updateCharDataCacheWithWebSocketTicker(ticker, time.toEpochSecond(ZoneOffset.UTC), oandaTicker.getLast_size());
                                lastTickerUpdate = Util.getDateTime();
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            }
                        } else {
                            return;
                        }
                    }));
        }
        return null;
    }

    /**
     * Builds a fresh Ticker from two sources: the stored entry supplies ask, bid, minimum trade
     * size and both precisions, and the websocket ticker supplies last price, volumes and percent
     * change. Either side may be null, and zeros are used for whatever it would have supplied.
     */
    private Ticker combineTickerOandaWS(Ticker currentTicker, Ticker tickerWS) {
        BigDecimal ask = currentTicker != null ? currentTicker.getLowestAsk() : BigDecimal.ZERO;
        BigDecimal bid = currentTicker != null ? currentTicker.getHighestBid() : BigDecimal.ZERO;
        BigDecimal minTradeSize = currentTicker != null ? currentTicker.getMinTradeSize() : BigDecimal.ZERO;
        int pricePrecision = currentTicker != null ? currentTicker.getPricePrecision() : 0;
        int amountPrecision = currentTicker != null ? currentTicker.getAmountPrecision() : 0;
        BigDecimal quoteVolume = BigDecimal.ZERO;
        BigDecimal baseVolume = BigDecimal.ZERO;
        BigDecimal priceChangePercentage = BigDecimal.ZERO;
        BigDecimal lastPrice = BigDecimal.ZERO;
        if (tickerWS != null) {
            quoteVolume = tickerWS.getQuoteVolume();
            baseVolume = tickerWS.getBaseVolume();
            priceChangePercentage = tickerWS.getPercentChange();
            lastPrice = tickerWS.getLast();
        }

        MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
        // The percent becomes a fraction rounded HALF_UP to 6 significant digits, for example 10
        // becomes 0.1 and 3.3333333 becomes 0.0333333.
        BigDecimal percChange = priceChangePercentage.divide(BigDecimal.valueOf(100), mc);

        Ticker newTicker = new Ticker(lastPrice, ask, bid, percChange, baseVolume, quoteVolume, BigDecimal.ZERO);
        newTicker.setMinTradeSize(minTradeSize);
        newTicker.setPricePrecision(pricePrecision);
        newTicker.setAmountPrecision(amountPrecision);

        return newTicker;
    }

    /**
     * The URL is the API's websocket base plus the given path, and the token is sent as a Bearer
     * Authorization header.
     */
    private Closeable createNewWebSocket(String token, String path, String jsonSubscribeData, OandaApiWebSocketListener<?> listener) {
        Request request = new Request.Builder().url(
                oandaPublicAPIClient.getOandaApi().getWSS_PUBLIC_URL() + path
        ).addHeader("Authorization", "Bearer " + token).build();

        WebSocket webSocket = client.newWebSocket(request, listener);

        // Closing fires the listener's onClosing first, which sets its closing flag. It then
        // closes the socket with 1000, the websocket normal-closure code, and finally calls
        // onClosed directly rather than waiting for the server.
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    /**
     * Updates or extends the newest candle of each cached series whose pair matches the ticker. It
     * changes the cached objects in place or hands new candles to the chart data action.
     */
    private void updateCharDataCacheWithWebSocketTicker(Ticker ticker, long time, BigDecimal amount) {
        for (ChartDataCache cache : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
            if (!cache.currencyPair.equals(ticker.getCurrencyPair())) {
                continue;
            }
            try {
                List<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(cache);
                // A cached series with no candles is skipped, so ticks cannot start a series; one
                // must be loaded first.
                if (chartDataList.size() == 0) {
                    continue;
                }
                ChartData chartData = chartDataList.get(chartDataList.size() - 1);

                // The test means time is at most date plus period. With a candle at 1000 and
                // period 60, a tick at 1060 updates it and a tick at 1061 opens a new candle.
                if (time < chartData.getDate() + cache.period + 1) {
                    // still inside the last candle's period: update its low, high, close and volumes from the ticker
                    if (ticker.getLast().doubleValue() < chartData.getLow()) {
                        chartData.setLow(ticker.getLast().doubleValue());
                    }
                    if (ticker.getLast().doubleValue() > chartData.getHigh()) {
                        chartData.setHigh(ticker.getLast().doubleValue());
                    }
                    chartData.setClose(ticker.getLast().doubleValue());
                    chartData.setQuoteVolume(chartData.getQuoteVolume() + amount.doubleValue());
                    chartData.setVolume(chartData.getVolume() + ticker.getLast().multiply(amount).doubleValue());
                } else {
                    // Steps forward whole periods so the new candle starts in the window holding
                    // the tick. For a candle at 1000, period 60 and tick 1200, nextDate goes 1060,
                    // 1120, 1180 and stops because 1200 is not above 1240. Gaps between are left
                    // without candles.
                    long nextDate = chartData.getDate() + cache.getPeriod();
                    while (time > (nextDate + cache.getPeriod())) {
                        nextDate = nextDate + cache.getPeriod();
                    }
                    ChartData newChartData = new ChartData(nextDate, ticker.getLast().doubleValue(), ticker.getLast().doubleValue(),
                            ticker.getLast().doubleValue(), ticker.getLast().doubleValue(), amount.doubleValue(),
                            (ticker.getLast().multiply(amount).doubleValue()), "-");
                    // The new candle is handed over by pair and period rather than appended here,
                    // so the chart data action decides where it is stored.
                    PublicAPIClient.getChartDataAction().action(cache.getCurrencyPair(), cache.getPeriod(), newChartData);
                }

            } catch (Exception e) {
                // A failure for one series is reported and the loop goes on with the next cache.
                ResultAnalyzer.analyzeKucoinResult("ChartData error " + e.getMessage());
            }
        }
    }

    /**
     * Only clears the guard field and does not close the socket; use the Closeable returned by
     * onAllMarketTickersEvent for that.
     */
    public void resetTickerListener() {
        tickersListener = null;
    }

    public void resetDepthListener() {
        depthListener = null;
    }

    public void resetChartDataListener() {
        chartDataListener1 = null;
        chartDataListener2 = null;
        chartDataListener3 = null;
    }

    @Override
    public void close() {
        // Only logs; open streams stay open until their own Closeable is closed.
        log.info("Close was called");
    }
}
