/*
 * Adapts Blofin's public REST market data to the PriceDataAPIClient contract and hands later reads
 * to a BlofinWS helper once REST calls have filled the shared stores. returnTicker joins
 * instrument metadata with 24h ticker rows and writes the result into the static shared `tickers`
 * map. It goes to REST only when `LogUtil.cachedDelay("refreshTickers", 60)` reports true or that
 * map is empty; otherwise it asks the websocket helper. return24hVolume and getAvailableMarkets
 * are built on returnTicker. returnChartData seeds the shared chart store from REST on the first
 * call per cache key, and the static interval map converts period seconds to bar codes and back.
 */
package com.evmero.exchange.newstyle.blofin;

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
import com.evmero.data.utils.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;

@Log4j2
public class BlofinPublicAPIClient implements PriceDataAPIClient {
    private final BlofinWS blofinWS;
    /**
     * Keys are period lengths in seconds and values are Blofin bar codes. A lookup needs an exact
     * key: 3600 gives "1H", while 3601 gives nothing.
     */
    private static Map<Long, String> intervalMap = new HashMap<>();
    @Getter
    private final String type;
    /**
     * True when the type string contains "copy"; it turns on the extra copy-trading instruments
     * request in returnTicker.
     */
    private boolean copyTrading;

    static {
        intervalMap.put(60L, "1m");
        intervalMap.put(180L, "3m");
        intervalMap.put(300L, "5m");
        intervalMap.put(900L, "15m");
        intervalMap.put(1800L, "30m");
        intervalMap.put(3600L, "1H");
        intervalMap.put(7200L, "2H");
        intervalMap.put(14400L, "4H");
        intervalMap.put(21600L, "6H");
        intervalMap.put(28800L, "8H");
        intervalMap.put(43200L, "12H");
        intervalMap.put(86400L, "1D");
        intervalMap.put(259200L, "3D");
        intervalMap.put(604800L, "1W");
        intervalMap.put(2419200L, "1M");
    }

