/*
 * Serves public market data for one exchange: tickers, order books, 24-hour volumes, candles and
 * exchange info, each parsed into generic DTOs with the shared Util mapper. Tickers come from a
 * REST snapshot only while the shared ticker map in PublicAPIClient is empty, and from BinanceUsWS
 * after that. Candles follow the same pattern through the shared chart cache. When margin trading
 * is on, tickers are filtered to the margin-enabled pairs, which are read from exchange info once
 * into a shared set. A static table converts candle periods in seconds to Interval values and
 * back.
 */
package com.evmero.exchange.newstyle.binanceus;

import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.binancecore.BinanceRequest;
import com.evmero.data.dto.binancecore.datatype.BinanceSymbol;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoFilter;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.Interval;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class BinanceUsPublicAPIClient implements PriceDataAPIClient {

    private final BinanceUsApi binanceUsApi;
    private final BinanceUsWS binanceUsWS;
    private final boolean marginTrading;
    /**
     * Maps candle periods in seconds to Interval, for example 900 to FIFTEEN_MIN. It is filled
     * once in the static block and only read afterwards.
     */
    private static Map<Long, Interval> intervalMap = new HashMap<>();


    static {
        intervalMap.put(60L, Interval.ONE_MIN);
        intervalMap.put(180L, Interval.THREE_MIN);
        intervalMap.put(300L, Interval.FIVE_MIN);
        intervalMap.put(900L, Interval.FIFTEEN_MIN);
        intervalMap.put(1800L, Interval.THIRTY_MIN);
        intervalMap.put(3600L, Interval.ONE_HOUR);
        intervalMap.put(7200L, Interval.TWO_HOURS);
        intervalMap.put(14400L, Interval.FOUR_HOURS);
        intervalMap.put(21600L, Interval.SIX_HOURS);
        intervalMap.put(28800L, Interval.EIGHT_HOURS);
        intervalMap.put(43200L, Interval.TWELVE_HOURS);
        intervalMap.put(86400L, Interval.ONE_DAY);
        intervalMap.put(259200L, Interval.THREE_DAYS);
        intervalMap.put(604800L, Interval.ONE_WEEK);
    }

    /**
     * The websocket client is built from this same REST client, so both use the same credentials
     * and margin flag.
     */
    public BinanceUsPublicAPIClient(String key, String secret, boolean marginTrading) throws ApiException {
        this.binanceUsApi = new BinanceUsApi(key, secret, marginTrading);
        this.binanceUsWS = new BinanceUsWS(binanceUsApi);
        this.marginTrading = marginTrading;
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {

        Map<String, Ticker> unfilteredMap;
        // The REST snapshot is taken only while the shared ticker map is empty. It seeds
        // PublicAPIClient.tickers, so later calls read from binanceUsWS instead.
        if (PublicAPIClient.tickers.size() == 0) {
            String result = binanceUsApi.allBookTickers().toString();
            List<Ticker> converted = Util.getMapper().readerFor(Util.getTickerListType()).readValue(result);
            Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
            converted.forEach(e -> {
                // Each parsed ticker is rebuilt with BigDecimal.ZERO in two positions instead of
                // values taken from the response.
                Ticker ticker = new Ticker(
                        e.getCurrencyPair(),
                        e.getLast(),
                        e.getLowestAsk(),
                        e.getHighestBid(),
                        BigDecimal.ZERO,
                        e.getBaseVolume(),
                        e.getQuoteVolume(),
                        e.getMinTradeSize(),
                        BigDecimal.ZERO
                );
                tickerMap.put(e.getCurrencyPair(), ticker);
            });
            PublicAPIClient.tickers.putAll(tickerMap);
            unfilteredMap = tickerMap;
        } else {
            unfilteredMap = binanceUsWS.returnTicker();
        }

        // The margin-enabled set is loaded only while it is empty. If exchange info lists no
        // margin pairs, the set stays empty and the request repeats on the next call.
        if (marginTrading && PublicAPIClient.marginEnabledPairs.size() == 0) {
            ExchangeInfoHolder exchangeInfoHolder = getExchangeInfo();

            for (ExchangeInfoFilter exchangeInfoFilter : exchangeInfoHolder.getExchangeInfoList()) {
                if (exchangeInfoFilter.isMarginTradingAllowed()) {
                    PublicAPIClient.marginEnabledPairs.add(exchangeInfoFilter.getCurrencyPair());
                }
            }
        }

        if (marginTrading) {
            // Collectors.toMap builds a new map here rather than the ConcurrentHashMap used for
            // the unfiltered result.
            return unfilteredMap.entrySet().stream()
                    .filter(x -> PublicAPIClient.marginEnabledPairs.contains(x.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return unfilteredMap;
        }
    }

    @Override
    public OrderBookItemHolder returnOrderBook(final String currencyPair) throws IOException {
        final String orderBookData = binanceUsApi.depth(BinanceSymbol.valueOf(currencyPair)).toString();
        return Util.getMapper().readerFor(Util.getOrderbookItemHolderType()).readValue(orderBookData);
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        // The "ALL" check is case-sensitive, and any other value is treated as one symbol. With
        // "ALL", volumes come from returnTicker, so the margin filtering also applies to them.
        if (!currencyPair.equals("ALL")) {
            String volumeData = binanceUsApi.ticker24hr(BinanceSymbol.valueOf(currencyPair)).toString();
            Volume volume = Util.getMapper().readerFor(Util.getVolumeType()).readValue(volumeData);
            volumeMap.put(currencyPair, volume);
        } else {
            Map<String, Ticker> tickers = returnTicker();
            tickers.forEach((x, y) -> volumeMap.put(x, new Volume(y.getBaseVolume(), y.getQuoteVolume())));
        }
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, final int totalCandles, final boolean ignoreWebsocket) throws Exception {
        // The interval is resolved first, so an unsupported period throws before any cache or
        // network access.
        Interval interval = getSupportedInterval(period);
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        // The websocket path is taken only when the chart cache already holds a list for this
        // pair, period and candle count, and the caller has not asked to bypass it. Otherwise up
        // to 1000 candles are fetched from start, and the cache entry is replaced. The end value
        // is not used.
        if (PublicAPIClient.getChartDataAction().getChartDataList(cache) != null && !ignoreWebsocket) {
            return binanceUsWS.returnChartData(cache);
        } else {
            String chartData = klines(BinanceSymbol.valueOf(currencyPair), interval, 1000, start.toString());
            CopyOnWriteArrayList<ChartData> data = Util.getChartMapper().readerFor(Util.getChartDataListType()).readValue(chartData);
            PublicAPIClient.getChartDataAction().putChartDataTree(cache, data);
            return data;
        }
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws IOException {
        final String u = "https://api.binance.us/api/v1/exchangeInfo";
        // returnTicker and getAvailableMarkets both call this, and each call makes a fresh
        // request.
        final String exchangeData = new BinanceRequest(u).read().asJsonObject().toString();
        return Util.getMapper().readerFor(Util.getExchangeInfoHolderType()).readValue(exchangeData);
    }

    @Override
    public boolean isReadyToGo() {
        // Readiness depends only on the static ticker session of BinanceUsWS, which all instances
        // share.
        return BinanceUsWS.getTickerSession() != null;
    }

    @Override
    public void reconnect() throws Exception {
        return;
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> availableMarkets = new HashMap<>();
        ExchangeInfoHolder exchangeInfoHolder = this.getExchangeInfo();

        for (ExchangeInfoFilter exchangeInfoFilter : exchangeInfoHolder.getExchangeInfoList()) {
            final String curPair = exchangeInfoFilter.getCurrencyPair();
            // Upper-casing with Locale.ROOT keeps keys independent of the default locale. A later
            // pair that upper-cases to the same key overwrites the earlier one.
            availableMarkets.put(curPair.toUpperCase(Locale.ROOT), exchangeInfoFilter.getBase().toUpperCase(Locale.ROOT));
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return "%c%b";
    }

    @Override
    public String getDefaultFiatPair() {
        return "BTCUSDT";
    }

    private String klines(final BinanceSymbol symbol, final Interval interval, final int limit, final String startTime) throws ApiException {
        String u = "https://api.binance.us/api/v1/klines?symbol=" + symbol.get() + "&interval=" + interval.toString() + "&limit=" + limit;
        // The start comes in seconds and Binance takes milliseconds; 0 keeps the latest candles.
        if (Long.parseLong(startTime) > 0) {
            u += "&startTime=" + Long.parseLong(startTime) * 1000L;
        }
        return new BinanceRequest(u).read().asJsonArray().toString();
    }

    public static Interval getSupportedInterval(long period) throws Exception {
        // The lookup needs an exact match, so a period of 120 seconds has no entry and throws
        // rather than rounding.
        Interval interval = intervalMap.get(period);
        if (interval == null) {
            throw new Exception(String.format("PT Binance does not support this period %s", period));
        }
        return interval;
    }

    public static long getIntervalSeconds(String value) {
        // The reverse lookup compares each Interval's getValue() without regard to case, and
        // returns 0 when nothing matches.
        return intervalMap.entrySet().stream()
                .filter(e -> e.getValue().getValue().equalsIgnoreCase(value))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(0L);
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }
}
