/*
 * Pulls FTX public market data (tickers, order books, 24h volumes and candles) in either spot or
 * futures mode, chosen by the constructor flag. Each method makes a REST call to seed a shared
 * PublicAPIClient store, then reads from the FtxWS websocket client on later calls. returnTicker
 * rebuilds the full ticker map from REST whenever its cached delay check passes, and
 * return24hVolume and getAvailableMarkets both build on its result. returnOrderBook and
 * returnChartData go to REST only when their pair or cache key is not yet stored.
 */
package com.evmero.exchange.newstyle.ftx.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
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
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.ftx.FtxAPI;
import com.evmero.exchange.newstyle.ftx.ws.FtxWS;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FtxPublicAPIClient implements PriceDataAPIClient {
    private FtxAPI ftxAPI;
    private final FtxWS ftxWS;
    private final boolean futures;
    /**
     * Keys and values are the same period in seconds, so the map works only as a whitelist of
     * candle periods the exchange accepts.
     */
    private static Map<Long, Long> intervalMap = new HashMap<>();

    static {
        // Fixed periods run from 15 seconds to 4 hours and 1 day, and the loop then adds 172800
        // for 2 days up to 2592000 for 30 days.
        intervalMap.put(15L, 15L);
        intervalMap.put(60L, 60L);
        intervalMap.put(300L, 300L);
        intervalMap.put(900L, 900L);
        intervalMap.put(3600L, 3600L);
        intervalMap.put(14400L, 14400L);
        intervalMap.put(86400L, 86400L);
        // 2 to 30 day intervals, as whole multiples of a day
        for (int i = 2; i <= 30; i++)
            intervalMap.put(i * 86400L, i * 86400L);
    }

    /**
     * The websocket client is built on the same FtxAPI instance, so it shares the credentials,
     * account and futures setting.
     */
    public FtxPublicAPIClient(String apiKey, String apiSecret, String account, boolean futures) {
        ftxAPI = new FtxAPI(apiKey, apiSecret, account, futures);
        ftxWS = new FtxWS(ftxAPI);
        this.futures = futures;
    }


    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // REST is used when the 10-unit delay check passes, or the shorter 2-unit check passes
        // while the ticker socket is closed. Otherwise the websocket's ticker map is returned.
        if (LogUtil.cachedDelay("refreshTickers",10) || (LogUtil.cachedDelay("refreshTickers",2) && !ftxWS.isTickerConnectionOpen())) {
            JsonNode tickersjsonNode;
            JsonNode fundingRatesJsonNode = null;

            // Futures mode also fetches funding rates. In spot mode fundingRatesJsonNode stays
            // null, so the funding step below is skipped.
            if (futures) {
                tickersjsonNode = ftxAPI.getFutures();
                fundingRatesJsonNode = ftxAPI.getFundingRates();
            }
            else {
                tickersjsonNode = ftxAPI.getTickers();
            }
            Map<String, Ticker> tickerMap =
                    new ConcurrentHashMap<>();
            // If success is false, the map stays empty, but it is still merged and returned.
            if (tickersjsonNode.get("success").asBoolean()) {
                ArrayNode tickerNode = (ArrayNode) tickersjsonNode.get("result");
                for (JsonNode jn : tickerNode) {
                    if (!futures) {
                        // In spot mode, only entries whose type is "spot" are kept.
                        if (!jn.get("type").asText().equalsIgnoreCase("spot")) {
                            continue;
                        }
                    }
                    mapJsontoTicker(tickerMap, jn);
                }
            }

            if (fundingRatesJsonNode != null) {
                if (fundingRatesJsonNode.get("success").asBoolean()) {
                    ArrayNode fundingRateArray = (ArrayNode) fundingRatesJsonNode.get("result");
                    for (JsonNode jn : fundingRateArray) {
                        // Funding rows are matched to tickers by future name, and a rate is
                        // written only where the ticker's funding rate is still zero.
                        Ticker ticker = tickerMap.get(jn.get("future").asText());
                        if (ticker != null && ticker.getFundingRate().doubleValue() == 0) {
                            ticker.setFundingRate(BigDecimal.valueOf(jn.get("rate").asDouble()));
                        }
                    }
                }
            }

            // Entries are merged into the shared static ticker map, so symbols missing from this
            // response keep their old values there.
            PublicAPIClient.tickers.putAll(tickerMap);
            return tickerMap;
        } else {
            return ftxWS.returnTicker();
        }

    }

    /**
     * Builds one Ticker from a REST market entry and stores it under its name. The name, last,
     * bid, ask, priceIncrement and sizeIncrement fields must be present.
     */
    private void mapJsontoTicker(Map<String, Ticker> tickerMap, JsonNode jn) {
        String symbol = jn.get("name").asText();
        double last = jn.get("last").asDouble();
        double bid = jn.get("bid").asDouble();
        double ask = jn.get("ask").asDouble();
        double quoteVolume = 0;
        double volume24h = 0;
        double percentChange = 0;

        if (jn.get("quoteVolume24h") != null) {
            quoteVolume = jn.get("quoteVolume24h").asDouble();
        }
        // When both fields exist, "volume" overwrites quoteVolume24h because it is checked second.
        if (jn.get("volume") != null) {
            quoteVolume = jn.get("volume").asDouble();
        }
        if (jn.get("volumeUsd24h") != null) {
            volume24h = jn.get("volumeUsd24h").asDouble();
        }
        if (jn.get("change24h") != null) {
            percentChange = jn.get("change24h").asDouble();
        }
        double pricePrecision = jn.get("priceIncrement").asDouble();
        double amountPrecision = jn.get("sizeIncrement").asDouble();

        Ticker ticker =
                new Ticker(
                        symbol,
                        BigDecimal.valueOf(last),
                        BigDecimal.valueOf(ask),
                        BigDecimal.valueOf(bid),
                        BigDecimal.valueOf(percentChange),
                        BigDecimal.valueOf(volume24h),
                        BigDecimal.valueOf(quoteVolume),
                        BigDecimal.valueOf(amountPrecision),
                        BigDecimal.ZERO);

        // Perpetuals carry a JSON null expiry and are skipped. Dated futures get an epoch-second
        // expiry read as UTC after ftxAPI.fixTime reformats the text.
        if (jn.get("expiry") != null && !jn.get("expiry").equals(NullNode.getInstance())) {
            String time = ftxAPI.fixTime(jn.get("expiry").asText());
            LocalDateTime ldt = Util.getLocalDateTime(time);
            ticker.setExpirationDate(ldt.toEpochSecond(ZoneOffset.UTC));
        }

        // Both increments pass through ftxAPI.calculatePrecision, while the raw size increment is
        // also kept as the order size multiple.
        ticker.setPricePrecision(ftxAPI.calculatePrecision(BigDecimal.valueOf(pricePrecision)));
        ticker.setAmountPrecision(ftxAPI.calculatePrecision(BigDecimal.valueOf(amountPrecision)));
        ticker.setAmountMultiples(BigDecimal.valueOf(amountPrecision));
        tickerMap.put(symbol, ticker);
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        OrderBookItemHolder orderBookItemHolder;
        // Passed to the websocket client as the fallback book for pairs it has no data for.
        OrderBookItemHolder emptyOrderBook = new OrderBookItemHolder(Collections.emptyList(), Collections.emptyList());

        // Only the first request for a pair hits REST, with a depth of 100. Once the book is
        // stored, every later call reads it from the websocket.
        if (!PublicAPIClient.orderBookMapNew.containsKey(currencyPair)) {
            JsonNode jsonNode = ftxAPI.getOrderBookData(currencyPair, 100);

            ArrayNode bidArrayNode = (ArrayNode) jsonNode.path("result").get("bids");
            List<OrderBookSimpleItem> bidItems = new ArrayList<>();
            for (JsonNode bids : bidArrayNode) {
                ArrayNode an = (ArrayNode) bids;
                // Each level is a [price, size] array, and bids are tagged "buy".
                bidItems.add(new OrderBookSimpleItem(BigDecimal.valueOf(an.get(0).asDouble()), BigDecimal.valueOf(an.get(1).asDouble()), "buy"));
            }

            ArrayNode askArrayNode = (ArrayNode) jsonNode.path("result").get("asks");
            List<OrderBookSimpleItem> askItems = new ArrayList<>();
            for (JsonNode asks : askArrayNode) {
                ArrayNode an = (ArrayNode) asks;
                askItems.add(new OrderBookSimpleItem(BigDecimal.valueOf(an.get(0).asDouble()), BigDecimal.valueOf(an.get(1).asDouble()), "sell"));
            }

            OrderBookSimple orderBookSimple = new OrderBookSimple(currencyPair, askItems, bidItems);
            orderBookItemHolder = new OrderBookItemHolder(OrderBookSimple.convertItem(orderBookSimple.getBids()),
                    OrderBookSimple.convertItem(orderBookSimple.getAsks()));
            // Bids are sorted high to low and asks low to high, so index 0 is the best price on
            // each side. For example, bids at 100 and 101 become 101, 100.
            orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
            orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));
            PublicAPIClient.orderBookMapNew.put(currencyPair, orderBookItemHolder);
        } else {
            return this.ftxWS.returnOrderBook(currencyPair, emptyOrderBook);
        }
        return orderBookItemHolder;

    }

    /**
     * Each call goes through returnTicker and may trigger a REST refresh. "ALL" returns every
     * symbol, and any other value is matched case-insensitively against symbols.
     */
    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        Map<String, Ticker> tickers = returnTicker();
        tickers.forEach((symbol, ticker) -> {
            if (currencyPair.equals("ALL")) {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            } else {
                if (symbol.equalsIgnoreCase(currencyPair)) {
                    volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
                }
            }
        });
        return volumeMap;
    }

    /**
     * On a cache miss, up to 1000 candles are loaded from REST, sorted and stored under a key made
     * of the pair, period and totalCandles. Later hits read from the websocket.
     */
    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket)
            throws Exception {
        ChartDataCache chartDataCache = new ChartDataCache(currencyPair, period, totalCandles);

        if (PublicAPIClient.getChartDataAction().getChartDataList(chartDataCache) == null) {
            CopyOnWriteArrayList<ChartData> fullChartDataList = new CopyOnWriteArrayList<>();
            // getSupportedInterval runs before the request, so an unsupported period throws
            // without any network call.
            JsonNode jsonNode = ftxAPI.getCandleStick(currencyPair, getSupportedInterval(period), 1000L);
            ArrayNode resultNode = (ArrayNode) jsonNode.get("result");

            for (JsonNode node : resultNode) {
                Double open = node.get("open").asDouble();
                Double high = node.get("high").asDouble();
                Double low = node.get("low").asDouble();
                Double close = node.get("close").asDouble();
                Double volume = node.get("volume").asDouble();

                String startTime = node.get("startTime").asText();
                // The candle start time is parsed with CommonUtil.formatter and read as UTC epoch
                // seconds.
                long restTime = LocalDateTime.parse(startTime, CommonUtil.formatter).toEpochSecond(ZoneOffset.UTC);

                // The single volume field is passed for both volume arguments.
                ChartData chartData = new ChartData(restTime,
                        high,
                        low,
                        open,
                        close,
                        volume,
                        volume);

                fullChartDataList.add(chartData);
            }

            // Candles are sorted by ascending date before being cached, so the oldest candle comes
            // first.
            fullChartDataList.sort(Comparator.comparing(ChartData::getDate));
            PublicAPIClient.getChartDataAction().putChartDataTree(chartDataCache, fullChartDataList);
            return fullChartDataList;
        } else {
            return ftxWS.returnChartData(chartDataCache);
        }
    }

    /**
     * Returns the period unchanged if it is whitelisted. For example, 300 returns 300, while 120
     * throws an exception naming the period.
     */
    public static long getSupportedInterval(long period) throws Exception {
        Long interval = intervalMap.get(period);
        if (interval == null) {
            throw new Exception(String.format("PT FTX does not support this period %s", period));
        }
        return interval;
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws Exception {
        return null;
    }

    /**
     * Maps each upper-cased ticker symbol to its quote currency.
     */
    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> availableMarkets = new HashMap<>();
        Map<String, Ticker> tickerMap = returnTicker();
        for (String key : tickerMap.keySet()) {
            try {
                if (futures) {
                    availableMarkets.put(key.toUpperCase(Locale.ROOT), "USD");
                }
                else {
                    // The quote is the part after "/", so "ETH/USDT" maps to "USDT". A symbol
                    // without "/" throws an index exception, which the catch turns into a skipped
                    // entry.
                    availableMarkets.put(key.toUpperCase(Locale.ROOT), key.split("/")[1].toUpperCase(Locale.ROOT));
                }
            } catch (Exception e){
                // Skip this
            }
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        // Futures use the single-token pattern and spot uses the slash pattern. The default pairs
        // below, "BTC-PERP" and "BTC/USDT", follow these same two shapes.
        if (futures) {
            return "%c";
        }
        return "%c/%b";
    }

    @Override
    public String getDefaultFiatPair() {
        if (futures) {
            return "BTC-PERP";
        }
        return "BTC/USDT";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }
}
