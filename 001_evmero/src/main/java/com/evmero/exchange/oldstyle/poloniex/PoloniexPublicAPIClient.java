/*
 * Supplies public market data for the exchange by calling its REST endpoints and then reading
 * results back through PoloniexWS, which is built with a reference to this client. Tickers are
 * merged from /markets (trade limits and precisions) and /markets/ticker24h into the shared
 * PublicAPIClient.tickers map. Volumes and available markets are both derived from returnTicker,
 * so they can trigger that same refresh. Candles are fetched into the shared chart-data cache,
 * keyed by pair, period and candle count, before PoloniexWS returns them. Order books are read
 * straight from REST and are not cached.
 */
package com.evmero.exchange.oldstyle.poloniex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import okhttp3.Request;

/**
 * Market data from the Poloniex REST API (symbols as BTC_USDT); tickers are then kept up to date
 * by PoloniexWS.
 */
public class PoloniexPublicAPIClient implements PriceDataAPIClient {
    /**
     * Base for every relative path passed to getHttp.
     */
    private static final String PUBLIC_URL = "https://api.poloniex.com";
    @Getter
    private static final String PUBLIC_WS_URL = "wss://ws.poloniex.com/ws/public";
    /**
     * Period lengths in seconds, as strings, to the exchange's interval names.
     */
    private static final Map<String, String> intervalMap = new ConcurrentHashMap<>();

    static {
        // Keys are String.valueOf of the Long period, so getSupportedInterval(3600L) looks up
        // "3600" and gets "HOUR_1".
        intervalMap.put("60", "MINUTE_1");
        intervalMap.put("300", "MINUTE_5");
        intervalMap.put("600", "MINUTE_10");
        intervalMap.put("900", "MINUTE_15");
        intervalMap.put("1800", "MINUTE_30");
        intervalMap.put("3600", "HOUR_1");
        intervalMap.put("7200", "HOUR_2");
        intervalMap.put("14400", "HOUR_4");
        intervalMap.put("21600", "HOUR_6");
        intervalMap.put("43200", "HOUR_12");
        intervalMap.put("86400", "DAY_1");
        intervalMap.put("259200", "DAY_3");
        intervalMap.put("604800", "WEEK_1");
    }

    private final Gson gson = new Gson();

    /**
     * Built in the constructor and used to answer ticker and candle reads after the REST data is
     * stored.
     */
    private final PoloniexWS poloniexWS;

    public PoloniexPublicAPIClient() {
        // Passes this client to the websocket helper before the client is fully returned to its
        // caller.
        poloniexWS = new PoloniexWS(this);
    }

    private String getHttp(String path) {
        // Builds a fresh GET for each call, with the path appended as is; retries are left to
        // PoloniexSignatureHelper.
        return PoloniexSignatureHelper.executeGetRequestWithRetry(new Request.Builder().url(PUBLIC_URL + path).build());
    }

    /**
     * The REST tickers (with the precisions of /markets) seed the shared ticker map and refresh it
     * once a minute; in between the websocket keeps it current.
     */
    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // When the map is empty the check short-circuits, so cachedDelay is not consulted on the
        // first load.
        if (PublicAPIClient.tickers.isEmpty() || LogUtil.cachedDelay("refreshPoloniexTickers", 60)) {
            Map<String, JsonObject> tradeLimits = new HashMap<>();
            // Trade limits are indexed by symbol first so each 24h ticker can find its precisions
            // in one lookup.
            for (JsonElement market : gson.fromJson(getHttp("/markets"), JsonArray.class)) {
                JsonObject tradeLimit = market.getAsJsonObject().get("symbolTradeLimit").getAsJsonObject();
                tradeLimits.put(tradeLimit.get("symbol").getAsString(), tradeLimit);
            }

            for (JsonElement element : gson.fromJson(getHttp("/markets/ticker24h"), JsonArray.class)) {
                JsonObject values = element.getAsJsonObject();
                String symbol = values.get("symbol").getAsString();
                JsonObject tradeLimit = tradeLimits.get(symbol);
                // A symbol that appears in ticker24h but not in /markets gets no ticker from this
                // pass.
                if (tradeLimit == null) {
                    continue;
                }
                // Arguments are close, ask, bid, dailyChange, amount, quantity, then minQuantity
                // from the trade limits.
                Ticker ticker = new Ticker(symbol, values.get("close").getAsBigDecimal(), values.get("ask").getAsBigDecimal(),
                        values.get("bid").getAsBigDecimal(), values.get("dailyChange").getAsBigDecimal(), values.get("amount").getAsBigDecimal(),
                        values.get("quantity").getAsBigDecimal(), tradeLimit.get("minQuantity").getAsBigDecimal());
                ticker.setPricePrecision(tradeLimit.get("priceScale").getAsInt());
                ticker.setAmountPrecision(tradeLimit.get("quantityScale").getAsInt());
                ticker.setBaseAmountPrecision(tradeLimit.get("amountScale").getAsInt());
                // Overwrites existing entries, but symbols that drop out of the REST response are
                // not removed from the map.
                PublicAPIClient.tickers.put(symbol, ticker);
            }
        }
        return poloniexWS.returnTicker();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        // The pair goes into the path unencoded and must already be in the exchange's form, such
        // as BTC_USDT.
        JsonObject orderBook = gson.fromJson(getHttp("/markets/" + currencyPair + "/orderBook?limit=100"), JsonObject.class);

