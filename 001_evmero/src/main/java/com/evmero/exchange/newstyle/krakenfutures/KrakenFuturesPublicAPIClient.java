/*
 * Serves Kraken Futures market data for one contract family chosen by type, from REST or from the
 * shared websocket ticker map. returnTicker does a full REST refresh of instruments and tickers
 * when its 60-second gate passes or the shared map is empty; otherwise it hands off to
 * returnWebsocketTicker. That method opens, pings or drops the ticker socket, depending on the
 * listener and lastTickerUpdate exposed by KrakenFuturesApiWebSocketClientImpl. Order books,
 * volumes, markets and candles all come from REST, and candles are cached in the shared chart
 * action. The static helpers filter instruments, derive margin currencies and map chart periods.
 */
package com.evmero.exchange.newstyle.krakenfutures;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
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

import java.io.Closeable;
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

/**
 * Public Kraken Futures market data. Type "futures" lists the linear (flexible) perpetuals,
 * "futures-coin" the inverse perpetuals. Symbols are the exchange's own, e.g. "PF_XBTUSD".
 */
@Log4j2
public class KrakenFuturesPublicAPIClient implements PriceDataAPIClient {

    private static final String API = "/derivatives/api/v3";
    /**
     * Maps a candle period in seconds to the resolution string of the charts API. Only the nine
     * periods filled in the static block are supported.
     */
    private static Map<Long, String> intervalMap = new HashMap<>();

    @Getter
    private final String type;
    @Getter
    private final boolean testNet;
    /**
     * Several methods cast this to KrakenFuturesApiWebSocketClientImpl, so the factory must return
     * that class.
     */
    private final ApiWebSocketClient client;
    /**
     * The Closeable returned when the ticker socket was opened. It is null when no socket is open
     * or after closeTickerSession.
     */
    private Closeable tickerSession;

    public KrakenFuturesPublicAPIClient(String type, boolean testNet) {
        this.type = type;
        this.testNet = testNet;
        this.client = KrakenFuturesApiClientFactory.newInstance().newWebSocketClient(this);
    }

    private boolean isCoinMargined() {
        return "futures-coin".equalsIgnoreCase(type);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // A REST refresh runs every 60 seconds or while the shared map is empty; otherwise the
        // websocket keeps the shared tickers current.
        if (!LogUtil.cachedDelay("refreshTickers", 60) && tickers.size() != 0) {
            return returnWebsocketTicker();
        }
        Map<String, JsonObject> instruments = new HashMap<>();
        // The instruments are indexed by upper-cased symbol, so the ticker loop below keeps only
        // supported perpetuals of this client's type.
        for (JsonElement element : array(KrakenFuturesApi.getPublicData(API + "/instruments", null, testNet).getAsJsonObject(), "instruments")) {
            JsonObject instrument = element.getAsJsonObject();
            if (isSupportedPerpetual(instrument, isCoinMargined())) {
                instruments.put(instrument.get("symbol").getAsString().toUpperCase(Locale.ROOT), instrument);
            }
        }
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
        for (JsonElement element : array(KrakenFuturesApi.getPublicData(API + "/tickers", null, testNet).getAsJsonObject(), "tickers")) {
            JsonObject object = element.getAsJsonObject();
            // A missing symbol becomes "", which matches no instrument, so that entry is skipped.
            String symbol = string(object, "symbol").toUpperCase(Locale.ROOT);
            JsonObject instrument = instruments.get(symbol);
            if (instrument == null || object.has("suspended") && object.get("suspended").getAsBoolean()) {
                continue;
            }
            BigDecimal last = decimal(object, "last");
            BigDecimal open = decimal(object, "open24h");
            // Percent change over 24h, e.g. open 100 and last 105 give 5.
            BigDecimal change = open.signum() == 0 ? ZERO : last.subtract(open).multiply(BigDecimal.valueOf(100)).divide(open, Util.getMc());
            // The shared Ticker object is reused when one exists, so websocket updates and any
            // code already holding it see the same object. Otherwise a ticker with all zeros is
            // created.
            Ticker ticker = tickers.getOrDefault(symbol, new Ticker(symbol, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO));
            ticker.setLast(last);
            // Missing REST fields come back as ZERO from decimal, so they overwrite earlier values
            // with zero.
            ticker.setLowestAsk(decimal(object, "ask"));
            ticker.setHighestBid(decimal(object, "bid"));
            ticker.setPercentChange(change);
            ticker.setBaseVolume(decimal(object, "volumeQuote"));
            ticker.setQuoteVolume(decimal(object, "vol24h"));
            ticker.setFundingRate(decimal(object, "fundingRate"));
            ticker.setMarkPrice(decimal(object, "markPrice"));
            BigDecimal tickSize = decimal(instrument, "tickSize");
            // Example: a trade precision of 3 gives amountMultiples 0.001 and a minimum size of
            // 0.001. A precision of -1 gives multiples of 10, while the stored amount precision is
            // clamped to 0.
            int amountPrecision = instrument.has("contractValueTradePrecision") ? instrument.get("contractValueTradePrecision").getAsInt() : 0;
            BigDecimal amountMultiples = BigDecimal.ONE.movePointLeft(amountPrecision);
            ticker.setPriceMultiples(tickSize);
            ticker.setPricePrecision(Util.calculatePrecision(tickSize));
            ticker.setAmountPrecision(Math.max(amountPrecision, 0));
            ticker.setAmountMultiples(amountMultiples);
            ticker.setMinTradeSize(amountMultiples);
            ticker.setBase(marketCurrency(instrument));
            // The wsName is the REST symbol, which the ticker socket uses as its product id.
            ticker.setWsName(symbol);
            tickerMap.put(symbol, ticker);
        }
        // putAll only adds or replaces entries, so symbols missing from this fetch stay in the
        // shared map. The returned map holds only this fetch.
        tickers.putAll(tickerMap);
        return tickerMap;
    }

