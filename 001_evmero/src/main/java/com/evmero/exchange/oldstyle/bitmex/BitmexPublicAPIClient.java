/*
 * Serves Bitmex prices, books, volumes and candles to the price-data interface by mixing REST
 * reads through BitmexApi with the state held by BitmexWS. Tickers are written into the static
 * PublicAPIClient.tickers map, and return24hVolume is built on returnTicker. Order books prefer
 * the websocket copy and fall back to one REST depth read. Candles are fetched over REST and
 * stored in the shared chart cache when that cache has no entry or the caller bypasses the
 * websocket. Otherwise the websocket answers from the same cache key.
 */
package com.evmero.exchange.oldstyle.bitmex;

import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.core.dto.marketdata.OrderBook;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.oldstyle.bitmex.dto.account.BitmexTicker;

import java.io.IOException;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.knowm.xchange.bitmex.dto.marketdata.BitmexKline;
import org.knowm.xchange.dto.trade.LimitOrder;

/**
 * Bitmex market data. Pairs are "SYMBOL/XBT" (e.g. "XBTUSD/XBT"). REST fills the tickers and first
 * candles; the websocket (BitmexWS) keeps tickers, books and candles current.
 */
@Log4j2
@Getter
public class BitmexPublicAPIClient implements PriceDataAPIClient {

    private final BitmexApi bitmexApi;
    private final boolean testNet;
    private final BitmexWS bitmexWS;

    public BitmexPublicAPIClient(String apiKey, String secretKey, boolean testNet) {
        this.bitmexApi = new BitmexApi(apiKey, secretKey, testNet);
        this.testNet = testNet;
        // Created last, so bitmexApi and testNet are already assigned when BitmexWS receives this
        // partly built instance.
        this.bitmexWS = new BitmexWS(this);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // The websocket only updates tickers already in the map, so REST seeds it and refreshes it every minute.
        if (LogUtil.cachedDelay("refreshBitmexTickers", 60) || PublicAPIClient.tickers.isEmpty()) {
            for (BitmexTicker t : bitmexApi.getTickers()) {
                // Keys are the Bitmex symbol plus "/XBT", e.g. XBTUSD gives "XBTUSD/XBT", the same
                // form getAvailableMarkets uses and returnOrderBook splits. turnover24h is divided
                // by 100000000, so 250000000 becomes 2.5, and a null turnover stays null.
                Ticker ticker = new Ticker(t.getSymbol() + "/XBT", t.getLastPrice(), t.getAskPrice(), t.getBidPrice(), t.getLastChangePcnt(),
                        t.getTurnover24h() == null ? null : BigDecimalUtil.createBigDecimal(t.getTurnover24h().doubleValue() / 100000000),
                        t.getVolume24h(), t.getLotSize());
                ticker.setFundingRate(t.getFundingRate());
                // The map is static and shared, so a repeated symbol overwrites its earlier entry
                // rather than adding a second one.
                PublicAPIClient.tickers.put(t.getSymbol() + "/XBT", ticker);
            }
        }
        // The result comes from BitmexWS, not straight from the REST loop above.
        return bitmexWS.returnTicker();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        // Only the part before "/" is used, so "XBTUSD/XBT" looks up "XBTUSD". A pair without "/"
        // is used whole.
        String symbol = currencyPair.split("/")[0];
        IOrderBook book = bitmexWS.returnOrderBook().get(symbol);
        // The websocket book is used only when it is a full OrderBook. A missing entry (null fails
        // instanceof) or another IOrderBook type falls back to a REST depth read, which is adapted
        // into an OrderBook.
        OrderBook orderBook = book instanceof OrderBook ? (OrderBook) book
                : BitmexAdapters.adaptOrderBook(BitmexAdapters.adaptDepth(bitmexApi.getOrderBook(symbol)), BitmexAdapters.translateBitmexCurrencyPair(symbol));
        // Bids and asks keep the order of the source book's lists.
        return new OrderBookItemHolder(items(orderBook.getBids()), items(orderBook.getAsks()));
    }

    private static List<OrderBookItem> items(List<LimitOrder> orders) {
        // Each level keeps only the limit price and the original amount.
        return orders.stream().map(o -> new OrderBookItem(o.getLimitPrice(), o.getOriginalAmount())).collect(Collectors.toList());
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        Map<String, Ticker> tickers = returnTicker();
        // Any value other than the exact text "ALL" is looked up upper-cased, so "xbtusd/xbt"
        // finds "XBTUSD/XBT". The result key keeps the caller's spelling, and an unknown pair
        // gives an empty map.
        if (!currencyPair.equals("ALL")) {
            Ticker ticker = tickers.get(currencyPair.toUpperCase(Locale.ROOT));
            if (ticker != null) {
                volumeMap.put(currencyPair, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
        } else {
            tickers.forEach((x, y) -> volumeMap.put(x, new Volume(y.getBaseVolume(), y.getQuoteVolume())));
        }
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // Checked first, so an unsupported period throws IOException before any cache or network
        // work.
        String interval = getSupportedInterval(period);
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        // A REST read happens when the shared cache has nothing for this pair, period and candle
        // count, or when ignoreWebsocket is set.
        if (PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
            // The candle count is clamped to 1..1000, e.g. 0 asks for 1 and 5000 asks for 1000.
            List<BitmexKline> klines = bitmexApi.getKlines(currencyPair.split("/")[0], interval, Math.min(Math.max(totalCandles, 1), 1000));
            // The REST list is reversed before conversion, so the cached and returned candles run
            // in the opposite order to the reply.
            Collections.reverse(klines);
            List<ChartData> chartData = new CopyOnWriteArrayList<>();
            for (BitmexKline k : klines) {
                // Util turns the kline timestamp into a local date-time, which is then read as UTC
                // epoch seconds.
                long ts = Util.getLocalDateTime(k.getTimestamp()).toEpochSecond(ZoneOffset.UTC);
                // A missing vwap is stored as 0.
                chartData.add(new ChartData(ts, k.getHigh().doubleValue(), k.getLow().doubleValue(), k.getOpen().doubleValue(), k.getClose().doubleValue(),
                        k.getVolume().doubleValue(), k.getVwap() != null ? k.getVwap().doubleValue() : 0, "-"));
            }
            // Stored under the key checked above, so a later call without ignoreWebsocket takes
            // the websocket path.
            PublicAPIClient.getChartDataAction().putChartDataTree(cache, chartData);
            return chartData;
        }
        // Reached only when the cache already holds data for this key.
        return bitmexWS.returnChartData(cache);
    }

    /** Bitmex bin sizes: 60 s is "1m", 300 "5m", 3600 "1h", 86400 "1d"; others throw. */
    public String getSupportedInterval(Long period) throws IOException {
        Map<Long, String> intervals = Map.of(60L, "1m", 300L, "5m", 3600L, "1h", 86400L, "1d");
        // A null period and an unlisted one both end in the IOException, e.g. 900 seconds throws.
        String interval = period == null ? null : intervals.get(period);
        if (interval == null) {
            throw new IOException(String.format("PT Bitmex does not support this period %s", period));
        }
        return interval;
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> markets = new HashMap<>();
        // Every ticker symbol maps to quote "XBT", keyed the same way as returnTicker.
        bitmexApi.getTickers().forEach(t -> markets.put(t.getSymbol() + "/XBT", "XBT"));
        return markets;
    }

    @Override
    public String getPairSeparator() {
        return "%c/%b";
    }

    @Override
    public String getDefaultFiatPair() {
        return "XBTUSD/XBT";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }
}