    public BlofinPublicAPIClient(String type) {
        this.type = type;
        this.copyTrading = type.contains("copy");
        // The websocket helper keeps a back-reference to this client for building its websocket
        // client.
        this.blofinWS = new BlofinWS(this);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // REST is skipped only when the delay key is not due and the shared map already has
        // entries. An empty map forces a REST load, because BlofinWS.returnTicker builds its
        // subscription list from the pairs in that map.
        if (!LogUtil.cachedDelay("refreshTickers", 60) && tickers.size() != 0) {
            return blofinWS.returnTicker();
        }

        List<String> copySymbols = new ArrayList<>();
        if (copyTrading) {
            JsonObject copyTradingAssetsData = BlofinApi.getPublicData("/api/v1/copytrading/instruments").getAsJsonObject();
            for (JsonElement element : copyTradingAssetsData.get("instIdList").getAsJsonArray()) {
                copySymbols.add(element.getAsJsonPrimitive().getAsString());
            }
        }

        JsonArray assets = BlofinApi.getPublicData("/api/v1/market/instruments").getAsJsonArray();
        // Indexes instrument metadata by instId so each ticker row is joined with one lookup; a
        // repeated instId keeps the last object.
        Map<String, JsonObject> symbolsMap = new HashMap<>();
        for(JsonElement element: assets){
            JsonObject object = element.getAsJsonObject();
            symbolsMap.put(object.get("instId").getAsString(), object);
        }

        JsonArray tickersObject = BlofinApi.getPublicData("/api/v1/market/tickers").getAsJsonArray();
        // Starts from a copy of the shared tickers, so existing Ticker objects are updated in
        // place and pairs missing from this response keep their old entries.
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>(tickers);
        for (JsonElement element : tickersObject) {
            JsonObject tickerObject = element.getAsJsonObject();

            JsonObject symbol = symbolsMap.get(tickerObject.get("instId").getAsString());
            // Ticker rows with no matching instrument are skipped.
            if(symbol != null) {

                String altName = symbol.get("instId").getAsString();
                // The ticker's base is set from the instrument's quoteCurrency and its currency
                // from baseCurrency, so getAvailableMarkets reports the quoteCurrency value.
                String baseCoin = symbol.get("quoteCurrency").getAsString();
                String quoteCoin = symbol.get("baseCurrency").getAsString();

                // Each missing field falls back to zero. amountMultiples is lotSize times
                // contractValue, e.g. 1 × 0.001 = 0.001, so a missing contractValue also makes it
                // zero.
                BigDecimal minTradeSize = symbol.has("contractValue") ? symbol.get("contractValue").getAsBigDecimal() : ZERO;
                int pricePrecision = symbol.has("tickSize") ? Util.calculatePrecision(symbol.get("tickSize").getAsBigDecimal()) : 0;
                BigDecimal amountMultiples = symbol.has("lotSize") ? symbol.get("lotSize").getAsBigDecimal().multiply(minTradeSize) : ZERO;

                BigDecimal baseVolume = tickerObject.get("vol24h").getAsBigDecimal();
                BigDecimal volume = tickerObject.get("volCurrency24h").getAsBigDecimal();

                // New pairs get an all-zero Ticker; the default object is built even when the pair
                // already exists.
                Ticker ticker = tickerMap.getOrDefault(altName, new Ticker(altName,
                        ZERO, ZERO, ZERO, ZERO, ZERO, ZERO,
                        ZERO, ZERO));
                BigDecimal open = tickerObject.get("open24h").getAsBigDecimal();
                BigDecimal close = tickerObject.get("last").getAsBigDecimal();
                BigDecimal percentage = ZERO;
                try {
                    // The change is a fraction, not a percent: open 100 and last 105 give 105/100
                    // − 1 = 0.05. It stays zero unless both prices are positive.
                    if (close.doubleValue() > 0 && open.doubleValue() > 0) {
                        percentage = close.divide(open, Util.getMc()).subtract(ONE);
                    }
                } catch (Exception e) {
                    log.error("{}- Error calculating percentage", altName);
                }
                ticker.setPercentChange(percentage);
                ticker.setLast(tickerObject.get("last").getAsBigDecimal());
                ticker.setHighestBid(tickerObject.get("bidPrice").getAsBigDecimal());
                ticker.setLowestAsk(tickerObject.get("askPrice").getAsBigDecimal());
                ticker.setBaseVolume(baseVolume);
                ticker.setQuoteVolume(volume);
                ticker.setMinTradeSize(minTradeSize);
                ticker.setPricePrecision(pricePrecision);
                ticker.setAmountMultiples(amountMultiples);
                ticker.setBase(baseCoin);
                ticker.setCurrency(quoteCoin);
                tickerMap.put(altName, ticker);
            }
        }

        // Funding rates apply only when the type contains "futures". If the request fails, an
        // empty array is passed, so every rate is still reset to null and no stale value remains.
        if (type.contains("futures")) {
            try {
                applyFundingRates(
                        tickerMap,
                        BlofinApi.getPublicData("/api/v1/market/funding-rate").getAsJsonArray());
            } catch (Exception exception) {
                applyFundingRates(tickerMap, new JsonArray());
                log.error("Error retrieving Blofin funding rates", exception);
            }
        }

        // Publishes the merged map into the shared tickers and returns the local map.
        tickers.putAll(tickerMap);
        return tickerMap;
    }

