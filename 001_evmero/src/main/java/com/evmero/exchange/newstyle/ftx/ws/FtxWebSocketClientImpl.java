/*
 * Opens WebSocket connections to the configured stream host and turns the JSON messages it
 * receives into shared in-memory market data. Ticker messages go into PublicAPIClient.tickers,
 * order-book snapshots and updates go into PublicAPIClient.orderBookMapNew, and trades extend the
 * newest candle of every matching chart series held by the chart action. Each subscribing method
 * builds a subscribe message, opens a socket through OkHttp with a CommonWebSocketListener
 * wrapping an ApiCallback, and returns a Closeable that closes that socket with code 1000. The
 * callbacks stamp last-update times that the getters expose. Depth opens a socket only while
 * depthListener is null, so resetDepthListener must run before another depth subscription can
 * connect.
 */
package com.evmero.exchange.newstyle.ftx.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmero.WSConnectionData;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Interval;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.ftx.FtxAPI;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one listener per subscription kind plus the update timestamps that callbacks write and
 * getters read; the ticker list and map are concurrent because OkHttp delivers messages on its own
 * threads.
 */
public class FtxWebSocketClientImpl implements ApiWebSocketClient, Closeable {
    private static final Logger log = LogManager.getLogger(FtxWebSocketClientImpl.class);

    private final OkHttpClient client;
    private final FtxAPI ftxAPI;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Set only when the trade callback starts a new candle, not when a pong message arrives.
     */
    private LocalDateTime lastPongUpdate = null;
    public CommonWebSocketListener resetTickerListener;
    public CommonWebSocketListener depthListener;
    /**
     * Assigned by onChartCandleStick and cleared by resetChartListener.
     */
    private CommonWebSocketListener chartDataListener;
    public CommonWebSocketListener resetDepthListener;
    public CommonWebSocketListener resetChartListener;

    private String wssHost;
    /**
     * Gets one entry per onAllMarketTickersEvent call; copy-on-write lets readers iterate while
     * new listeners are added.
     */
    private List<CommonWebSocketListener> tickersListeners = new CopyOnWriteArrayList<>();
    private LocalDateTime lastDepthUpdate = null;
    /**
     * Keyed by the generated listener name, "ticker-R" plus three random digits, and refreshed on
     * every ticker message that parses.
     */
    private Map<String, LocalDateTime> lastTickerUpdates = new ConcurrentHashMap<>();
    private LocalDateTime lastChartUpdate = null;
    private final LocalDateTime lastDepthPingUpdate = null;

    public FtxWebSocketClientImpl(OkHttpClient client, FtxAPI ftxAPI) {
        this.client = client;
        this.ftxAPI = ftxAPI;
        // Default host; setWssHost changes it only for sockets opened afterwards.
        this.wssHost = "wss://ftx.com/ws/";
    }

    /**
     * Clears only the bookkeeping; open ticker sockets keep running until their returned Closeable
     * is closed.
     */
    public void resetTickerListener() {
        tickersListeners.clear();
        lastTickerUpdates.clear();
    }

    @Override
    public WSConnectionData onOpenCandlestickConnection() {
        return null;
    }

    private String fillRequestJson() {
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("op", "subscribe");
        objectNode.put("channel", "fills");
        return objectNode.toString();
    }

    /**
     * Same trades subscription is used when opening a chart socket and when subscribing on an
     * existing socket through subKlineEvent.
     */
    private String fillTradeJson(String symbolName) {
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("op", "subscribe");
        objectNode.put("channel", "trades");
        objectNode.put("market", symbolName);
        return objectNode.toString();
    }

    @Override
    public Closeable onChartCandleStick(ChartDataCache chartDataCache) {
        // Stamped before connecting so getLastChartUpdate returns the subscription time until the
        // first new candle is built.
        lastChartUpdate = Util.getDateTime();
        String fillTradeJson = fillTradeJson(chartDataCache.currencyPair);
        // The assignment inside the argument keeps the listener for getChartDataListener and
        // resetChartListener.
        return createNewWebSocket(fillTradeJson, chartDataListener = new CommonWebSocketListener("trades", getTrades()));
    }