        return new OrderBookItemHolder(toOrderBookItems(orderBook.get("bids").getAsJsonArray()), toOrderBookItems(orderBook.get("asks").getAsJsonArray()));
    }

    /**
     * A side comes as one flat list: price, quantity, price, quantity, ...
     */
    private List<OrderBookItem> toOrderBookItems(JsonArray side) {
        List<OrderBookItem> items = new LinkedList<>();
        // Stepping by two with the i + 1 bound drops a trailing unpaired value: [p1, q1, p2, q2,
        // p3] gives two items.
        for (int i = 0; i + 1 < side.size(); i += 2) {
            items.add(new OrderBookItem(side.get(i).getAsBigDecimal(), side.get(i + 1).getAsBigDecimal()));
        }
        return items;
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String,Volume> volumeMap = new HashMap<>();

        // Calling returnTicker here may trigger the REST refresh.
        for (Map.Entry<String, Ticker> entrySet : returnTicker().entrySet()) {
            // "ALL" returns every pair
            if (currencyPair.equals("ALL") || entrySet.getKey().equalsIgnoreCase(currencyPair)) {
                // Key matching ignores case, but "ALL" must match exactly; a pair that matches
                // nothing yields an empty map.
                volumeMap.put(entrySet.getKey(), new Volume(entrySet.getValue().getBaseVolume(), entrySet.getValue().getQuoteVolume()));
            }
        }

        return volumeMap;
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        // No exchange info is provided, so callers always get null.
        return null;
    }

    @Override
    public boolean isReadyToGo() {
        // Always reports ready, with no check of REST or websocket state.
        return true;
    }

    @Override
    public void reconnect() {
        //do nothing
    }

    /**
     * REST fills the cache (the last 500 candles) when it holds nothing for this pair, period and
     * count, or when the websocket is bypassed; the list is then read through PoloniexWS.
     */
    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // An unsupported period throws IOException here, before any request is made.
        String interval = getSupportedInterval(period);
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

        // A cached list for this key skips REST, unless ignoreWebsocket forces a reload that
        // replaces it.
        if ((PublicAPIClient.getChartDataAction().getChartDataList(cache) == null) || ignoreWebsocket) {
            String path = "/markets/" + currencyPair + "/candles?interval=" + interval + "&limit=500";
            CopyOnWriteArrayList<ChartData> chartData = new CopyOnWriteArrayList<>();
            // each candle: low, high, open, close, amount, quantity, ..., startTime (index 12, ms)
            for (JsonElement element : gson.fromJson(getHttp(path), JsonArray.class)) {
                JsonArray candle = element.getAsJsonArray();
                // startTime in ms is divided by 1000, so 60000 becomes 60 s; the next arguments
                // are high (1), low (0), open (2), close (3), amount (4) and quantity (5).
                chartData.add(new ChartData(candle.get(12).getAsLong() / 1000, candle.get(1).getAsDouble(), candle.get(0).getAsDouble(),
                        candle.get(2).getAsDouble(), candle.get(3).getAsDouble(), candle.get(4).getAsDouble(), candle.get(5).getAsDouble(), ""));
            }
            PublicAPIClient.getChartDataAction().putChartDataTree(cache, chartData);
        }

        // The result is read through the websocket helper even right after a REST fill.
        return poloniexWS.returnChartData(cache);
    }

    public static String getSupportedInterval(Long period) throws IOException {
        String interval = intervalMap.get(String.valueOf(period));
        if (interval == null) {
            // Callers get a checked exception rather than null for periods outside intervalMap.
            throw new IOException(String.format("PT Poloniex does not support this period %s", period));
        }
        return interval;
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> availableMarkets = new HashMap<>();
        for (String key : returnTicker().keySet()) {
            // e.g. "BTC_USDT" maps to "USDT"; keys without "_" are skipped
            String[] parts = key.split("_");
            // Only the part after the first underscore is kept as the value, in upper case.
            if (parts.length > 1) {
                availableMarkets.put(key.toUpperCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT));
            }
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        // The underscore between the two placeholders matches the BTC_USDT form of the ticker
        // keys.
        return "%c_%b";
    }

    @Override
    public String getDefaultFiatPair() {
        return "BTC_USDT";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }
}