    /**
     * First sets every funding rate to null, then fills in rates only for known instIds whose
     * fundingRate is present, non-null and non-empty.
     */
    static void applyFundingRates(Map<String, Ticker> tickers, JsonArray rates) {
        tickers.values().forEach(tickerValue -> tickerValue.setFundingRate(null));

        for (JsonElement element : rates) {
            JsonObject rate = element.getAsJsonObject();
            Ticker ticker = tickers.get(rate.get("instId").getAsString());
            if (ticker == null || !rate.has("fundingRate") || rate.get("fundingRate").isJsonNull()
                    || rate.get("fundingRate").getAsString().isEmpty()) {
                continue;
            }
            ticker.setFundingRate(rate.get("fundingRate").getAsBigDecimal());
        }
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        List<OrderBookSimpleItem> sells = new CopyOnWriteArrayList<>();
        List<OrderBookSimpleItem> buys = new CopyOnWriteArrayList<>();

        // Requests up to 100 levels per side; the response array's first element holds the asks
        // and bids, each level being [price, size, ...].
        JsonObject orderBookDataObject = BlofinApi.getPublicData("/api/v1/market/books?size=100&instId=" + currencyPair).getAsJsonArray().get(0).getAsJsonObject();

        JsonArray askArray = orderBookDataObject.get("asks").getAsJsonArray();
        for (JsonElement element : askArray) {
            JsonArray priceData = element.getAsJsonArray();
            sells.add(new OrderBookSimpleItem(priceData.get(0).getAsBigDecimal(), priceData.get(1).getAsBigDecimal(), "sell"));
        }

        JsonArray bidArray = orderBookDataObject.get("bids").getAsJsonArray();
        for (JsonElement element : bidArray) {
            JsonArray priceData = element.getAsJsonArray();
            buys.add(new OrderBookSimpleItem(priceData.get(0).getAsBigDecimal(), priceData.get(1).getAsBigDecimal(), "buy"));
        }

        OrderBookSimple orderBook = new OrderBookSimple(currencyPair, sells, buys);
        // Bids become buys and asks become sells. Buys are sorted by rate descending and sells
        // ascending, so the best price on each side comes first.
        OrderBookItemHolder orderBookItemHolder = new OrderBookItemHolder(OrderBookSimple.convertItem(orderBook.getBids()), OrderBookSimple.convertItem(orderBook.getAsks()));
        orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));
        return orderBookItemHolder;
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        // Goes through returnTicker, so this call may trigger a REST refresh. "ALL" must match
        // exactly; any other value matches a symbol case-insensitively, and no match yields an
        // empty map.
        Map<String, Ticker> tickers = returnTicker();
        tickers.forEach((symbol, ticker) -> {
            if (currencyPair.equals("ALL")) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            } else if (symbol.equalsIgnoreCase(currencyPair)) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
        });

        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(final String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

        // Uses the websocket only when the shared store already has a list for this cache key and
        // ignoreWebsocket is false. The first call for a key loads through REST and seeds the
        // store below.
        if (getChartDataAction().getChartDataList(cache) != null && !ignoreWebsocket) {
            return blofinWS.returnChartData(cache);
        }
        // An unsupported period throws here, before any request is sent.
        String interval = getSupportedInterval(period);
        JsonArray chartDataObject = BlofinApi.getPublicData(String.format("/api/v1/market/candles?limit=1440&instId=%s&bar=%s", currencyPair, interval)).getAsJsonArray();

        CopyOnWriteArrayList<ChartData> chartDataList = new CopyOnWriteArrayList<>();
        for (JsonElement element : chartDataObject) {
            JsonArray chartArray = element.getAsJsonArray();
            // The timestamp goes from milliseconds to seconds (60000 becomes 60); the constructor
            // then receives array elements 2, 3, 1, 4, 7 and 6 in that order.
            chartDataList.add(new ChartData(
                    chartArray.get(0).getAsLong() / 1000L,
                    chartArray.get(2).getAsDouble(),
                    chartArray.get(3).getAsDouble(),
                    chartArray.get(1).getAsDouble(),
                    chartArray.get(4).getAsDouble(),
                    chartArray.get(7).getAsDouble(),
                    chartArray.get(6).getAsDouble()));
        }

        // Sorted oldest first by date, whatever order the response used.
        chartDataList.sort(Comparator.comparing(ChartData::getDate));

        getChartDataAction().putChartDataTree(cache, chartDataList);
        return chartDataList;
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
        // An entry whose base is null throws inside the try and is left out of the result without
        // a log line.
        Map<String, Ticker> tickerMap = this.returnTicker();
        for (Map.Entry<String, Ticker> entry : tickerMap.entrySet()) {
            try {
                availableMarkets.put(entry.getKey(), entry.getValue().getBase().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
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
        return "BTC-USDT";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

    @Override
    public void subscribe(final String currencyPair, String event) {
        // Looks up the shared tickers by key, so pairs not yet loaded are ignored; the
        // subscription uses the ticker's own getCurrencyPair.
        Ticker ticker = tickers.get(currencyPair);
        if (ticker != null) {
            blofinWS.subscribe(ticker.getCurrencyPair(), event);
        }
    }

    @Override
    public void close() {
        // The helper's sessions are static, so this closes them for every client instance.
        blofinWS.close();
    }

    /**
     * Throws for any period that is not a map key, e.g. 120.
     */
    public static String getSupportedInterval(final long period) throws Exception {
        String interval = intervalMap.get(period);
        if (interval == null) {
            throw new Exception(String.format("PT Blofin does not support this period %s", period));
        }
        return interval;
    }

    /**
     * Reverse lookup, exact match first, then case-insensitive; 0 when nothing matches.
     */
    public static long getIntervalSeconds(final String interval) {
        // The exact pass keeps "1m" → 60 apart from "1M" → 2419200; "1h" matches nothing exactly
        // and resolves to 3600 in the case-insensitive pass.
        return intervalMap.entrySet().stream().filter(e -> e.getValue().equals(interval)).map(Map.Entry::getKey).findFirst()
                .orElseGet(() -> intervalMap.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(interval)).map(Map.Entry::getKey).findFirst().orElse(0L));
    }
}
