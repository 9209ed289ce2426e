/*
 * Streams market data over WebSocket connections into the static caches on PublicAPIClient.
 * openConnection creates a CommonWebSocketListener and attaches a socket to it, and subTickers
 * then sends a signed ticker subscription over that socket. The callbacks built by tickerCallBack
 * and depthCallback parse each incoming JSON message and write the results into
 * PublicAPIClient.tickers and PublicAPIClient.orderBookMap. Each handled message also stamps
 * lastTickerUpdateMap or lastDepthUpdate, which are exposed through getters. The reset methods
 * drop the held listener references.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedOrderBookItemUpdate;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedOrderBookUpdate;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedTickerWS;
import com.evmero.exchange.newstyle.coinbaseadvanced.dto.CoinbaseAdvancedWSOrderBook;

import java.io.Closeable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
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

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

@Log4j2
public class CoinbaseAdvancedApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {
    @Getter
    private String wssHost = "wss://advanced-trade-ws.coinbase.com";
    @Getter
    private final OkHttpClient client;
    @Getter
    private final CoinbaseAdvancedPublicAPIClient coinbasePublicAPIClient;
    @Getter
    private List<CommonWebSocketListener> tickersListeners = new ArrayList<>();
    @Getter
    private CommonWebSocketListener chartDataListener1;
    @Getter
    private CommonWebSocketListener chartDataListener2;
    @Getter
    private CommonWebSocketListener chartDataListener3;
    @Getter
    private CommonWebSocketListener depthListener;
    @Getter
    @Setter
    private Map<String, LocalDateTime> lastTickerUpdateMap = new ConcurrentHashMap<>();
    @Getter
    @Setter
    private LocalDateTime lastChart1Update = null;
    @Getter
    @Setter
    private LocalDateTime lastChart2Update = null;
    @Getter
    @Setter
    private LocalDateTime lastChart3Update = null;
    @Getter
    private LocalDateTime lastDepthUpdate = null;

    @Getter
    private Gson gson = GsonHolder.gsonWithNulls();

    public CoinbaseAdvancedApiWebSocketClientImpl(OkHttpClient client, CoinbaseAdvancedPublicAPIClient coinbasePublicAPIClient) {
        this.client = client;
        this.coinbasePublicAPIClient = coinbasePublicAPIClient;
    }

    @Override
    public Closeable onCandlestickEvent1(String symbols) {
        return null;
    }

    @Override
    public CommonWebSocketListener openConnection(String name) {
        CommonWebSocketListener listener = new CommonWebSocketListener(name);
        WebSocket websocket = createWebSocketOnly(listener);
        listener.setWebsocket(websocket);
        return listener;
    }


    @Override
    public Closeable onDepthEvent(Set<String> symbols, int limit) {
        if (depthListener == null) {
            lastDepthUpdate = Util.getDateTime();
            JsonObject obj = new JsonObject();
            obj.addProperty("type", "subscribe");
            JsonArray channelsObj = new JsonArray();
            JsonArray productIdsObj = new JsonArray();
            for (String pair : symbols) {
                productIdsObj.add(pair);
            }
            obj.add("product_ids", productIdsObj);
            JsonObject objChannel = new JsonObject();
            objChannel.addProperty("name", "level2");
            channelsObj.add(objChannel);
            JsonObject objHear = new JsonObject();
            objHear.addProperty("name", "heartbeat");
            channelsObj.add(objHear);
            obj.add("channels", channelsObj);
        }
        return null;
    }


    @Override
    public void subTickers(CommonWebSocketListener commonWebSocketListener, String market) {
        lastTickerUpdateMap.put(commonWebSocketListener.getName(), Util.getDateTime());

        long timestamp = Util.getDateTimeSeconds();
        String channel = "ticker";
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "subscribe");
        JsonArray channelsObj = new JsonArray();
        JsonArray productIdsObj = new JsonArray();

        productIdsObj.add(market);

        // Create a JsonObject to hold the subscription data
        JsonObject subscriptionObject = new JsonObject();
        subscriptionObject.addProperty("type", "subscribe");
        subscriptionObject.addProperty("channel", channel);
        subscriptionObject.addProperty("api_key", coinbasePublicAPIClient.getApiKey());
        subscriptionObject.addProperty("timestamp", String.valueOf(timestamp));
        subscriptionObject.add("product_ids", productIdsObj); // Add the product IDs to the object
        // The same seconds timestamp goes into both the timestamp field and the signed text, so
        // the two values always match.
        subscriptionObject.addProperty("signature", generateWSSignature( coinbasePublicAPIClient.getApiSecret(), timestamp  + "", channel, market));
        channelsObj.add(subscriptionObject);
        commonWebSocketListener.getWebSocket().send(subscriptionObject.toString());
    }

    public ApiCallback tickerCallBack(String name) {
        // Messages from other channels, such as subscription acknowledgements, still refresh this
        // listener's timestamp, so a quiet but open stream is not treated as stale.
        return (value) -> {
            // Parsing the initial payload
            if (((String) value).contains("ETH-USDT")) {
                log.info(name + "--" + value);
            }
            JsonObject response = gson.fromJson((String) value, JsonObject.class);
            if (response.has("channel") && response.get("channel").getAsString().equalsIgnoreCase("ticker")) {
                try {
                    // Keeps only the part before the first dot, dropping fractional seconds before
                    // parsing.
                    String[] arrTimeSpent = response.get("timestamp").getAsString().split("\\.");
                    String timeSpentString = arrTimeSpent[0];
                    // Reads only the first ticker of the first event; any further tickers in the
                    // same message are ignored.
                    JsonObject tickerObject = response.get("events").getAsJsonArray().get(0).getAsJsonObject().get("tickers").getAsJsonArray().get(0).getAsJsonObject();
                    CoinbaseAdvancedTickerWS item = Util.getMapper()
                            .readerFor(CoinbaseAdvancedTickerWS.class)
                            .readValue(tickerObject.toString());

                    // A null or zero price skips the update entirely, including the timestamp
                    // refresh.
                    if (item.getPrice() != null && item.getPrice().doubleValue() != 0) {
                        // Expects an entry for this product to be present already; if it is
                        // missing, the following setter throws and the catch below logs the
                        // message.
                        Ticker ticker = PublicAPIClient.tickers.get(item.getProduct_id());
                        // Because the outer check only excludes zero, a negative price skips
                        // setting last, but the percent change can still be applied.
                        if (item.getPrice().doubleValue() > 0) {
                            ticker.setLast(item.getPrice());
                        }
                        // Zero changes keep the previous stored value.
                        if (item.getPrice_percent_chg_24_h().doubleValue() != 0) {
                            ticker.setPercentChange(item.getPrice_percent_chg_24_h());
                        }
                        PublicAPIClient.tickers.put(item.getProduct_id(), ticker);
                        LocalDateTime timeSpent = Util.getLocalDateTime(timeSpentString);
                        lastTickerUpdateMap.put(name, Util.getDateTime());
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            } else {
                lastTickerUpdateMap.put(name, Util.getDateTime());
            }
        };
    }


    private ApiCallback depthCallback() {

        return (value) -> {
            // Parsing the initial payload
            JsonObject message = gson.fromJson((String) value, JsonObject.class);
            if (!message.has("type")) {
                return;
            }
            if (message.get("type").getAsString().equalsIgnoreCase("heartbeat")) {
                lastDepthUpdate = Util.getDateTime();
                return;
            }
            if (message.get("type").getAsString().equalsIgnoreCase("snapshot")) {
                try {
                    String markets = message.get("product_id").getAsString();

                    List<CoinbaseAdvancedOrderBookItemUpdate> asks = Util.getMapper().readerFor(new TypeReference<List<CoinbaseAdvancedOrderBookItemUpdate>>() {
                    }).readValue(message.get("asks").toString());
                    // Snapshot levels are tagged SELL and BUY so they use the same side names as
                    // the change entries in l2update.
                    asks.forEach(e -> e.setType("SELL"));
                    List<CoinbaseAdvancedOrderBookItemUpdate> bids = Util.getMapper().readerFor(new TypeReference<List<CoinbaseAdvancedOrderBookItemUpdate>>() {
                    }).readValue(message.get("bids").toString());
                    bids.forEach(e -> e.setType("BUY"));
                    // Replaces any earlier book for this product outright.
                    PublicAPIClient.orderBookMap.put(markets, new CoinbaseAdvancedWSOrderBook(markets, asks, bids));
                    lastDepthUpdate = Util.getDateTime();
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }

            if (message.get("type").getAsString().equalsIgnoreCase("l2update")) {
                String markets = message.get("product_id").getAsString();
                Map<String, IOrderBook> depthMap = PublicAPIClient.orderBookMap;
                Map<String, Ticker> tickerMap = PublicAPIClient.tickers;

                // Updates for a product that has no snapshot yet are dropped.
                if (!depthMap.containsKey(markets)) {
                    return;
                }
                try {
                    CoinbaseAdvancedOrderBookUpdate item = Util.getMapper().readerFor(new TypeReference<CoinbaseAdvancedOrderBookUpdate>() {
                    }).readValue(message.toString());
                    CoinbaseAdvancedWSOrderBook book = (CoinbaseAdvancedWSOrderBook) depthMap.get(item.getProduct_id());
                    // The stored book's lists are copied and edited, and a new book object
                    // replaces the stored one afterwards.
                    List<CoinbaseAdvancedOrderBookItemUpdate> bids = new CopyOnWriteArrayList<>(book.getBids());
                    List<CoinbaseAdvancedOrderBookItemUpdate> asks = new CopyOnWriteArrayList<>(book.getAsks());

                    for (CoinbaseAdvancedOrderBookItemUpdate update : item.getChanges()) {

                        if (update.getType().equalsIgnoreCase("BUY")) {

                            // Prices are compared as doubles, so BigDecimal values that differ
                            // only in scale, such as 100.0 and 100.00, match the same level.
                            CoinbaseAdvancedOrderBookItemUpdate orderBookItem = bids.stream().filter(e ->
                                            e.getPrice().doubleValue() == update.getPrice().doubleValue())
                                    .findFirst().orElse(null);

                            // A zero size removes the level and a positive size replaces it. For
                            // example, bids {100: 2} with an update BUY 100 size 0 becomes {}, and
                            // with size 3 becomes {100: 3}.
                            boolean addUpdate = update.getSize().doubleValue() > 0;
                            if (orderBookItem != null) {
                                bids.remove(orderBookItem);
                            }
                            if (addUpdate) {
                                CoinbaseAdvancedOrderBookItemUpdate newItem = new CoinbaseAdvancedOrderBookItemUpdate();
                                newItem.setSize(update.getSize());
                                newItem.setPrice(update.getPrice());
                                bids.add(newItem);
                            }
                        } else if (update.getType().equalsIgnoreCase("SELL")) {

                            CoinbaseAdvancedOrderBookItemUpdate orderBookItem = asks.stream().filter(e ->
                                            e.getPrice().doubleValue() == update.getPrice().doubleValue())
                                    .findFirst().orElse(null);

                            boolean addUpdate = update.getSize().doubleValue() > 0;
                            if (orderBookItem != null) {
                                asks.remove(orderBookItem);
                            }
                            if (addUpdate) {
                                CoinbaseAdvancedOrderBookItemUpdate newItem = new CoinbaseAdvancedOrderBookItemUpdate();
                                newItem.setSize(update.getSize());
                                newItem.setPrice(update.getPrice());
                                asks.add(newItem);
                            }
                        }

                    }
                    // Sorting bids in descending order and asks in ascending order puts the best
                    // price at index 0, and each side is then cut to its first 100 levels.
                    bids.sort(Comparator.comparing(CoinbaseAdvancedOrderBookItemUpdate::getPrice, Comparator.reverseOrder()));
                    asks.sort(Comparator.comparing(CoinbaseAdvancedOrderBookItemUpdate::getPrice));

                    bids = bids.stream().limit(100).collect(Collectors.toList());
                    asks = asks.stream().limit(100).collect(Collectors.toList());

                    depthMap.put(item.getProduct_id(), new CoinbaseAdvancedWSOrderBook(book.getProduct_id(), asks, bids));

                    // A product with a book but no ticker throws here, and the catch logs it after
                    // the new book has already been stored.
                    Ticker ticker = tickerMap.get(item.getProduct_id());
                    if (bids.size() > 0) ticker.setHighestBid(bids.get(0).getPrice());
                    if (asks.size() > 0) {
                        ticker.setLowestAsk(asks.get(0).getPrice());
                        // The last price is taken from the best ask, not from a trade.
                        ticker.setLast(asks.get(0).getPrice());
                    }
                    tickerMap.put(item.getProduct_id(), ticker);

                } catch (Exception e) {
                    log.error(e.getMessage());
                }
                PublicAPIClient.orderBookMap = depthMap;
                // Runs even when parsing the update failed, so the timestamp shows that a message
                // arrived, not that it was applied.
                lastDepthUpdate = Util.getDateTime();
            }
        };
    }

    private WebSocket createWebSocketOnly(WebSocketListener listener) {
        // Opens the connection without sending anything; subscriptions are sent later over the
        // returned socket.
        Request request = new Request.Builder().url(wssHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        return webSocket;

    }

    private Closeable createNewWebSocket(String channelName, CoinbaseAdvancedApiWebSocketListener<?> listener) {
        Request request = new Request.Builder().url(wssHost).build();
        WebSocket webSocket = client.newWebSocket(request, listener);
        // The channel text is queued as the first message as soon as the socket is created.
        webSocket.send(channelName);

        // The returned closer calls the listener's onClosing and onClosed itself around a normal
        // 1000 close, so the listener's flags change at the moment close is requested.
        return () -> {
            int code = 1000;
            listener.onClosing(webSocket, code, null);
            webSocket.close(code, null);
            listener.onClosed(webSocket, code, null);

        };
    }

    private void updateCharDataCacheWithWebSocketTicker(Ticker ticker, long tickerTime, BigDecimal amount) {

        for (ChartDataCache cacheKey : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
            if (!cacheKey.currencyPair.equals(ticker.getCurrencyPair())) {
                continue;
            }
            try {
                List<ChartData> list = PublicAPIClient.getChartDataAction().getChartDataList(cacheKey);
                if (list.size() == 0) continue;
                ChartData lastChartData = list.get(list.size() - 1);
                // ticker still falls inside the last candle: update it in place
                if (tickerTime < lastChartData.getDate() + cacheKey.period + 1) {
                    if (ticker.getLast().doubleValue() < lastChartData.getLow()) {
                        lastChartData.setLow(ticker.getLast().doubleValue());
                    }
                    if (ticker.getLast().doubleValue() > lastChartData.getHigh()) {
                        lastChartData.setHigh(ticker.getLast().doubleValue());
                    }
                    lastChartData.setClose(ticker.getLast().doubleValue());
                    lastChartData.setQuoteVolume(lastChartData.getQuoteVolume() + amount.doubleValue());
                    // Quote volume grows by the amount, and volume grows by price times amount.
                    lastChartData.setVolume(lastChartData.getVolume() + ticker.getLast().multiply(amount).doubleValue());
                } else {
                    // Steps forward by whole periods. With date 1000, period 300 and a tick at
                    // 1950, newDate goes 1300, 1600, 1900 and stops at 1900 because 1950 is not
                    // greater than 2200.
                    long newDate = lastChartData.getDate() + cacheKey.getPeriod();
                    while (tickerTime > newDate + cacheKey.getPeriod()) {
                        newDate = newDate + cacheKey.getPeriod();
                    }
                    ChartData chartData = new ChartData(newDate, ticker.getLast().doubleValue(),
                            ticker.getLast().doubleValue(),
                            ticker.getLast().doubleValue(),
                            ticker.getLast().doubleValue(),
                            amount.doubleValue(), ticker.getLast().multiply(amount).doubleValue(),
                            "-");
                    PublicAPIClient.getChartDataAction().action(cacheKey.getCurrencyPair(), cacheKey.getPeriod(), chartData);
                }
            } catch (Exception e) {
                // A failure in one series is reported and the loop moves on to the next series.
                ResultAnalyzer.analyzeKucoinResult("ChartData error " + e.getMessage());
            }

        }

    }


    public void resetTickerListener() {
        tickersListeners.clear();
    }

    public void resetDepthListener() {
        depthListener = null;
    }

    public void resetChartDataListener() {
        chartDataListener1 = null;
        chartDataListener2 = null;
        chartDataListener3 = null;
    }


    @Override
    public void close() {
        log.info("Close was called");
    }

    private static String generateWSSignature(String secret, String timestamp, String channel, String market) {
        // Signs the concatenation of timestamp, channel and market. For example, "100", "ticker"
        // and "BTC-USD" give "100tickerBTC-USD", which is hashed with HMAC-SHA256 keyed by the
        // secret's default-charset bytes and returned as lowercase hex.
        String prehash = String.format("%s%s%s", timestamp, channel, market);

        HmacUtils hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secret.getBytes());

        byte[] signatureBytes = hmacUtils.hmac(prehash.getBytes());

        return Hex.encodeHexString(signatureBytes);
    }

}
