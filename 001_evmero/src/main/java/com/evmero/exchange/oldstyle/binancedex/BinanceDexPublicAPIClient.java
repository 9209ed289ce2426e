/*
 * Provides public Binance DEX market data through a REST client and a BinanceDexWS object built
 * from that same client, and the testnet flag picks the environment for both. On the first ticker
 * request, while the shared PublicAPIClient.tickers map is still empty, tickers come from REST,
 * and later requests go to the websocket object. Chart data is fetched over REST when the shared
 * chart-data store has no series for the key or the caller asks to bypass it, and otherwise it is
 * also read from the websocket object. Volumes and available markets are derived from
 * returnTicker, and each REST fetch is recorded with HTTPClientManager.addCall.
 */
package com.evmero.exchange.oldstyle.binancedex;

import binancedex.BinanceDexApiClientFactory;
import binancedex.BinanceDexApiRestClient;
import binancedex.BinanceDexEnvironment;
import binancedex.domain.Candlestick;
import binancedex.domain.CandlestickInterval;
import binancedex.domain.Market;
import binancedex.domain.OrderBook;
import binancedex.domain.TickerStatistics;

import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.HTTPClientManager;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinanceDexPublicAPIClient implements PriceDataAPIClient {

    private BinanceDexApiRestClient client;
    private final BinanceDexWS binanceDexWS;
    /**
     * Maps candle lengths in seconds to the library's intervals, for example 3600 to HOURLY.
     * Periods not listed here are rejected by getSupportedInterval.
     */
    private static Map<Long, CandlestickInterval> intervalMap = new HashMap<>();
    static {
        intervalMap.put(60L, CandlestickInterval.ONE_MINUTE);
        intervalMap.put(180L, CandlestickInterval.THREE_MINUTES);
        intervalMap.put(300L, CandlestickInterval.FIVE_MINUTES);
        intervalMap.put(900L, CandlestickInterval.FIFTEEN_MINUTES);
        intervalMap.put(1800L, CandlestickInterval.HALF_HOURLY);
        intervalMap.put(3600L, CandlestickInterval.HOURLY);
        intervalMap.put(7200L, CandlestickInterval.TWO_HOURLY);
        intervalMap.put(14400L, CandlestickInterval.FOUR_HOURLY);
        intervalMap.put(21600L, CandlestickInterval.SIX_HOURLY);
        intervalMap.put(28800L, CandlestickInterval.EIGHT_HOURLY);
        intervalMap.put(43200L, CandlestickInterval.TWELVE_HOURLY);
        intervalMap.put(86400L, CandlestickInterval.DAILY);
        intervalMap.put(259200L, CandlestickInterval.THREE_DAILY);
        intervalMap.put(604800L, CandlestickInterval.WEEKLY);
    }

    public BinanceDexPublicAPIClient(String key, String secret, InetAddress address, boolean useTestNet) throws ApiException {
        if (useTestNet) {
            client =
                    BinanceDexApiClientFactory.newInstance().newRestClient(BinanceDexEnvironment.TEST_NET.getBaseUrl());
        } else {
            client =
                    BinanceDexApiClientFactory.newInstance().newRestClient(BinanceDexEnvironment.PROD.getBaseUrl());
        }

        // The websocket object shares this REST client and environment flag.
        binanceDexWS = new BinanceDexWS(client, useTestNet);
    }

    @Override
    public Map<String, Ticker> returnTicker() {
        // Locking the shared map lets only one thread fill it, so concurrent first calls do not
        // both fetch and merge.
        synchronized (PublicAPIClient.tickers) {
            if (PublicAPIClient.tickers.size() == 0) {
                List<Market> markets = client.getMarkets();
                List<TickerStatistics> tickerStatistics = client.get24HrPriceStatistics();

                Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
                tickerStatistics.forEach(e -> {
                    // Each numeric field arrives as a string, so a non-numeric value makes the
                    // BigDecimal constructor throw and aborts the whole fill.
                    Ticker ticker = new Ticker(e.getSymbol(), new BigDecimal(e.getLastPrice()),
                            new BigDecimal(e.getAskPrice()), new BigDecimal(e.getBidPrice()), new BigDecimal(e.getPriceChangePercent()),
                            new BigDecimal(e.getQuoteVolume()), new BigDecimal(e.getVolume()), BigDecimal.ZERO, BigDecimal.ZERO);
                    // A market matches when its base and quote symbols joined by an underscore
                    // equal the ticker's pair. For example, BNB and BUSD-BD1 give BNB_BUSD-BD1.
                    Optional<Market> optionalMarket = markets.stream()
                            .filter(m -> ((m.getBaseAssetSymbol() + "_" + m.getQuoteAssetSymbol()).equals(ticker.getCurrencyPair())))
                            .findFirst();
                    if (optionalMarket.isPresent()) {
                        Market market = optionalMarket.get();
                        // Price precision is the number of digits after the tick size's decimal
                        // point. For example, tick size 0.0001 gives 4.
                        if (market.getTickSize().split("\\.").length > 1) {
                            String[] precision = market.getTickSize().split("\\.");
                            if (precision.length > 1)
                                ticker.setPricePrecision(precision[1].length());
                        }

                        if (market.getLotSize().split("\\.").length > 1) {
                            // The fractional part of the lot size is split at every 0, and the
                            // piece count becomes the amount precision. For example, 0.001 gives
                            // fraction 001, pieces "", "", "1", and precision 3.
                            String[] precision = market.getLotSize().split("\\.")[1].split("0");
                            if (precision.length > 1)
                                ticker.setAmountPrecision(precision.length);
                        }

                        if (market.getLotSize().split("\\.").length > 1) {
                            // The integer part of the lot size becomes the amount multiple. For
                            // example, 1.00000000 gives 1 and 0.001 gives 0.
                            String multiples = market.getLotSize().split("\\.")[0];
                            ticker.setAmountMultiples(new BigDecimal(multiples));
                        }
                    }
                    tickerMap.put(e.getSymbol(), ticker);
                });
                // The shared cache is filled here, so the size check above fails on later calls
                // and those calls are served by the websocket object.
                PublicAPIClient.tickers.putAll(tickerMap);
                HTTPClientManager.addCall("tickers");
                return tickerMap;
            }
        }
        return binanceDexWS.returnTicker();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) {
        // Requests 50 levels per side and converts each price and quantity string to BigDecimal.
        OrderBook orderBook = client.getOrderBook(currencyPair, 50);
        List<OrderBookItem> asks = new ArrayList<>();
        orderBook.getAsks().forEach((e)-> asks.add(new OrderBookItem(new BigDecimal(e.getPrice()), new BigDecimal(e.getQuantity()))));
        List<OrderBookItem> bids = new ArrayList<>();
        orderBook.getBids().forEach((e)-> bids.add(new OrderBookItem(new BigDecimal(e.getPrice()), new BigDecimal(e.getQuantity()))));
        HTTPClientManager.addCall("orderbook" + currencyPair);
        return new OrderBookItemHolder(bids, asks);
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        Map<String, Ticker> tickers = returnTicker();
        // Builds a base and quote volume entry for every ticker that returnTicker yields, keyed by
        // the ticker symbol.
        tickers.forEach((x, y) -> {
            Volume volume = volumeMap.put(x, new Volume(y.getBaseVolume(), y.getQuoteVolume()));
        });
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // An unsupported period throws here before any request is made.
        CandlestickInterval interval = getSupportedInterval(period);

        // The pair, period and candle count form the key for the shared chart-data store.
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

        if (PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
            // Asks for 1000 bars with no start or end bound.
            List<Candlestick> candlesticks = client.getCandleStickBars(currencyPair, interval, 1000, null, null);
            CopyOnWriteArrayList<ChartData> data = new CopyOnWriteArrayList<>();
            for (Candlestick candlestick : candlesticks) {
                ChartData chartData =
                        new ChartData(
                                candlestick.getOpenTime() / 1000,
                                Double.valueOf(candlestick.getHigh()),
                                Double.valueOf(candlestick.getLow()),
                                Double.valueOf(candlestick.getOpen()),
                                Double.valueOf(candlestick.getClose()),
                                Double.valueOf(candlestick.getQuoteAssetVolume()),
                                Double.valueOf(candlestick.getVolume()));
                data.add(chartData);
            }
            // Storing the series lets later calls for the same key skip REST and use the websocket
            // path.
            PublicAPIClient.getChartDataAction().putChartDataTree(cache, data);
            HTTPClientManager.addCall("chartdata" + currencyPair);
            return data;
        }
        return binanceDexWS.returnChartData(cache);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public boolean isReadyToGo() {
        // Readiness depends only on whether BinanceDexWS holds a ticker session.
        return BinanceDexWS.getTickerSession() != null;
    }

    @Override
    public void reconnect() {

    }

    @Override
    public Map<String, String> getAvailableMarkets() {
        Map<String, String> availableMarkets = new HashMap<>();
        Map<String, Ticker> tickerMap = returnTicker();
        for (String key : tickerMap.keySet()) {
            try {
                // Each uppercased pair maps to its part after the underscore. For example,
                // BNB_BUSD-BD1 maps to BUSD-BD1. A key with no underscore throws an index error
                // and is skipped by the empty catch.
                availableMarkets.put(key.toUpperCase(Locale.ROOT), key.split("_")[1].toUpperCase(Locale.ROOT));
            } catch (Exception e) {

            }
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return "%c_%b";
    }

    @Override
    public String getDefaultFiatPair() {
        return "BNB_BUSD-BD1";
    }

    /**
     * Needs an exact key match. For example, 3600 gives HOURLY and 120 throws.
     */
    public static CandlestickInterval getSupportedInterval(long period) throws Exception {
        CandlestickInterval interval = intervalMap.get(period);
        if (interval == null) {
            throw new Exception(String.format("PT Binance DEX does not support this period %s", period));
        }
        return interval;
    }

    public static long getSecondsFromInterval(String interval) {
        // Reverse lookup that scans the map for the first entry whose interval id equals the given
        // string. It returns 0 when no entry matches.
        Optional<Long> optionalLongInterval = intervalMap.entrySet().stream().filter(e -> e.getValue().getIntervalId().equals(interval)).map(Map.Entry::getKey).findFirst();
        return optionalLongInterval.orElse(0L);
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return false;
    }

    public BinanceDexApiRestClient getClient() {
        return client;
    }
}
