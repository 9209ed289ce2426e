/*
 * Keeps BitMEX realtime WebSocket subscriptions open and writes each parsed message into shared
 * static state: tickers, order books, balances and trade history on PublicAPIClient, positions and
 * margin accounts on BitmexTradingAPIClient, and candles through PublicAPIClient's chart-data
 * action. Each subscribe method builds a CommonWebSocketListener whose callback drops control
 * frames (info, success, error, now with cancelTime, pong, or no data). It then parses the JSON
 * "data" array with the Jackson mapper from Util and acts on the "table" or "action" field.
 * createNewWebSocket opens the socket, signing the handshake when asked, and returns a Closeable
 * that ends it. The last*Update timestamps record when each stream last handled data. The reset
 * methods null a listener and its timestamp, so the ticker and depth subscribe methods will
 * connect again instead of returning null.
 */
package com.evmero.exchange.oldstyle.bitmex;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import org.knowm.xchange.currency.Currency;
import org.knowm.xchange.dto.Order;
import com.evmero.data.core.dto.account.AccountInfo;
import org.knowm.xchange.dto.account.Balance;
import com.evmero.data.core.dto.account.Wallet;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.core.dto.marketdata.OrderBook;
import org.knowm.xchange.dto.trade.LimitOrder;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import org.knowm.xchange.bitmex.dto.account.BitmexMarginAccount;
import com.evmero.exchange.oldstyle.bitmex.dto.account.BitmexTicker;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexDepth;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexKline;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexPublicOrder;
import com.evmero.exchange.oldstyle.bitmex.dto.trade.BitmexPosition;
import org.knowm.xchange.bitmex.dto.trade.BitmexSide;
import com.evmero.exchange.oldstyle.bitmex.dto.trade.BitmexTrade;

import java.io.Closeable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.apache.commons.lang3.StringUtils;

import si.mazi.rescu.HttpMethod;

