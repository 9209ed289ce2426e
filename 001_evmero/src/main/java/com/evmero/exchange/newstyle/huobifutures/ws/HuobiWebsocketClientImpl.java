/*
 * Implements ApiWebSocketClient over OkHttp, with one socket each for tickers, order-book depth
 * and candles. Each socket has a CommonWebSocketListener whose callback parses JSON text with
 * Jackson. Each callback answers a server "ping" with a "pong", then writes parsed data into
 * static caches on PublicAPIClient and records the last-update times that HuobiWS checks for
 * staleness. A non-null listener field marks a stream as open, and the reset methods set it to
 * null so that the next on…Event call opens a fresh socket. A depth message with more than 100
 * asks is taken as a full snapshot; any other depth message is applied as changes to the stored
 * book.
 */
package com.evmero.exchange.newstyle.huobifutures.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.huobifutures.HuobiAPI;
import com.evmero.exchange.newstyle.huobifutures.rest.HuobiFuturesPublicAPIClient;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

@Log4j2
public class HuobiWebsocketClientImpl implements ApiWebSocketClient, Closeable {

    private final OkHttpClient client;
    private final HuobiFuturesPublicAPIClient huobiPublicAPIClient;
    private final HuobiAPI huobiAPI;
    private final ObjectMapper objectMapper = new ObjectMapper();
    @Getter
    private final LocalDateTime lastDepthPingUpdate = null;
    @Getter
    public CommonWebSocketListener resetTickerListener;
    @Getter
    public CommonWebSocketListener chartDataListener;
    @Getter
    public CommonWebSocketListener resetChartDataListener;
    @Getter
    public CommonWebSocketListener depthListener;
    @Getter
    public CommonWebSocketListener resetDepthListener;
    /**
     * Built once in the constructor from a fixed host plus the WebSocket path supplied by the REST
     * client; every socket connects here.
     */
    private String wssHost = null;
    /**
     * Non-null from the moment a ticker socket is requested until resetTickerListener is called.
     */
    @Getter
    private CommonWebSocketListener tickersListener;
    /**
     * Set on every depth message that carries a tick. resetDepthListener clears it, so HuobiWS's
     * 210 s check does not fire on a timestamp from the previous socket.
     */
    @Getter
    private LocalDateTime lastDepthUpdate = null;
    @Setter
    @Getter
    private LocalDateTime lastTickerUpdate = null;
    @Setter
    @Getter
    private LocalDateTime lastChartUpdate = null;

    public HuobiWebsocketClientImpl(OkHttpClient client, HuobiFuturesPublicAPIClient huobiPublicAPIClient) {
        this.client = client;
        this.huobiPublicAPIClient = huobiPublicAPIClient;
        this.huobiAPI = huobiPublicAPIClient.getHuobiAPI();
        wssHost = "wss://api.hbdm.com" + huobiPublicAPIClient.getWssPath();
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // When a listener already exists this returns null, and HuobiWS turns that null into a
        // connection error.
        if (tickersListener == null) {
            tickersListener = new CommonWebSocketListener();
            tickersListener.setName("ticker");
            tickersListener.setExchangeName("HuobiFutures");
            tickersListener.setCallback(tickerCallBack());
            return createNewWebSocketTicker(allTickers, tickersListener);
        }
        return null;
    }

