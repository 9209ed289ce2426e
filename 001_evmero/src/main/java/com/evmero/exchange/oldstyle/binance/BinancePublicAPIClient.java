/*
 * Adapts a Binance REST client and a BinanceWS websocket layer to the PriceDataAPIClient contract.
 * The constructor picks a futures or a spot REST implementation and builds the websocket layer on
 * top of it. Tickers are refreshed over REST into the shared PublicAPIClient.tickers cache when
 * that cache is empty or, for spot, when the timed refresh is due; otherwise they are read from
 * the websocket. Chart data is seeded into the shared chart cache from a REST klines call and then
 * served by the websocket layer. A static table maps candle periods in seconds to Interval values,
 * and it is used in both directions.
 */
package com.evmero.exchange.oldstyle.binance;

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
import com.evmero.data.utils.LogUtil;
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

public class BinancePublicAPIClient implements PriceDataAPIClient {
    private final BinanceInterface binance;
    private final BinanceWS binanceWS;
    private final boolean marginTrading;
    private final boolean futuresTrading;
    /**
     * Keyed by candle period in seconds, for example 900 maps to FIFTEEN_MIN; it is filled once in
     * the static block and only read afterwards.
     */
    private static Map<Long, Interval> intervalMap = new HashMap<>();
    /**
     * Switches market naming: it affects the pair pattern, the default pair and how
     * getAvailableMarkets derives the base.
     */
    private boolean dapi;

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
     * With futuresTrading, testNet and dapi go to BinanceFuturesApi; otherwise only marginTrading
     * reaches BinanceApi, and testNet has no effect. binanceWS is built after binance because it
     * wraps that instance.
     */
    public BinancePublicAPIClient(String apiKey, String secret, boolean testNet, boolean marginTrading, boolean futuresTrading, boolean dapi) throws ApiException {
        if (futuresTrading) {
            binance = new BinanceFuturesApi(apiKey, secret, testNet, dapi);
        } else {
            binance = new BinanceApi(apiKey, secret, marginTrading);
        }
        binanceWS = new BinanceWS(binance);
        this.marginTrading = marginTrading;
        this.futuresTrading = futuresTrading;
        this.dapi = dapi;
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // Spot refreshes over REST when the shared cache is empty or when LogUtil.cachedDelay
        // reports that the "binance-spot-refresh" interval (argument 10) has passed. Futures
        // refresh over REST only while the cache is empty.
        boolean spotFallbackRefresh = !futuresTrading && (PublicAPIClient.tickers.size() == 0 || LogUtil.cachedDelay("binance-spot-refresh", 10));
        Map<String, Ticker> unfilteredMap;
        if (spotFallbackRefresh || PublicAPIClient.tickers.size() == 0) {
            Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
            String result = binance.allBookTickers().toString();
            List<Ticker> converted = Util.getMapper().readerFor(Util.getTickerListType()).readValue(result);
            converted.forEach(e -> {
                // Ask, bid and minimum trade size always come fresh from the REST book ticker.
                // Last price, percent change, volumes and funding rate are kept from an existing
                // cached ticker when there is one. For example, if BTCUSDT is cached with last 100
                // and REST reports 101, the merged ticker keeps 100 but takes the new ask and bid.
                // A pair not yet cached gets a zero percent change and funding rate.
                Ticker currentTicker = PublicAPIClient.tickers.get(e.getCurrencyPair());
                Ticker ticker = new Ticker(e.getCurrencyPair(), currentTicker != null ? currentTicker.getLast() : e.getLast(), e.getLowestAsk(), e.getHighestBid(),
                        currentTicker != null ? currentTicker.getPercentChange() : BigDecimal.ZERO,
                        currentTicker != null ? currentTicker.getBaseVolume() : e.getBaseVolume(),
                        currentTicker != null ? currentTicker.getQuoteVolume() : e.getQuoteVolume(),
                        e.getMinTradeSize(),
                        currentTicker != null ? currentTicker.getFundingRate() : BigDecimal.ZERO);
                // Mark price and expiration date are only carried over from the cache; REST book
                // tickers do not supply them.
                if (currentTicker != null) {
                    ticker.setMarkPrice(currentTicker.getMarkPrice());
                    ticker.setExpirationDate(currentTicker.getExpirationDate());
                }
                tickerMap.put(e.getCurrencyPair(), ticker);
            });
            // putAll overwrites the refreshed pairs but leaves cached pairs that are absent from
            // this response in place.
            PublicAPIClient.tickers.putAll(tickerMap);
            unfilteredMap = tickerMap;
        } else {
            unfilteredMap = binanceWS.returnTicker();
        }
        // Fills the margin pair set lazily on the first call. If exchange info lists no
        // margin-enabled pair, the set stays empty and the fetch repeats on every call.
        if (marginTrading && PublicAPIClient.marginEnabledPairs.size() == 0) {
            ExchangeInfoHolder exchangeInfoHolder = getExchangeInfo();
            for (ExchangeInfoFilter exchangeInfoFilter : exchangeInfoHolder.getExchangeInfoList()) {
                if (exchangeInfoFilter.isMarginTradingAllowed()) {
                    PublicAPIClient.marginEnabledPairs.add(exchangeInfoFilter.getCurrencyPair());
                }
            }
        }
        if (marginTrading) {
            // Builds a new map containing only margin-enabled pairs; in margin mode a pair missing
            // from marginEnabledPairs is dropped even if it has a ticker.
            return unfilteredMap.entrySet().stream().filter(x -> PublicAPIClient.marginEnabledPairs.contains(x.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return unfilteredMap;
        }
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws IOException {
        // Uses the depth overload without a limit, so the number of book levels is left to the
        // implementation.
        String orderBookData = binance.depth(BinanceSymbol.valueOf(currencyPair)).toString();
        return Util.getMapper().readerFor(Util.getOrderbookItemHolderType()).readValue(orderBookData);
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        // A single spot pair is read from the REST 24h ticker. "ALL", or any pair in futures mode,
        // is built from returnTicker, so the result covers every ticker (margin-filtered in margin
        // mode) even when one futures pair was requested.
        if (!currencyPair.equals("ALL") && !futuresTrading) {
            String volumeData = binance.ticker24hr(BinanceSymbol.valueOf(currencyPair)).toString();
            Volume volume = Util.getMapper().readerFor(Util.getVolumeType()).readValue(volumeData);
            volumeMap.put(currencyPair, volume);
        } else {
            Map<String, Ticker> tickers = this.returnTicker();
            tickers.forEach((x, y) -> volumeMap.put(x, new Volume(y.getBaseVolume(), y.getQuoteVolume())));
        }
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // Rejects unsupported periods before any request is made or any cache key is used.
        Interval interval = getSupportedInterval(period);
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        // Fetches over REST when the cache has no list for this pair, period and candle count, or
        // when the caller bypasses the websocket. The request always asks for 1000 candles,
        // whatever totalCandles says.
        if (PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
            String chartData = klines(BinanceSymbol.valueOf(currencyPair), interval, 1000, start);
            CopyOnWriteArrayList<ChartData> data = Util.getChartMapper().readerFor(Util.getChartDataListType()).readValue(chartData);
            PublicAPIClient.getChartDataAction().putChartDataTree(cache, data);
            // The REST result is still written to the cache before returning, so a later websocket
            // read sees it.
            if (ignoreWebsocket) {
                return data;
            }
        }
        // On the normal path the websocket layer answers from the cache entry seeded above.
        return binanceWS.returnChartData(cache);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws IOException {
        // Sent directly as a BinanceRequest rather than through binance.exchangeInfo(), and parsed
        // into the generic holder type.
        String u = binance.getBaseUrl() + "v1/exchangeInfo";
        String exchangeData = new BinanceRequest(u).read().asJsonObject().toString();
        return Util.getMapper().readerFor(Util.getExchangeInfoHolderType()).readValue(exchangeData);
    }

    @Override
    public boolean isReadyToGo() {
        return true;
    }

    @Override
    public void reconnect() throws Exception {

    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> availableMarkets = new HashMap<>();
        ExchangeInfoHolder exchangeInfoHolder = getExchangeInfo();
        for (ExchangeInfoFilter exchangeInfoFilter : exchangeInfoHolder.getExchangeInfoList()) {
            String curPair = exchangeInfoFilter.getCurrencyPair();
            String base = exchangeInfoFilter.getBase().toUpperCase(Locale.ROOT);
            // For dapi the base becomes the part of the pair before the first match of the base
            // string. For example, pair BTCUSD_PERP with base USD gives BTC. split treats the base
            // as a regular expression; a pair that starts with the base yields an empty string,
            // and a pair that does not contain it is kept whole.
            if (dapi) {
                base = curPair.split(base)[0];
            }

            // Keys are upper-cased; outside dapi the value is the upper-cased base, while under
            // dapi it is the unchanged pair fragment.
            availableMarkets.put(curPair.toUpperCase(Locale.ROOT), base);
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        if (dapi) {
            // The dapi pattern adds a literal USD_ between the %b and %c placeholders; spot and
            // USD-margined futures simply join them.
            return "%bUSD_%c";
        }
        return "%c%b";
    }

    @Override
    public String getDefaultFiatPair() {
        if (dapi) {
            return "BTCUSD_PERP";
        }
        return "BTCUSDT";
    }

    // startTime is in seconds and goes out in milliseconds; null or 0 asks for the latest candles.
    private String klines(BinanceSymbol symbol, Interval interval, int limit, Long startTime) throws ApiException {
        // startTime is given in seconds and sent in milliseconds: 1000 becomes 1000000. A null or
        // non-positive start omits the parameter.
        String u = binance.getBaseUrl() + "v1/klines?symbol=" + symbol.get() + "&interval=" + interval.toString() + "&limit=" + limit
                + (startTime != null && startTime > 0 ? "&startTime=" + startTime * 1000 : "");
        return new BinanceRequest(u).read().asJsonArray().toString();
    }

    /**
     * A period absent from intervalMap, such as 120, throws a checked Exception whose message
     * contains the number.
     */
    public static Interval getSupportedInterval(long seconds) throws Exception {
        Interval interval = intervalMap.get(seconds);
        if (interval == null) {
            throw new Exception(String.format("PT Binance does not support this period %s", seconds));
        }
        return interval;
    }

    /**
     * Reverse lookup that matches Interval.getValue without regard to case and returns 0 when
     * nothing matches, so callers must treat 0 as unsupported.
     */
    public static long getIntervalSeconds(String intervalString) {
        return intervalMap.entrySet().stream()
                .filter(e -> e.getValue().getValue().equalsIgnoreCase(intervalString))
                .map(Map.Entry::getKey).findFirst().orElse(0L);
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

    @Override
    public void subscribe(String currencyPair, String event) {
        // Delegates directly to the websocket layer; the REST side plays no part in subscriptions.
        binanceWS.subscribe(currencyPair, event);
    }
}
