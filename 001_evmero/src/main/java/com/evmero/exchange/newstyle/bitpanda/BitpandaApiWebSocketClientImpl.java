/*
 * Opens OkHttp web sockets to the exchange stream host, sends one JSON subscription per socket,
 * and parses each incoming text frame by its "type" field inside a listener callback. Order book
 * updates are merged into the static order book and ticker maps of PublicAPIClient. Price ticks
 * and market ticker updates rewrite the shared tickers, and price ticks and candlesticks feed the
 * chart data cache. Each endpoint keeps one listener field: while it is non-null a repeated
 * subscribe returns null, so the matching reset method must run before resubscribing. The
 * last*Update timestamps are set at subscribe time and refreshed on heartbeats, and the depth one
 * also on each book update.
 */
package com.evmero.exchange.newstyle.bitpanda;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.dto.bitpanda.Interval;
import com.evmero.data.dto.bitpanda.KlineData;
import com.evmero.data.dto.bitpanda.OrderBook;
import com.evmero.data.dto.bitpanda.OrderBookItem;
import com.evmero.data.dto.bitpanda.OrderBookItemUpdate;
import com.evmero.data.dto.bitpanda.OrderBookUpdate;
import com.evmero.data.dto.bitpanda.websocket.MarketTickerUpdateData;
import com.evmero.data.dto.bitpanda.websocket.MarketTickerUpdateItem;
import com.evmero.data.dto.bitpanda.websocket.PriceTick;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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
 * Implementation of Bitpanda's web socket API using OkHttp as well as listeners for each endpoint
 */
