/*
 * Keeps Binance WebSocket streams for order-book depth and tickers, and writes what they carry
 * into the shared static maps PublicAPIClient.orderBookMapNew and PublicAPIClient.tickers. Depth
 * events are buffered per symbol until a book entry for that symbol exists. They are then
 * replayed, checked for sequence continuity and merged into a book of at most 100 levels per side,
 * and the best bid and ask can be copied onto the symbol's ticker. Ticker streams are chosen by
 * whether the WebSocket base URL names a futures host and whether separate public and market
 * stream URLs are set; each incoming message is routed by its text to a mark-price, 24-hour,
 * book-ticker or mini-ticker handler. Subscribe frames are JSON SUBSCRIBE/UNSUBSCRIBE messages,
 * and tickerSubscriptions stops a symbol from being resubscribed within 60 seconds of its last
 * subscription or data. The timestamps kept here feed the liveness checks near the end.
 */
package com.evmero.exchange.oldstyle.binance;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.BinanceWSConnectionData;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.DepthHolder;
import com.evmero.data.dto.generic.DepthStream;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TickerDataStream;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.oldstyle.binance.dto.BinanceMarkPrice;
import com.evmero.exchange.oldstyle.binance.dto.BinanceMarkPriceDataStream;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates a getter for every field, so the listener references, timestamps and maps below
 * can be read from outside, and the maps are handed out as the live instances.
 */
@Getter
@Log4j2
public class BinanceApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {
    /**
     * Used only in the depth handler, to look at control replies before the full Jackson parse.
     */
    private static final Gson gson = GsonHolder.gsonWithNulls();

    /**
     * One OkHttp client is shared by every socket this class opens.
     */
    private final OkHttpClient client;
    /**
     * Listener of the single combined ticker connection, also used for the spot connection named
     * "Ticker"; the two fields below are used instead when public and market stream URLs differ.
     */
    private volatile BinanceApiWebSocketListener tickersListener;
    private volatile BinanceApiWebSocketListener futuresPublicTickersListener;
    private volatile BinanceApiWebSocketListener futuresMarketTickersListener;
    /**
     * Set by onDepthEvent and cleared by resetDepthListener; nothing else reads it here apart from
     * the generated getter.
     */
    private BinanceApiWebSocketListener depthListener;
    /**
     * Set by updateTickerTimestamp for futures data or for the connection named "Ticker"; null
     * counts as stale in isTickerConnectionStale.
     */
    @Setter
    private volatile LocalDateTime lastTickerUpdate = null;
    @Setter
    private LocalDateTime lastDepthUpdate = null;
    /**
     * Refreshed whenever the depth socket gets a reply that has an id but no stream, which is the
     * reply to the LIST_SUBSCRIPTIONS frame sent by ping.
     */
    private LocalDateTime lastDepthPingUpdate = null;
    /**
     * Spot ticker connections keyed by connection name, for every spot connection except the one
     * named "Ticker".
     */
    private final Map<String, BinanceApiWebSocketListener> spotTickerListeners = new ConcurrentHashMap<>();
    private final Map<String, LocalDateTime> spotTickerUpdates = new ConcurrentHashMap<>();
    /**
     * Last data time per futures ticker connection name; isTickerConnectionStale reads the
     * "Ticker-Public" and "Ticker-Market" entries.
     */
    private final Map<String, LocalDateTime> futuresTickerUpdates = new ConcurrentHashMap<>();

    /**
     * Per-symbol buffer of depth events that arrived before the symbol had a book entry, trimmed
     * to its newest 100 events; it is a plain HashMap touched from the depth listener callback.
     */
    private Map<String, List<DepthHolder>> storedDepthMessages = new HashMap<>();
    /**
     * Ids of subscribe requests the server acknowledged with a null result.
     */
    private List<Integer> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Symbol to a seconds value from Util.getDateTimeSeconds, written both when a subscribe is
     * sent and when ticker data for the symbol arrives; the subscribe methods skip any symbol
     * whose value is 60 seconds old or less.
     */
    private final Map<String, Long> tickerSubscriptions = new ConcurrentHashMap<>();
    /**
     * Supplies every base URL; a base URL containing "fstream" or "dstream" switches the code to
     * its futures rules.
     */
    private BinanceInterface binanceInterface;

    public BinanceApiWebSocketClientImpl(OkHttpClient client, BinanceInterface binanceInterface) {
        this.client = client;
        this.binanceInterface = binanceInterface;
    }

    @Override
    public BinanceWSConnectionData onOpenCandlestickConnection() {
        // The connection gets a random 8-letter name and a reference to this client.
        BinanceWSConnectionData wsConnectionData = new BinanceWSConnectionData();
        wsConnectionData.createWSConnection(RandomStringUtils.randomAlphabetic(8), this);
        return wsConnectionData;
    }

