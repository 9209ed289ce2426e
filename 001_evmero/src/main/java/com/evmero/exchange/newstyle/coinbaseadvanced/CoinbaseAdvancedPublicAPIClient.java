/*
 * Serves public market data for Coinbase Advanced by combining REST calls through
 * CoinbaseAdvancedApi with a CoinbaseAdvancedWS helper built around this client. Tickers, order
 * books and chart candles fetched over REST are written into the shared static stores on
 * PublicAPIClient (tickers, orderBookMap and the chart data action). Once those stores hold data,
 * ticker and chart requests are answered by the websocket helper instead. Volume and market
 * listings are derived from returnTicker, so they can also trigger a REST fetch. Candle periods
 * are limited to the seconds listed in getSupportedInterval.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonElement;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedHistoricRate;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedProducts;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedWSOrderBook;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class CoinbaseAdvancedPublicAPIClient implements PriceDataAPIClient {

    /**
     * Both credentials are passed unchanged to every CoinbaseAdvancedApi call made by this class.
     */
    @Getter
    private final String apiKey;

    @Getter
    private final String apiSecret;

    private CoinbaseAdvancedWS coinbaseAdvancedWS;

    public CoinbaseAdvancedPublicAPIClient(String key,
                                           String secret) {
        this.apiKey = key;
        this.apiSecret = secret;
        // The websocket helper receives this instance, and it is assigned after both credentials,
        // so they are already set when the helper holds it.
        this.coinbaseAdvancedWS = new CoinbaseAdvancedWS(this);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // Fetch products over REST until every ticker has its minimum trade sizes, then rely on the websocket
        if(PublicAPIClient.tickers.size() == 0 || PublicAPIClient.tickers.values().stream().anyMatch(e -> e.getMinTradeSizeBase().doubleValue() == 0)) {
            // Results are built in a fresh map and merged with putAll, so tickers already cached
            // for other products are kept, while the returned map holds only the products from
            // this fetch.
            Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
            List<CoinbaseAdvancedProducts> products = CoinbaseAdvancedApi.allBookTickers(apiKey, apiSecret);
            for(CoinbaseAdvancedProducts product: products) {
                Ticker ticker = new Ticker(
                        product.getProduct_id(),
                        product.getPrice(),
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO
                );
                // When volume_24h is null, base volume stays at zero, while the next line still
                // copies that null into quote volume.
                if(product.getVolume_24h() != null)
                    ticker.setBaseVolume(product.getVolume_24h().multiply(product.getPrice()));
                ticker.setQuoteVolume(product.getVolume_24h());
                ticker.setMinTradeSize(product.getBase_min_size());
                ticker.setMinTradeSizeBase(product.getQuote_min_size());
                ticker.setPriceMultiples(product.getQuote_increment());
                ticker.setAmountMultiples(product.getBase_increment());
                ticker.setBase(product.getQuote_currency_id());
                // Precision comes from the increment via Util.calculatePrecision: price precision
                // uses the quote increment and amount precision uses the base increment.
                ticker.setPricePrecision(Util.calculatePrecision(product.getQuote_increment()));
                ticker.setAmountPrecision(Util.calculatePrecision(product.getBase_increment()));
                tickerMap.put(product.getProduct_id(), ticker);
            }
            PublicAPIClient.tickers.putAll(tickerMap);
            return tickerMap;
        } else {
            // No REST call is made on this path; the websocket helper's tickers are returned.
            return coinbaseAdvancedWS.returnTicker();
        }
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {

        JsonElement orderBookData = CoinbaseAdvancedApi.getAllOrderBook(apiKey, apiSecret, currencyPair);
        CoinbaseAdvancedWSOrderBook orderBook = Util.getMapper().readerFor(new TypeReference<CoinbaseAdvancedWSOrderBook>() {}).readValue(orderBookData.toString());
        // The parsed book is also stored in the shared orderBookMap under the requested pair,
        // replacing any earlier entry for that pair.
        PublicAPIClient.orderBookMap.put(currencyPair, orderBook);

        List<OrderBookItem> wsBuys = new ArrayList<>();
        List<OrderBookItem> wsSells = new ArrayList<>();
        orderBook.getBids().forEach(e -> wsBuys.add(new OrderBookItem(e.getPrice(), e.getSize())));
        orderBook.getAsks().forEach(e -> wsSells.add(new OrderBookItem(e.getPrice(), e.getSize())));
        OrderBookItemHolder orderBookItemHolder = new OrderBookItemHolder(wsBuys, wsSells);
        // Bids are sorted by rate from highest to lowest and asks from lowest to highest, so index
        // 0 of each list holds the best price.
        orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));
        return orderBookItemHolder;
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        Map<String, Ticker> tickers = returnTicker();
        tickers.forEach((symbol, ticker) -> {
            // "ALL" is matched case-sensitively and selects every ticker; any other value must
            // equal a symbol ignoring case, so an unknown pair yields an empty map.
            if (currencyPair.equals("ALL")) {
                volumeMap.put(symbol,
                        new Volume(
                                ticker.getBaseVolume(),
                                ticker.getQuoteVolume()));
            } else if (symbol.equalsIgnoreCase(currencyPair)) {
                volumeMap.put(symbol,
                        new Volume(
                                ticker.getBaseVolume(),
                                ticker.getQuoteVolume()));
            }
        });
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // This is resolved first, so an unsupported period throws before any cache lookup or
        // request.
        String interval = getSupportedInterval(period);
        CopyOnWriteArrayList<ChartData> chartData = new CopyOnWriteArrayList<>();
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

        // REST is used when the cache for this pair, period and candle count is empty or the
        // caller asks to bypass the websocket; the start and end arguments are then overwritten.
        if(PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
            end = Util.getDateTimeSeconds();
            // Each window spans 299 periods ending now; with a 60-second period the first request
            // covers the last 17,940 seconds.
            start = end - 299 * period;
            // Page backwards in windows of 299 candles until enough data is collected
            for (int i = 0; chartData.size() < 500 && i <= 5; i++) {
                // At most six requests are made (i from 0 to 5), and the loop stops earlier once
                // 500 or more candles are held, which is checked before each request.
                List<CoinbaseAdvancedHistoricRate> historicRates = CoinbaseAdvancedApi.marketCandles(apiKey, apiSecret, currencyPair, start, end, interval);
                Collections.reverse(historicRates);
                historicRates.forEach(
                        historicRate -> {
                            chartData.add(
                                    new ChartData(
                                            historicRate.getStart(),
                                            historicRate.getHigh().doubleValue(),
                                            historicRate.getLow().doubleValue(),
                                            historicRate.getOpen().doubleValue(),
                                            historicRate.getClose().doubleValue(),
                                            0D,
                                            historicRate.getVolume().doubleValue(),
                                            "-")
                            );
                        }
                );
                // The next window ends at this window's start and reaches another 299 periods
                // further back.
                end = start;
                start = end - 299 * period;
            }

            // Each page is reversed on its own, but pages arrive newest window first, so the
            // combined list is sorted ascending by date before it is cached and returned.
            CopyOnWriteArrayList<ChartData> sortedData = chartData.stream().sorted(Comparator.comparing(ChartData::getDate)).collect(Collectors.toCollection(CopyOnWriteArrayList::new));
            PublicAPIClient.getChartDataAction().putChartDataTree(cache, sortedData);
            return sortedData;
        } else {
            // The cache key built above is handed to the websocket helper, which supplies the
            // candles.
            return coinbaseAdvancedWS.returnChartData(cache);
        }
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
        final Map<String, Ticker> tickerMap = returnTicker();
        for(Map.Entry<String, Ticker> entry: tickerMap.entrySet()) {
            try {
                // Both the pair and its base currency are upper-cased; an entry whose conversion
                // throws, such as one without a base, is left out of the result.
                availableMarkets.put(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue().getBase().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {}
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return "%c-%b";
    }

    @Override
    public String getDefaultFiatPair() {
        return "BTC-USD";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

    /**
     * Maps a candle period in seconds to the interval name sent with candle requests; a period not
     * in the table, such as 120, raises an IOException. The table is rebuilt on every call.
     */
    public static String getSupportedInterval(long period) throws Exception {
        Map<Long, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put(60L, "ONE_MINUTE");
        intervalMap.put(300L, "FIVE_MINUTE");
        intervalMap.put(900L, "FIFTEEN_MINUTE");
        intervalMap.put(1800L, "THIRTY_MINUTE");
        intervalMap.put(3600L, "ONE_HOUR");
        intervalMap.put(7200L, "TWO_HOUR");
        intervalMap.put(21600L, "SIX_HOUR");
        intervalMap.put(86400L, "ONE_DAY");
        String interval = intervalMap.get(period);
        if (interval == null) {
            throw new IOException(String.format("CoinbaseAdvanced does not support this period %s", period));
        }
        return interval;
    }
}
