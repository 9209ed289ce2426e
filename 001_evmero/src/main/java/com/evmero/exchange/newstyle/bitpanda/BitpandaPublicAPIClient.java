/*
 * Serves public Bitpanda market data (tickers, 24h volume, order books, candles and market lists)
 * to the rest of the program through the PriceDataAPIClient interface. Each kind of data is
 * fetched over REST once to seed a shared store in PublicAPIClient (tickers, orderBookMap, chart
 * data cache). Later reads come from the BitpandaWS instance built in the constructor. Volume and
 * market lookups are derived from returnTicker, so they trigger the same first-time REST load.
 * Every REST request goes through getAndLog, which checks the response and records the call.
 */
package com.evmero.exchange.newstyle.bitpanda;

import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.bitpanda.Instrument;
import com.evmero.data.dto.bitpanda.Interval;
import com.evmero.data.dto.bitpanda.KlineData;
import com.evmero.data.dto.bitpanda.OrderBook;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.Util;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitpandaPublicAPIClient implements PriceDataAPIClient {

    private final String PUBLIC_URL = "https://api.exchange.bitpanda.com/public/v1/";
    private final BitpandaWS bitpandaWS;

    /**
     * Renders the from and to query values of the candlestick request with milliseconds and a
     * literal trailing Z.
     */
    private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneId.of("UTC"));
    // candle period in seconds mapped to the matching Bitpanda candlestick interval
    private static Map<Long, Interval> intervalMap = new HashMap<>();

    static {
        // Only these eight periods are accepted: getSupportedInterval throws for any other, for
        // example 120 seconds, before any request is sent.
        intervalMap.put(60L, new Interval(1, "MINUTES"));
        intervalMap.put(300L, new Interval(5, "MINUTES"));
        intervalMap.put(900L, new Interval(15, "MINUTES"));
        intervalMap.put(1800L, new Interval(30, "MINUTES"));
        intervalMap.put(3600L, new Interval(1, "HOURS"));
        intervalMap.put(14400L, new Interval(4, "HOURS"));
        intervalMap.put(86400L, new Interval(1, "DAYS"));
        intervalMap.put(604800L, new Interval(1, "WEEKS"));
    }

    /**
     * Serialises the empty-check and fill of the shared ticker map, so concurrent first calls
     * cannot both run the two REST requests and write into it at once.
     */
    private final Object tickersSyncObject = new Object();

    public BitpandaPublicAPIClient() {
        // The websocket helper receives this client, so both sides hold a reference to each other
        // from construction on.
        bitpandaWS = new BitpandaWS(this);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        synchronized (tickersSyncObject) {
            if (PublicAPIClient.tickers.size() == 0) {
                String instrumentUrl = PUBLIC_URL + "instruments";
                String instrumentData = getAndLog(instrumentUrl);
                List<Instrument> instrumentList = Util.getMapper().readerFor(Util.getPandaInstrumentListType())
                        .readValue(instrumentData);
                Map<String, Instrument> instrumentMap = new HashMap<>();
                instrumentList.forEach(e -> {
                    // Instruments are keyed as BASE_QUOTE, for example BTC_EUR, so they can be
                    // matched against each ticker's currency pair below.
                    instrumentMap.put(String.format("%s_%s", e.getBase().getCode(), e.getQuote().getCode()), e);
                });

                String url = PUBLIC_URL + "market-ticker";
                String tickerData = getAndLog(url);
                List<Ticker> tickersList = Util.getMapper().readerFor(Util.getTickerListType())
                        .readValue(tickerData);
                Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
                tickersList.forEach(e -> tickerMap.put(e.getCurrencyPair(), e));
                tickerMap.forEach((x, y) -> {
                    // Converts a percentage into a fraction, for example 2.5 becomes 0.025. A zero
                    // change is left as it is and skips the division.
                    if (y.getPercentChange().doubleValue() != 0) {
                        y.setPercentChange(y.getPercentChange().divide(BigDecimal.valueOf(100), PublicAPIClient.getMc()));
                    }
                    Instrument instrument = instrumentMap.get(y.getCurrencyPair());
                    // Tickers with no matching instrument keep whatever precision and minimum size
                    // they were parsed with.
                    if (instrument != null) {
                        y.setAmountPrecision(instrument.getAmount_precision());
                        y.setPricePrecision(instrument.getMarket_precision());
                        y.setMinTradeSizeBase(instrument.getMin_size());
                    }
                    PublicAPIClient.tickers.put(x, y);
                });
                // On this first load the freshly built map is returned directly rather than the
                // websocket view.
                return tickerMap;
            }
        }
        return bitpandaWS.returnTicker();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        // A REST snapshot of up to 100 levels is stored only once per pair, the first time that
        // pair is asked for. After that the book is read from the websocket helper.
        if (!PublicAPIClient.orderBookMap.containsKey(currencyPair)) {
            String url = PUBLIC_URL + "order-book/" + currencyPair + "?level=2&depth=100";
            String orderBookData = getAndLog(url);
            OrderBook orderBook = Util.getMapper().readerFor(Util.getPandaOrderBookType())
                    .readValue(orderBookData);

            PublicAPIClient.orderBookMap.put(currencyPair, orderBook);
        }
        OrderBook orderBook = (OrderBook) bitpandaWS.returnOrderBook().get(currencyPair);
        List<OrderBookItem> wsBuys = new ArrayList<>();
        List<OrderBookItem> wsSells = new ArrayList<>();
        orderBook.getBids().forEach(e -> wsBuys.add(new OrderBookItem(e.getPrice(), e.getAmount())));
        orderBook.getAsks().forEach(e -> wsSells.add(new OrderBookItem(e.getPrice(), e.getAmount())));
        OrderBookItemHolder orderBookItemHolder = new OrderBookItemHolder(wsBuys, wsSells);
        // Bids are sorted from highest to lowest rate and asks from lowest to highest, so index 0
        // of each list is the best price. For example, bids at 10, 12 and 11 become 12, 11, 10.
        orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));
        return orderBookItemHolder;
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        Map<String, Ticker> tickers = returnTicker();
        tickers.forEach((symbol, ticker) -> {
            // The literal ALL must match exactly. A specific pair is matched ignoring case, so
            // btc_eur selects the BTC_EUR ticker.
            if (currencyPair.equals("ALL")) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            } else if (symbol.equalsIgnoreCase(currencyPair)) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
        });
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles,
                                           boolean ignoreWebsocket) throws Exception {
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        // Candles are fetched over REST when nothing is cached for this pair, period and candle
        // count, or when the caller forces it. Otherwise the websocket helper serves them from the
        // cache.
        if (PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
            Interval interval = getSupportedInterval(period);
            // The window spans 1000 periods back from now, for example 300 seconds times 1000 is
            // 300000 seconds, about 3.5 days of 5-minute candles. The totalCandles and the
            // caller's start and end do not change the window.
            LocalDateTime startTime = Util.getDateTime().minusSeconds(1000L * period); // set to 1000 candles
            LocalDateTime endTime = Util.getDateTime();
            // Unit and period come from the mapped interval, for example 3600 seconds gives unit
            // HOURS and period 1.
            String url = PUBLIC_URL + String.format("candlesticks/%s?from=%s&to=%s&unit=%s&period=%s", currencyPair,
                    dateTimeFormatter.format(startTime), dateTimeFormatter.format(endTime), interval.getUnit(), interval.getPeriod());
            String chartData = getAndLog(url);
            List<KlineData> klineDataList = Util.getMapper().readerFor(Util.getPandaKlineDataListType())
                    .readValue(chartData);
            List<ChartData> chartDataList = new CopyOnWriteArrayList<>();
            klineDataList.forEach(e -> {
                LocalDateTime localDateTime = Util.getLocalDateTime(e.getTime());
                // Each candle time is turned into epoch seconds read as UTC.
                long date = localDateTime.toEpochSecond(ZoneOffset.UTC);
                chartDataList.add(new ChartData(date, Double.valueOf(e.getHigh()), Double.valueOf(e.getLow()),
                        Double.valueOf(e.getOpen()), Double.valueOf(e.getClose()), Double.valueOf(e.getVolume()),
                        Double.valueOf(e.getTotal_amount())));
            });
            // Candles are stored oldest first, whatever order the response used.
            chartDataList.sort(Comparator.comparing(ChartData::getDate));

            PublicAPIClient.getChartDataAction().putChartDataTree(cache, chartDataList);
            return chartDataList;
        }
        return bitpandaWS.returnChartData(cache);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public boolean isReadyToGo() {
        return true;
    }

    @Override
    public void reconnect() {

    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> availableMarkets = new HashMap<>();
        Map<String, Ticker> tickerMap = returnTicker();
        for (String key : tickerMap.keySet()) {
            try {
                // Maps the upper-cased pair to its base currency, for example BTC_EUR to BTC. Any
                // key that throws here is left out of the result.
                availableMarkets.put(key.toUpperCase(Locale.ROOT), key.split("_")[0].toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                // skip keys that cannot be parsed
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
        return "BTC_EUR";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return false;
    }

    /**
     * Looks up the candlestick interval for a period given in seconds, throwing when the period
     * has no mapping.
     */
    public static Interval getSupportedInterval(long period) throws Exception {
        Interval interval = intervalMap.get(period);
        if (interval == null) {
            throw new Exception(String.format("PT Bitpanda does not support this period %s", period));
        } else {
            return interval;
        }
    }

    /**
     * Analysis of the response comes before the call is recorded, so if the analyzer throws, this
     * call is not counted.
     */
    private String getAndLog(String url) throws Exception {
        String result = HTTPClientManager.getHttp(url, null);
        ResultAnalyzer.analyzeBitpandaResult(result);
        HTTPClientManager.addCall(url);
        return result;
    }
}