    private ApiCallback tickerCallBack() {
        return value -> {
            try {
                JsonNode jsonNode = objectMapper.readTree((String) value);
                // Pings also refresh lastTickerUpdate, so a socket that receives only pings still
                // passes the 10 s staleness check.
                if (jsonNode.get("ping") != null) {
                    if (tickersListener != null) {
                        ObjectNode objectNode = objectMapper.createObjectNode();
                        objectNode.put("pong", jsonNode.get("ping").asLong());
                        tickersListener.getWebSocket().send(objectNode.toString());
                        lastTickerUpdate = Util.getDateTime();
                    }
                }
                if (jsonNode.get("ch") == null) {
                    return;
                }
                // The symbol is taken from the channel name; for example, "market.BTC-USD.detail"
                // becomes "BTC-USD".
                String symbol = jsonNode.get("ch").asText().replace("market.", "").replace(".detail", "");
                Ticker ticker = createTicker(jsonNode, symbol);

                // A null ticker means the symbol was not in the map, so WebSocket data only
                // replaces existing entries and never adds new ones.
                if (ticker != null) {
                    PublicAPIClient.tickers.put(symbol, ticker);
                    lastTickerUpdate = Util.getDateTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Needs an existing entry for the symbol, because the precision and multiple fields are copied
     * from it; without one the method returns null.
     */
    private Ticker createTicker(JsonNode jsonNode, String symbol) {

        Ticker restTicker = PublicAPIClient.tickers.get(symbol);
        if (restTicker == null) {
            return null;
        }

        JsonNode tickNode = jsonNode.get("tick");
        double open = tickNode.get("open").asDouble();
        double close = tickNode.get("close").asDouble();
        long volume = tickNode.get("vol").asLong();
        // Turnover uses "trade_turnover" when present, otherwise "count", otherwise 0.
        double tradeTurnover = 0;

        if (tickNode.has("trade_turnover")) {
            tradeTurnover = tickNode.get("trade_turnover").asDouble();
        } else if (tickNode.has("count")) {
            tradeTurnover = tickNode.get("count").asDouble();
        }

        double ask = 0;
        // Ask and bid are arrays of [price, size]; only the first element, the best price, is
        // kept.
        if (tickNode.hasNonNull("ask"))
            ask = tickNode.get("ask").get(0).asDouble();

        double bid = 0;
        if (tickNode.hasNonNull("bid"))
            bid = tickNode.get("bid").get(0).asDouble();

        double percentChange = 0;
        try {
            // The change is a fraction, not a percent: open 100 and close 105 give 1.05 - 1 =
            // 0.05. An open of 0 gives 0 instead of a division result.
            percentChange = open == 0 ? 0 : (close / open) - 1;
        } catch (Exception ex) {
        }

        Ticker ticker = new Ticker(symbol,
                BigDecimal.valueOf(close),
                BigDecimal.valueOf(ask),
                BigDecimal.valueOf(bid),
                BigDecimal.valueOf(percentChange),
                BigDecimal.valueOf(volume),
                BigDecimal.valueOf(tradeTurnover),
                BigDecimal.ZERO, BigDecimal.ZERO);

        ticker.setPricePrecision(restTicker.getPricePrecision());
        ticker.setAmountPrecision(restTicker.getAmountPrecision());
        ticker.setPriceMultiples(restTicker.getPriceMultiples());
        ticker.setAmountMultiples(restTicker.getAmountMultiples());

        return ticker;
    }

    @Override
    public void close() throws IOException {

    }

    /**
     * Opens the socket and sends one subscribe message per symbol. The returned Closeable runs the
     * listener's onClosing, closes the socket with code 1000 (normal closure), then runs onClosed.
     */
    private Closeable createNewWebSocketTicker(final Set<String> alltickers, final CommonWebSocketListener listener) {
        final Request request = new Request.Builder().url(wssHost).build();
        final WebSocket webSocket = client.newWebSocket(request, listener);
        listener.setWebsocket(webSocket);
        alltickers.stream().forEach(e -> webSocket.send(tickerRequestJson(e)));
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    public String tickerRequestJson(String tickerName) {
        ObjectNode objectNode = objectMapper.createObjectNode();
        // Each subscribe message gets its id from the current nanoTime.
        objectNode.put("id", System.nanoTime() + "");
        objectNode.put("sub", "market." + tickerName + ".detail");
        return objectNode.toString();
    }

    @Override
    public Closeable onDepthEvent(String symbols, int step) {
        // A socket is opened only when no depth listener exists; otherwise the interface's default
        // implementation is returned.
        if (depthListener == null) {
            depthListener = new CommonWebSocketListener();
            depthListener.setName("Depth");
            depthListener.setExchangeName("HuobiFutures");
            depthListener.setCallback(onOrderBookCallBack());
            return createNewWebSocket(getOrderBookRequest(symbols, step), depthListener);
        }
        return ApiWebSocketClient.super.onDepthEvent(symbols, step);
    }

    @NotNull
    private String getOrderBookRequest(String symbols, int step) {
        ObjectNode objectNode = objectMapper.createObjectNode();
        // Subscribes to the 150-level high-frequency channel in incremental mode, so messages can
        // be full books or changes.
        objectNode.put("sub", "market." + symbols + ".depth.size_150.high_freq");
        objectNode.put("data_type", "incremental");
        objectNode.put("id", System.currentTimeMillis() + "");
        return objectNode.toString();
    }

    public ApiCallback onOrderBookCallBack() {
        return value -> {
            try {
                JsonNode jsonNode = objectMapper.readTree((String) value);
                if (jsonNode.get("ping") != null) {
                    if (depthListener != null) {
                        ObjectNode objectNode = objectMapper.createObjectNode();
                        objectNode.put("pong", jsonNode.get("ping").asLong());
                        depthListener.getWebSocket().send(objectNode.toString());
                    }
                }
                // Only messages with a tick update the book and the timestamp; pings and
                // subscription replies stop here.
                if (jsonNode.get("tick") != null) {
                    String symbol = jsonNode.get("ch").asText().replace("market.", "").replace(".depth.size_150.high_freq", "");
                    OrderBookItemHolder orderBookItemHolder = extractJsonToOrderChanges(jsonNode, symbol);
                    PublicAPIClient.orderBookMapNew.put(symbol, orderBookItemHolder);
                    lastDepthUpdate = Util.getDateTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * More than 100 asks marks a snapshot, and the book is rebuilt from its first 100 levels per
     * side. Otherwise the levels are changes applied to the stored book; if no book is stored yet
     * for the symbol, the exception reaches the callback's catch and the message is dropped.
     */
    private OrderBookItemHolder extractJsonToOrderChanges(JsonNode jsonNode, String symbol) {
        ArrayNode asksNodes = (ArrayNode) jsonNode.path("tick").get("asks");
        ArrayNode bidsNodes = (ArrayNode) jsonNode.path("tick").get("bids");
        final long id = jsonNode.path("tick").get("id").asLong();
        List<OrderBookItem> sellOrderBook = null;
        List<OrderBookItem> buyOrderBook = null;
        if (asksNodes.size() > 100) {
            sellOrderBook = new ArrayList<>();
            buyOrderBook = new ArrayList<>();
            insertElementOrderBook(asksNodes, sellOrderBook);
            insertElementOrderBook(bidsNodes, buyOrderBook);
        } else {
            // The stored lists are changed in place and then wrapped in a new holder, so the old
            // holder and the new one share the same lists.
            OrderBookItemHolder orderBookItemHolder = PublicAPIClient.orderBookMapNew.get(symbol);
            sellOrderBook = orderBookItemHolder.getSells();
            buyOrderBook = orderBookItemHolder.getBuys();
            updateOrderBook(asksNodes, sellOrderBook, "sell");
            updateOrderBook(bidsNodes, buyOrderBook, "buy");
            // After deltas, sells are sorted ascending and buys descending by rate, as in the
            // snapshot message order.
            sellOrderBook.sort(Comparator.comparing(OrderBookItem::getRate));
            buyOrderBook.sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        }
        return new OrderBookItemHolder(id, buyOrderBook, sellOrderBook);
    }

    /**
     * Each level is [price, quantity]; the quantity is read as a long.
     */
    private void updateOrderBook(ArrayNode buySellNode, List<OrderBookItem> orderBookItems, String sell) {
        int size = buySellNode.size();
        for (int i = 0; i < size; i++) {
            ArrayNode arrayNode = (ArrayNode) buySellNode.get(i);
            Long quantity = arrayNode.get(1).asLong();
            Double price = arrayNode.get(0).asDouble();
            updateSequenceOrderTable(orderBookItems, sell, quantity, price);
        }
    }

    /**
     * Scans the whole list for levels whose price equals the given one. A quantity of 0 removes
     * every match, while a non-zero quantity replaces the last match. With no match, a non-zero
     * level is appended, and the caller sorts afterwards. For example, with a book holding 10.5
     * and 10.7, [10.5, 0] removes 10.5, and [10.6, 2] is appended and then sorted between them.
     */
    private void updateSequenceOrderTable(List<OrderBookItem> orderBookItemList, String side, Long quantity, Double price) {
        int index = 0;
        int updateIndex = -1;
        List<Integer> removeIndexList = new ArrayList<>();
        for (OrderBookItem orderBookItem : orderBookItemList) {
            // Prices are compared as doubles, so a level matches only when its stored rate
            // converts to exactly the same double.
            if (orderBookItem.getRate().doubleValue() == price.doubleValue()) {
                if (quantity == 0) {
                    removeIndexList.add(index);
                } else {
                    updateIndex = index;
                }
            }
            index++;
        }
        // remove by position, highest first so earlier indexes stay valid
        for (int i = removeIndexList.size() - 1; i >= 0; i--) {
            orderBookItemList.remove(removeIndexList.get(i).intValue());
        }
        if (updateIndex > -1) {
            orderBookItemList.set(updateIndex, new OrderBookItem(BigDecimal.valueOf(price), BigDecimal.valueOf(quantity), side));
        } else if (quantity != 0) {
            orderBookItemList.add(new OrderBookItem(BigDecimal.valueOf(price), BigDecimal.valueOf(quantity), side));
        }
    }

    private void insertElementOrderBook(ArrayNode buySellNode, List<OrderBookItem> orderBookItems) {
        // Takes at most 100 levels per side; the two-argument constructor leaves the side unset.
        for (int i = 0; i < Math.min(100, buySellNode.size()); i++) {
            ArrayNode arrayNode = (ArrayNode) buySellNode.get(i);
            orderBookItems.add(new OrderBookItem(BigDecimal.valueOf(arrayNode.get(0).asDouble()), BigDecimal.valueOf(arrayNode.get(1).asLong())));
        }
    }


    @Override
    public void subKlineEvent(ChartDataCache cache, WebSocket webSocket) {
        String wsJson = getCandleStickRequest(cache);
        webSocket.send(wsJson);
    }

    private Closeable createNewWebSocket(String jsonSubscribeData, CommonWebSocketListener listener) {
        final Request request = new Request.Builder().url(wssHost).build();
        final WebSocket webSocket = client.newWebSocket(request, listener);
        // The subscription is sent right after newWebSocket returns; OkHttp queues outgoing
        // messages until the connection is open.
        webSocket.send(jsonSubscribeData);
        listener.setWebsocket(webSocket);
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);
        };
    }

    @Override
    public Closeable onChartCandleStick(ChartDataCache chartDataCache) {
        // Stamped before connecting, so the 30 s staleness window in HuobiWS starts from this call
        // even before any message arrives.
        lastChartUpdate = Util.getDateTime();
        try {
            if (chartDataListener == null) {
                chartDataListener = new CommonWebSocketListener();
                chartDataListener.setName("Chart");
                chartDataListener.setExchangeName("HuobiFutures");
                chartDataListener.setCallback(chartCallBack());
                return createNewWebSocket(getCandleStickRequest(chartDataCache), chartDataListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ApiWebSocketClient.super.onChartCandleStick(chartDataCache);
    }

    @NotNull
    private String getCandleStickRequest(ChartDataCache chartDataCache) {
        String interval;
        try {
            // The requested period is mapped to the exchange's interval name; if that mapping
            // throws, an explanatory text is put into the channel name instead.
            interval = huobiPublicAPIClient.getSupportedInterval(chartDataCache.period);
        } catch (Exception e) {
            interval = "HuobiFutures Not support the current Interval";
        }
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("sub", "market." + chartDataCache.currencyPair + ".kline." + interval);
        objectNode.put("id", System.currentTimeMillis() + "");
        return objectNode.toString();
    }

    private ApiCallback chartCallBack() {
        return value -> {
            try {
                JsonNode jsonNode = objectMapper.readTree(value.toString());
                if (jsonNode.get("ping") != null) {
                    if (chartDataListener != null) {
                        ObjectNode objectNode = objectMapper.createObjectNode();
                        objectNode.put("pong", jsonNode.get("ping").asLong());
                        chartDataListener.getWebSocket().send(objectNode.toString());
                    }
                }
                if (jsonNode.get("ch") != null) {
                    String orginialSymbol = jsonNode.get("ch").asText();
                    long timeSeconds = jsonNode.get("ts").asLong();
                    // Cuts the channel name from ".kline" onward and then removes "market."; for
                    // example, "market.BTC-USD.kline.1min" becomes "BTC-USD", and the text after
                    // the last dot, "1min", becomes the period.
                    orginialSymbol = orginialSymbol.replace(orginialSymbol.substring(orginialSymbol.indexOf(".kline")), "");
                    String symbol = orginialSymbol.replace("market.", "");
                    JsonNode tickNode = jsonNode.get("tick");
                    long id = tickNode.get("id").asLong();
                    String period = jsonNode.get("ch").asText();
                    period = period.substring(period.lastIndexOf(".") + 1);
                    double open = tickNode.get("open").asDouble();
                    double close = tickNode.get("close").asDouble();
                    double high = tickNode.get("high").asDouble();
                    double low = tickNode.get("low").asDouble();
                    double amount = tickNode.get("amount").asDouble();
                    double volume = tickNode.get("vol").asDouble();
                    double tradeTurnOver = 0d;
                    if (tickNode.has("trade_turnover")) {
                        tradeTurnOver = tickNode.get("trade_turnover").asDouble();
                    } else if (tickNode.has("count")) {
                        tradeTurnOver = tickNode.get("count").asDouble();
                    }
                    ChartData chartData = new ChartData(id, high, low, open, close, volume, tradeTurnOver, "-");
                    // getReverserInterval turns the exchange's interval name back into the period
                    // the chart caches are keyed by.
                    PublicAPIClient.getChartDataAction().action(symbol, huobiPublicAPIClient.getReverserInterval(period), chartData);
                }
                // Stamped after every parsed message, pings included, which keeps the chart stream
                // counted as live.
                lastChartUpdate = Util.getDateTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    public void resetTickerListener() {
        tickersListener = null;
    }

    public void resetChartListener() {
        chartDataListener = null;
    }

    /**
     * Also clears lastDepthUpdate, so the 210 s check does not tear down the next socket as soon
     * as it opens.
     */
    public void resetDepthListener() {
        depthListener = null;
        lastDepthUpdate = null;
    }

}
