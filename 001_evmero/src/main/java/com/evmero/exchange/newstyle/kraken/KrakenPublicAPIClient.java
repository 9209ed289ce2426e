/*
 * Adapts Kraken's public REST endpoints (AssetPairs, Ticker, Depth, OHLC) to the
 * PriceDataAPIClient interface, turning their JSON into the shared Ticker, order book, volume and
 * chart objects. returnTicker joins pair metadata with live quotes and merges the result into the
 * static shared tickers map; between REST refreshes it hands off to the KrakenWS instance built in
 * the constructor. return24hVolume and getAvailableMarkets are both derived from returnTicker.
 * subscribe only works for pairs already in the shared map, because it needs their WS names. Chart
 * data comes from the WS-backed cache when present, otherwise from OHLC candles for periods listed
 * in intervalMap.
 */
package com.evmero.exchange.newstyle.kraken;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderBookSimple;
import com.evmero.data.dto.generic.OrderBookSimpleItem;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.LogUtil;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import static com.evmero.data.core.PublicAPIClient.getChartDataAction;
import static com.evmero.data.core.PublicAPIClient.tickers;
import static java.math.BigDecimal.ZERO;

@Log4j2
public class KrakenPublicAPIClient implements PriceDataAPIClient {

    /**
     * Websocket helper given a reference to this client; it serves tickers and chart data between
     * REST refreshes and receives subscriptions.
     */
    private final KrakenWS krakenWS;

    /**
     * Maps a candle period in seconds to the OHLC interval string in minutes; filled once in the
     * static block and read in both directions.
     */
    private static Map<Long, String> intervalMap = new HashMap<>();

    @Getter
    private final String type;