    //create klines data base on trades
    private ApiCallback getTrades() {
        // Each trade in the message is applied to every cached chart series of the same market, so
        // several periods of one pair are updated from a single trade.
        return value -> {
            try {
                JsonNode jsonNode = objectMapper.readTree(value.toString());
                // Messages without a data field are skipped.
                if (jsonNode.get("data") != null) {
                    String market = jsonNode.get("market").asText();
                    ArrayNode dataNode = (ArrayNode) jsonNode.get("data");
                    for (JsonNode data : dataNode) {
                        for (ChartDataCache chartDataCache : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
                            if (!chartDataCache.currencyPair.equals(market)) {
                                continue;
                            }
                            CopyOnWriteArrayList<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(chartDataCache);
                            // An empty series has no last candle to extend or follow, so it is
                            // left for other code to seed.
                            if (chartDataList.size() == 0) {
                                continue;
                            }

                            Double price = data.get("price").asDouble();
                            Double size = data.get("size").asDouble();
                            // The trade time text goes through ftxAPI.fixTime before parsing and
                            // is then read as UTC epoch seconds.
                            String time = ftxAPI.fixTime(data.get("time").asText());

                            LocalDateTime ldt = Util.getLocalDateTime(time);
                            long convertTsSeconds = ldt.toEpochSecond(ZoneOffset.UTC);
                            double total = price * size;
                            ChartData chartData = chartDataList.get(chartDataList.size() - 1);

                            // With the last candle at 1000 and a period of 60, a trade at 1059
                            // updates that candle, while one at 1060 opens a new candle.
                            if (convertTsSeconds < (chartData.getDate() + (chartDataCache.getPeriod()))) {
                                if (price < chartData.getLow()) {
                                    chartData.setLow(price);
                                }
                                if (price > chartData.getHigh()) {
                                    chartData.setHigh(price);
                                }
                                chartData.setClose(price);
                                chartData.setQuoteVolume(chartData.getQuoteVolume() + (total));
                                // Both volume fields grow by price times size, so they always hold
                                // the same increment.
                                chartData.setVolume(chartData.getVolume() + (total));
                            } else {
                                // Steps forward whole periods to the bucket that holds the trade.
                                // With date 1000, period 60 and a trade at 1190, nextDate goes
                                // 1060, 1120, 1180 and stops, because 1190 is below 1240. Skipped
                                // buckets get no empty candles.
                                long nextDate = (chartData.getDate() + (chartDataCache.getPeriod()));
                                while (convertTsSeconds >= (nextDate + (chartDataCache.getPeriod()))) {
                                    nextDate += (chartDataCache.getPeriod());
                                }

                                // All four price arguments are the previous close and both volumes
                                // are this trade's total; the trade price itself is not applied to
                                // the new candle here.
                                ChartData newChartData = new ChartData(nextDate, chartData.getClose(),
                                        (chartData.getClose()),
                                        (chartData.getClose()), (chartData.getClose()),
                                        total,
                                        total, "-");
                                lastChartUpdate = Util.getDateTime();
                                lastPongUpdate = Util.getDateTime();
                                // Storing the new candle is left to the chart action, keyed by
                                // pair and period.
                                PublicAPIClient.getChartDataAction().action(chartDataCache.getCurrencyPair(), chartDataCache.getPeriod(), newChartData);
                            }
                        }
                    }

                }

            } catch (Exception e) {
                // A bad message is printed and dropped; later messages are still processed.
                e.printStackTrace();
            }

        };
    }

    /**
     * Builds the login message from ftxAPI.buildWebsocketToken; a non-numeric timestamp makes
     * Long.parseLong throw.
     */
    private String websocketLogin() {
        Map<String, String> loginMap = ftxAPI.buildWebsocketToken();
        ObjectNode keyNode = objectMapper.createObjectNode();
        ObjectNode objectNode = objectMapper.createObjectNode();
        keyNode.put("key", loginMap.get("apiKey"));
        keyNode.put("sign", loginMap.get("hexHash"));
        keyNode.put("time", Long.parseLong(loginMap.get("timestamp")));
        objectNode.put("op", "login");
        objectNode.putPOJO("args", keyNode);
        return objectNode.toString();
    }

    @Override
    public Closeable onDepthEvent(String symbols, int step) {
        // Only one depth socket is opened; later calls return null until resetDepthListener clears
        // depthListener.
        if (depthListener == null) {
            lastDepthUpdate = Util.getDateTime();
            String str = convertSymbolJson(symbols, -1);
            try {
                // The whole symbols string is sent as a single market name. A failure to connect
                // is logged and yields null.
                return createNewWebSocket(str, depthListener = new CommonWebSocketListener("Depth", onOrderBookCallBack()));
            } catch (Exception e) {
                log.info("On depth", e);
                return null;
            }
        }
        return null;
    }