@Log4j2
public class BitmexApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    /**
     * Parses exchange timestamps as a literal 'T', an optional three-digit fraction and a literal
     * 'Z' in UTC. Candle, expiry and ticker code turns the result into epoch seconds with
     * ZoneOffset.UTC.
     */
    @Getter
    private DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'")
            .withZone(ZoneId.of("UTC"));
    /**
     * Default live host. The constructor replaces it when testNet is set, and every socket opened
     * later uses whichever host was chosen then.
     */
    @Getter
    private String wssHost = "wss://www.bitmex.com/realtime";
    @Getter
    private final OkHttpClient client;
    /**
     * A non-null depthListener or tickersListener makes the matching subscribe method return null
     * without connecting, until the reset methods clear it.
     */
    @Getter
    private CommonWebSocketListener depthListener;
    @Getter
    private CommonWebSocketListener tickersListener;
    /**
     * The three candle listeners are overwritten on every call to their subscribe method. They are
     * not checked for null first, so each call opens another socket.
     */
    @Getter
    private CommonWebSocketListener chartDataListener1;
    @Getter
    private CommonWebSocketListener chartDataListener2;
    @Getter
    private CommonWebSocketListener chartDataListener3;
    /**
     * Set when a subscription starts and again after each data message is handled. The reset
     * methods set it back to null, and it is read and written through the Lombok accessors.
     */
    @Getter
    @Setter
    private LocalDateTime lastTickerUpdate = null;
    @Getter
    @Setter
    private LocalDateTime lastDepthUpdate = null;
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
     * Used only to turn each raw frame into a JsonObject for field checks. The typed payloads are
     * read with Util's Jackson mapper instead.
     */
    @Getter
    private Gson gson = GsonHolder.gsonWithNulls();

    /**
     * Needed only by the authenticated ticker socket, for its nonce and signed handshake headers.
     */
    @Getter
    private BitmexApi bitmexApi;

    public BitmexApiWebSocketClientImpl(okhttp3.OkHttpClient client, BitmexApi bitmexApi, boolean testNet) {
        this.client = client;
        this.bitmexApi = bitmexApi;
        if (testNet) {
            this.wssHost = "wss://testnet.bitmex.com/realtime";
        }
    }

    /**
     * The stream string becomes the subscribe query value as given. The timestamp is set before
     * connecting, so it has a value even before the first frame arrives.
     */
    @Override
    public Closeable onCandlestickEvent1(String stream) {
        lastChart1Update = Util.getDateTime();
        this.chartDataListener1 = new CommonWebSocketListener("Candle1", value -> {
            try {
                // Every raw frame goes to ResultAnalyzer before any filtering, including frames
                // that are dropped just after.
                ResultAnalyzer.analyzeBitmexResult((String) value);
                JsonObject message = gson.fromJson((String) value, JsonObject.class);
                // Control and acknowledgement frames are dropped in this order. An error frame is
                // reported once more with its text before it is dropped.
                if (message.has("info") || message.has("success")) {
                    return;
                }
                if (message.has("error")) {
                    String error = message.get("error").getAsString();
                    ResultAnalyzer.analyzeBitmexResult(String.format("Error: %s with message %s:", error, message));
                    return;
                }
                if (message.has("now") && message.has("cancelTime")) {
                    return;
                }
                if (message.has("pong")) {
                    return;
                }

                if (!message.has("data")) {
                    return;
                }

                // The table name gives the interval. For example "tradeBin1m" becomes "1m", which
                // getIntervalSeconds maps to 60.
                String dataArray = message.get("data").toString();
                String interval = message.get("table").getAsString().replace("tradeBin", "");
                List<BitmexKline> bitmexKlines = Util.getMapper().readerFor(new TypeReference<List<BitmexKline>>() {})
                        .readValue(dataArray);
                updateCharDataCacheWithWebSocketKline(bitmexKlines, interval);
                // updateCharDataCacheWithWebSocketKline catches its own errors, so this line also
                // runs when the candle could not be cached. Only a parse failure above skips it.
                lastChart1Update = Util.getDateTime();
            } catch (Exception e) {
                // An exception whose message contains "already subscribed" (any case) is ignored.
                // Every other exception is printed and logged.
                if (StringUtils.containsIgnoreCase(e.getMessage(), "already subscribed")) {
                    return;
                }
                e.printStackTrace();
                log.error(e.getMessage());
            }
        });
        return createNewWebSocket(stream, this.chartDataListener1);
    }

    /**
     * Does the same as onCandlestickEvent1, but uses listener slot 2 and lastChart2Update. A
     * change made to one candle handler is not picked up by the other two.
     */
    @Override
    public Closeable onCandlestickEvent2(String stream) {
        lastChart2Update = Util.getDateTime();
        this.chartDataListener2 = new CommonWebSocketListener("Candle2", value -> {
            try {
                ResultAnalyzer.analyzeBitmexResult((String) value);
                JsonObject message = gson.fromJson((String) value, JsonObject.class);
                if (message.has("info") || message.has("success")) {
                    return;
                }
                if (message.has("error")) {
                    String error = message.get("error").getAsString();
                    ResultAnalyzer.analyzeBitmexResult(String.format("Error: %s with message %s:", error, message));
                    return;
                }
                if (message.has("now") && message.has("cancelTime")) {
                    return;
                }
                if (message.has("pong")) {
                    return;
                }

                if (!message.has("data")) {
                    return;
                }

                String dataArray = message.get("data").toString();
                String interval = message.get("table").getAsString().replace("tradeBin", "");
                List<BitmexKline> bitmexKlines = Util.getMapper().readerFor(new TypeReference<List<BitmexKline>>() {})
                        .readValue(dataArray);
                updateCharDataCacheWithWebSocketKline(bitmexKlines, interval);
                lastChart2Update = Util.getDateTime();
            } catch (Exception e) {
                if (StringUtils.containsIgnoreCase(e.getMessage(), "already subscribed")) {
                    return;
                }
                e.printStackTrace();
                log.error(e.getMessage());
            }
        });
        return createNewWebSocket(stream, this.chartDataListener2);
    }

    /**
     * Does the same as onCandlestickEvent1, but uses listener slot 3 and lastChart3Update.
     */
    @Override
    public Closeable onCandlestickEvent3(String stream) {
        lastChart3Update = Util.getDateTime();
        this.chartDataListener3 = new CommonWebSocketListener("Candle3", value -> {
            try {
                ResultAnalyzer.analyzeBitmexResult((String) value);
                JsonObject message = gson.fromJson((String) value, JsonObject.class);
                if (message.has("info") || message.has("success")) {
                    return;
                }
                if (message.has("error")) {
                    String error = message.get("error").getAsString();
                    ResultAnalyzer.analyzeBitmexResult(String.format("Error: %s with message %s:", error, message));
                    return;
                }
                if (message.has("now") && message.has("cancelTime")) {
                    return;
                }
                if (message.has("pong")) {
                    return;
                }

                if (!message.has("data")) {
                    return;
                }

                String dataArray = message.get("data").toString();
                String interval = message.get("table").getAsString().replace("tradeBin", "");
                List<BitmexKline> bitmexKlines = Util.getMapper().readerFor(new TypeReference<List<BitmexKline>>() {})
                        .readValue(dataArray);
                updateCharDataCacheWithWebSocketKline(bitmexKlines, interval);
                lastChart3Update = Util.getDateTime();
            } catch (Exception e) {
                if (StringUtils.containsIgnoreCase(e.getMessage(), "already subscribed")) {
                    return;
                }
                e.printStackTrace();
                log.error(e.getMessage());
            }
        });
        return createNewWebSocket(stream, this.chartDataListener3);
    }

    /**
     * Subscribes once to four private tables on an authenticated socket. It returns null while
     * tickersListener is set, until resetTickerListener clears it.
     */
    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        if (this.tickersListener == null) {
            // All four tables go into one subscribe query, so a single socket carries them and the
            // table field decides which branch handles each message.
            String channel = "instrument,trade,position,margin";

            // Connection heartbeat updater
            lastTickerUpdate = Util.getDateTime();

            this.tickersListener = new CommonWebSocketListener("Ticker", value -> {
                try {
                    ResultAnalyzer.analyzeBitmexResult((String) value);
                    JsonObject message = gson.fromJson((String) value, JsonObject.class);
                    if (message.has("info") || message.has("success")) {
                        return;
                    }
                    if (message.has("error")) {
                        String error = message.get("error").getAsString();
                        ResultAnalyzer.analyzeBitmexResult(String.format("Error: %s with message %s:", error, message));
                        return;
                    }
                    if (message.has("now") && message.has("cancelTime")) {
                        return;
                    }
                    if (message.has("pong")) {
                        return;
                    }

                    if (!message.has("data")) {
                        return;
                    }

                    // Every branch below depends on the table name, so a frame without one is
                    // dropped here.
                    if (!message.has("table")) {
                        return;
                    }

                    // Only tickers already in PublicAPIClient.tickers under symbol plus "/XBT" are
                    // updated. Instruments with no entry are skipped and never added.
                    if (message.get("table").getAsString().equals("instrument")) {
                        Map<String, Ticker> tickerMap = PublicAPIClient.tickers;
                        String dataArray = message.get("data").toString();

                        List<BitmexTicker> bitmexTickers = Util.getMapper().readerFor(new TypeReference<List<BitmexTicker>>() {})
                            .readValue(dataArray);

                        for (BitmexTicker ticker : bitmexTickers) {
                            Ticker existingTicker = tickerMap.get(ticker.getSymbol() + "/XBT");
                            if (existingTicker == null) {
                                continue;
                            }

                            // Instrument rows may carry only the fields that changed. A null field
                            // leaves the existing ticker value as it was.
                            if (ticker.getLastPrice() != null) {
                                existingTicker.setLast(ticker.getLastPrice());
                            }
                            if (ticker.getAskPrice() != null) {
                                existingTicker.setLowestAsk(ticker.getAskPrice());
                            }
                            if (ticker.getBidPrice() != null) {
                                existingTicker.setHighestBid(ticker.getBidPrice());
                            }
                            if (ticker.getLastChangePcnt() != null) {
                                existingTicker.setPercentChange(ticker.getLastChangePcnt());
                            }
                            if (ticker.getVolume24h() != null) {
                                existingTicker.setQuoteVolume(ticker.getVolume24h());
                            }
                            if (ticker.getTurnover24h() != null) {
                                // The turnover is divided by 100000000 to give the base volume.
                                // For example 250000000 becomes 2.5.
                                BigDecimal baseVolume =
                                    BigDecimalUtil.createBigDecimal(ticker.getTurnover24h().doubleValue() / 100000000);
                                existingTicker.setBaseVolume(baseVolume);
                            }
                            if (ticker.getFundingRate() != null) {
                                existingTicker.setFundingRate(ticker.getFundingRate());
                            }
                            if (ticker.getExpiry() != null) {
                                // The expiry string is parsed with DTF and stored as UTC epoch
                                // seconds.
                                existingTicker.setExpirationDate(LocalDateTime.parse(ticker.getExpiry(), this.DTF).toEpochSecond(ZoneOffset.UTC));
                            }
                            // The ticker object was already changed in place. This put writes the
                            // same instance back under the same key.
                            tickerMap.put(ticker.getSymbol() + "/XBT", existingTicker);
                        }
                    }

                    // Each trade is folded into every cached candle series for symbol plus "/XBT".
                    if (message.get("table").getAsString().equals("trade")) {
                        String dataArray = message.get("data").toString();
                        List<BitmexTrade> bitmexTrades = Util.getMapper().readerFor(new TypeReference<List<BitmexTrade>>() {})
                            .readValue(dataArray);

                        for (BitmexTrade bitmexTrade : bitmexTrades) {
                            updateCharDataCacheWithWebSocketTicker(bitmexTrade.getSymbol() + "/XBT", bitmexTrade);
                        }
                    }

                    if (message.get("table").getAsString().equals("position")) {
                        String dataArray = message.get("data").toString();
                        List<BitmexPosition> bitmexPositions = Util.getMapper().readerFor(new TypeReference<List<BitmexPosition>>() {})
                                .readValue(dataArray);

                        for (BitmexPosition position : bitmexPositions) {
                            // balancesMap is looked up by the raw position symbol, without "/XBT".
                            // When an entry exists, its available amount becomes the position's
                            // current quantity when that is present.
                            CompleteBalance completeBalance = PublicAPIClient.balancesMap.get(position.getSymbol());
                            if (completeBalance != null) {
                                if (position.getCurrentQty() != null) {
                                    completeBalance.setAvailable(position.getCurrentQty());
                                }
                                PublicAPIClient.balancesMap.put(position.getSymbol(), completeBalance);
                            }

                            // Incoming position fields are merged into the stored position by
                            // Util.mergeObjects. After the merge, only positions that are still
                            // open are passed to processTradeHistory.
                            BitmexPosition currentPosition = BitmexTradingAPIClient.bitmexPositions.get(position.getSymbol());
                            if (currentPosition != null) {
                                Util.mergeObjects(position, currentPosition);
                                if (!currentPosition.getIsOpen()) {
                                    continue;
                                }
                                BitmexApi.processTradeHistory(currentPosition, PublicAPIClient.tradeHistoryMap);
                            }
                        }
                    }

                    if (message.get("table").getAsString().equals("margin")) {
                        Map<Currency, Balance> balances = new HashMap<>();
                        String dataArray = message.get("data").toString();

                        List<BitmexMarginAccount> bitmexMarginAccountsStatus = Util.getMapper().readerFor(new TypeReference<List<BitmexMarginAccount>>() {})
                                .readValue(dataArray);

                        List<Wallet> wallets = new ArrayList<>();
                        // The lambda cannot assign a local variable, so the holder carries the
                        // value out of it. It ends up holding the wallet balance of the last
                        // account processed. Each balancesMap entry written below uses the total
                        // of its own balance.
                        AtomicReference<BigDecimal> total = new AtomicReference<>(BigDecimal.ZERO);
                        bitmexMarginAccountsStatus.forEach(margin -> {
                            // Only currencies already in bitmexMarginAccountMap are handled. The
                            // delta is merged into that stored account, and the merged values are
                            // used.
                            BitmexMarginAccount bitmexMarginAccount = BitmexTradingAPIClient.bitmexMarginAccountMap.get(margin.getCurrency());
                            if (bitmexMarginAccount == null) {
                                return;
                            }

                            Util.mergeObjects(margin, bitmexMarginAccount);
                            // Wallet balance and available margin are divided by 100000000, and
                            // frozen is their difference. For example 150000000 and 50000000 give
                            // a total of 1.5, available 0.5 and frozen 1.0.
                            total.set(bitmexMarginAccount.getWalletBalance().divide(BigDecimal.valueOf(100000000), Util.getMc()));
                            BigDecimal available = bitmexMarginAccount.getAvailableMargin().divide(BigDecimal.valueOf(100000000), Util.getMc());
                            BigDecimal frozen = total.get().subtract(available);

                            Currency currency = new Currency(bitmexMarginAccount.currency);

                            Balance balance = new Balance(currency, total.get(), available, frozen);

                            wallets.add(new Wallet(bitmexMarginAccount.currency, balance));
                        });

                        AccountInfo accountInfo = new AccountInfo(wallets);
                        // The wallets are flattened into a single map keyed by Currency, so a
                        // later wallet with the same currency overwrites an earlier one.
                        accountInfo.getWallets().forEach((s, wallet) -> balances.putAll(wallet.getBalances()));
                        balances.values().forEach(balance -> {
                            String symbol = balance.getCurrency().toString().toUpperCase();
                            // Each balance is written under its upper-cased currency. The
                            // available amount is total minus frozen; in the example above that is
                            // 1.5 − 1.0 = 0.5. The on-orders slot is set to zero and the total is
                            // 1.5.
                            PublicAPIClient.balancesMap.put(symbol, new CompleteBalance(
                                    symbol,
                                    balance.getTotal().subtract(balance.getFrozen()),
                                    BigDecimal.ZERO,
                                    balance.getTotal(), null));
                        });
                    }

                    // Set after any data frame that has a table, even when the table matched none
                    // of the four branches.
                    lastTickerUpdate = Util.getDateTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }
            });
            // The third argument, true, makes createNewWebSocket add the signed headers this
            // private subscription needs.
            return createNewWebSocket(channel, tickersListener, true);
        }
        // Null means a ticker listener already exists, so no socket was opened.
        return null;
    }

    /**
     * Subscribes once to the 25-level L2 book for all symbols and keeps
     * PublicAPIClient.orderBookMap up to date. It returns null while depthListener is set.
     */
    @Override
    public Closeable onDepthEvent(Set<String> symbols, int step) {
        if (depthListener == null) {
            String channel = "orderBookL2_25";

            // Connection heartbeat updater
            lastDepthUpdate = Util.getDateTime();

            this.depthListener = new CommonWebSocketListener("Depth", value -> {
                // At most one flag is set from the message's action. If the action field is
                // missing or unknown, no flag is set, and each known book is only re-sorted,
                // trimmed and stored again.
                boolean partial = false;
                boolean update = false;
                boolean insert = false;
                boolean delete = false;
                try {
                    ResultAnalyzer.analyzeBitmexResult((String) value);
                    JsonObject message = gson.fromJson((String) value, JsonObject.class);
                    if (message.has("info") || message.has("success")) {
                        return;
                    }
                    if (message.has("error")) {
                        String error = message.get("error").getAsString();
                        ResultAnalyzer.analyzeBitmexResult(String.format("Error: %s with message %s:", error, message));
                        return;
                    }
                    if (message.has("now") && message.has("cancelTime")) {
                        return;
                    }
                    if (message.has("pong")) {
                        return;
                    }

                    if (!message.has("data")) {
                        return;
                    }

                    if (message.has("action")) {
                        String action = message.get("action").getAsString();
                        if (action.equalsIgnoreCase("partial")) {
                            partial = true;
                        } else if (action.equalsIgnoreCase("update")) {
                            update = true;
                        } else if (action.equalsIgnoreCase("delete")) {
                            delete = true;
                        } else if (action.equalsIgnoreCase("insert")) {
                            insert = true;
                        }
                    }

                    // Works on a local reference to the shared map. A partial replaces it with a
                    // new map, the other actions write into the existing one, and both are
                    // published at the end.
                    Map<String, IOrderBook> depthMap = PublicAPIClient.orderBookMap;
                    String dataArray = message.get("data").toString();

                    List<BitmexPublicOrder> bitmexPublicOrders = Util.getMapper().readerFor(new TypeReference<List<BitmexPublicOrder>>() {})
                            .readValue(dataArray);

                    // A partial groups rows by symbol and builds a new map of books from them. The
                    // map then holds only the symbols present in this message.
                    if (partial) {
                        Map<String, List<BitmexPublicOrder>> bitmexPublicOrderMap = new ConcurrentHashMap<>();
                        for (BitmexPublicOrder bitmexPublicOrder : bitmexPublicOrders) {
                            List<BitmexPublicOrder> publicOrders = bitmexPublicOrderMap.getOrDefault(bitmexPublicOrder.getSymbol(), new ArrayList<>());
                            publicOrders.add(bitmexPublicOrder);
                            bitmexPublicOrderMap.put(bitmexPublicOrder.getSymbol(), publicOrders);
                        }
                        depthMap = new ConcurrentHashMap<>();
                        for (String cPair : bitmexPublicOrderMap.keySet()) {
                            BitmexDepth bitmexDepth = BitmexAdapters.adaptDepth(bitmexPublicOrderMap.get(cPair));
                            depthMap.put(cPair, BitmexAdapters.adaptOrderBook(bitmexDepth, BitmexAdapters.translateBitmexCurrencyPair(cPair)));
                        }
                    } else {
                        for (BitmexPublicOrder bitmexPublicOrder : bitmexPublicOrders) {
                            String cPair = bitmexPublicOrder.getSymbol();
                            // Any symbol without a book from an earlier partial is skipped, so its
                            // updates, inserts and deletes are ignored.
                            OrderBook orderBook = (OrderBook) depthMap.get(cPair);
                            if (orderBook == null) {
                                continue;
                            }

                            // Both sides are copied, so edits do not touch the lists of the book
                            // that is currently published. A new OrderBook is stored once the
                            // edits are done.
                            List<LimitOrder> bids = new CopyOnWriteArrayList<>(orderBook.getBids());
                            List<LimitOrder> asks = new CopyOnWriteArrayList<>(orderBook.getAsks());

                            if (update) {
                                if (bitmexPublicOrder.getSide().equals(BitmexSide.BUY)) {
                                    // The level is matched by comparing its LimitOrder id,
                                    // ignoring case, with the row id written as a plain decimal
                                    // string. An update for a level that is not there is skipped.
                                    LimitOrder limitOrder = bids.stream()
                                            .filter(e -> e.getId().equalsIgnoreCase(bitmexPublicOrder.getId().toPlainString()))
                                            .findFirst().orElse(null);
                                    if (limitOrder == null) {
                                        continue;
                                    }
                                    BigDecimal price = bitmexPublicOrder.getPrice();
                                    BigDecimal volume = bitmexPublicOrder.getVolume();

                                    // An update row may leave out price or size. The missing value
                                    // is taken from the existing level before the row is rebuilt.
                                    if (bitmexPublicOrder.getPrice() == null) {
                                        price = limitOrder.getLimitPrice();
                                    }
                                    if (bitmexPublicOrder.getVolume() == null) {
                                        volume = limitOrder.getOriginalAmount();
                                    }
                                    BitmexPublicOrder updatedBitmexPublicOrder = new BitmexPublicOrder(price, bitmexPublicOrder.getId(), volume,
                                            bitmexPublicOrder.getSide(), bitmexPublicOrder.getSymbol());

                                    // The level is replaced by removing it and appending the new
                                    // one. The sort below moves it back to its place by price.
                                    bids.remove(limitOrder);
                                    bids.add(BitmexAdapters.adaptOrder(updatedBitmexPublicOrder, Order.OrderType.BID, BitmexAdapters.translateBitmexCurrencyPair(cPair)));
                                } else if (bitmexPublicOrder.getSide().equals(BitmexSide.SELL)) {
                                    LimitOrder limitOrder = asks.stream()
                                            .filter(e -> e.getId().equalsIgnoreCase(bitmexPublicOrder.getId().toPlainString()))
                                            .findFirst().orElse(null);
                                    if (limitOrder == null) {
                                        continue;
                                    }
                                    BigDecimal price = bitmexPublicOrder.getPrice();
                                    BigDecimal volume = bitmexPublicOrder.getVolume();

                                    if (bitmexPublicOrder.getPrice() == null) {
                                        price = limitOrder.getLimitPrice();
                                    }
                                    if (bitmexPublicOrder.getVolume() == null) {
                                        volume = limitOrder.getOriginalAmount();
                                    }
                                    BitmexPublicOrder updatedBitmexPublicOrder = new BitmexPublicOrder(price, bitmexPublicOrder.getId(), volume,
                                            bitmexPublicOrder.getSide(), bitmexPublicOrder.getSymbol());

                                    asks.remove(limitOrder);
                                    asks.add(BitmexAdapters.adaptOrder(updatedBitmexPublicOrder, Order.OrderType.ASK, BitmexAdapters.translateBitmexCurrencyPair(cPair)));
                                }
                            } else if (delete) {
                                if (bitmexPublicOrder.getSide().equals(BitmexSide.BUY)) {
                                    // A delete removes every level on that side whose id matches.
                                    // A row that matches nothing changes nothing.
                                    bids.removeIf((e) -> e.getId().equalsIgnoreCase(bitmexPublicOrder.getId().toPlainString()));
                                } else if (bitmexPublicOrder.getSide().equals(BitmexSide.SELL)) {
                                    asks.removeIf((e) -> e.getId().equalsIgnoreCase(bitmexPublicOrder.getId().toPlainString()));
                                }
                            } else if (insert) {
                                if (bitmexPublicOrder.getSide().equals(BitmexSide.BUY)) {
                                    bids.add(BitmexAdapters.adaptOrder(bitmexPublicOrder, Order.OrderType.BID, BitmexAdapters.translateBitmexCurrencyPair(cPair)));
                                } else if (bitmexPublicOrder.getSide().equals(BitmexSide.SELL)) {
                                    asks.add(BitmexAdapters.adaptOrder(bitmexPublicOrder, Order.OrderType.ASK, BitmexAdapters.translateBitmexCurrencyPair(cPair)));
                                }
                            }

                            // Bids are sorted high to low and asks low to high, then each side is
                            // cut to 100 levels. For example, bids at 100, 101 and 100.5 become
                            // 101, 100.5 and 100.
                            bids.sort(Comparator.comparing(LimitOrder::getLimitPrice, Comparator.reverseOrder()));
                            asks.sort(Comparator.comparing(LimitOrder::getLimitPrice));
                            bids = bids.stream().limit(100).collect(Collectors.toList());
                            asks = asks.stream().limit(100).collect(Collectors.toList());

                            // The earlier book's timestamp is kept, because update rows carry
                            // none.
                            depthMap.put(cPair, new OrderBook(orderBook.getTimeStamp(), asks, bids));
                        }
                    }

                    // Publishes the map. After a partial this replaces the whole shared map,
                    // including books for any symbols that message did not carry.
                    PublicAPIClient.orderBookMap = depthMap;
                    lastDepthUpdate = Util.getDateTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }
            });
            return createNewWebSocket(channel, depthListener);
        }
        return null;
    }

    /**
     * Opens a public socket without authentication headers.
     */
    private Closeable createNewWebSocket(String channel, CommonWebSocketListener listener) {
        return createNewWebSocket(channel, listener, false);
    }

    private Closeable createNewWebSocket(String channel, CommonWebSocketListener listener, boolean authenticate) {
        // The channel is added as the subscribe query value, for example the host followed by
        // ?subscribe=orderBookL2_25.
        String streamingUrl = String.format("%s?subscribe=%s", wssHost, channel);
        Request.Builder requestBuilder = new Request.Builder().url(streamingUrl);
        if (authenticate) {
            // A fresh nonce and headers signed for GET on /realtime with an empty body are added
            // to the handshake request.
            String nonce = bitmexApi.createNonce();
            bitmexApi.createSecretHeaders(HttpMethod.GET, nonce, "/realtime", "")
                    .forEach(e -> requestBuilder.addHeader(e.getName(), e.getValue()));
        }
        WebSocket webSocket = client.newWebSocket(requestBuilder.build(), listener);

        // The Closeable calls the listener's onClosing and onClosed itself, around the close with
        // code 1000 (normal closure). This way the listener is told even though the close is
        // started locally.
        return () -> {
            // normal closure
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    /**
     * Maps an interval suffix to seconds. Any other suffix gives 0, which is then passed on to the
     * chart-data action as the period.
     */
    private long getIntervalSeconds(String interval) {
        switch (interval) {
            case "1m":
                return 60;
            case "5m":
                return 300;
            case "1h":
                return 3600;
            case "1d":
                return 86400;
            default:
                return 0;
        }
    }

    private void updateCharDataCacheWithWebSocketKline(List<BitmexKline> klineList, String interval) {
        try {
            // Only the first kline of the message is used. An empty list throws here, and the
            // catch below reports it.
            BitmexKline kline = klineList.get(0);
            if (kline == null) {
                return;
            }

            long longInterval = getIntervalSeconds(interval);
            // The candle's timestamp is parsed with DTF and stored as UTC epoch seconds, the unit
            // the chart cache keys its dates by.
            long ts = LocalDateTime.parse(kline.getTimestamp(), DTF).toEpochSecond(ZoneOffset.UTC);
            ChartData chartData = new ChartData(ts, kline.getHigh().doubleValue(), kline.getLow().doubleValue(),
                    kline.getOpen().doubleValue(), kline.getClose().doubleValue(), kline.getVolume().doubleValue(),
                    kline.getVwap() != null ? kline.getVwap().doubleValue() : 0, "-");

            // The candle is stored under symbol plus "/XBT" and its period in seconds, the same
            // key format that the trade folding below matches on.
            PublicAPIClient.getChartDataAction().action(kline.getSymbol() + "/XBT", longInterval, chartData);
        } catch (Exception e) {
            ResultAnalyzer.analyzeBitmexResult("ChartData error " + e.getMessage());
        }
    }

    /**
     * Applies one trade to every cached series for the pair, across all periods. It extends the
     * last candle or opens a new one.
     */
    private void updateCharDataCacheWithWebSocketTicker(String symbol, BitmexTrade bitmexTrade) {
        for (ChartDataCache key : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
            if (!key.currencyPair.equals(symbol)) {
                continue;
            }
            try {
                List<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(key);

                // An empty series has no last candle to extend, so it is skipped.
                if (chartDataList.size() == 0) {
                    continue;
                }
                long interval = key.getPeriod();
                ChartData chartData = chartDataList.get(chartDataList.size() - 1);
                // A trade before the end of the last candle changes its low, high and close. For
                // example, with the candle at 600 and a period of 60, a trade at 630 updates that
                // candle.
                if (Util.getLocalDateTime(bitmexTrade.getTimestamp()).toEpochSecond(ZoneOffset.UTC) < chartData.getDate() + interval) {
                    if (bitmexTrade.getPrice().doubleValue() < chartData.getLow()) {
                        chartData.setLow(bitmexTrade.getPrice().doubleValue());
                    }
                    if (bitmexTrade.getPrice().doubleValue() > chartData.getHigh()) {
                        chartData.setHigh(bitmexTrade.getPrice().doubleValue());
                    }
                    chartData.setClose(bitmexTrade.getPrice().doubleValue());
                } else {
                    // Moves forward in whole periods to the candle that holds the trade. With a
                    // candle at 600 and a period of 60, a trade at 790 steps 660, 720, 780 and
                    // stops at 780, since 790 < 840.
                    long nextDate = chartData.getDate() + key.getPeriod();
                    while (Util.getLocalDateTime(bitmexTrade.getTimestamp()).toEpochSecond(ZoneOffset.UTC) >= nextDate + key.getPeriod()) {
                        nextDate += key.getPeriod();
                    }
                    // The new candle's open, high, low and close are all the trade price. Its
                    // volume and quote volume are copied from the previous candle.
                    ChartData newChartData = new ChartData(nextDate, bitmexTrade.getPrice().doubleValue(), bitmexTrade.getPrice().doubleValue(),
                            bitmexTrade.getPrice().doubleValue(), bitmexTrade.getPrice().doubleValue(), chartData.getVolume().doubleValue(), chartData.getQuoteVolume().doubleValue(), "-");
                    PublicAPIClient.getChartDataAction().action(symbol, key.getPeriod(), newChartData);
                }
            } catch (Exception e) {
                // An error on one series is reported and does not stop the loop, so the other
                // series for the pair are still updated.
                ResultAnalyzer.analyzeKucoinResult("ChartData error " + e.getMessage());
            }

        }
    }

    /**
     * Only clears state. The open socket is not closed here; call the Closeable returned when
     * subscribing. After this, onAllMarketTickersEvent will subscribe again.
     */
    public void resetTickerListener() {
        this.tickersListener = null;
        lastTickerUpdate = null;
    }

    /**
     * Clears all three candle slots and their timestamps. The candle subscribe methods do not
     * check these fields, so clearing them is not needed before subscribing again.
     */
    public void resetChartDataListener() {
        this.chartDataListener1 = null;
        this.chartDataListener2 = null;
        this.chartDataListener3 = null;
        lastChart1Update = null;
        lastChart2Update = null;
        lastChart3Update = null;
    }

    /**
     * Lets onDepthEvent subscribe again. Any existing depth socket stays open until its Closeable
     * is called.
     */
    public void resetDepthListener() {
        this.depthListener = null;
        lastDepthUpdate = null;
    }

    /**
     * Only logs. The sockets themselves are closed through the Closeables returned by the
     * subscribe methods.
     */
    @Override
    public void close() {
        log.info("Close was called");
    }

}