    public KrakenPublicAPIClient(String type) {
        this.type = type;
        krakenWS = new KrakenWS(this);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // The REST refresh runs when cachedDelay for the "refreshTickers" key returns true or when
        // the shared map is empty, so the first call always fetches.
        if (!LogUtil.cachedDelay("refreshTickers", 60) && tickers.size() != 0) {
            return krakenWS.returnTicker();
        }

        JsonObject assets = KrakenApi.getPublicData("/0/public/AssetPairs");
        // Keyed by the same pair keys the Ticker response uses, so each quote can be joined to its
        // metadata; quotes with no matching pair are skipped below.
        Map<String, JsonObject> symbolsMap = new HashMap<>();

        for (Map.Entry<String, JsonElement> entry : assets.entrySet()) {
            symbolsMap.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }

        JsonObject tickersObject = KrakenApi.getPublicData("/0/public/Ticker");

        // Starts from a copy of the shared map, so existing Ticker objects are updated in place
        // and pairs missing from this response keep their last values.
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>(tickers);

        for (Map.Entry<String, JsonElement> entry : tickersObject.entrySet()) {

            JsonObject symbol = symbolsMap.get(entry.getKey());
            JsonObject tickerObject = entry.getValue().getAsJsonObject();

            if (symbol != null) {
                String currencyPair = symbol.get("altname").getAsString();
                String wsName = symbol.get("wsname").getAsString();
                // The "quote" asset is stored as the ticker's base; one leading Z or X is
                // stripped, e.g. "ZUSD" becomes "USD" and "XXBT" becomes "XBT".
                String baseCoin = symbol.get("quote").getAsString();

                if (baseCoin.startsWith("Z")) {
                    baseCoin = baseCoin.replaceFirst("Z", "");
                } else if (baseCoin.startsWith("X")) {
                    baseCoin = baseCoin.replaceFirst("X", "");
                }

                // Any metadata field the pair lacks defaults to ZERO, so precisions then become 0
                // through intValue().
                BigDecimal minTradeSize = symbol.has("ordermin") ? symbol.get("ordermin").getAsBigDecimal() : ZERO;
                BigDecimal minTradeSizeBase = symbol.has("costmin") ? symbol.get("costmin").getAsBigDecimal() : ZERO;
                BigDecimal priceMultiples = symbol.has("tick_size") ? symbol.get("tick_size").getAsBigDecimal() : ZERO;
                BigDecimal pricePrecision = symbol.has("pair_decimals") ? symbol.get("pair_decimals").getAsBigDecimal() : ZERO;
                BigDecimal amountPrecision = symbol.has("lot_decimals") ? symbol.get("lot_decimals").getAsBigDecimal() : ZERO;

                // Takes the second element of the "p" and "v" arrays; base volume is their
                // product, e.g. avg 2.5 times vol 100 gives 250, while the quote volume is vol
                // alone.
                BigDecimal avg = tickerObject.get("p").getAsJsonArray().get(1).getAsBigDecimal();
                BigDecimal vol = tickerObject.get("v").getAsJsonArray().get(1).getAsBigDecimal();

                // Tickers are keyed by the pair's altname, not by the response key.
                Ticker ticker = tickerMap.getOrDefault(currencyPair, new Ticker(currencyPair, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO));
                ticker.setLast(tickerObject.get("c").getAsJsonArray().get(0).getAsBigDecimal());
                ticker.setHighestBid(tickerObject.get("b").getAsJsonArray().get(0).getAsBigDecimal());
                ticker.setLowestAsk(tickerObject.get("a").getAsJsonArray().get(0).getAsBigDecimal());
                ticker.setBaseVolume(avg.multiply(vol));
                ticker.setQuoteVolume(vol);
                ticker.setMinTradeSize(minTradeSize);
                ticker.setMinTradeSizeBase(minTradeSizeBase);
                ticker.setPriceMultiples(priceMultiples);
                ticker.setPricePrecision(pricePrecision.intValue());
                ticker.setAmountPrecision(amountPrecision.intValue());
                ticker.setBase(baseCoin);
                ticker.setWsName(wsName);

                tickerMap.put(currencyPair, ticker);
            }
        }

        // Publishes to the static shared map; entries are only added or overwritten here, never
        // removed.
        tickers.putAll(tickerMap);

        return tickerMap;
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {

        List<OrderBookSimpleItem> sells = new CopyOnWriteArrayList<>();
        List<OrderBookSimpleItem> buys = new CopyOnWriteArrayList<>();

        // Each entry of the response holds "asks" and "bids" arrays whose rows start with price,
        // then amount.
        JsonObject orderBookDataObject = KrakenApi.getPublicData("/0/public/Depth?pair=" + currencyPair);

        for (Map.Entry<String, JsonElement> entry : orderBookDataObject.entrySet()) {

            JsonArray askArray = entry.getValue().getAsJsonObject().get("asks").getAsJsonArray();
            for (JsonElement element : askArray) {
                JsonArray priceData = element.getAsJsonArray();
                sells.add(new OrderBookSimpleItem(priceData.get(0).getAsBigDecimal(), priceData.get(1).getAsBigDecimal(), "sell"));
            }

            JsonArray bidArray = entry.getValue().getAsJsonObject().get("bids").getAsJsonArray();
            for (JsonElement element : bidArray) {
                JsonArray priceData = element.getAsJsonArray();
                buys.add(new OrderBookSimpleItem(priceData.get(0).getAsBigDecimal(), priceData.get(1).getAsBigDecimal(), "buy"));
            }
        }

        OrderBookSimple orderBook = new OrderBookSimple(currencyPair, sells, buys);
        // The holder takes bids as its first argument and asks as its second.
        OrderBookItemHolder orderBookItemHolder = new OrderBookItemHolder(OrderBookSimple.convertItem(orderBook.getBids()),
                OrderBookSimple.convertItem(orderBook.getAsks()));

        // Buys are sorted by rate descending and sells ascending, so the best bid and the best ask
        // each come first.
        orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));

        return orderBookItemHolder;
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();

        Map<String, Ticker> tickers = returnTicker();