    /**
     * The id argument is not written into the message.
     */
    private String convertSymbolJson(String symbol, int id) {
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("op", "subscribe");
        objectNode.put("channel", "orderbook");
        objectNode.put("market", symbol);
        return objectNode.toString();
    }

    /**
     * {"channel": "orderbook", "market": "BTC/USD", "type": "update", "data": {"time": 1573558194.2378504, "checksum": 1700433581, "bids": [[8334.5, 0.1465]], "asks": [], "action": "update"}}
     */
    private ApiCallback onOrderBookCallBack() {
        return value -> {
            try {
                List<OrderBookItem> sellOrderBook = null;
                List<OrderBookItem> buyOrderBook = null;
                JsonNode jsonNode = objectMapper.readTree((String) value);
                if (jsonNode.get("data") != null) {
                    String symbol = jsonNode.get("market").asText();
                    ArrayNode bidsNode = (ArrayNode) jsonNode.path("data").get("bids");
                    ArrayNode asksNode = (ArrayNode) jsonNode.path("data").get("asks");
                    String action = jsonNode.path("data").get("action").asText();

                    // A holder must already exist for the market; if it is missing, the null leads
                    // to an exception that the catch below logs, and the message is dropped.
                    OrderBookItemHolder orderBookItemHolder = PublicAPIClient.orderBookMapNew.get(symbol);
                    sellOrderBook = orderBookItemHolder.getSells();
                    buyOrderBook = orderBookItemHolder.getBuys();

                    // A partial message appends its levels onto whatever lists the holder already
                    // has, creating empty lists only where they are null.
                    if (action.equalsIgnoreCase("partial")) {
                        if (sellOrderBook == null) {
                            sellOrderBook = new ArrayList<>();
                        }
                        if (buyOrderBook == null) {
                            buyOrderBook = new ArrayList<>();
                        }
                        extractBidAskToList(sellOrderBook, asksNode, "sell");
                        extractBidAskToList(buyOrderBook, bidsNode, "buy");
                    } else {
                        // Update messages change the lists in place and do nothing to a side whose
                        // list is null.
                        updateOrderItems(sellOrderBook, asksNode, "sell");
                        updateOrderItems(buyOrderBook, bidsNode, "buy");
                    }

                    // Keeps at most the last 100 entries in list order. With 130 entries, indices
                    // 30 to 129 remain, copied into a new list.
                    sellOrderBook = getRecentOrderBook(sellOrderBook, 100);
                    buyOrderBook = getRecentOrderBook(buyOrderBook, 100);
                    // A new holder replaces the old one, stamped with the current epoch
                    // milliseconds.
                    PublicAPIClient.orderBookMapNew.put(symbol, new OrderBookItemHolder(System.currentTimeMillis(), sellOrderBook, buyOrderBook));
                    lastDepthUpdate = Util.getDateTime();
                }

            } catch (Exception e) {
                log.info(e);
            }
        };
    }

    /**
     * Each entry is a [price, size] pair that is applied one at a time in message order.
     */
    private void updateOrderItems(List<OrderBookItem> orderBookItemList, ArrayNode arNode, String side) {
        if (orderBookItemList != null) {
            int nodeSize = arNode.size();
            for (int i = 0; i < nodeSize; i++) {
                ArrayNode arrayNode = (ArrayNode) arNode.get(i);
                Double price = arrayNode.get(0).asDouble();
                Double size = arrayNode.get(1).asDouble();
                updateOrderBookTable(orderBookItemList, side, size, price);
            }
        }
    }

    /**
     * Returns null unchanged and returns the same list object when it is already within the limit.
     */
    private List<OrderBookItem> getRecentOrderBook(List<OrderBookItem> orderBookItemList, int size) {
        if (orderBookItemList != null) {
            int listSize = orderBookItemList.size();
            if (listSize > size) {
                int diffIndex = listSize - size;
                return new ArrayList<>(orderBookItemList.subList(diffIndex, listSize));
            }
        }
        return orderBookItemList;
    }