@Log4j2
public class BitpandaApiWebSocketClientImpl
    implements ApiWebSocketClient, Closeable {

  /**
   * Milliseconds are optional in this pattern, so it parses both "…:05Z" and "…:05.123Z".
   */
  @Getter
  private DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'").withZone(ZoneId.of("UTC"));

  /**
   * Unlike DTF, this pattern requires exactly three millisecond digits.
   */
  private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneId.of("UTC"));

  @Getter
  private String wssHost = "wss://streams.exchange.bitpanda.com";

  @Getter
  private final OkHttpClient client;

  @Getter
  private final BitpandaPublicAPIClient bitpandaPublicAPIClient;

  // Endpoint listeners
  @Getter
  private BitpandaApiWebSocketListener tickersListener;
  @Getter
  private BitpandaApiWebSocketListener chartDataListener1;
  @Getter
  private BitpandaApiWebSocketListener chartDataListener2;
  @Getter
  private BitpandaApiWebSocketListener chartDataListener3;
  @Getter
  private BitpandaApiWebSocketListener depthListener;

  @Getter
  @Setter
  private LocalDateTime lastTickerUpdate = null;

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
   * Has no setter, so it changes only inside this class: at subscribe time, on heartbeats and
   * after each order book update.
   */
  @Getter
  private LocalDateTime lastDepthUpdate = null;

  @Getter
  private Gson gson = GsonHolder.gsonWithNulls();

  public BitpandaApiWebSocketClientImpl(OkHttpClient client, BitpandaPublicAPIClient bitpandaPublicAPIClient) {
    this.client = client;
    this.bitpandaPublicAPIClient = bitpandaPublicAPIClient;
  }

  // Endpoint methods

  @Override
  public Closeable onDepthEvent(Set<String> symbols, int step) {
    // A second call while a depth listener exists opens nothing and returns null.
    if (depthListener == null) {
      // Starts the liveness clock at subscribe time, before any heartbeat has arrived.
      lastDepthUpdate = Util.getDateTime();

      // build sub
      JsonObject subscriptionObject = new JsonObject();
      // The finished message looks like
      // {"type":"SUBSCRIBE","channels":[{"name":"ORDER_BOOK","instrument_codes":["BTC_EUR"]}]}.
      subscriptionObject.addProperty("type", "SUBSCRIBE");

      try {
        // channels
        JsonArray channels = new JsonArray();
        JsonArray instrumentCodes = new JsonArray();
        for (String currencyPair: symbols) {
          instrumentCodes.add(currencyPair);
        }

        JsonObject orderBook = new JsonObject();
        orderBook.addProperty("name", "ORDER_BOOK");
        orderBook.add("instrument_codes", instrumentCodes);

        channels.add(orderBook);

        subscriptionObject.add("channels", channels);

      } catch (Exception e) {
        // Any exception while building the message returns null without opening a socket.
        return null;
      }

      // The listener field is assigned inside the argument, so it is already set when the socket
      // starts connecting.
      return createNewWebSocket(
              subscriptionObject.toString(),
              depthListener = new BitpandaApiWebSocketListener<OrderBookUpdate>((value) -> {
                JsonObject message = gson.fromJson((String) value, JsonObject.class);
                // Frames without a "type" field are ignored.
                if (!message.has("type")) return;

                if (message.get("type").getAsString().equalsIgnoreCase("HEARTBEAT")) {
                  // heartbeat marks the channel as alive
                  lastDepthUpdate = Util.getDateTime();
                  return;
                }

                if (message.get("type").getAsString().equalsIgnoreCase("ORDER_BOOK_UPDATE")) {
                  Map<String, IOrderBook> depthMap = PublicAPIClient.orderBookMap;
                  Map<String, Ticker> tickerMap = PublicAPIClient.tickers;

                  try {
                    // process data
                    OrderBookUpdate orderBookUpdate = Util.getMapper().readerFor(new TypeReference<OrderBookUpdate>() {})
                            .readValue(message.toString());

                    // The book for this instrument must already be in the shared map, because its
                    // bids and asks are read directly.
                    OrderBook orderBook = (OrderBook) depthMap.get(orderBookUpdate.getInstrument_code());

                    // get bids & asks
                    List<OrderBookItem> bids = new CopyOnWriteArrayList<>(orderBook.getBids());
                    List<OrderBookItem> asks = new CopyOnWriteArrayList<>(orderBook.getAsks());

                    // For each change, any level at the same price (compared as double) is
                    // removed, and a new level is added only if the amount is positive. An amount
                    // of 0 therefore deletes the level. Example: bids at 100 (2.0); change BUY 100
                    // amount 0 removes it; BUY 99 amount 1.5 adds a new level.
                    for (OrderBookItemUpdate orderBookItemUpdate: orderBookUpdate.getChanges()) {
                      if (orderBookItemUpdate.getType().equalsIgnoreCase("BUY")) {
                        OrderBookItem orderBookItem = bids.stream().filter(e -> e.getPrice().doubleValue() == orderBookItemUpdate.getPrice().doubleValue()).findFirst().orElse(null);
                        boolean addUpdate = orderBookItemUpdate.getAmount().doubleValue() > 0;

                        if (orderBookItem != null) bids.remove(orderBookItem);

                        if (addUpdate) {
                          OrderBookItem newOrderBookItem = new OrderBookItem();
                          newOrderBookItem.setAmount(orderBookItemUpdate.getAmount());
                          newOrderBookItem.setPrice(orderBookItemUpdate.getPrice());

                          bids.add(newOrderBookItem);
                        }
                      } else if (orderBookItemUpdate.getType().equalsIgnoreCase("SELL")) {
                        OrderBookItem orderBookItem = asks.stream().filter(e -> e.getPrice().doubleValue() == orderBookItemUpdate.getPrice().doubleValue()).findFirst().orElse(null);
                        boolean addUpdate = orderBookItemUpdate.getAmount().doubleValue() > 0;

                        if (orderBookItem != null) asks.remove(orderBookItem);

                        if (addUpdate) {
                          OrderBookItem newOrderBookItem = new OrderBookItem();
                          newOrderBookItem.setAmount(orderBookItemUpdate.getAmount());
                          newOrderBookItem.setPrice(orderBookItemUpdate.getPrice());

                          asks.add(newOrderBookItem);
                        }
                      }
                    }

                    // sort
                    bids.sort(Comparator.comparing(OrderBookItem::getPrice, Comparator.reverseOrder()));
                    asks.sort(Comparator.comparing(OrderBookItem::getPrice));

                    // limit
                    bids = bids.stream().limit(100).collect(Collectors.toList());
                    asks = asks.stream().limit(100).collect(Collectors.toList());

                    // save
                    depthMap.put(orderBookUpdate.getInstrument_code(), new OrderBook(orderBook.getInstrument_code(), orderBook.getTime(), asks, bids));

                    // ticker
                    Ticker ticker = tickerMap.get(orderBookUpdate.getInstrument_code());

                    if (bids.size() > 0) ticker.setHighestBid(bids.get(0).getPrice());
                    if (asks.size() > 0) {
                      ticker.setLowestAsk(asks.get(0).getPrice());
                      // The last price is the best ask here, not a traded price.
                      ticker.setLast(asks.get(0).getPrice()); // best price last
                    }

                    // save
                    tickerMap.put(orderBookUpdate.getInstrument_code(), ticker);

                  } catch (IOException e) {
                    // Parse errors are only logged; the map reassignment and timestamp below still
                    // run.
                    log.error(e.getMessage());
                  }

                  // update data
                  PublicAPIClient.orderBookMap = depthMap;
                  lastDepthUpdate = Util.getDateTime();
                }
              })
      );
    } else {
      return null;
    }
  }

  @Override
  public Closeable onCandlestickEvent1(String stream) {
    if (chartDataListener1 == null) {
      lastChart1Update = Util.getDateTime();

      return createNewWebSocket(
        stream,
              chartDataListener1 = new BitpandaApiWebSocketListener<PriceTick>((value) -> {
                JsonObject message = gson.fromJson((String) value, JsonObject.class);
                if (!message.has("type")) return;

                if (message.get("type").getAsString().equalsIgnoreCase("HEARTBEAT")) {
                  // heartbeat marks the channel as alive
                  lastChart1Update = Util.getDateTime();
                  return;
                }

                Map<String, Ticker> tickerMap = PublicAPIClient.tickers;

                if (message.get("type").getAsString().equalsIgnoreCase("PRICE_TICK")) {
                  try {
                    // process data
                    PriceTick priceTick = Util.getMapper().readerFor(new TypeReference<PriceTick>() {})
                            .readValue(message.toString());

                    // update ticker
                    Ticker ticker = tickerMap.get(priceTick.getInstrument_code());

                    // Best bid, best ask and trade price overwrite the shared ticker directly.
                    ticker.setHighestBid(priceTick.getBest_bid());
                    ticker.setLowestAsk(priceTick.getBest_ask());
                    ticker.setLast(priceTick.getPrice());

                    // save back into map
                    tickerMap.put(priceTick.getInstrument_code(), ticker);

                    // chart data update
                    LocalDateTime time = Util.getLocalDateTime(priceTick.getTime());
                    updateCharDataCacheWithWebSocketTicker(ticker, time.toEpochSecond(ZoneOffset.UTC));

                  } catch (IOException e) {
                    log.error(e.getMessage());
                  }
                }

                // A candlestick frame becomes a new ChartData entry through the kline helper.
                if (message.get("type").getAsString().equalsIgnoreCase("CANDLESTICK")) {
                  try {
                    // process data
                    KlineData klineData = Util.getMapper().readerFor(new TypeReference<KlineData>() {})
                            .readValue(message.toString());

                    // update chart data
                    updateCharDataCacheWithWebSocketKline(klineData);
                  } catch (IOException e) {
                    log.error(e.getMessage());
                  }
                }
              })
            );
    } else {
      return null;
    }
  }

  @Override
  public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
    if (tickersListener == null) {
      // mark update
      lastTickerUpdate = Util.getDateTime();

      // build sub
      JsonObject subscriptionObject = new JsonObject();
      subscriptionObject.addProperty("type", "SUBSCRIBE");

      try {
        // channels
        JsonArray channels = new JsonArray();
        JsonArray instrumentCodes = new JsonArray();
        for (String currencyPair: allTickers) {
          instrumentCodes.add(currencyPair);
        }

        // channel price ticks
        JsonObject priceTicks = new JsonObject();
        priceTicks.addProperty("name", "PRICE_TICKS");
        priceTicks.add("instrument_codes", instrumentCodes);

        // channel market ticker updates
        JsonObject marketTicker = new JsonObject();
        marketTicker.addProperty("name", "MARKET_TICKER");
        // The same JsonArray instance is added under both channels; Gson writes it out once for
        // each.
        marketTicker.add("instrument_codes", instrumentCodes);

        // adding channels
        channels.add(priceTicks);
        channels.add(marketTicker);

        subscriptionObject.add("channels", channels);

      } catch (Exception e) {
        return null;
      }

      // create
      return createNewWebSocket(
              subscriptionObject.toString(),
              tickersListener = new BitpandaApiWebSocketListener<MarketTickerUpdateData>((value) -> {
                JsonObject message = gson.fromJson((String) value, JsonObject.class);
                if (!message.has("type")) return;

                if (message.get("type").getAsString().equalsIgnoreCase("HEARTBEAT")) {
                  // heartbeat marks the channel as alive
                  lastTickerUpdate = Util.getDateTime();
                  return;
                }

                Map<String, Ticker> tickerMap = PublicAPIClient.tickers;

                if (message.get("type").getAsString().equalsIgnoreCase("PRICE_TICK")) {
                  try {
                    // process data
                    PriceTick priceTick = Util.getMapper().readerFor(new TypeReference<PriceTick>() {})
                            .readValue(message.toString());

                    // update ticker
                    Ticker ticker = tickerMap.get(priceTick.getInstrument_code());

                    ticker.setHighestBid(priceTick.getBest_bid());
                    ticker.setLowestAsk(priceTick.getBest_ask());
                    ticker.setLast(priceTick.getPrice());

                    // save back into map
                    tickerMap.put(priceTick.getInstrument_code(), ticker);

                    // chart data update
                    LocalDateTime time = Util.getLocalDateTime(priceTick.getTime());
                    updateCharDataCacheWithWebSocketTicker(ticker, time.toEpochSecond(ZoneOffset.UTC));

                } catch (IOException e) {
                  log.error(e.getMessage());
                }
              }

              if (message.get("type").getAsString().equalsIgnoreCase("MARKET_TICKER_UPDATES")) {
                try {
                  // process data
                  MarketTickerUpdateData marketTickerUpdateData = Util.getMapper().readerFor(new TypeReference<MarketTickerUpdateData>() {})
                          .readValue(message.toString());

                  // merge last price, volume and percent change into the tickers
                  for (MarketTickerUpdateItem item: marketTickerUpdateData.getTicker_updates()) {
                    // A ticker for every instrument in the update must already be in the shared
                    // map.
                    Ticker ticker = tickerMap.get(item.getInstrument());

                    ticker.setLast(item.getLast_price());
                    ticker.setBaseVolume(item.getVolume());

                    // The percentage is stored as a fraction, for example 2.5 becomes 0.025; a
                    // zero percentage stays BigDecimal.ZERO without dividing.
                    ticker.setPercentChange(BigDecimal.ZERO);
                    if (item.getPrice_change_percentage().doubleValue() != 0)
                      ticker.setPercentChange(item.getPrice_change_percentage().divide(BigDecimal.valueOf(100), Util.getMc()));

                    // save back into map
                    tickerMap.put(item.getInstrument(), ticker);
                  }
                } catch (IOException e) {
                  log.error(e.getMessage());
                }
              }
            }));
    } else {
      return null;
    }
  }

  // Helper method for creating a new web socket subscription and returning the corresponding Closeable
  private Closeable createNewWebSocket(String jsonSubscribeData, BitpandaApiWebSocketListener<?> listener) {
    // default initial connection
    Request request = new Request.Builder().url(wssHost).build();
    WebSocket webSocket = client.newWebSocket(request, listener);

    // send the subscription
    webSocket.send(jsonSubscribeData);

    // return the closeable
    return () -> {
      // 1000 is the normal-closure status code of the WebSocket protocol.
      int code = 1000;

      // Mark the listener as closing so failures are no longer reported.
      listener.onClosing(webSocket, code, null);

      // Request a normal close and immediately call the listener's onClosed() callback.
      webSocket.close(code, null);
      // Called directly instead of waiting for the server's close handshake.
      listener.onClosed(webSocket, code, null);
    };
  }

  /**
   * Maps a granularity to seconds: MINUTES 1/5/15, HOURS 1/4, DAYS 1 and WEEKS 1 are supported,
   * for example HOURS 4 gives 14400. Any other combination returns 0.
   */
  private long getIntervalSeconds(Interval interval) {
    // convert into correct interval for granularity
    if (interval.getUnit().equalsIgnoreCase("MINUTES")) {
      switch (interval.getPeriod()) {
        case 1:
          return 60;
        case 5:
          return 5*60;
        case 15:
          return 15*60;
      }
    }
    if (interval.getUnit().equalsIgnoreCase("HOURS")) {
      switch (interval.getPeriod()) {
        case 1:
          return 60*60;
        case 4:
          return 4*60*60;
      }
    }
    if (interval.getUnit().equalsIgnoreCase("DAYS")) {
      switch (interval.getPeriod()) {
        case 1:
          return 1*24*60*60;
      }
    }
    if (interval.getUnit().equalsIgnoreCase("WEEKS")) {
      switch (interval.getPeriod()) {
        case 1:
          return 7*24*60*60;
      }
    }

    return 0;
  }

  /**
   * For every cached series of the ticker's pair, the newest candle is widened to the last price
   * and its close is set. This happens only while the tick is earlier than the candle start plus
   * its period plus a 10-second grace. Example: date 1000, period 60: a tick at 1069 updates it, a
   * tick at 1070 does not.
   */
  private void updateCharDataCacheWithWebSocketTicker(Ticker ticker, long time) {
    // find cache object to update
    for (ChartDataCache chartDataCache: PublicAPIClient.getChartDataAction().getChartDataKeySet()) {

      if (!chartDataCache.currencyPair.equals(ticker.getCurrencyPair()))
        continue;

      try {

        List<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(chartDataCache);

        // An empty series has no candle to update and is skipped.
        if (chartDataList.size() == 0)
          continue;

        long interval = 0;
        // The period must be in seconds, because it is added to an epoch-second date.
        interval = chartDataCache.getPeriod();

        ChartData chartData = chartDataList.get(chartDataList.size() -1);

        if (time < (chartData.getDate()+interval+10)) {
          // low high needs update
          if (ticker.getLast().doubleValue() < chartData.getLow()) {
            chartData.setLow(ticker.getLast().doubleValue());
          }
          if (ticker.getLast().doubleValue() > chartData.getHigh()) {
            chartData.setHigh(ticker.getLast().doubleValue());
          }
          // close needs update last
          chartData.setClose(ticker.getLast().doubleValue());
        }

      } catch (Exception e) {
        // Errors are reported per series, and the loop continues with the next one.
        ResultAnalyzer.analyzeKucoinResult("ChartData error "+e.getMessage());
      }
    }
  }

  /**
   * Builds a candle from a kline and hands it to the chart data action keyed by instrument and
   * interval length.
   */
  private void updateCharDataCacheWithWebSocketKline(KlineData kline) {
    try {
      long longInterval = getIntervalSeconds(kline.getGranularity());
      // One second is added before rounding, so a time one second before a boundary lands on that
      // boundary.
      long ts = Util.getLocalDateTime(kline.getTime()).plusSeconds(1).toEpochSecond(ZoneOffset.UTC);

      // Round timestamp to the interval
      ts = Math.round(longInterval * (Math.floor(Math.abs(ts / longInterval))));

      ChartData chartData = new ChartData(ts, kline.getHigh(), kline.getLow(), kline.getOpen(), kline.getClose(), 
              kline.getVolume(), 0, "-");

      // find cache object to update
      PublicAPIClient.getChartDataAction().action(kline.getInstrument_code(), longInterval, chartData);

    } catch (Exception e) {
      ResultAnalyzer.analyzeBitmexResult("ChartData error "+e.getMessage());
    }
  }

  /**
   * The reset methods only clear the fields so the next subscribe call can open a socket; they do
   * not close existing sockets.
   */
  public void resetTickerListener() {
    tickersListener = null;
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
}