        tickers.forEach((symbol, ticker) -> {
            // "ALL" is matched case-sensitively and returns every pair; otherwise the altname key
            // is matched ignoring case, and no match yields an empty map.
            if (currencyPair.equals("ALL")) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            } else if (symbol.equalsIgnoreCase(currencyPair)) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
        });

        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {

        // The cache key combines pair, period and candle count, so the same pair at another period
        // is a separate entry.
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

        // Check to see if we have a WS subscription for this currency pair
        if (getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
            // Throws for a period missing from intervalMap before any request is made.
            String interval = getSupportedInterval(period);

            JsonObject chartDataObject = KrakenApi.getPublicData(String.format("/0/public/OHLC?pair=%s&interval=%s", currencyPair, interval));

            for (Map.Entry<String, JsonElement> entry : chartDataObject.entrySet()) {

                CopyOnWriteArrayList<ChartData> chartDataList = new CopyOnWriteArrayList<>();

                JsonArray chartDataArray = entry.getValue().getAsJsonArray();
                for (JsonElement element : chartDataArray) {
                    JsonArray chartArray = element.getAsJsonArray();
                    // Row indices 0, 2, 3, 1 and 4 are passed in that order, then column 5
                    // multiplied by column 6, then column 6 alone.
                    chartDataList.add(new ChartData(chartArray.get(0).getAsLong(), chartArray.get(2).getAsDouble(), chartArray.get(3).getAsDouble(), chartArray.get(1).getAsDouble(), chartArray.get(4).getAsDouble(), chartArray.get(5).getAsDouble() * chartArray.get(6).getAsDouble(), chartArray.get(6).getAsDouble()));
                }

                chartDataList.sort(Comparator.comparing(ChartData::getDate));

                // Stores the fresh candles so later calls with the same cache key can be served
                // without REST.
                getChartDataAction().putChartDataTree(cache, chartDataList);

                // Returns inside the loop, so only the first entry of the response object is used.
                return chartDataList;
            }
        }

        // Reached when the cache already has data and ignoreWebsocket is false, or when the OHLC
        // response has no entries.
        return krakenWS.returnChartData(cache);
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

        for (Map.Entry<String, Ticker> entry : tickerMap.entrySet()) {
            try {
                // A ticker with a null base throws here and is skipped, leaving that pair out of
                // the result.
                availableMarkets.put(entry.getKey(), entry.getValue().getBase().toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                //silently continue
            }
        }

        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return "%c%b";
    }

    @Override
    public String getDefaultFiatPair() {
        return "XBTUSDT";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

    @Override
    public void subscribe(String currencyPair, String event) {
        // Looks the pair up by altname in the shared map; unknown pairs are silently ignored, so
        // returnTicker must have filled the map first.
        Ticker ticker = tickers.get(currencyPair);
        if (ticker != null) {
            krakenWS.subscribe(ticker.getWsName(), event);
        }
    }

    public static String getSupportedInterval(long period) throws Exception {
        // Exact lookup by seconds, e.g. 3600 gives "60"; any other value such as 120 throws.
        String interval = intervalMap.get(period);

        if (interval == null) {
            throw new Exception(String.format("PT Kraken does not support this period %s", period));

        }

        return interval;
    }

    public static long getIntervalSeconds(String interval) {
        // Reverse lookup ignoring case, e.g. "240" gives 14400; an unknown interval returns 0
        // instead of throwing.
        return intervalMap.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(interval))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(0L);

    }

    static {
        // Keys are seconds and values are minutes, e.g. 86400 seconds is 1440 minutes and 1296000
        // seconds is 21600 minutes, or fifteen days.
        intervalMap.put(60L, "1");
        intervalMap.put(300L, "5");
        intervalMap.put(900L, "15");
        intervalMap.put(1800L, "30");
        intervalMap.put(3600L, "60");
        intervalMap.put(14400L, "240");
        intervalMap.put(86400L, "1440");
        intervalMap.put(604800L, "10080");
        intervalMap.put(1296000L, "21600");
    }
}
