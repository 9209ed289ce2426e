/*
 * Adapts Coinbase public market data to the generic price-data interface, filling and reading the
 * tickers and order-book maps shared through PublicAPIClient. Tickers are built from the REST
 * product list until every ticker has a non-zero minimum trade size; after that, reads go to the
 * websocket client, which receives this object when it is constructed. An order book is seeded by
 * a REST snapshot the first time its pair is requested, then read back through the websocket
 * client and sorted best price first. Candles come from the shared chart-data cache, and REST is
 * called only on a cache miss or when the caller skips the cache.
 */
package com.evmero.exchange.newstyle.coinbase;

import com.fasterxml.jackson.core.type.TypeReference;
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
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseHistoricRate;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseProducts;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseWSOrderBook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evmero.data.core.PublicAPIClient.getChartDataAction;
import static com.evmero.data.core.PublicAPIClient.orderBookMap;
import static com.evmero.data.core.PublicAPIClient.tickers;
import static java.math.BigDecimal.ZERO;

public class CoinbasePublicAPIClient implements PriceDataAPIClient {

    /**
     * REST client for product lists, order-book snapshots and candles.
     */
    private CoinbaseApi coinbase;
    private CoinbaseWS coinbaseWS;


    /**
     * The testnet flag reaches only the REST client.
     */
    public CoinbasePublicAPIClient(boolean testnet) {
        coinbase = new CoinbaseApi(testnet);
        coinbaseWS = new CoinbaseWS(this);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // The REST path runs while the shared map is empty or any ticker still has a zero minimum
        // trade size. Otherwise the websocket client supplies the tickers.
        if(tickers.size() == 0 || (tickers.values().stream().anyMatch(e -> e.getMinTradeSizeBase().doubleValue() == 0))) {
            Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
            List<CoinbaseProducts> products = coinbase.allBookTickers();
            for (CoinbaseProducts product : products) {
                Ticker ticker;
                // All eight price and volume fields start at zero, so tickers returned on this
                // path report zero volume.
                ticker = new Ticker(product.getId(),
                        ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO);

                ticker.setPricePrecision(coinbase.calculatePrecision(product.getQuote_increment()));
                ticker.setAmountPrecision(coinbase.calculatePrecision(product.getBase_increment()));
                // min_market_funds becomes the minimum trade size, so a product whose value is
                // zero makes every later call rebuild the tickers.
                ticker.setMinTradeSizeBase(product.getMin_market_funds());
                tickerMap.put(product.getId(), ticker);
            }
            // The results are merged into the shared map for other readers, but the locally built
            // map is what gets returned.
            tickers.putAll(tickerMap);
            return tickerMap;
        }

        // Called only for its effect; the returned map is ignored.
        coinbaseWS.returnOrderBook();
        return coinbaseWS.returnTicker();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        // Only the first request for a pair fetches a REST snapshot, called with 2 as its second
        // argument, and stores it in the shared map; later calls skip straight to the websocket
        // read.
        if(!orderBookMap.containsKey(currencyPair)) {
            String orderBookData = coinbase.getAllOrderBook(currencyPair, 2);
            CoinbaseWSOrderBook orderBook = Util.getMapper().readerFor(new TypeReference<CoinbaseWSOrderBook>() {
            }).readValue(orderBookData);

            orderBookMap.put(currencyPair, orderBook);
        }
        // The cast requires the websocket client's map to hold a CoinbaseWSOrderBook for this
        // pair.
        CoinbaseWSOrderBook orderBook = (CoinbaseWSOrderBook)coinbaseWS.returnOrderBook().get(currencyPair);
        List<OrderBookItem> wsBuys = new ArrayList<>();
        List<OrderBookItem> wsSells = new ArrayList<>();

        orderBook.getBids().forEach(e -> wsBuys.add(new OrderBookItem(e.getPrice(), e.getAmount())));
        orderBook.getAsks().forEach(e -> wsSells.add(new OrderBookItem(e.getPrice(), e.getAmount())));

        OrderBookItemHolder orderBookItemHolder = new OrderBookItemHolder(wsBuys, wsSells);

        // Bids sort highest rate first and asks lowest first, so index 0 of each side is the best
        // price; bids at 10, 12 and 11 become 12, 11, 10.
        orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));

        return orderBookItemHolder;
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        // This fetch may rebuild the tickers over REST, whose volumes are zero.
        Map<String, Ticker> tickers = returnTicker();
        tickers.forEach((symbol, ticker) -> {
            // The literal "ALL" is case-sensitive and selects every pair. Any other value matches
            // a symbol ignoring case, so "btc-usd" finds "BTC-USD", and an unknown pair gives an
            // empty map.
            if(currencyPair.equals("ALL")) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            } else if(symbol.equalsIgnoreCase(currencyPair)) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
        });
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // An unsupported period throws here, before any cache lookup or request.
        String interval = getSupportedInterval(period);

        CopyOnWriteArrayList<ChartData> chartData = new CopyOnWriteArrayList<>();

        // The cache key combines the pair, the period and the candle count.
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

        // The REST path runs on a cache miss or when ignoreWebsocket is set, and it always
        // overwrites the cached entry.
        if(getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket ) {
            List<CoinbaseHistoricRate> historicRates = coinbase.marketCandles(currencyPair, interval);
            // The REST list is reversed before conversion and caching.
            Collections.reverse(historicRates);

            // The fields go in the order high, low, open, close, base volume, then volume,
            // followed by the "-" string.
            historicRates.forEach(historicRate -> chartData.add(new ChartData(
                    historicRate.getTime(),
                    historicRate.getHigh().doubleValue(),
                    historicRate.getLow().doubleValue(),
                    historicRate.getOpen().doubleValue(),
                    historicRate.getClose().doubleValue(),
                    historicRate.getBaseVolume().doubleValue(),
                    historicRate.getVolume().doubleValue(),
                    "-"
            )));
            getChartDataAction().putChartDataTree(cache, chartData);
        } else {
            // Cache hit: the cached list is returned, with an empty list as the fallback.
            return getChartDataAction().getChartDataListOrDefault(cache, new CopyOnWriteArrayList<>());
        }

        return chartData;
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
                // Each upper-cased pair maps to the text before its first hyphen, so "btc-usd"
                // maps to "BTC". A key without a hyphen maps to itself. A key of just "-" splits
                // into an empty array, and the catch skips it.
                availableMarkets.put(key.toUpperCase(Locale.ROOT), key.split("-")[0].toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                //ignore
            }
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
     * Only these six periods in seconds are accepted, and each maps to its own value as a string:
     * 900 gives "900", while 120 throws an IOException. The map is rebuilt on every call.
     */
    public static String getSupportedInterval(long period) throws Exception {
        Map<Long, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put(60L, "60");
        intervalMap.put(5L * 60, "300");
        intervalMap.put(15L * 60, "900");
        intervalMap.put(60L * 60, "3600");
        intervalMap.put(6L * 60 * 60, "21600");
        intervalMap.put(24L * 60 * 60, "86400");

        String interval = intervalMap.get(period);
        if (interval == null) {
            throw new IOException(String.format("Coinbase does not support this period %s", period));
        }

        return interval;
    }

}