    /**
     * Opens the ticker socket for every known symbol when none is open (at most every 5
     * seconds), pings it every 30 seconds and drops it after 60 seconds without an update.
     */
    private synchronized Map<String, Ticker> returnWebsocketTicker() {
        KrakenFuturesApiWebSocketClientImpl impl = (KrakenFuturesApiWebSocketClientImpl) client;
        if (impl.getTickersListener() == null || impl.getTickersListener().isClosing()) {
            if (LogUtil.cachedDelay("krakenFuturesReconnectTickers", 5)) {
                closeTickerSession();
                // Subscribes every key currently in the shared tickers map.
                tickerSession = client.onAllMarketTickersEvent(tickers.keySet());
            }
        } else if (impl.getLastTickerUpdate() != null && impl.getLastTickerUpdate().isBefore(Util.getDateTime().minusSeconds(60))) {
            closeTickerSession();
        } else if (LogUtil.cachedDelay("krakenFuturesTickerPing", 30)) {
            // The ping subscribes the heartbeat feed, whose messages refresh lastTickerUpdate even
            // when prices do not change.
            client.ping(impl.getTickersListener().getWebSocket());
        }
        return tickers;
    }

    private void closeTickerSession() {
        // Errors while closing are ignored. The session and listener are reset regardless, so the
        // next returnWebsocketTicker call can reopen.
        try {
            if (tickerSession != null) {
                tickerSession.close();
            }
        } catch (Exception ignored) {
        }
        tickerSession = null;
        ((KrakenFuturesApiWebSocketClientImpl) client).resetTickerListener();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        List<OrderBookSimpleItem> sells = new CopyOnWriteArrayList<>();
        List<OrderBookSimpleItem> buys = new CopyOnWriteArrayList<>();
        // Each ask and bid entry is read as [price, size]; a missing side gives an empty list.
        JsonObject book = KrakenFuturesApi.getPublicData(API + "/orderbook?symbol=" + currencyPair, "orderBook", testNet).getAsJsonObject();
        for (JsonElement element : array(book, "asks")) {
            sells.add(new OrderBookSimpleItem(element.getAsJsonArray().get(0).getAsBigDecimal(), element.getAsJsonArray().get(1).getAsBigDecimal(), "sell"));
        }
        for (JsonElement element : array(book, "bids")) {
            buys.add(new OrderBookSimpleItem(element.getAsJsonArray().get(0).getAsBigDecimal(), element.getAsJsonArray().get(1).getAsBigDecimal(), "buy"));
        }
        OrderBookSimple orderBook = new OrderBookSimple(currencyPair, sells, buys);
        OrderBookItemHolder holder = new OrderBookItemHolder(OrderBookSimple.convertItem(orderBook.getBids()),
                OrderBookSimple.convertItem(orderBook.getAsks()));
        // Both sides are sorted best first: bids by falling price, asks by rising price.
        holder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        holder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));
        return holder;
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        returnTicker().forEach((symbol, ticker) -> {
            if (currencyPair.equals("ALL") || symbol.equalsIgnoreCase(currencyPair)) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
        });
        return volumeMap;
    }

    /**
     * Candles come from the charts API; a pair and period is fetched again at most every 30
     * seconds, otherwise the cached list is returned.
     */
    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        // An unsupported period throws here, before any request is made.
        String interval = getSupportedInterval(period);
        // The 30-second gate is checked only when the cache already holds data and ignoreWebsocket
        // is false.
        if (getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket || LogUtil.cachedDelay("krakenFuturesChart" + currencyPair + period, 30)) {
            long to = Util.getDateTimeSeconds();
            // Example: with no start, a period of 300 and 100 candles, from is 30000 seconds
            // before now. The end argument is not used.
            long from = start != null && start > 0 ? start : to - period * totalCandles;
            JsonObject response = KrakenFuturesApi.getPublicData(String.format("/api/charts/v1/trade/%s/%s?from=%d&to=%d", currencyPair, interval, from, to), null, testNet).getAsJsonObject();
            CopyOnWriteArrayList<ChartData> chartDataList = new CopyOnWriteArrayList<>();
            for (JsonElement element : array(response, "candles")) {
                JsonObject candle = element.getAsJsonObject();
                double volume = candle.get("volume").getAsDouble();
                double close = candle.get("close").getAsDouble();
                // Volume is in contracts; the first volume argument is its value at the close.
                chartDataList.add(new ChartData(candle.get("time").getAsLong() / 1000, candle.get("high").getAsDouble(), candle.get("low").getAsDouble(),
                        candle.get("open").getAsDouble(), close, volume * close, volume));
            }
            // Sorted oldest first before the list is stored in the shared cache.
            chartDataList.sort(Comparator.comparing(ChartData::getDate));
            getChartDataAction().putChartDataTree(cache, chartDataList);
            return chartDataList;
        }
        return getChartDataAction().getChartDataListOrDefault(cache, new CopyOnWriteArrayList<>());
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> availableMarkets = new HashMap<>();
        // Maps each symbol to its margin currency, and skips tickers that have no base.
        for (Map.Entry<String, Ticker> entry : returnTicker().entrySet()) {
            if (entry.getValue().getBase() != null) {
                availableMarkets.put(entry.getKey(), entry.getValue().getBase());
            }
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return isCoinMargined() ? "PI_%c%b" : "PF_%c%b";
    }

    @Override
    public boolean usesNativePairSymbols() {
        // Pair keys are the exchange's own symbols, such as "PF_XBTUSD".
        return true;
    }

    @Override
    public String getDefaultFiatPair() {
        return isCoinMargined() ? "PI_XBTUSD" : "PF_XBTUSD";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

    @Override
    public void subscribe(String currencyPair, String event) {
        // Works only while a ticker socket is open, and adds this one product to it.
        KrakenFuturesApiWebSocketClientImpl impl = (KrakenFuturesApiWebSocketClientImpl) client;
        if (event.equalsIgnoreCase("ticker") && impl.getTickersListener() != null) {
            client.subTickerEvent(currencyPair, null, impl.getTickersListener().getWebSocket());
        }
    }

    /**
     * Example: 300 gives "5m". Any period not in intervalMap throws an Exception.
     */
    public static String getSupportedInterval(long period) throws Exception {
        String interval = intervalMap.get(period);
        if (interval == null) {
            throw new Exception(String.format("PT Kraken Futures does not support this period %s", period));
        }
        return interval;
    }

    /**
     * Perpetuals only (no lastTradingTime) that are tradeable: inverse ones for coin-margined,
     * flexible (multi-collateral, linear) ones otherwise.
     */
    public static boolean isSupportedPerpetual(JsonObject instrument, boolean coinMargined) {
        // A missing type or symbol becomes "", which fails both prefix tests.
        String instrumentType = string(instrument, "type").toLowerCase(Locale.ROOT);
        String symbol = string(instrument, "symbol").toLowerCase(Locale.ROOT);
        // A missing tradeable flag counts as tradeable, and a missing or null lastTradingTime
        // counts as perpetual.
        boolean tradeable = !instrument.has("tradeable") || instrument.get("tradeable").getAsBoolean();
        boolean perpetual = !instrument.has("lastTradingTime") || instrument.get("lastTradingTime").isJsonNull();
        if (!tradeable || !perpetual) {
            return false;
        }
        return coinMargined
                ? instrumentType.contains("inverse") && symbol.startsWith("pi_")
                : instrumentType.contains("flexible") && symbol.startsWith("pf_");
    }

    /**
     * The currency an instrument is margined and settled in: the base coin for inverse
     * contracts, the quote currency otherwise. E.g. "PI_XBTUSD" gives "BTC", "PF_ETHUSD" gives
     * "USD".
     */
    public static String marketCurrency(JsonObject instrument) {
        // Explicit quote and base fields take priority; the symbol is parsed only when the needed
        // field is missing or empty.
        boolean inverse = string(instrument, "type").toLowerCase(Locale.ROOT).contains("inverse");
        if (!inverse && !string(instrument, "quote").isEmpty()) {
            return krakenCurrency(string(instrument, "quote"));
        }
        if (inverse && !string(instrument, "base").isEmpty()) {
            return krakenCurrency(string(instrument, "base"));
        }
        // "pi_xbtusd" or "fi_xbtusd_240628": the pair is the part after the prefix, and its last
        // three letters are the quote currency.
        String[] parts = string(instrument, "symbol").split("_");
        String pair = parts.length > 1 ? parts[1] : parts[0];
        return krakenCurrency(inverse ? pair.substring(0, pair.length() - 3) : pair.substring(pair.length() - 3));
    }

    /**
     * Kraken's currency codes in common form, e.g. "xbt" gives "BTC" and "XDG" gives "DOGE".
     */
    public static String krakenCurrency(String currency) {
        // Any code other than XBT and XDG is returned upper-cased and otherwise unchanged.
        String code = currency.toUpperCase(Locale.ROOT);
        switch (code) {
            case "XBT":
                return "BTC";
            case "XDG":
                return "DOGE";
            default:
                return code;
        }
    }

    private static JsonArray array(JsonObject parent, String name) {
        // A missing or non-array field gives an empty array, so loops over it simply do not run.
        return parent.has(name) && parent.get(name).isJsonArray() ? parent.getAsJsonArray(name) : new JsonArray();
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static BigDecimal decimal(JsonObject object, String name) {
        // Returns ZERO for a missing field or a JSON null, unlike the websocket client's null, so
        // callers can do arithmetic without null checks.
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsBigDecimal() : ZERO;
    }

    static {
        intervalMap.put(60L, "1m");
        intervalMap.put(300L, "5m");
        intervalMap.put(900L, "15m");
        intervalMap.put(1800L, "30m");
        intervalMap.put(3600L, "1h");
        intervalMap.put(14400L, "4h");
        intervalMap.put(43200L, "12h");
        intervalMap.put(86400L, "1d");
        intervalMap.put(604800L, "1w");
    }
}
