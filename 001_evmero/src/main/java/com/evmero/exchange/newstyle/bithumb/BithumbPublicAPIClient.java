/*
 * Adapts Bithumb public market data to the generic price-data interface by calling a BithumbApi
 * instance and mapping its replies into generic tickers, order books, volumes, candles and market
 * lists. returnTicker is the hub: it joins KRW ticker info with the best ask and bid from one
 * order-book snapshot, and return24hVolume and getAvailableMarkets both build their results from
 * its output. Ticker refreshes are gated by LogUtil.cachedDelay, and between refreshes the shared
 * PublicAPIClient.tickers map is returned as it stands. Candles are merged into the shared
 * chart-data store reached through PublicAPIClient.getChartDataAction().
 */
package com.evmero.exchange.newstyle.bithumb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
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
import com.evmero.exchange.newstyle.bithumb.dto.OrderBookHolder;
import com.evmero.exchange.newstyle.bithumb.dto.TickerHolder;
import com.evmero.exchange.newstyle.bithumb.dto.TickerInfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BithumbPublicAPIClient implements PriceDataAPIClient {

  /**
   * Maps a period in seconds, as a string, to Bithumb's interval label; only these nine periods
   * pass getSupportedInterval.
   */
  private final Map<String, String> intervalMap = new ConcurrentHashMap<>();
  private final BithumbApi bithumbApi;
  /**
   * Filled by getAvailableMarkets and never cleared, so markets seen on earlier calls stay listed.
   */
  private Map<String, String> availableMarkets = new HashMap<>();
  /**
   * Shared across return24hVolume calls and never cleared, so a single-pair request also returns
   * entries stored by earlier requests.
   */
  private Map<String, Volume> volumeMap = new ConcurrentHashMap<>();

  public BithumbPublicAPIClient(String key, String secret) {
    bithumbApi = new BithumbApi(key, secret);
    // Bithumb use these interval values
    intervalMap.put("60", "1m");
    intervalMap.put("180", "3m");
    intervalMap.put("300", "5m");
    intervalMap.put("600", "10m");
    intervalMap.put("1800", "30m");
    intervalMap.put("3600", "1h");
    intervalMap.put("21600", "6h");
    intervalMap.put("43200", "12h");
    intervalMap.put("86400", "24h");
  }

  /** Ticker cache */
  @Override
  public Map<String, Ticker> returnTicker() throws Exception {
    // When the gate returns false, no request is made and the shared cache is returned instead of
    // a fresh map.
    if (LogUtil.cachedDelay("refreshTickers", 2)) {
      TickerHolder tickerHolder = bithumbApi.getTickers("KRW");
      // One order-book snapshot covers all KRW markets so each ticker can take its best ask and
      // bid without a request per market.
      OrderBookHolder orderBookHolder = bithumbApi.getOrderBook("KRW");

      Map<String, Ticker> map = new ConcurrentHashMap<>();
      for (Map.Entry<String, TickerInfo> entry : tickerHolder.getData().entrySet()) {
        Ticker ticker = mapTicker(entry.getKey(), "KRW", entry.getValue(), orderBookHolder);
        if (ticker != null) {
          // Keys look like "BTC_KRW", the same form as getDefaultFiatPair and the "%c_%b"
          // separator.
          map.put(entry.getKey() + "_KRW", ticker);
        }
      }
      // putAll merges into the shared cache; markets missing from this reply keep their old
      // tickers there.
      PublicAPIClient.tickers.putAll(map);
      return map;
    } else {
      return PublicAPIClient.tickers;
    }
  }

  private Ticker mapTicker(
      String currency,
      String base,
      TickerInfo tickerInfo,
      OrderBookHolder orderBookHolder) {
    // A market with no order-book entry, or with an empty ask or bid side, yields null and is left
    // out of the ticker map.
    OrderBookHolder.OrderBookData orderBookData = orderBookHolder.getData().get(currency);

    if (orderBookData != null
        && !orderBookData.getAsks().isEmpty()
        && !orderBookData.getBids().isEmpty()) {
      String symbol = currency + "_" + base;
      // The first entry on each side is taken as the best price, and the 24h fluctuation is
      // divided by 100, so 2.5 becomes 0.025.
      return new Ticker(
          symbol,
          tickerInfo.getClosingPrice(),
          orderBookData.getAsks().get(0).getPrice(),
          orderBookData.getBids().get(0).getPrice(),
          tickerInfo.getFluctuateRate24H().divide(BigDecimal.valueOf(100), Util.getMc()),
          tickerInfo.getUnitsTraded24H(),
          tickerInfo.getAccTradeValue24H(),
          BigDecimal.ZERO,
          BigDecimal.ZERO);
    }
    return null;
  }

  /** Order book by market */
  @Override
  public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
    OrderBookHolder.OrderBookData orderBookData = bithumbApi.getOrderBookByPair(currencyPair);
    List<OrderBookSimpleItem> askItems = new ArrayList<>();
    List<OrderBookSimpleItem> bidItems = new ArrayList<>();

    orderBookData.getAsks().forEach(e -> {
      askItems.add(new OrderBookSimpleItem(e.getPrice(), e.getQuantity(), "sell"));
    });

    orderBookData.getBids().forEach(e -> {
      bidItems.add(new OrderBookSimpleItem(e.getPrice(), e.getQuantity(), "buy"));
    });

    OrderBookSimple orderBook = new OrderBookSimple(currencyPair, askItems, bidItems);
    // Bids become the holder's buys and asks its sells, with 0 as the timestamp.
    OrderBookItemHolder orderBookItemHolder =
        new OrderBookItemHolder(0L, OrderBookSimple.convertItem(orderBook.getBids()), OrderBookSimple.convertItem(orderBook.getAsks()));
    // Buys are sorted highest rate first and sells lowest first, so bids 100, 102, 101 come out as
    // 102, 101, 100.
    orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate).reversed());
    orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));

    return orderBookItemHolder;
  }

  /** Get 24h volume for a single currency pair, or for all pairs with "ALL" */
  @Override
  public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
    // May trigger a ticker refresh, subject to the same delay gate as returnTicker.
    Map<String, Ticker> tickers = returnTicker();
    tickers.forEach((symbol, ticker) -> {
      if (currencyPair.equals("ALL")) {
        volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
      } else {
        // Matching ignores case, so "btc_krw" picks up "BTC_KRW"; a pair with no ticker adds
        // nothing.
        if (symbol.equalsIgnoreCase(currencyPair)) {
          volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
        }
      }
    });
    return volumeMap;
  }

  /**
   * Get candlestick chart data. Supported intervals: 1m, 3m, 5m, 10m, 30m, 1h, 6h, 12h, 24h
   */
  @Override
  public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end,
                                         int totalCandles, boolean ignoreWebsocket) throws Exception {
    ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
    // An unsupported period throws IOException here, before any request is sent.
    JsonNode node = bithumbApi.getChartData(currencyPair, getSupportedInterval(period));
    ArrayNode dataNode = (ArrayNode) node.get("data");
    for (JsonNode object : dataNode) {
      ArrayNode chartArray = (ArrayNode) object;
      // Each candle is an array whose index 0 is a millisecond timestamp turned into seconds
      // (60000 becomes 60) and whose index 5 fills both volume slots.
      ChartData chartData =
          new ChartData(
              chartArray.get(0).asLong() / 1000, // timestamp
              chartArray.get(3).asDouble(),
              chartArray.get(4).asDouble(),
              chartArray.get(1).asDouble(), // open
              chartArray.get(2).asDouble(), // close
              chartArray.get(5).asDouble(), // baseVolume
              chartArray.get(5).asDouble(), // quoteVolume
              "-");

      // The first candle for this cache key seeds the store with a new list; every later candle
      // goes through action() with the pair and period.
      if (PublicAPIClient.getChartDataAction().getChartDataList(cache) == null) {
        List<ChartData> chartDataList = new ArrayList<>();
        chartDataList.add(chartData);
        PublicAPIClient.getChartDataAction().putChartDataTree(cache, chartDataList);
      } else {
        PublicAPIClient.getChartDataAction().action(currencyPair, period, chartData);
      }
    }
    return PublicAPIClient.getChartDataAction().getChartDataList(cache);
  }

  @Override
  public ExchangeInfoHolder getExchangeInfo() throws Exception {
    return null;
  }

  @Override
  public Map<String, String> getAvailableMarkets() throws Exception {
    for (String key : returnTicker().keySet()) {
      // Each ticker key is stored upper-cased against the part after its underscore, so "BTC_KRW"
      // maps to "KRW".
      availableMarkets.put(key.toUpperCase(), key.split("_")[1]);
    }
    return availableMarkets;
  }

  /** The format to separate coin and origin market pairs */
  @Override
  public String getPairSeparator() {
    return "%c_%b";
  }


  @Override
  public boolean hasMarketOrderSupport() {
    return true;
  }

  @Override
  public String getDefaultFiatPair() {
    return "BTC_KRW";
  }

  /**
   * Transforms the supplied period into one supported by the Bithumb Exchange
   *
   * @param period the desired period to check for support
   * @return the period in a format understood by the Bithumb Exchange if it is supported
   * @throws IOException if the period is not supported by Bithumb
   */
  private String getSupportedInterval(Long period) throws IOException {
    // The period is looked up as text, so 300 gives "5m" while 120 or a null period (looked up as
    // "null") throws IOException.
    String interval = intervalMap.get(String.valueOf(period));
    if (interval == null) {
      throw new IOException(String.format("PT Bithumb does not support this period %s", period));
    }
    return interval;
  }
}
