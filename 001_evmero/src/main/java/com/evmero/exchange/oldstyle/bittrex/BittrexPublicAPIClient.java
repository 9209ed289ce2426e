/*
 * Serves public Bittrex market data (tickers, order books, 24h volumes and candles) from REST
 * calls on a BittrexExchange, and subscribes a websocket handler to the matching channels. Tickers
 * go into the static tickers map from PublicAPIClient, and candles go into the chart-data action's
 * cache. Once the matching channel is in the handler's subscription set, later calls read those
 * caches instead of calling REST. returnTicker is the base call: return24hVolume and
 * getAvailableMarkets are built on its result. Candle periods must be one of the four second
 * counts in intervalMap, and any other period fails with IOException before any request is made.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.dto.bittrex.BittrexChartData;
import com.evmero.data.dto.bittrex.websocketapidto.MarketOrder;
import com.evmero.data.dto.bittrex.websocketapidto.MarketOrdersResult;
import com.evmero.data.dto.bittrex.websocketapidto.MarketSummary;
import com.evmero.data.dto.bittrex.websocketapidto.MarketV3;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.exceptions.PTUseCacheException;
import com.evmero.exchange.oldstyle.bittrex.BittrexExchange.Interval;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;

import static com.evmero.data.core.PublicAPIClient.getChartDataAction;
import static com.evmero.data.core.PublicAPIClient.tickers;
import static com.evmero.data.utils.BigDecimalUtil.createBigDecimal;
import static com.evmero.data.utils.Util.getMc;

@Log4j2
public class BittrexPublicAPIClient implements PriceDataAPIClient {

    @Getter
    private BittrexExchange bittrexExchange;
    private BittrexWebsocketHandler bittrexWebsocketHandler;

    private Map<ChartDataCache, LocalDateTime> lastResetMap = new HashMap<>();
    /**
     * Starts ten minutes in the past so the first returnTicker call always loads marketV3Map.
     * After that, market metadata is reloaded at most about once a minute.
     */
    private LocalDateTime lastMarketsReset = LocalDateTime.now().minusMinutes(10);


    /**
     * Market metadata keyed by market name, supplying min trade size and price precision. A ticker
     * is built only for names found here.
     */
    private Map<String, MarketV3> marketV3Map = new HashMap<>();

    /**
     * Static and shared by every instance; filled once when the class loads.
     */
    private static Map<Long, Interval> intervalMap = new ConcurrentHashMap<>();

    static {
        // Keys are candle lengths in seconds. convertPeriod reads this map in one direction and
        // getIntervalSeconds in the other, so every value must stay unique.
        intervalMap.put(60L,Interval.MINUTE_1);
        intervalMap.put(300L,Interval.MINUTE_5);
        intervalMap.put(3600L,Interval.HOUR_1);
        intervalMap.put(86400L,Interval.DAY_1);
    }

    /**
     * Passes forceNew false to getInstance and gives the websocket handler the same key and
     * secret.
     */
    public BittrexPublicAPIClient( String apiKey, String apiSecret, boolean bittrexUS ) {
        bittrexExchange = BittrexExchange.getInstance(apiKey,apiSecret, bittrexUS, false);
        bittrexWebsocketHandler = new BittrexWebsocketHandler(apiKey,apiSecret);
    }

    /**
     * Builds the websocket handler from the key and secret stored on the given exchange.
     */
    public BittrexPublicAPIClient( BittrexExchange bittrexExchange ) {
        this.bittrexExchange = bittrexExchange;
        bittrexWebsocketHandler = new BittrexWebsocketHandler(bittrexExchange.getApiKeySecret().getKey(), bittrexExchange.getApiKeySecret().getSecret());
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();

        // True only when more than one minute has passed since the last metadata load.
        if( lastMarketsReset.plusMinutes(1).isBefore(LocalDateTime.now()) ) {
            marketV3Map = bittrexExchange.getMarketsV3();
            lastMarketsReset = LocalDateTime.now();
        }

        bittrexWebsocketHandler.checkConnection();
        // REST is used when the shared tickers map is empty or "tickers" is not subscribed.
        // Otherwise the cached shared map is returned unchanged.
        if(tickers.size() == 0 || !bittrexWebsocketHandler.getSubscriptions().contains("tickers")) {
            List<MarketSummary> marketSummariesV3 = bittrexExchange.getMarketSummariesV3();
            Map<String, MarketSummary> marketTickersV3Map = bittrexExchange.getMarketTickersV3();
            // A ticker is made only for a market that has a summary, a ticker-feed entry and
            // metadata. Any market missing from one of these is skipped.
            for( MarketSummary marketSummary : marketSummariesV3 ) {
                MarketV3 marketV3 = marketV3Map.get(marketSummary.getMarketName());
                if (marketV3 == null) {
                    continue; //skip pairs with no data
                }
                MarketSummary marketTickerV3 = marketTickersV3Map.get(marketSummary.getMarketName());
                if (marketTickerV3 == null) {
                    continue; //skip pairs with no data
                }
                // Last, ask and bid come from the ticker feed, and volumes and change come from
                // the summary. Percent change becomes a fraction (5 gives 0.05), and a null change
                // gives zero.
                Ticker ticker = new Ticker(
                        marketSummary.getMarketName(),
                        marketTickerV3.getLast(),
                        marketTickerV3.getAsk(),
                        marketTickerV3.getBid(),
                        marketSummary.getPercentChange() == null
                                ? BigDecimal.ZERO
                                : marketSummary.getPercentChange().divide(BigDecimal.valueOf(100L), getMc()),
                        marketSummary.getQuoteVolume(),
                        marketSummary.getVolume(),
                        createBigDecimal(marketV3.getMinTradeSize()),
                        BigDecimal.ZERO
                );
                // The summary timestamp must be text that ZonedDateTime.parse accepts. Otherwise
                // the exception ends the whole call, partway through the loop.
                ZonedDateTime time = ZonedDateTime.parse(marketSummary.getTimeStamp());
                ticker.setDate(time);
                ticker.setPricePrecision(marketV3.getPrecision());
                // Writes into the shared static map, so the method returns that same instance
                // rather than a new map.
                tickers.put(marketSummary.getMarketName(), ticker);
            }
            // These subscriptions come after the REST fill. Once "tickers" is in the subscription
            // set, later calls skip REST.
            bittrexWebsocketHandler.subscribe("market_summaries"); //all markets websocket subscription
            bittrexWebsocketHandler.subscribe("tickers");
            bittrexWebsocketHandler.subscribe("heartbeat");
        }

        return tickers;
    }

    /**
     * Always fetched over REST; nothing here is cached.
     */
    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        List<OrderBookItem> buys = new LinkedList<>();
        List<OrderBookItem> sells = new LinkedList<>();

        // Entries are copied in the order the exchange returns them.
        MarketOrdersResult orderBookResult = bittrexExchange.getMarketOrderBookV3(currencyPair);

        addToMarketOrders(orderBookResult.getBuys(), buys);
        addToMarketOrders(orderBookResult.getSells(), sells);

        // A book missing either side raises PTUseCacheException instead of returning a one-sided
        // holder.
        if(buys.isEmpty() || sells.isEmpty()){
            throw new PTUseCacheException("Cant read Bittrex OrderBook");
        }

        return new OrderBookItemHolder(buys, sells);
    }

    /**
     * Appends one OrderBookItem (rate, quantity) per entry to the given list.
     */
    private void addToMarketOrders(MarketOrder[] marketOrdersArrayRestAPI, List<OrderBookItem> marketOrderListResult) {
        Arrays.asList(marketOrdersArrayRestAPI).forEach(marketOrder ->
                marketOrderListResult.add(new OrderBookItem(marketOrder.getRate(), marketOrder.getQuantity())));
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();

        // Ready only when the first ticker's last price is above zero. An empty ticker map, or a
        // zero price on that first ticker, returns an empty map. Each returnTicker call here
        // follows its own refresh rules.
        boolean ready = false;
        Optional<String> key = returnTicker().keySet().stream().findFirst();
        if(key.isPresent()){
            ready = returnTicker().get(key.get()).getLast().compareTo(BigDecimal.ZERO) > 0;
        }

        if (ready){
            Map<String, Ticker> tickers = returnTicker();
            tickers.forEach((symbol, ticker) -> {
                // "ALL" must match exactly and returns every market. Any other pair matches
                // ignoring case, so "usdt-btc" finds "USDT-BTC".
                if( currencyPair.equals("ALL") ) {
                    volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
                } else if (symbol.equalsIgnoreCase(currencyPair) ){
                    volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
                }
            });
        }

        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end,
            int totalCandles, boolean ignoreWebsocket) throws Exception {
        // The cache key combines pair, period and candle count, so different counts for the same
        // pair are cached apart.
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        CopyOnWriteArrayList<ChartData> chartDataList;

        // Swaps the two halves for the websocket channel: "USDT-BTC" becomes "BTC-USDT". A pair
        // without '-' throws ArrayIndexOutOfBoundsException.
        String symbol = currencyPair.split("-")[1] + "-" + currencyPair.split("-")[0];

        bittrexWebsocketHandler.checkConnection();

        Interval interval = convertPeriod(period);
        // For example, USDT-BTC with period 300 gives "candle_BTC-USDT_MINUTE_5".
        String wsChannel = "candle_" + symbol + "_" + interval.name();
        // Once the channel is subscribed, or when ignoreWebsocket is set, any non-empty cached
        // list is returned at once.
        if( bittrexWebsocketHandler.getSubscriptions().contains(wsChannel) || ignoreWebsocket ) {
            chartDataList = getChartDataAction().getChartDataListOrDefault(cache, new CopyOnWriteArrayList<>());
            if( chartDataList != null && chartDataList.size() >= 1 ) {
                return chartDataList;
            }
        }

        chartDataList = getChartDataAction().getChartDataListOrDefault(cache, new CopyOnWriteArrayList<>());


        // The REST backfill runs when the channel is not yet subscribed. It also runs if the cache
        // returned null.
        if( chartDataList == null || !bittrexWebsocketHandler.getSubscriptions().contains(wsChannel) ) {
            Thread.sleep(100);

            // The first request uses 0, and later requests use a time stepped back from the last
            // candle of the previous batch.
            long startTime = 0;

            CopyOnWriteArrayList<ChartData> fullChartDataList = new CopyOnWriteArrayList<>();

            do {
                List<BittrexChartData> bittrexChartDataList;
                // False only for daily candles.
                boolean addDayMonth = !interval.equals(Interval.DAY_1);

                bittrexChartDataList = bittrexExchange.getMarketCandlesV3(currencyPair, interval, startTime, addDayMonth);

                // A null batch counts as empty, and since its size is below every threshold it
                // ends the loop.
                if (bittrexChartDataList == null) {
                    bittrexChartDataList = new CopyOnWriteArrayList<>();
                }
                for (BittrexChartData chartData : bittrexChartDataList) {
                    ZonedDateTime time = ZonedDateTime.parse(chartData.getStartsAt());
                    // ChartData takes epoch seconds, then high, low, open, close, quote volume and
                    // volume.
                    fullChartDataList.add(new ChartData(
                            time.toEpochSecond(),
                            chartData.getHigh().doubleValue(),
                            chartData.getLow().doubleValue(),
                            chartData.getOpen().doubleValue(),
                            chartData.getClose().doubleValue(),
                            chartData.getQuoteVolume().doubleValue(),
                            chartData.getVolume().doubleValue(), ""
                    ));
                }
                if (bittrexChartDataList.size() > 0) {
                    BittrexChartData chartData = bittrexChartDataList.get(bittrexChartDataList.size() - 1);
                    ZonedDateTime time = ZonedDateTime.parse(chartData.getStartsAt());

                    // The next start steps back from the batch's last candle: 11 months for daily
                    // candles and one day otherwise. For example, a last 5-minute candle at epoch
                    // T gives T - 86400.
                    if (interval.equals(Interval.DAY_1)) {
                        time = time.minusMonths(11);
                    } else {
                        time = time.minusDays(1);
                    }
                    startTime = time.toEpochSecond();
                    // Sorting after each batch keeps the accumulated list in ascending date order.
                    fullChartDataList.sort(Comparator.comparing(ChartData::getDate));
                }
                // A batch shorter than one full span ends the loop, as does reaching 600
                // accumulated candles. For example, 287 five-minute candles stop it while 288 ask
                // for another batch.
                boolean stopSearching1m = interval.equals(Interval.MINUTE_1) && bittrexChartDataList.size() < 1440; //24*60
                boolean stopSearching5m = interval.equals(Interval.MINUTE_5) && bittrexChartDataList.size() < 288; //24*12, 5 min candles in a day
                boolean stopSearching1h = interval.equals(Interval.HOUR_1) && bittrexChartDataList.size() < 744; //31x24, 1 hr candles in a month
                boolean stopSearching1d = interval.equals(Interval.DAY_1) && bittrexChartDataList.size() < 366; //366 days in a year

                if (stopSearching1m || stopSearching5m || stopSearching1h || stopSearching1d || fullChartDataList.size() >= 600) {
                    // Caches the list, then subscribes the channel so later calls take the cached
                    // path.
                    getChartDataAction().putChartDataTree(cache, fullChartDataList);
                    bittrexWebsocketHandler.subscribe(wsChannel);
                    break;
                }
            } while (true);
        }

        // Re-read from the cache whichever path filled it.
        chartDataList = getChartDataAction().getChartDataList(cache);

        // Trims from the front down to 999 entries and stores the result again. For example, 1005
        // entries run the loop for sizes 1005 to 1000 and remove 6.
        if( chartDataList != null && chartDataList.size() >= 1000 ) {
            for( int size = chartDataList.size(); size >= 1000; size-- ) {
                chartDataList.remove(0);
            }
            getChartDataAction().removeChartDataTree(cache);
            getChartDataAction().putChartDataTree(cache, chartDataList);
        }

        // Still empty after backfill, for example when no candles came back, raises
        // PTUseCacheException.
        if(chartDataList == null || chartDataList.isEmpty()){
            throw new PTUseCacheException("Cant read Bittrex ChartData");
        }

        return chartDataList;
    }

    @NotNull
    private Interval convertPeriod(Long period) throws IOException {
        Interval interval = null;
        interval = intervalMap.get(period);
        if( interval == null ) {
            throw new IOException(String.format("PT Bittrex does not support this period %s", period));
        }
        return interval;
    }

    /**
     * Reverse lookup by interval name, ignoring case: "minute_5" gives 300. An unknown name gives
     * 0.
     */
    public static long getIntervalSeconds( String value ) {
        return intervalMap.entrySet().stream()
                .filter(e -> e.getValue().name().equalsIgnoreCase(value))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(0L);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> availableMarkets = new HashMap<>();
        Map<String, Ticker> tickerMap = returnTicker();
        for( String key : tickerMap.keySet() ) {
            try {
                availableMarkets.put(key.toUpperCase(Locale.ROOT), key.split("-")[0].toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {}
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return "%b-%c";
    }

    @Override
    public String getDefaultFiatPair() {
        return "USDT-BTC";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }
}