    @Override
    public Closeable onDepthEvent(Set<String> symbols, int step) {
        // Stamped at open so staleness counts from the moment the stream starts, not from its
        // first message.
        lastDepthUpdate = Util.getDateTime();
        String stream = "";
        // Builds the combined stream path, e.g. {"BTCUSDT","ETHUSDT"} gives
        // "btcusdt@depth/ethusdt@depth/" and the trailing slash is then removed; an empty set
        // gives an empty path.
        for (String symbol : symbols) {
            stream = String.format("%s%s@depth/", stream, symbol.toLowerCase(Locale.ROOT));
        }
        stream = StringUtils.removeEnd(stream, "/");
        // Depth always goes to the PUBLIC route, which falls back to the public stream base URL.
        return createNewStreamWebSocket(stream, depthListener = new BinanceApiWebSocketListener("Depth", value -> {
            try {
                String message = (String) value;
                JsonObject jobj = gson.fromJson(message, JsonObject.class);
                // A subscribe acknowledgement carries "result": null; its id is recorded and
                // nothing else is done with the message.
                if (jobj.has("result") && jobj.get("result").isJsonNull()) {
                    subscriptions.add(jobj.get("id").getAsInt());
                    return;
                }
                // Replies that have an id and no stream field are taken as answers to ping and
                // only refresh the heartbeat time.
                if (jobj.has("id") && !jobj.has("stream")) {
                    lastDepthPingUpdate = Util.getDateTime(); // it's a ping
                    return;
                }
                DepthStream depthStream = Util.getMapper().readerFor(Util.getBinanceDepthStreamType())
                        .readValue(message);
                DepthHolder depthHolder = depthStream.getDepthHolder();

                List<OrderBookItem> bids = depthHolder.getBids();
                List<OrderBookItem> asks = depthHolder.getAsks();

                // Shared static book map; while it has no entry for the symbol, events are
                // buffered below instead of applied.
                Map<String, OrderBookItemHolder> depthMap = PublicAPIClient.orderBookMapNew;

                OrderBookItemHolder orderBookItemHolder = depthMap.get(depthHolder.getSymbol());
                // Symbols not listed in BinanceWS.getDepthSymbols are dropped before buffering, so
                // their events are neither buffered nor applied.
                if (!BinanceWS.getDepthSymbols().contains(depthHolder.getSymbol())) {
                    return;
                }

                long lastUpdateId = 0;
                long eventLastUpdateId = 0;

                boolean firstEvent = false;

                // A fresh list is created when none is buffered, but it is put into the map only
                // on the buffering path below.
                List<DepthHolder> storedDepthMessageList = storedDepthMessages.getOrDefault(depthHolder.getSymbol(), new CopyOnWriteArrayList<>());

                if (orderBookItemHolder == null) {
                    storedDepthMessageList.add(depthHolder);
                    // Keeps only the newest 100 events: with 103 buffered, subList(0, 3) is
                    // cleared.
                    if (storedDepthMessageList.size() > 100) {
                        storedDepthMessageList.subList(0, storedDepthMessageList.size() - 100).clear();
                    }
                    storedDepthMessages.put(depthHolder.getSymbol(), storedDepthMessageList);
                    return;
                }
                // With a snapshot present, buffered events are replayed first. Futures streams
                // skip events ending before the snapshot id. Spot skips events ending at or
                // before the id.
                if (storedDepthMessageList.size() > 0) {
                    // Snapshot id against which each buffered event is tested.
                    lastUpdateId = orderBookItemHolder.getLastUpdateId();
                    int bidIndex = 0;
                    int askIndex = 0;

                    for (DepthHolder storedDepthHolder : storedDepthMessageList) {
                        // Futures hosts are detected by the base URL text, the same test used at
                        // every other futures check in this class.
                        if (binanceInterface.getWSBaseUrl().contains("fstream") || binanceInterface.getWSBaseUrl().contains("dstream")) {
                            if(storedDepthHolder.getLastUpdateId() < lastUpdateId) {
                                continue;
                            }
                        }else {
                            if (storedDepthHolder.getLastUpdateId() <= lastUpdateId) {
                                continue;
                            }
                        }
                        // After the loop this holds the final update id of the last kept
                        // buffered event.
                        eventLastUpdateId = storedDepthHolder.getLastUpdateId();
                        // Kept buffered events' levels are inserted ahead of the live event's in
                        // arrival order, so the live event's levels come last and win on an equal price.
                        bids.addAll(bidIndex, storedDepthHolder.getBids());
                        bidIndex += storedDepthHolder.getBids().size();
                        asks.addAll(askIndex, storedDepthHolder.getAsks());
                        askIndex += storedDepthHolder.getAsks().size();
                        firstEvent = true;
                    }
                    // The list is the same object held in storedDepthMessages, so clearing it also
                    // empties the stored buffer for the symbol.
                    storedDepthMessageList.clear();
                }
                // Without a kept buffered event both ids fall back to the snapshot id. With a
                // snapshot at 500 and no buffer, both are 500.
                lastUpdateId = eventLastUpdateId == 0 ? orderBookItemHolder.getLastUpdateId() : eventLastUpdateId;
                eventLastUpdateId = eventLastUpdateId == 0 ? orderBookItemHolder.getLastUpdateId() : eventLastUpdateId;

                // Futures continuity: the live event's pu must equal the previous final id. With a
                // snapshot at 500 and no buffer, pu=500 is applied and pu=498 drops the book.
                if (binanceInterface.getWSBaseUrl().contains("fstream") || binanceInterface.getWSBaseUrl().contains("dstream")) {
                    boolean firstEventIsGood = depthHolder.getLastUpdateId() > lastUpdateId;
                    // firstEvent is set only when a buffered event was merged. In that case a
                    // live event ending at or before the id is not applied.
                    if (firstEvent && !firstEventIsGood) {
                        // Discard all event u ≤ lastUpdateId
                        return;
                    }
                    // On a gap the book, the depth-symbol entry and the buffer are all removed;
                    // with the symbol gone from getDepthSymbols, later events for it return at the
                    // symbol check until it is added again.
                    if (depthHolder.getPu() != eventLastUpdateId) {
                        PublicAPIClient.orderBookMapNew.remove(depthHolder.getSymbol());
                        BinanceWS.getDepthSymbols().remove(depthHolder.getSymbol());
                        storedDepthMessages.remove(depthHolder.getSymbol());
                        return;
                    }
                }else {
                    // Spot range check: with lastUpdateId 500 the event must satisfy U ≤ 501 ≤ u,
                    // e.g. U=495 and u=505.
                    boolean firstEventIsGood = depthHolder.getFirstUpdateId() <= lastUpdateId + 1 && depthHolder.getLastUpdateId() >= lastUpdateId + 1;
                    if (firstEvent && !firstEventIsGood) {
                        // Discard all event u ≤ lastUpdateId + 1
                        return;
                    }
                    // Each applied spot event must also start exactly one past lastUpdateId; with
                    // 500, U must be 501, or the book, the symbol and its buffer are dropped as on
                    // the futures side.
                    if (depthHolder.getFirstUpdateId() != lastUpdateId + 1) {
                        PublicAPIClient.orderBookMapNew.remove(depthHolder.getSymbol());
                        BinanceWS.getDepthSymbols().remove(depthHolder.getSymbol());
                        storedDepthMessages.remove(depthHolder.getSymbol());
                        return;
                    }
                }

                // The event's final id becomes the id stored with the new book below.
                eventLastUpdateId = depthHolder.getLastUpdateId();

                // The stored holder's list is copied and left untouched; a new holder replaces the
                // old one only at the end.
                List<OrderBookItem> buys = new CopyOnWriteArrayList<>(orderBookItemHolder.getBuys());
                // Levels are keyed by double price, so BigDecimals such as 100.0 and 100.00, which
                // BigDecimal.equals treats as different, land on the same level.
                Map<Double, OrderBookItem> buysMap = new HashMap<>();

                buys.forEach(e -> buysMap.put(e.getRate().doubleValue(), e));

                // Each update replaces the level at its price, and a quantity of 0 only removes
                // it: level 100 with quantity 2 updated to 0 is removed, and updated to 3 it is
                // replaced. buysMap is refreshed, so a later update at the same price in this
                // batch finds the new item.
                for (OrderBookItem orderBookItemUpdate : bids) {
                    OrderBookItem orderBookItem = buysMap.get(orderBookItemUpdate.getRate().doubleValue());
                    boolean addUpdate = orderBookItemUpdate.getQuantity().doubleValue() > 0;
                    if (orderBookItem != null) {
                        buys.remove(orderBookItem);
                    }
                    if (addUpdate) {
                        OrderBookItem newOrderBookItem = new OrderBookItem(orderBookItemUpdate.getRate(), orderBookItemUpdate.getQuantity());
                        buys.add(newOrderBookItem);
                        buysMap.put(newOrderBookItem.getRate().doubleValue(), newOrderBookItem);
                    }
                }

                // Same replace-or-remove rule as for bids, applied to the asks.
                List<OrderBookItem> sells = new CopyOnWriteArrayList<>(orderBookItemHolder.getSells());
                Map<Double, OrderBookItem> sellsMap = new HashMap<>();

                sells.forEach(e -> sellsMap.put(e.getRate().doubleValue(), e));

                for (OrderBookItem orderBookItemUpdate : asks) {
                    OrderBookItem orderBookItem = sellsMap.get(orderBookItemUpdate.getRate().doubleValue());
                    boolean addUpdate = orderBookItemUpdate.getQuantity().doubleValue() > 0;
                    if (orderBookItem != null) {
                        sells.remove(orderBookItem);
                    }
                    if (addUpdate) {
                        OrderBookItem newOrderBookItem = new OrderBookItem(orderBookItemUpdate.getRate(), orderBookItemUpdate.getQuantity());
                        sells.add(newOrderBookItem);
                        sellsMap.put(newOrderBookItem.getRate().doubleValue(), newOrderBookItem);
                    }
                }

                // Bids are sorted high to low and asks low to high, so index 0 on each side is the
                // best price.
                buys.sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
                sells.sort(Comparator.comparing(OrderBookItem::getRate));

                // Only the best 100 levels per side are kept; the result is an ordinary list from
                // the collector.
                buys = buys.stream().limit(100).collect(Collectors.toList());
                sells = sells.stream().limit(100).collect(Collectors.toList());

                // The ticker is read from the shared map and may be null, in which case the book
                // is still stored but no spread is computed.
                Ticker ticker = PublicAPIClient.tickers.get(depthHolder.getSymbol());

                BigDecimal highestBid = BigDecimal.ZERO;
                BigDecimal lowestAsk = BigDecimal.ZERO;
                BigDecimal bidSpread = BigDecimal.ZERO;
                BigDecimal askSpread = BigDecimal.ZERO;

                if (buys.size() > 0 && ticker != null) {
                    highestBid = buys.get(0).getRate();
                    // Spread in percent of last over bid: last 101 and bid 100 give (1.01 - 1) ×
                    // 100 = 1.
                    bidSpread = ticker.getLast().divide(highestBid, Util.getMc()).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));
                }

                if (sells.size() > 0 && ticker != null) {
                    lowestAsk = sells.get(0).getRate();
                    askSpread = ticker.getLast().divide(lowestAsk, Util.getMc()).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));
                }

                // Both spreads must be nonzero, which also means the ticker is non-null and both
                // sides have levels, and at least one must be under 2%. With last 100, bid 99 and
                // ask 101, bidSpread ≈ 1.01 and askSpread ≈ -0.99, so both prices are written onto
                // the ticker.
                if (bidSpread.abs().doubleValue() > 0 && askSpread.abs().doubleValue() > 0
                        && (bidSpread.abs().doubleValue() < 2 || askSpread.abs().doubleValue() < 2)) {
                    ticker.setLowestAsk(lowestAsk);
                    ticker.setHighestBid(highestBid);
                }

                if (ticker != null) {
                    // The same ticker object, changed in place, is put back under its symbol.
                    PublicAPIClient.tickers.put(depthHolder.getSymbol(), ticker);
                }
                depthMap.put(depthHolder.getSymbol(), new OrderBookItemHolder(eventLastUpdateId, buys, sells));
                // Refreshed only when an event is fully applied; buffered, dropped and failed
                // events leave it unchanged.
                lastDepthUpdate = Util.getDateTime();
            } catch (Exception e) {
                // Any parse or processing error is logged and that event is lost; the stored book
                // stays as it was unless the error came after it was replaced.
                log.error("Depth Data error", e);
            }
        }), BinanceWebSocketRoute.PUBLIC);
    }

    @Override
    public void subDepthEvent(String symbol, int id, WebSocket webSocket) {
        JsonObject subscribeEvent = new JsonObject();
        JsonArray params = new JsonArray();
        params.add(symbol.toLowerCase(Locale.ROOT) + "@depth");
        subscribeEvent.addProperty("method", "SUBSCRIBE");
        subscribeEvent.addProperty("id", id);
        subscribeEvent.add("params", params);
        webSocket.send(subscribeEvent.toString());
    }

    @Override
    public void unsubDepthEvent(String symbol, int id, WebSocket webSocket) {
        JsonObject subscribeEvent = new JsonObject();
        JsonArray params = new JsonArray();
        params.add(symbol.toLowerCase(Locale.ROOT) + "@depth");
        subscribeEvent.addProperty("method", "UNSUBSCRIBE");
        subscribeEvent.addProperty("id", id);
        subscribeEvent.add("params", params);
        webSocket.send(subscribeEvent.toString());
        // The buffer is removed under the symbol string as passed in, which matches only if it is
        // spelled exactly like the symbol in the buffered events.
        storedDepthMessages.remove(symbol);
    }

    @Override
    public void subKlineEvent(String stream, int id, WebSocket webSocket) {
        JsonObject subscribeEvent = new JsonObject();
        JsonArray params = new JsonArray();
        params.add(stream);
        subscribeEvent.addProperty("method", "SUBSCRIBE");
        subscribeEvent.addProperty("id", id);
        subscribeEvent.add("params", params);
        webSocket.send(subscribeEvent.toString());
    }

    @Override
    public void ping(String name, WebSocket webSocket) {
        // RandomUtils.nextInt() returns 0 up to Integer.MAX_VALUE - 1, so adding 1 gives a nonzero
        // id without overflow.
        int id = RandomUtils.nextInt() + 1;
        JsonObject pingObject = new JsonObject();
        pingObject.addProperty("method", "LIST_SUBSCRIPTIONS");
        pingObject.addProperty("id", id);

        webSocket.send(pingObject.toString());
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // Returns null when the needed ticker listeners already exist; callers get null both for
        // this case and for a failed open.
        if (hasTickerListener()) {
            return null;
        }

        boolean futures = binanceInterface.getWSBaseUrl().contains("fstream") || binanceInterface.getWSBaseUrl().contains("dstream");
        if (!futures) {
            // Spot opens a socket with no streams parameter under the name "Ticker", so it carries
            // nothing until symbols are subscribed with subTickerEvent or subTickerEvents.
            return tickerStream(null, allTickers, false, "Ticker", BinanceWebSocketRoute.DEFAULT);
        }

        if (hasSeparateFuturesStreamRoutes()) {
            // With split routes, book tickers go to the public URL and mini tickers plus mark
            // prices to the market URL, each on its own socket.
            Closeable publicTickerSession = tickerStream("!bookTicker", allTickers, true, "Ticker-Public", BinanceWebSocketRoute.PUBLIC);
            Closeable marketTickerSession = tickerStream("!miniTicker@arr/!markPrice@arr@1s", allTickers, true, "Ticker-Market", BinanceWebSocketRoute.MARKET);
            // If either socket fails to open, both are closed and all ticker state is reset,
            // including spot listeners and subscription times.
            if (publicTickerSession == null || marketTickerSession == null) {
                closeQuietly(publicTickerSession);
                closeQuietly(marketTickerSession);
                resetTickerListener();
                return null;
            }

            // The returned Closeable closes the market session even when closing the public one
            // throws.
            return () -> {
                try {
                    publicTickerSession.close();
                } finally {
                    marketTickerSession.close();
                }
            };
        }

        // One futures socket carries all three streams:
        // "!bookTicker/!miniTicker@arr/!markPrice@arr@1s" once the trailing slash is removed.
        StringBuilder channel = new StringBuilder();
        channel.append("!bookTicker/");
        channel.append("!miniTicker@arr/");
        channel.append("!markPrice@arr@1s/");
        channel = new StringBuilder(StringUtils.removeEnd(channel.toString(), "/"));
        return tickerStream(channel.toString(), allTickers, true, "Ticker", BinanceWebSocketRoute.DEFAULT);
    }

    /**
     * Opens at most one spot ticker connection per name and returns null when the name is already
     * registered.
     */
    public Closeable openSpotTickerStream(String connectionName) {
        if (spotTickerListeners.containsKey(connectionName)) {
            return null;
        }

        // The time is set before opening so a connection that never sends data still ages from its
        // start.
        spotTickerUpdates.put(connectionName, Util.getDateTime());
        Closeable session = tickerStream(null, new HashSet<>(), false, connectionName, BinanceWebSocketRoute.DEFAULT);
        // A failed open removes the listener and timestamp registered for this name, so a later
        // call can try again.
        if (session == null) {
            resetSpotTickerListener(connectionName);
        }
        return session;
    }

    public BinanceApiWebSocketListener getSpotTickerListener(String connectionName) {
        return spotTickerListeners.get(connectionName);
    }

    public LocalDateTime getSpotTickerUpdate(String connectionName) {
        return spotTickerUpdates.get(connectionName);
    }

    /**
     * Builds a listener that sorts each message by its text, registers that listener in the field
     * that matches the connection name, then opens the socket.
     */
    private Closeable tickerStream(String channel, Set<String> allTickers, boolean futures, String connectionName, BinanceWebSocketRoute route) {
        BinanceApiWebSocketListener listener = new BinanceApiWebSocketListener(connectionName, value -> {
            String message = (String) value;
            // In testing mode the first 300 characters of a message are logged, rate-limited
            // through LogUtil.cachedDelay under the key "testDelay".
            if (PublicAPIClient.testing && LogUtil.cachedDelay("testDelay", 5)) {
                log.info(((String) value).substring(0, Math.min(300, ((String) value).length())));
            }

            // Short field names are rewritten in the raw text before parsing; the replacement runs
            // over the whole message, keys and values alike.
            message = message.replace("\"l\"", "\"low\"");
            message = message.replace("\"A\"", "\"AskAmount\"");
            message = message.replace("\"B\"", "\"BidAmount\"");

            // Mark-price arrays apply only to futures and only to tickers that already exist,
            // setting mark price and funding rate; a parse IOException falls through to the
            // handlers below.
            if (futures && message.contains("markPriceUpdate")) {
                try {
                    BinanceMarkPriceDataStream markPriceDataStream = Util.getMapper().readerFor(Util.getBinanceMarkPriceDataStreamType())
                            .readValue(message);
                    if (markPriceDataStream.getData() == null) {
                        return;
                    }

                    int updated = 0;
                    for (BinanceMarkPrice markPrice : markPriceDataStream.getData()) {
                        Ticker ticker = PublicAPIClient.tickers.get(markPrice.getS());
                        if (ticker == null) {
                            continue;
                        }
                        ticker.setMarkPrice(markPrice.getP());
                        ticker.setFundingRate(markPrice.getR());
                        PublicAPIClient.tickers.put(markPrice.getS(), ticker);
                        updated++;
                    }
                    if (updated > 0) {
                        // The timestamp moves only if at least one known ticker was updated.
                        updateTickerTimestamp(connectionName, futures);
                    }
                    return;
                } catch (IOException ignored) {
                }
            }

            // Full 24-hour ticker events; messages naming the mini-ticker event are left to the
            // mini-ticker path below.
            if (message.contains("24hrTicker") && !message.contains("24hrMiniTicker")) {
                try {
                    TickerDataStream convertedStream = Util.getMapper().readerFor(Util.getTickerStreamType())
                            .readValue(message);
                    Ticker tickerWS = convertedStream.getTicker();
                    String name = tickerWS.getCurrencyPair();
                    // Incoming data also counts as a subscription, so subTickerEvent will not
                    // resend for this symbol within 60 seconds.
                    tickerSubscriptions.put(name, Util.getDateTimeSeconds());
                    Ticker ticker = PublicAPIClient.tickers.get(name);
                    // Unlike the book-ticker path, this creates the ticker when none exists yet.
                    PublicAPIClient.tickers.put(name, combineTickerBinanceWS(ticker, tickerWS, futures));
                    updateTickerTimestamp(connectionName, futures);
                    return;
                } catch (IOException ignored) {
                }
            }

            // Book-ticker data replaces only ask and bid, and is ignored for symbols with no
            // ticker yet.
            if (message.contains("bookTicker")) {
                try {
                    TickerDataStream convertedStream = Util.getMapper().readerFor(Util.getTickerStreamType())
                            .readValue(message);
                    Ticker tickerWS = convertedStream.getTicker();
                    String name = convertedStream.getTicker().getCurrencyPair();
                    tickerSubscriptions.put(name, Util.getDateTimeSeconds());
                    Ticker ticker = PublicAPIClient.tickers.get(name);
                    if (ticker == null) {
                        return;
                    }
                    PublicAPIClient.tickers.put(name, combineBookTickerBinanceWS(ticker, tickerWS));
                    updateTickerTimestamp(connectionName, futures);
                    return;
                } catch (IOException ignored) {
                }
            }

            // Mini-ticker arrays are parsed here; a message that matched none of the paths above
            // leaves the map empty and changes nothing.
            Map<String, Ticker> tickerMap = new HashMap<>();
            if (message.contains("24hrMiniTicker")) {
                tickerMap.putAll(parseMiniTickerData(message));
            }
            try {
                // allTickers is the caller's set and is mutated: every symbol seen in a
                // mini-ticker batch is added to it.
                allTickers.addAll(tickerMap.keySet());

                for (String tickerName : allTickers) {
                    if (tickerMap.get(tickerName) == null) continue;

                    Ticker ticker = PublicAPIClient.tickers.get(tickerName);
                    PublicAPIClient.tickers.put(tickerName, combineTickerBinanceWS(ticker, tickerMap.get(tickerName), futures));
                }
                if (!tickerMap.isEmpty()) {
                    updateTickerTimestamp(connectionName, futures);
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error(e);
            }
        });

        // Spot connections other than "Ticker" go into spotTickerListeners and the two split
        // futures names into their own fields; anything else becomes tickersListener. Registration
        // happens before the socket is opened, so a failed open must be undone by the caller, as
        // the callers above do.
        if (!futures && !"Ticker".equals(connectionName)) {
            spotTickerListeners.put(connectionName, listener);
        } else if ("Ticker-Public".equals(connectionName)) {
            futuresPublicTickersListener = listener;
        } else if ("Ticker-Market".equals(connectionName)) {
            futuresMarketTickersListener = listener;
        } else {
            tickersListener = listener;
        }
        return createNewStreamWebSocket(channel, listener, route);
    }

    /**
     * Futures connections update their entry in futuresTickerUpdates and lastTickerUpdate; the
     * spot "Ticker" connection updates only lastTickerUpdate; any other spot connection updates
     * spotTickerUpdates.
     */
    private void updateTickerTimestamp(String connectionName, boolean futures) {
        LocalDateTime now = Util.getDateTime();
        if (futures || "Ticker".equals(connectionName)) {
            if (futures) {
                futuresTickerUpdates.put(connectionName, now);
            }
            lastTickerUpdate = now;
        } else {
            spotTickerUpdates.put(connectionName, now);
        }
    }

    /**
     * Takes a combined-stream wrapper with a "data" array or a bare array; anything else yields an
     * empty map, and after an exception the entries parsed so far are still returned.
     */
    private Map<String, Ticker> parseMiniTickerData(String message) {
        Map<String, Ticker> tickerMap = new HashMap<>();
        try {
            JsonNode rootNode = Util.getMapper().readTree(message);
            JsonNode dataNode = rootNode.has("data") ? rootNode.get("data") : rootNode;
            if (dataNode == null || !dataNode.isArray()) {
                return tickerMap;
            }

            for (JsonNode tickerNode : dataNode) {
                Ticker ticker = Util.getMapper().treeToValue(tickerNode, Ticker.class);
                if (ticker == null || StringUtils.isBlank(ticker.getCurrencyPair())) {
                    continue;
                }

                // Percent change is worked out from the open price o: o = 100 and last = 105 give
                // (1.05 - 1) × 100 = 5, which combineTickerBinanceWS then divides to 0.05. A zero
                // or missing price gives 0.
                BigDecimal openPrice = getDecimal(tickerNode, "o");
                BigDecimal lastPrice = ticker.getLast();
                if (openPrice.signum() > 0 && lastPrice.signum() > 0) {
                    BigDecimal percentagePoints = lastPrice.divide(openPrice, Util.getMc()).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));
                    ticker.setPercentChange(percentagePoints);
                } else {
                    ticker.setPercentChange(BigDecimal.ZERO);
                }
                tickerSubscriptions.put(ticker.getCurrencyPair(), Util.getDateTimeSeconds());
                tickerMap.put(ticker.getCurrencyPair(), ticker);
            }
        } catch (Exception e) {
            log.error("Ticker Data error", e);
        }
        return tickerMap;
    }

    /**
     * Missing, null or blank fields read as zero; other text that is not a number makes the
     * BigDecimal constructor throw, which the caller's catch logs.
     */
    private BigDecimal getDecimal(JsonNode node, String field) {
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return BigDecimal.ZERO;
        }
        String value = node.get(field).asText();
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value);
    }

    @Override
    public void subTickerEvent(String symbol, String id, WebSocket webSocket) {
        Long lastSubscription = tickerSubscriptions.get(symbol);
        if (lastSubscription != null) {
            if (Util.getDateTimeSeconds() - lastSubscription <= 60) {
                return;
            } else {
                tickerSubscriptions.remove(symbol);
            }
        }

        JsonObject subscribeEvent = new JsonObject();
        JsonArray params = new JsonArray();
        params.add(symbol.toLowerCase(Locale.ROOT) + "@ticker");
        subscribeEvent.addProperty("method", "SUBSCRIBE");
        subscribeEvent.addProperty("id", RandomUtils.nextInt() + 1);
        subscribeEvent.add("params", params);

        // Recorded before sending, so repeated calls within 60 seconds send nothing even if the
        // send fails.
        tickerSubscriptions.put(symbol, Util.getDateTimeSeconds());

        webSocket.send(subscribeEvent.toString());
    }

    /**
     * Batches every due symbol into one SUBSCRIBE frame; if no symbol is due, nothing is sent.
     */
    public void subTickerEvents(List<String> symbols, WebSocket webSocket) {
        if (symbols.isEmpty()) {
            return;
        }

        JsonObject subscribeEvent = new JsonObject();
        JsonArray params = new JsonArray();

        long now = Util.getDateTimeSeconds();
        for (String symbol : symbols) {
            Long lastSubscription = tickerSubscriptions.get(symbol);
            if (lastSubscription != null) {
                if (now - lastSubscription <= 60) {
                    continue;
                } else {
                    tickerSubscriptions.remove(symbol);
                }
            }

            params.add(symbol.toLowerCase(Locale.ROOT) + "@ticker");
            tickerSubscriptions.put(symbol, now);
        }

        if (params.size() == 0) {
            return;
        }

        subscribeEvent.addProperty("method", "SUBSCRIBE");
        subscribeEvent.addProperty("id", RandomUtils.nextInt() + 1);
        subscribeEvent.add("params", params);

        webSocket.send(subscribeEvent.toString());
    }

    /**
     * Builds a raw-stream URL as the WebSocket base URL, a slash, then the channel, and returns a
     * Closeable that closes the listener, or null if creating the socket threw.
     */
    private Closeable createNewWebSocket(String channel, BinanceApiWebSocketListener listener) {
        String streamingUrl = String.format("%s/%s", binanceInterface.getWSBaseUrl(), channel);
        Request request = new Request.Builder().url(streamingUrl).build();
        WebSocket webSocket = null;
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception e) {
            log.error("Problem creating connection {}", e.getMessage(), e);
            if (webSocket != null) {
                webSocket.close(1000, "Exception");
            }
        }

        // The listener receives the socket, or null when creation threw.
        listener.setWebsocket(webSocket);
        if (webSocket != null) {
            return listener::close;
        }
        return null;
    }

    @Override
    public Closeable createNewStreamWebSocket(String channel, WebSocketListener genericListener) {
        return createNewStreamWebSocket(channel, genericListener, BinanceWebSocketRoute.DEFAULT);
    }

    public Closeable createNewMarketStreamWebSocket(String channel, WebSocketListener genericListener) {
        return createNewStreamWebSocket(channel, genericListener, BinanceWebSocketRoute.MARKET);
    }

    /**
     * The listener must be a BinanceApiWebSocketListener or the cast throws. OkHttp's newWebSocket
     * returns right away and connects in the background, so a non-null result does not mean the
     * connection succeeded; later failures reach the listener.
     */
    private Closeable createNewStreamWebSocket(String channel, WebSocketListener genericListener, BinanceWebSocketRoute route) {
        BinanceApiWebSocketListener listener = (BinanceApiWebSocketListener) genericListener;
        String streamingUrl = buildStreamWebSocketUrl(channel, route);

        Request request = new Request.Builder().url(streamingUrl).build();
        WebSocket webSocket = null;
        try {
            webSocket = client.newWebSocket(request, listener);
        } catch (Exception e) {
            log.error("Can't create connection", e);
        }
        listener.setWebsocket(webSocket);
        if (webSocket != null) {
            return listener::close;
        }
        return null;
    }

    /**
     * Splits a combined channel on "/" and groups the parts by route:
     * "!bookTicker/!miniTicker@arr" gives one public URL and one market URL. Without split routes,
     * or with a blank channel, it returns one default URL.
     */
    List<String> buildStreamWebSocketUrls(String channel) {
        List<String> urls = new CopyOnWriteArrayList<>();
        if (hasSeparateFuturesStreamRoutes() && !StringUtils.isBlank(channel)) {
            List<String> publicStreams = new CopyOnWriteArrayList<>();
            List<String> marketStreams = new CopyOnWriteArrayList<>();
            for (String stream : channel.split("/")) {
                if (classifyUsdMFuturesStream(stream) == BinanceWebSocketRoute.PUBLIC) {
                    publicStreams.add(stream);
                } else {
                    marketStreams.add(stream);
                }
            }

            if (!publicStreams.isEmpty()) {
                urls.add(buildStreamWebSocketUrl(String.join("/", publicStreams), BinanceWebSocketRoute.PUBLIC));
            }
            if (!marketStreams.isEmpty()) {
                urls.add(buildStreamWebSocketUrl(String.join("/", marketStreams), BinanceWebSocketRoute.MARKET));
            }
            return urls;
        }

        urls.add(buildStreamWebSocketUrl(channel, BinanceWebSocketRoute.DEFAULT));
        return urls;
    }

    String buildStreamWebSocketUrl(String channel) {
        return buildStreamWebSocketUrl(channel, classifyUsdMFuturesStream(channel));
    }

    /**
     * A null channel gives the bare base URL; otherwise the result is base?streams=channel, e.g.
     * base?streams=btcusdt@depth.
     */
    private String buildStreamWebSocketUrl(String channel, BinanceWebSocketRoute route) {
        String streamingUrl = streamBaseUrl(route);
        if (channel != null) {
            streamingUrl = String.format("%s?streams=%s", streamingUrl, channel);
        }
        return streamingUrl;
    }

    private String streamBaseUrl(BinanceWebSocketRoute route) {
        if (route == BinanceWebSocketRoute.PUBLIC) {
            return binanceInterface.getWSPublicStreamBaseUrl();
        }
        if (route == BinanceWebSocketRoute.MARKET) {
            return binanceInterface.getWSMarketStreamBaseUrl();
        }
        return binanceInterface.getWSStreamBaseUrl();
    }

    /**
     * Split routes are on when either the public or the market base URL differs from the default
     * stream base URL; this test does not check for futures.
     */
    private boolean hasSeparateFuturesStreamRoutes() {
        return !StringUtils.equals(binanceInterface.getWSPublicStreamBaseUrl(), binanceInterface.getWSStreamBaseUrl()) ||
                !StringUtils.equals(binanceInterface.getWSMarketStreamBaseUrl(), binanceInterface.getWSStreamBaseUrl());
    }

    /**
     * Without split routes, or for a blank stream, the route is DEFAULT. Book tickers and depth
     * streams go to PUBLIC, and every other stream, such as "!markPrice@arr@1s" or
     * "btcusdt@kline_1m", goes to MARKET.
     */
    private BinanceWebSocketRoute classifyUsdMFuturesStream(String stream) {
        if (!hasSeparateFuturesStreamRoutes() || StringUtils.isBlank(stream)) {
            return BinanceWebSocketRoute.DEFAULT;
        }

        String normalizedStream = StringUtils.lowerCase(stream);
        if ("!bookticker".equals(normalizedStream) || normalizedStream.contains("@bookticker") || normalizedStream.contains("@depth")) {
            return BinanceWebSocketRoute.PUBLIC;
        }
        return BinanceWebSocketRoute.MARKET;
    }

    /**
     * With split routes both futures listeners must exist; otherwise only the combined listener is
     * checked.
     */
    public boolean hasTickerListener() {
        if (hasSeparateFuturesStreamRoutes()) {
            return futuresPublicTickersListener != null && futuresMarketTickersListener != null;
        }
        return tickersListener != null;
    }

    /**
     * With split routes, either connection closing or ending counts as terminated for the pair.
     */
    public boolean hasTickerConnectionTerminated() {
        if (hasSeparateFuturesStreamRoutes()) {
            return isTerminated(futuresPublicTickersListener) || isTerminated(futuresMarketTickersListener);
        }
        return isTerminated(tickersListener);
    }

    private boolean isTerminated(BinanceApiWebSocketListener listener) {
        return listener != null && (listener.isClosing() || listener.isConnectionTerminated());
    }

    /**
     * Never stale before startupDeadline or while no ticker listener exists. After that the cutoff
     * is 20 seconds: at now = 30 s the cutoff is 10 s, so an update at 5 s is stale and one at 12
     * s is not. With split routes both the public and the market times must be fresh.
     */
    public boolean isTickerConnectionStale(LocalDateTime startupDeadline) {
        LocalDateTime now = Util.getDateTime();
        if (!hasTickerListener() || now.isBefore(startupDeadline)) {
            return false;
        }

        LocalDateTime cutoff = now.minusSeconds(20);
        if (hasSeparateFuturesStreamRoutes()) {
            LocalDateTime publicUpdate = futuresTickerUpdates.get("Ticker-Public");
            LocalDateTime marketUpdate = futuresTickerUpdates.get("Ticker-Market");
            return publicUpdate == null || publicUpdate.isBefore(cutoff) ||
                    marketUpdate == null || marketUpdate.isBefore(cutoff);
        }
        return lastTickerUpdate == null || lastTickerUpdate.isBefore(cutoff);
    }

    /**
     * Close failures are logged, not thrown, so the caller's own cleanup continues.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.error("Ticker close error", e);
        }
    }

    /**
     * Starts from the current ticker's values and lets the stream values override them. Ask and
     * bid change only when the stream value is positive, while volumes, percent and last are
     * always taken from the stream. Futures set ask and bid to last. Mark price, funding rate and
     * expiration are carried over unchanged.
     */
    private Ticker combineTickerBinanceWS(Ticker currentTicker, Ticker tickerWS, boolean futures) {
        BigDecimal ask = currentTicker != null ? currentTicker.getLowestAsk() : BigDecimal.ZERO;
        BigDecimal bid = currentTicker != null ? currentTicker.getHighestBid() : BigDecimal.ZERO;
        BigDecimal markPrice = currentTicker != null ? currentTicker.getMarkPrice() : BigDecimal.ZERO;
        BigDecimal fundingRate = currentTicker != null ? currentTicker.getFundingRate() : BigDecimal.ZERO;
        long expirationDate = currentTicker != null ? currentTicker.getExpirationDate() : 0L;
        BigDecimal quoteVolume = currentTicker != null ? currentTicker.getQuoteVolume() : BigDecimal.ZERO;
        BigDecimal baseVolume = currentTicker != null ? currentTicker.getBaseVolume() : BigDecimal.ZERO;
        // The stored percent change is a fraction, so it is scaled back to points here and divided
        // again below: 0.05 becomes 5 and then 0.05 again.
        BigDecimal priceChangePercentage = currentTicker != null ? currentTicker.getPercentChange().multiply(BigDecimal.valueOf(100)) : BigDecimal.ZERO;
        BigDecimal last = currentTicker != null ? currentTicker.getLast() : BigDecimal.ZERO;

        if (tickerWS != null) {
            ask = tickerWS.getLowestAsk().doubleValue() > 0 ? tickerWS.getLowestAsk() : ask;
            bid = tickerWS.getHighestBid().doubleValue() > 0 ? tickerWS.getHighestBid() : bid;

            quoteVolume = tickerWS.getQuoteVolume();
            baseVolume = tickerWS.getBaseVolume();

            priceChangePercentage = tickerWS.getPercentChange();
            last = tickerWS.getLast();

            if (futures) {
                ask = last;
                bid = last;
            }
        }
        // Six significant digits, rounding half up: 5.123456 points becomes 0.0512346.
        MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
        BigDecimal percChange = priceChangePercentage.divide(BigDecimal.valueOf(100), mc);

        Ticker newTicker = new Ticker(last, ask, bid, percChange,
                baseVolume, quoteVolume, BigDecimal.ZERO);
        newTicker.setMarkPrice(markPrice);
        newTicker.setFundingRate(fundingRate);
        newTicker.setExpirationDate(expirationDate);
        return newTicker;
    }

    /**
     * Takes ask and bid from the stream, zero included, and every other field from the current
     * ticker, which must be non-null; the only caller checks that first.
     */
    private Ticker combineBookTickerBinanceWS(Ticker currentTicker, Ticker tickerWS) {
        BigDecimal ask = BigDecimal.ZERO;
        BigDecimal bid = BigDecimal.ZERO;

        if (tickerWS != null) {
            ask = tickerWS.getLowestAsk();
            bid = tickerWS.getHighestBid();
        }

        Ticker newTicker = new Ticker(currentTicker.getLast(), ask, bid, currentTicker.getPercentChange(),
                currentTicker.getBaseVolume(), currentTicker.getQuoteVolume(), BigDecimal.ZERO);
        newTicker.setMarkPrice(currentTicker.getMarkPrice());
        newTicker.setFundingRate(currentTicker.getFundingRate());
        newTicker.setExpirationDate(currentTicker.getExpirationDate());
        return newTicker;
    }

    /**
     * Closes the combined and both futures listeners and clears every ticker field and map. Spot
     * listeners are only removed from the map here, and close is not called on them.
     */
    public void resetTickerListener() {
        if (tickersListener != null) {
            tickersListener.close();
        }
        if (futuresPublicTickersListener != null) {
            futuresPublicTickersListener.close();
        }
        if (futuresMarketTickersListener != null) {
            futuresMarketTickersListener.close();
        }
        tickersListener = null;
        futuresPublicTickersListener = null;
        futuresMarketTickersListener = null;
        lastTickerUpdate = null;
        futuresTickerUpdates.clear();
        spotTickerListeners.clear();
        spotTickerUpdates.clear();
        tickerSubscriptions.clear();
    }

    /**
     * Also clears tickerSubscriptions, so the next subscribe calls resend for every symbol at
     * once.
     */
    public void resetSpotTickerListeners() {
        spotTickerListeners.clear();
        spotTickerUpdates.clear();
        tickerSubscriptions.clear();
    }

    /**
     * Leaves tickerSubscriptions as it is, so symbols seen recently stay throttled for this
     * connection.
     */
    public void resetSpotTickerListener(String connectionName) {
        spotTickerListeners.remove(connectionName);
        spotTickerUpdates.remove(connectionName);
    }

    /**
     * Clears only the references and times; the depth socket, the book map and the buffered events
     * are left as they are.
     */
    public void resetDepthListener() {
        depthListener = null;
        lastDepthUpdate = null;
        lastDepthPingUpdate = null;
    }

    @Override
    public void close() {
        // Only logs; sockets are closed through the Closeables returned by the open methods.
        log.info("Close was called");
    }

    /**
     * The Integer argument makes this the remove-by-value overload; remove with an int would
     * instead delete by index.
     */
    public void removeSubscription(Integer id) {
        subscriptions.remove(id);
    }

    /**
     * Picks a base URL: DEFAULT uses the stream base URL, PUBLIC the public one and MARKET the
     * market one.
     */
    private enum BinanceWebSocketRoute {
        DEFAULT,
        PUBLIC,
        MARKET
    }
}