    // a zero quantity removes the price level, otherwise the level is replaced or appended
    private void updateOrderBookTable(List<OrderBookItem> orderBookItemList, String side, Double quantity, Double price) {
        int index = 0;
        int updateIndex = -1;
        List<Integer> removeIndexList = new ArrayList<>();
        for (OrderBookItem orderBookItem : orderBookItemList) {
            // Levels are matched by exact double equality of price.
            if (orderBookItem.getRate().doubleValue() == price.doubleValue()) {
                if (quantity == 0) {
                    removeIndexList.add(index);
                } else {
                    updateIndex = index;
                }
            }
            index++;
        }
        // Removes from the highest index down so that the remaining indexes stay valid. For
        // matches at 2 and 5, index 5 goes first, then 2.
        for (int i = removeIndexList.size() - 1; i >= 0; i--) {
            orderBookItemList.remove(removeIndexList.get(i).intValue());
        }
        // When several levels share the price, only the last one is replaced.
        if (updateIndex > -1) {
            orderBookItemList.set(updateIndex, new OrderBookItem(BigDecimal.valueOf(price), BigDecimal.valueOf(quantity), side));
        } else if (quantity != 0) {
            orderBookItemList.add(new OrderBookItem(BigDecimal.valueOf(price), BigDecimal.valueOf(quantity), side));
        }
    }


    /**
     * Has no null check; the partial branch makes sure both lists exist before calling it.
     */
    private void extractBidAskToList(List<OrderBookItem> orderBook, ArrayNode arNode, String side) {
        int nodeSize = arNode.size();
        for (int i = 0; i < nodeSize; i++) {
            ArrayNode arrayNode = (ArrayNode) arNode.get(i);
            double price = arrayNode.get(0).asDouble();
            double size = arrayNode.get(1).asDouble();
            OrderBookItem orderBookItem = new OrderBookItem(BigDecimal.valueOf(price), BigDecimal.valueOf(size), side);
            orderBook.add(orderBookItem);
        }
    }

    @Override
    public void subKlineEvent(ChartDataCache cache, WebSocket webSocket) {
        String symbolName = cache.currencyPair;
        String wsJson = fillTradeJson(symbolName);
        webSocket.send(wsJson);
    }

    @Override
    public void subDepthEvent(String stream, WebSocket webSocket) {
        // The id value is discarded by convertSymbolJson, so the message equals the one
        // onDepthEvent sends.
        String newOrderEvent = convertSymbolJson(stream, (int) (Math.random() + 1));
        webSocket.send(newOrderEvent);
    }

    @Override
    public void ping(WebSocket webSocket) {
        // Sends the text frame {"op":"ping"}.
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("op", "ping");
        webSocket.send(objectNode.toString());
    }

    @Override
    public void ping(String name, WebSocket webSocket) {
        // The name is ignored, so every socket gets the same ping.
        ping(webSocket);
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // Two calls can draw the same three digits; they then share one timestamp entry.
        String name = "ticker-R" + RandomStringUtils.randomNumeric(3);
        lastTickerUpdates.put(name, Util.getDateTime());
        CommonWebSocketListener listener = new CommonWebSocketListener(name, tickerCallBack(name));
        tickersListeners.add(listener);
        // All tickers in the set share this one socket and listener.
        return createNewWebSocketTicker(allTickers, listener);
    }

    private ApiCallback tickerCallBack(String name) {
        return value -> {
            try {
                // While testing, up to 300 characters of the raw message are logged whenever
                // LogUtil.cachedDelay allows it.
                if (PublicAPIClient.testing && LogUtil.cachedDelay(name + "testDelay", 5)) {
                    log.info(name + "--" + ((String) value).substring(0, Math.min(300, ((String) value).length())));
                }
                JsonNode jsonNode = objectMapper.readTree((String) value);
                if (jsonNode.get("market") != null) {
                    String symbol = jsonNode.get("market").asText();
                    if (jsonNode.get("data") != null) {
                        JsonNode dataNode = jsonNode.get("data");
                        Ticker ticker = createTicker(dataNode, symbol);
                        // Streaming updates are stored only for symbols that already have a
                        // ticker, because createTicker needs one to copy from.
                        if (ticker != null) PublicAPIClient.tickers.put(symbol, ticker);
                    }
                }
                // Refreshed even for messages without a market or data field, as long as they
                // parse.
                lastTickerUpdates.put(name, Util.getDateTime());
            } catch (Exception e) {
                log.error("ftx tickerCallBack ", e);
                log.error("ftx tickerCallBack data -- {}", value);
            }
        };
    }

