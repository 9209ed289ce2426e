/*
 * Market data for a futures exchange is served through a REST client (HuobiAPI) and a websocket
 * client (HuobiWS) that is given this instance. Tickers, order books and candles are each loaded
 * once over REST into the shared PublicAPIClient caches, and later calls go to the websocket
 * client. Whether wssPath contains "linear" decides the quote currency, the pair format and how
 * market codes are split. Candle periods in seconds are turned into the exchange's interval labels
 * through a bidirectional map, and the map is also read in reverse.
 */
package com.evmero.exchange.newstyle.huobifutures.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.evmero.data.constants.LeverageMarginType;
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
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.huobifutures.HuobiAPI;
import com.evmero.exchange.newstyle.huobifutures.ws.HuobiWS;
import com.evmero.exchange.newstyle.kucoinfutures.dto.ActiveContract;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class HuobiFuturesPublicAPIClient implements PriceDataAPIClient {
    /**
     * Maps a candle period in seconds, written as text, to the exchange interval label. The map is
     * static, so all instances share it, and it stays empty until the first constructor has run.
     */
    private static final BiMap<String, String> intervalBiMap = HashBiMap.create();
    /**
     * Inverse view of intervalBiMap, assigned in the constructor, so getReverserInterval needs an
     * instance to have been built first.
     */
    private static BiMap<String, String> inverseIntervalBiMap = null;
    /**
     * Lock for the first REST load of tickers, so only one thread fills the shared ticker cache.
     */
    private final Object tickersSyncObject = new Object();
    private final HuobiWS huobiWS;
    @Getter
    private final HuobiAPI huobiAPI;
    @Getter
    private final String wssPath;

    public HuobiFuturesPublicAPIClient(String apiKey, String apiSecret, LeverageMarginType leverageMarginType, String path, String wssPath) {
        this.wssPath = wssPath;
        this.huobiAPI = new HuobiAPI(apiKey, apiSecret, leverageMarginType, path);
        // The websocket client gets this instance, so it is built after wssPath and huobiAPI are
        // set.
        this.huobiWS = new HuobiWS(this);

        // A BiMap needs unique values as well as keys. Putting the same pairs again on later
        // constructions leaves the map unchanged.
        intervalBiMap.put("60", "1min");
        intervalBiMap.put("300", "5min");
        intervalBiMap.put("900", "15min");
        intervalBiMap.put("1800", "30min");
        intervalBiMap.put("3600", "60min");
        intervalBiMap.put("14400", "4hour");
        intervalBiMap.put("86400", "1day");
        intervalBiMap.put("2592000", "1mon");

        // inverse() returns a live view, so it stays in step with intervalBiMap.
        inverseIntervalBiMap = intervalBiMap.inverse();
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
        synchronized (tickersSyncObject) {
            // An empty shared cache means no load has happened yet. The load costs one contract
            // list request plus one ticker request per contract. A thread that waited on the lock
            // finds the cache filled and goes to the websocket client.
            if (PublicAPIClient.tickers.size() == 0) {
                JsonNode jsonNode = huobiAPI.getContract();
                ArrayNode dataNode = (ArrayNode) jsonNode.get("data");
                for (JsonNode contractNode : dataNode) {
                    JsonNode tickerInfo = huobiAPI.getTicker(contractNode.get("contract_code").asText());
                    Ticker ticker = mapTicker(tickerInfo, contractNode);
                    tickerMap.put(ticker.getCurrencyPair(), ticker);
                }
                PublicAPIClient.tickers.putAll(tickerMap);
                return tickerMap;
            }
        }
        return huobiWS.returnTicker();
    }

    /**
     * Returns null when tickerNode is null. The symbol comes from the channel name, for example
     * "market.BTC-USD.detail.merged" becomes "BTC-USD".
     */
    private Ticker mapTicker(JsonNode tickerNode, JsonNode contractNode) {
        Ticker ticker = null;
        if (tickerNode != null) {
            String symbol = tickerNode.get("ch").asText();
            symbol = symbol.replace("market.", "").replace(".detail.merged", "");
            // The timestamp is in milliseconds and is divided by 1000 below, so the sub-second
            // part is dropped.
            long timeStamp = tickerNode.path("tick").get("ts").asLong();
            double ask = 0;
            // The ask and bid arrays hold the price first. A missing or null side leaves the price
            // at 0.
            if (tickerNode.path("tick").hasNonNull("ask")) {
                ask = tickerNode.path("tick").get("ask").get(0).asDouble();
            }
            double bid = 0;
            if (tickerNode.path("tick").hasNonNull("bid")) {
                bid = tickerNode.path("tick").get("bid").get(0).asDouble();
            }
            double open = tickerNode.path("tick").get("open").asDouble();
            double close = tickerNode.path("tick").get("close").asDouble();
            double volume = 0;
            double quoteVolume = 0;
            // Turnover is preferred as quote volume, with count as the fallback. vol is read as a
            // long, so any fraction is cut off, and both volumes stay 0 when neither field is
            // present.
            if (tickerNode.path("tick").has("trade_turnover")) {
                quoteVolume = tickerNode.path("tick").get("trade_turnover").asDouble();
                volume = tickerNode.path("tick").get("vol").asLong();
            } else if (tickerNode.path("tick").has("count")) {
                quoteVolume = tickerNode.path("tick").get("count").asDouble();
                volume = tickerNode.path("tick").get("vol").asLong();
            }
            // Change as a fraction, for example open 100 and close 105 give 0.05. A zero open
            // gives 0 and avoids a division by zero.
            double percentageChange = open == 0 ? 0 : (close / open) - 1;
            // contract_size becomes the amount step and price_tick the price step. CommonUtil
            // derives the decimal precision from each step, and the raw steps are kept as
            // multiples.
            double amountPrecision = contractNode.get("contract_size").asDouble();
            double pricePrecision = contractNode.get("price_tick").asDouble();
            ticker = new Ticker(
                    symbol,
                    BigDecimal.valueOf(ask),
                    BigDecimal.valueOf(bid),
                    BigDecimal.valueOf(close),
                    BigDecimal.valueOf(volume),           // volume
                    BigDecimal.valueOf(quoteVolume),
                    LocalDateTime.ofEpochSecond(timeStamp / 1000, 0, ZoneOffset.UTC),
                    BigDecimal.valueOf(percentageChange));
            ticker.setPricePrecision(CommonUtil.calculatePrecision(BigDecimal.valueOf(pricePrecision)));
            ticker.setAmountPrecision(CommonUtil.calculatePrecision(BigDecimal.valueOf(amountPrecision)));
            ticker.setPriceMultiples(BigDecimal.valueOf(pricePrecision));
            ticker.setAmountMultiples(BigDecimal.valueOf(amountPrecision));
        }
        return ticker;
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        // Empty holder passed to the websocket client as its starting value.
        OrderBookItemHolder orderBookItemHolder1 = new OrderBookItemHolder(Collections.emptyList(), Collections.emptyList());

        // Only the first request for a pair reads a REST snapshot and caches it. Later requests go
        // to the websocket client.
        if (!PublicAPIClient.orderBookMapNew.containsKey(currencyPair)) {
            JsonNode jsonNode = huobiAPI.getOrderBook(currencyPair);
            // Each level is an array of price and amount.
            ArrayNode askArrayNode = (ArrayNode) jsonNode.path("tick").get("asks");
            List<OrderBookSimpleItem> askItems = new ArrayList<>();
            List<OrderBookSimpleItem> bidItems = new ArrayList<>();
            for (JsonNode asks : askArrayNode) {
                ArrayNode an = (ArrayNode) asks;
                askItems.add(new OrderBookSimpleItem(
                        BigDecimal.valueOf(an.get(0).asDouble()),
                        BigDecimal.valueOf(an.get(1).asDouble()),
                        "sell"
                ));
            }
            ArrayNode bidArrayNode = (ArrayNode) jsonNode.path("tick").get("bids");
            for (JsonNode bids : bidArrayNode) {
                ArrayNode bidAn = (ArrayNode) bids;
                bidItems.add(new OrderBookSimpleItem(
                        BigDecimal.valueOf(bidAn.get(0).asDouble()),
                        BigDecimal.valueOf(bidAn.get(1).asDouble()),
                        "buy"
                ));
            }
            OrderBookSimple orderBookSimple = new OrderBookSimple(currencyPair, askItems, bidItems);
            // The holder takes bids first, as buys, then asks, as sells.
            OrderBookItemHolder orderBookItemHolder = new OrderBookItemHolder(OrderBookSimple.convertItem(orderBookSimple.getBids()), OrderBookSimple.convertItem(orderBookSimple.getAsks()));
            // Buys are sorted descending so the best bid comes first, for example bids 99 and 101
            // become 101, 99. Sells are sorted ascending so the lowest ask comes first.
            orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
            orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));
            PublicAPIClient.orderBookMapNew.put(currencyPair, orderBookItemHolder);
            return orderBookItemHolder;
        }
        return huobiWS.returnOrderBook(currencyPair, orderBookItemHolder1);

    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        // "ALL" returns every ticker. Any other value matches one symbol ignoring case, and no
        // match gives an empty map. Calling returnTicker here may set off the first REST load.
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

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // Fails with an IOException before any request when the period has no interval label.
        String interval = getSupportedInterval(period);
        ChartDataCache chartDataCache = new ChartDataCache(currencyPair, period, totalCandles);
        // REST is used when the cache has no list for this pair, period and candle count, or when
        // the caller asks to bypass the websocket. The result is sorted oldest first and stored
        // under the same cache key.
        if (PublicAPIClient.getChartDataAction().getChartDataList(chartDataCache) == null || ignoreWebsocket) {
            CopyOnWriteArrayList<ChartData> fullChartDataList = new CopyOnWriteArrayList<>();
            JsonNode jsonNode = huobiAPI.getChartData(currencyPair, interval, totalCandles, start, end);
            ArrayNode dataNode = (ArrayNode) jsonNode.get("data");
            fillChartDatafromJson(fullChartDataList, dataNode);
            fullChartDataList.sort(Comparator.comparing(ChartData::getDate));
            PublicAPIClient.getChartDataAction().putChartDataTree(chartDataCache, fullChartDataList);
            return fullChartDataList;
        }
        return huobiWS.returnChartData(chartDataCache);
    }

    /**
     * Each element's id becomes the candle time. Turnover falls back to count, and to 0.0 when
     * both are absent.
     */
    private void fillChartDatafromJson(CopyOnWriteArrayList<ChartData> fullChartDataList, ArrayNode dataNode) {
        for (JsonNode chartData : dataNode) {
            long id = chartData.get("id").asLong();
            Double open = chartData.get("open").asDouble();
            Double close = chartData.get("close").asDouble();
            Double low = chartData.get("low").asDouble();
            Double high = chartData.get("high").asDouble();
            Double vol = chartData.get("vol").asDouble();
            Double trade_TurnOver = 0.0;
            if (chartData.has("trade_turnover")) {
                trade_TurnOver = chartData.get("trade_turnover").asDouble();
            } else if (chartData.has("count")) {
                trade_TurnOver = chartData.get("count").asDouble();
            }
            ChartData chartData1 = new ChartData(id, high, low, open, close, vol, trade_TurnOver);
            fullChartDataList.add(chartData1);
        }
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws Exception {
        return null;
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        // Keys are upper-cased contract codes. For linear contracts the value is the part after
        // the first "-", for example "BTC-USDT" maps to "USDT". Otherwise it is the part before
        // it, for example "BTC-USD" maps to "BTC". On linear contracts, a code without "-" throws
        // ArrayIndexOutOfBoundsException.
        Map<String, String> availableMarkets = new HashMap<>();
        Map<String, ActiveContract> activeContractMap = getContractActive();
        Set<String> activeContractSet = activeContractMap.keySet();

        for (String key : activeContractSet) {
            if (this.wssPath.contains("linear")) {
                availableMarkets.put(key.toUpperCase(), key.split("-")[1]);
            } else {
                availableMarkets.put(key.toUpperCase(), key.split("-")[0]);
            }
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        // Linear contracts put the two placeholders in the opposite order to the other contracts.
        if (this.wssPath.contains("linear")) {
            return "%c-%b";
        }
        return "%b-%c";
    }

    @Override
    public String getDefaultFiatPair() {
        if (this.wssPath.contains("linear")) {
            return "BTC-USDT";
        }
        return "BTC-USD";
    }
    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

    public String getSupportedInterval(Long period) throws IOException {
        // The period is looked up as text, for example 300 gives "5min", while 120 has no entry
        // and throws.
        String interval = intervalBiMap.get(String.valueOf(period));
        if (interval == null) {
            throw new IOException(String.format("HuobiFutures does not support this period %s", period));
        }
        return interval;
    }

    public Long getReverserInterval(String time) throws IOException {
        // Reverse lookup, for example "4hour" gives 14400. An unknown label gives null, then 0,
        // and throws.
        String periodText = inverseIntervalBiMap.get(time);
        long periods = periodText == null ? 0 : Long.parseLong(periodText);

        if (periods == 0) {
            throw new IOException(String.format("HuobiFutures does not support this period %s", time));
        }
        return periods;
    }

    public Map<String, ActiveContract> getContractActive() throws Exception {
        JsonNode contractNode = huobiAPI.getContractInfo();
        // Contract info is joined with tickers by contract code. Volumes and last price come from
        // the ticker, and the tick size from the contract's price_tick.
        Map<String, Ticker> tickerMap = returnTicker();
        Map<String, ActiveContract> activeContractMap = new ConcurrentHashMap<>();
        ArrayNode contractDataNode = (ArrayNode) contractNode.get("data");
        for (JsonNode jNode : contractDataNode) {
            String contractCode = jNode.get("contract_code").asText();
            String symbol = jNode.get("symbol").asText();
            Double price_tick = jNode.get("price_tick").asDouble();
            Ticker ticker = tickerMap.get(contractCode);
            // Base and quote are both set to the settlement currency chosen by the path.
            String base = this.wssPath.contains("linear") ? "USDT" : "USD";
            ActiveContract activeContract = new ActiveContract(symbol, contractCode, base, base, ticker.getQuoteVolume().doubleValue(), ticker.getBaseVolume().doubleValue(), ticker.getLast().doubleValue());
            activeContract.setTickSize(price_tick);
            activeContractMap.put(contractCode, activeContract);
        }
        return activeContractMap;
    }
}
