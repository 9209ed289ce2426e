/*
 * Keeps shared order books and tickers current from the exchange's public WebSocket feed.
 * onDepthEvent and onAllMarketTickersEvent each build a subscribe message for the given product
 * ids, naming their own channel plus heartbeat, and open one socket through createNewWebSocket.
 * Each socket has a listener whose callback parses every text frame. Depth frames replace or patch
 * entries in the static PublicAPIClient.orderBookMap and then push the best bid and ask into
 * PublicAPIClient.tickers. Ticker frames merge into that same ticker map and roll the cached chart
 * candles forward, and both callbacks stamp a last-update time on heartbeats and applied data so
 * callers can judge how stale each stream is.
 */
package com.evmero.exchange.newstyle.coinbase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseOrderBookItemUpdate;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseOrderBookUpdate;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseTicker;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseWSOrderBook;

import java.io.Closeable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * Each stream is opened at most once: a non-null listener field means that stream is already
 * subscribed, and the reset methods clear the field so the next subscribe call opens a new socket.
 */
@Log4j2
public class CoinbaseApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    /**
     * Feed endpoint used for every socket opened by createNewWebSocket.
     */
    @Getter
    private String wssHost = "wss://ws-feed.pro.coinbase.com";
    @Getter
    private final OkHttpClient client;
    @Getter
    private final CoinbasePublicAPIClient coinbasePublicAPIClient;

    @Getter
    private CoinbaseApiWebSocketListener tickersListener;
    @Getter
    private CoinbaseApiWebSocketListener chartDataListener1;
    @Getter
    private CoinbaseApiWebSocketListener chartDataListener2;
    @Getter
    private CoinbaseApiWebSocketListener chartDataListener3;
    @Getter
    private CoinbaseApiWebSocketListener depthListener;

    /**
     * Local time of the last heartbeat or applied ticker frame; it is also set when the ticker
     * subscription starts, so a fresh subscription does not look stale at once.
     */
    @Getter
    @Setter
    private LocalDateTime lastTickerUpdate = null;
    /**
     * The chart timestamps are only written through their setters; nothing in this class updates
     * them.
     */
    @Getter
    @Setter
    private LocalDateTime lastChart1Update = null;
    @Getter
    @Setter
    private LocalDateTime lastChart2Update = null;
    @Getter
    @Setter
    private LocalDateTime lastChart3Update = null;
    /**
     * Local time of the last heartbeat, snapshot or l2update for a known product on the depth
     * socket.
     */
    @Getter
    private LocalDateTime lastDepthUpdate = null;
    
    /**
     * Parses raw frames into a JsonObject so the type can be checked before Jackson maps the
     * needed parts into typed objects.
     */
    @Getter
    private Gson gson = GsonHolder.gsonWithNulls();

    /**
     * Guards the read, merge and put on PublicAPIClient.tickers, which the depth and ticker
     * sockets both write from their own callbacks.
     */
    private final Object tickerLock = new Object();

    public CoinbaseApiWebSocketClientImpl(final OkHttpClient client, final CoinbasePublicAPIClient coinbasePublicAPIClient) {
        this.client = client;
        this.coinbasePublicAPIClient = coinbasePublicAPIClient;
    }


    /**
     * Opens no stream and returns null.
     */
    @Override
    public Closeable onCandlestickEvent1(final String stream) {
        return null;
    }

    /**
     * Subscribes once to the level2 and heartbeat channels for all symbols; step is not used. The
     * socket's Closeable is returned on the first call, and null when a depth listener already
     * exists.
     */
    @Override
    public Closeable onDepthEvent(final Set<String> symbols, final int step) {
        if (this.depthListener == null) {
            this.lastDepthUpdate = Util.getDateTime();
            JsonObject subscriptionObject = new JsonObject();
            subscriptionObject.addProperty("type", "subscribe");
            JsonArray channels = new JsonArray();
            JsonArray productIds = new JsonArray();
            for(String currencyPair : symbols) {
                productIds.add(currencyPair);
            }
            subscriptionObject.add("product_ids", productIds);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("name", "level2");
            channels.add(jsonObject);
            JsonObject jsonObject2 = new JsonObject();
            jsonObject2.addProperty("name", "heartbeat");
            channels.add(jsonObject2);
            subscriptionObject.add("channels", channels);

            // The listener is stored in the field before the socket opens, so a repeat call
            // already sees the stream as subscribed.
            return createNewWebSocket(subscriptionObject.toString(), this.depthListener = new CoinbaseApiWebSocketListener("depth", value -> {

                JsonObject message = gson.fromJson((String) value, JsonObject.class);
                // Frames without a type field are dropped.
                if (!message.has("type")) return;

                if (message.get("type").getAsString().equalsIgnoreCase("heartbeat")) {
                    this.lastDepthUpdate = Util.getDateTime();
                }
                else if (message.get("type").getAsString().equalsIgnoreCase("snapshot")) {
                    // A snapshot replaces the whole book for the product. Each level is tagged
                    // SELL or BUY so it matches the side names that l2update changes carry.
                    try {
                        String currencyPair = message.get("product_id").getAsString();
                        List<CoinbaseOrderBookItemUpdate> asks = Util.getMapper().readerFor(new TypeReference<List<CoinbaseOrderBookItemUpdate>>() {
                        }).readValue(message.get("asks").toString());
                        asks.forEach(e -> e.setType("SELL"));
                        List<CoinbaseOrderBookItemUpdate> bids = Util.getMapper().readerFor(new TypeReference<List<CoinbaseOrderBookItemUpdate>>() {
                        }).readValue(message.get("bids").toString());
                        bids.forEach(e -> e.setType("BUY"));
                        PublicAPIClient.orderBookMap.put(currencyPair, new CoinbaseWSOrderBook(currencyPair, null, asks, bids));
                        this.lastDepthUpdate = Util.getDateTime();
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }

                // Updates for a product are ignored until its snapshot has been stored, because
                // there is no book to patch yet.
                if (message.get("type").getAsString().equalsIgnoreCase("l2update")) {
                    final String currencyPair = message.get("product_id").getAsString();

                    Map<String, IOrderBook> depthMap = PublicAPIClient.orderBookMap;
                    Map<String, Ticker> tickerMap = PublicAPIClient.tickers;

                    if (!depthMap.containsKey(currencyPair)) {
                        return;
                    }

                    try {
                        CoinbaseOrderBookUpdate orderBookUpdate = Util.getMapper().readerFor(new TypeReference<CoinbaseOrderBookUpdate>() {
                        }).readValue(message.toString());
                        CoinbaseWSOrderBook orderBook = (CoinbaseWSOrderBook) depthMap.get(orderBookUpdate.getProduct_id());
                        // Edits are made on copies, and a new book object is put in the map
                        // afterwards, so a reader holding the old book never sees it half changed.
                        List<CoinbaseOrderBookItemUpdate> bids = new CopyOnWriteArrayList<>(orderBook.getBids());
                        List<CoinbaseOrderBookItemUpdate> asks = new CopyOnWriteArrayList<>(orderBook.getAsks());

                        // Each change sets the size at one price. Any existing level at exactly
                        // that price, compared as a double, is removed, and a new level is added
                        // only if the amount is above zero. For example, a BUY change at 100.5
                        // with amount 0 just deletes that bid, while amount 2 replaces it.
                        for (CoinbaseOrderBookItemUpdate orderBookItemUpdate : orderBookUpdate.getChanges()) {
                            if (orderBookItemUpdate.getType().equalsIgnoreCase("BUY")) {
                                CoinbaseOrderBookItemUpdate orderBookItem = bids.stream()
                                        .filter(e -> e.getPrice().doubleValue() == orderBookItemUpdate.getPrice().doubleValue())
                                        .findFirst().orElse(null);
                                boolean addUpdate = orderBookItemUpdate.getAmount().doubleValue() > 0;
                                if (orderBookItem != null) {
                                    bids.remove(orderBookItem);
                                }
                                if (addUpdate) {
                                    CoinbaseOrderBookItemUpdate newOrderBookItem = new CoinbaseOrderBookItemUpdate();
                                    newOrderBookItem.setAmount(orderBookItemUpdate.getAmount());
                                    newOrderBookItem.setPrice(orderBookItemUpdate.getPrice());
                                    bids.add(newOrderBookItem);
                                }
                            } else if (orderBookItemUpdate.getType().equalsIgnoreCase("SELL")) {
                                // Asks follow the same remove-then-maybe-add rule as bids.
                                CoinbaseOrderBookItemUpdate orderBookItem = asks.stream()
                                        .filter(e -> e.getPrice().doubleValue() == orderBookItemUpdate.getPrice().doubleValue())
                                        .findFirst().orElse(null);
                                boolean addUpdate = orderBookItemUpdate.getAmount().doubleValue() > 0;
                                if (orderBookItem != null) {
                                    asks.remove(orderBookItem);
                                }
                                if (addUpdate) {
                                    CoinbaseOrderBookItemUpdate newOrderBookItem = new CoinbaseOrderBookItemUpdate();
                                    newOrderBookItem.setAmount(orderBookItemUpdate.getAmount());
                                    newOrderBookItem.setPrice(orderBookItemUpdate.getPrice());
                                    asks.add(newOrderBookItem);
                                }
                            }
                        }
                        // Best prices come first: bids run from highest to lowest and asks from
                        // lowest to highest. Each side is then cut to 100 levels, so deeper levels
                        // are dropped until a later change adds them again.
                        bids.sort(Comparator.comparing(CoinbaseOrderBookItemUpdate::getPrice, Comparator.reverseOrder()));
                        asks.sort(Comparator.comparing(CoinbaseOrderBookItemUpdate::getPrice));

                        bids = bids.stream().limit(100).collect(Collectors.toList());
                        asks = asks.stream().limit(100).collect(Collectors.toList());
                        // The new book keeps the time of the book it replaces.
                        depthMap.put(orderBookUpdate.getProduct_id(), new CoinbaseWSOrderBook(orderBook.getProduct_id(), orderBook.getTime(), asks, bids));

                        // Changes the stored ticker in place: the highest bid comes from bids[0],
                        // and both the lowest ask and the last price come from asks[0]. If no
                        // ticker exists for the product, the catch below is reached after the book
                        // has already been stored.
                        synchronized (tickerLock) {
                            Ticker ticker = tickerMap.get(orderBookUpdate.getProduct_id());
                            if (bids.size() > 0) {
                                ticker.setHighestBid(bids.get(0).getPrice());
                            }
                            if (asks.size() > 0) {
                                ticker.setLowestAsk(asks.get(0).getPrice());
                                ticker.setLast(asks.get(0).getPrice());
                            }
                            tickerMap.put(orderBookUpdate.getProduct_id(), ticker);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    PublicAPIClient.orderBookMap = depthMap;
                    // The depth timestamp advances after every l2update for a known product, even
                    // when parsing that update failed.
                    this.lastDepthUpdate = Util.getDateTime();
                }
            }));
        }
        return null;
    }

    /**
     * Subscribes once to the ticker and heartbeat channels, and returns the same way as
     * onDepthEvent.
     */
    @Override
    public Closeable onAllMarketTickersEvent(final Set<String> allTickers) {
        if (this.tickersListener == null) {
            this.lastTickerUpdate = Util.getDateTime();
            JsonObject subscriptionObject = new JsonObject();
            subscriptionObject.addProperty("type", "subscribe");
            JsonArray channels = new JsonArray();
            JsonArray productIds = new JsonArray();
            for(String currencyPair : allTickers) {
                productIds.add(currencyPair);
            }
            subscriptionObject.add("product_ids", productIds);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("name", "ticker");
            channels.add(jsonObject);
            JsonObject jsonObject2 = new JsonObject();
            jsonObject2.addProperty("name", "heartbeat");
            channels.add(jsonObject2);
            subscriptionObject.add("channels", channels);

            return createNewWebSocket(subscriptionObject.toString(), this.tickersListener = new CoinbaseApiWebSocketListener("ticker", value -> {

                JsonObject message = gson.fromJson((String) value, JsonObject.class);
                if (!message.has("type")) return;

                if (message.get("type").getAsString().equalsIgnoreCase("heartbeat")) {
                    this.lastTickerUpdate = Util.getDateTime();
                }
                else if (message.get("type").getAsString().equalsIgnoreCase("ticker")) {
                    try {
                        CoinbaseTicker coinbaseTicker = Util.getMapper().readerFor(CoinbaseTicker.class)
                                .readValue(message.toString());
                        // Frames with no price, a zero price or no time are skipped and leave
                        // lastTickerUpdate unchanged.
                        if (coinbaseTicker.getPrice() == null || coinbaseTicker.getPrice().doubleValue() == 0D || coinbaseTicker.getTime() == null) {
                            // ignore
                        } else {
                            BigDecimal perc = BigDecimal.ZERO;
                            if (coinbaseTicker.getOpen_24h().doubleValue() > 0D) {
                                perc = coinbaseTicker.getPrice().divide(coinbaseTicker.getOpen_24h(), Util.getMc());
                            }

                            // Quote volume is derived as the 24h base volume times the current
                            // price; for example, 10 units at 2000 gives 20000.
                            Ticker ticker = new Ticker(coinbaseTicker.getProduct_id(), coinbaseTicker.getPrice(), coinbaseTicker.getBest_ask(), coinbaseTicker.getBest_bid(), BigDecimal.ZERO,
                                                       coinbaseTicker.getVolume_24h().multiply(coinbaseTicker.getPrice()), coinbaseTicker.getVolume_24h(), BigDecimal.ZERO, BigDecimal.ZERO );
                            synchronized (tickerLock) {
                                PublicAPIClient.tickers.put(coinbaseTicker.getProduct_id(), combineTickerCoinbaseWS(PublicAPIClient.tickers.get(coinbaseTicker.getProduct_id()), ticker));
                            }

                            // The trade time is turned into epoch seconds in UTC so it can be
                            // compared with candle dates, and last_size is passed on as the traded
                            // amount.
                            LocalDateTime time = Util.getLocalDateTime(coinbaseTicker.getTime());
                            updateCharDataCacheWithWebSocketTicker(ticker, time.toEpochSecond(ZoneOffset.UTC), coinbaseTicker.getLast_size());

                            this.lastTickerUpdate = Util.getDateTime();
                        }
                    }catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
            }));
        }
        return null;
    }

    /**
     * Builds a fresh ticker. Ask, bid, percent change, minimum trade size and both precisions are
     * kept from the stored ticker, or are zero when there is none, while the last price and both
     * volumes come from the WebSocket ticker. Within this class, best bid and ask therefore change
     * only through the depth stream.
     */
    private Ticker combineTickerCoinbaseWS(final Ticker currentTicker, final Ticker tickerWS) {
        BigDecimal ask = currentTicker != null ? currentTicker.getLowestAsk() : BigDecimal.ZERO;
        BigDecimal bid = currentTicker != null ? currentTicker.getHighestBid() : BigDecimal.ZERO;
        BigDecimal minTradeSize = currentTicker != null ? currentTicker.getMinTradeSizeBase() : BigDecimal.ZERO;
        int pricePrecision = currentTicker != null ? currentTicker.getPricePrecision() : 0;
        int amountPrecision = currentTicker != null ? currentTicker.getAmountPrecision() : 0;
        BigDecimal priceChangePercentage = currentTicker != null ? currentTicker.getPercentChange() : BigDecimal.ZERO;
        BigDecimal quoteVolume = BigDecimal.ZERO;
        BigDecimal baseVolume = BigDecimal.ZERO;
        BigDecimal lastPrice = BigDecimal.ZERO;

        if (tickerWS != null) {
            quoteVolume = tickerWS.getQuoteVolume();
            baseVolume = tickerWS.getBaseVolume();
            lastPrice = tickerWS.getLast();
        }

        MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
        Ticker newTicker = new Ticker(lastPrice, ask, bid, priceChangePercentage, baseVolume, quoteVolume, BigDecimal.ZERO );
        newTicker.setMinTradeSizeBase(minTradeSize);
        newTicker.setPricePrecision(pricePrecision);
        newTicker.setAmountPrecision(amountPrecision);
        return newTicker;
    }

    /**
     * Opens the socket and sends the subscribe message at once; OkHttp queues the message until
     * the handshake completes.
     */
    private Closeable createNewWebSocket(final String jsonSubscribeData, final CoinbaseApiWebSocketListener<?> listener) {
        Request request = new Request.Builder().url(wssHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);

        webSocket.send(jsonSubscribeData);
        
        // On close, the listener's onClosing runs first so its closing flag is set, then the
        // socket closes with code 1000 (normal closure) and onClosed is called directly.
        return () -> {
            listener.onClosing(webSocket, 1000, null);
            webSocket.close(1000, null);
            listener.onClosed(webSocket, 1000, null);
        };
    }

    /**
     * Additionally update the ChartDataAction
     */
    private void updateCharDataCacheWithWebSocketTicker(final Ticker ticker, final long time, final BigDecimal amount) {
        // fetch stored charts
        for(ChartDataCache cache : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
            // Only caches for the ticker's currency pair are touched.
            if (!cache.currencyPair.equals(ticker.getCurrencyPair())) continue;
            try {

                List<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(cache);
                // Empty caches are skipped, because a new candle is always derived from the date
                // of the last existing one.
                if (chartDataList.size() == 0) continue;

                ChartData chartData = chartDataList.get(chartDataList.size() - 1);

                // A trade up to and including the end of the last candle, at date + period,
                // updates that candle in place. With date 1000 and period 60, times up to 1060 go
                // into it.
                if (time < chartData.getDate() + cache.period + 1) {

                    if (ticker.getLast().doubleValue() < chartData.getLow()) {
                        chartData.setLow(ticker.getLast().doubleValue());
                    }
                    if (ticker.getLast().doubleValue() > chartData.getHigh()) {
                        chartData.setHigh(ticker.getLast().doubleValue());
                    }
                    chartData.setClose(ticker.getLast().doubleValue());
                    // quoteVolume is increased by the traded amount, and volume by price times
                    // amount.
                    chartData.setQuoteVolume(chartData.getQuoteVolume() + amount.doubleValue());
                    chartData.setVolume(chartData.getVolume() + ticker.getLast().multiply(amount).doubleValue());

                } else {
                    // create new chart item as this one is out of date
                    long nextDate = chartData.getDate() + cache.getPeriod();
                    // Steps forward in whole periods until the trade falls in the candle starting
                    // at nextDate, leaving any skipped periods unfilled. With date 1000, period 60
                    // and time 1200, nextDate goes 1060, 1120, 1180.
                    while (time > nextDate + cache.getPeriod()) {
                        nextDate += cache.getPeriod();
                    }
                    // Every price field of the new candle starts at the trade price, with this
                    // trade's amount as its only volume.
                    ChartData newChartData = new ChartData(nextDate, ticker.getLast().doubleValue(), ticker.getLast().doubleValue(),
                                                           ticker.getLast().doubleValue(), ticker.getLast().doubleValue(), amount.doubleValue(),
                                                           ticker.getLast().multiply(amount).doubleValue(), "-");
                    // The new candle is handed to the chart data action together with the cache's
                    // pair and period.
                    PublicAPIClient.getChartDataAction().action(cache.getCurrencyPair(), cache.getPeriod(), newChartData);
                }
            }catch (Exception e) {
                // An error in one cache is reported, and the loop moves on to the next cache.
                ResultAnalyzer.analyzeKucoinResult("ChartData error " + e.getMessage());
            }
        }
    }

    /**
     * Only forgets the listener so the next subscribe opens a new socket; the old socket is not
     * closed here.
     */
    public void resetTickerListener() {
        this.tickersListener = null;
    }

    public void resetDepthListener() {
        this.depthListener = null;
    }

    /**
     * Clears all three chart listeners at once; no sockets are closed.
     */
    public void resetChartDataListener() {
        this.chartDataListener1 = null;
        this.chartDataListener2 = null;
        this.chartDataListener3 = null;
    }

    /**
     * Only logs. Open sockets stay open until the Closeable returned by a subscribe call is
     * closed.
     */
    @Override
    public void close() {
        log.info("Close was called");
    }
}