    /**
     * Merges streaming bid, ask and last prices with the other fields of the ticker already stored
     * for the symbol. A missing price field throws, and tickerCallBack logs it.
     */
    private Ticker createTicker(JsonNode jsonNode, String symbol) {
        double bid = jsonNode.get("bid").asDouble();
        double ask = jsonNode.get("ask").asDouble();
        double last = jsonNode.get("last").asDouble();
        Ticker restTicker = PublicAPIClient.tickers.get(symbol);
        if (restTicker == null) return null;
        Ticker ticker = new Ticker(symbol, BigDecimal.valueOf(last), BigDecimal.valueOf(ask), BigDecimal.valueOf(bid),
                restTicker.getPercentChange(), restTicker.getBaseVolume(), restTicker.getQuoteVolume(),
                restTicker.getMinTradeSize(), restTicker.getFundingRate());
        // Copies the fields the constructor does not take, so the new ticker keeps the stored
        // ticker's precision and expiry settings.
        ticker.setExpirationDate(restTicker.getExpirationDate());
        ticker.setMinTradeSize(restTicker.getMinTradeSize());
        ticker.setPricePrecision(restTicker.getPricePrecision());
        ticker.setAmountPrecision(restTicker.getAmountPrecision());
        ticker.setAmountMultiples(restTicker.getAmountMultiples());
        ticker.setFundingRate(restTicker.getFundingRate());
        return ticker;
    }

    /**
     * { "op": "subscribe", "channel": "ticker", "market": "BTC/USD" }
     */

    private String tickerRequestJson(String tickerName) {
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("op", "subscribe");
        objectNode.put("channel", "ticker");
        objectNode.put("market", tickerName);
        return objectNode.toString();
    }

    @Override
    public Closeable createNewStreamWebSocket(String channel, WebSocketListener listener) {
        // Sends nothing and does not give the socket to the listener; subscriptions go through
        // methods such as subKlineEvent and subDepthEvent, which take the socket.
        Request request = new Request.Builder().url(wssHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        // The returned Closeable calls the listener's closing and closed callbacks itself around
        // close with the normal-closure code 1000, without waiting for the server to reply.
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    private Closeable createNewWebSocket(String jsonSubscribeData, CommonWebSocketListener listener) {
        Request request = new Request.Builder().url(wssHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        // OkHttp queues the subscribe frame until the connection opens, so it can be sent right
        // after newWebSocket.
        webSocket.send(jsonSubscribeData);
        listener.setWebsocket(webSocket);
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    private Closeable createNewWebSocketTicker(Set<String> alltickers, CommonWebSocketListener listener) {
        Request request = new Request.Builder().url(wssHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        listener.setWebsocket(webSocket);
        // Sends one subscribe message per ticker; an empty set leaves an open socket with no
        // subscriptions.
        alltickers.forEach(e -> webSocket.send(tickerRequestJson(e)));
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    @Override
    public long getIntervalSeconds(Interval interval) {
        return 0;
    }

    @Override
    public void close() throws IOException {

    }

    /**
     * Affects only sockets opened after the call.
     */
    public void setWssHost(String wssHost) {
        this.wssHost = wssHost;
    }

    public CommonWebSocketListener getDepthListener() {
        return depthListener;
    }

    public void setDepthListener(CommonWebSocketListener depthListener) {
        this.depthListener = depthListener;
    }

    public CommonWebSocketListener getChartDataListener() {
        return chartDataListener;
    }

    public CommonWebSocketListener getResetDepthListener() {
        return resetDepthListener;
    }

    public void setResetDepthListener(CommonWebSocketListener resetDepthListener) {
        this.resetDepthListener = resetDepthListener;
    }

    /**
     * Clearing depthListener lets onDepthEvent connect again, but any old depth socket stays open
     * until its Closeable is closed.
     */
    public void resetDepthListener() {
        this.resetDepthListener = null;
        this.depthListener = null;
    }

    /**
     * Does not close the chart socket; it only drops the reference.
     */
    public void resetChartListener() {
        this.chartDataListener = null;
    }

    public LocalDateTime getLastPongUpdate() {
        return lastPongUpdate;
    }

    /**
     * Returns the live list, so changes made through it affect this client.
     */
    public List<CommonWebSocketListener> getTickersListeners() {
        return tickersListeners;
    }

    public LocalDateTime getLastDepthUpdate() {
        return lastDepthUpdate;
    }

    /**
     * Returns the live map that the ticker callbacks keep writing to.
     */
    public Map<String, LocalDateTime> getLastTickerUpdates() {
        return lastTickerUpdates;
    }

    public LocalDateTime getLastChartUpdate() {
        return lastChartUpdate;
    }

    public LocalDateTime getLastDepthPingUpdate() {
        return lastDepthPingUpdate;
    }
}
