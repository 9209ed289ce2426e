/*
 * Adapts a futures exchange's public market data to the generic price-data client interface, so
 * callers get tickers, order books, 24-hour volumes and candles in shared DTO form. REST calls go
 * through one API object, which is also handed to the websocket client that serves cached tickers
 * and candles after the first load. Tickers live in the shared static map on PublicAPIClient and
 * are filled once from the active-contract list, then updated in place. The latest contract list
 * is kept in a field, so getAvailableMarkets returns nothing until returnTicker has fetched
 * contracts at least once.
 */
package com.evmero.exchange.newstyle.kucoinfutures.rest;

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
import com.evmero.exchange.newstyle.kucoinfutures.KuCoinFuturesAPI;
import com.evmero.exchange.newstyle.kucoinfutures.dto.ActiveContract;
import com.evmero.exchange.newstyle.kucoinfutures.ws.KuCoinFuturesWS;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KuCoinFuturesPublicAPIClient implements PriceDataAPIClient {

    private final Object tickersSyncObject = new Object();
    private final KuCoinFuturesAPI kucoinFuturesAPI;
    private final KuCoinFuturesWS kuCoinFuturesWS;
    /**
     * Keyed by the period's decimal string, so getSupportedInterval looks a Long up through
     * String.valueOf.
     */
    private final Map<String, String> intervalMap = new ConcurrentHashMap<>();

    /**
     * Starts empty and is replaced on each contract fetch in returnTicker; getAvailableMarkets
     * only reads it.
     */
    private Map<String, ActiveContract> activeContractMap = Collections.emptyMap();

    public KuCoinFuturesPublicAPIClient(final String key, final String secret, final String passphrase, final boolean testNet) {

        this.kucoinFuturesAPI = new KuCoinFuturesAPI(key, secret, passphrase, testNet);
        // The websocket client gets the same API instance, so both share its credentials and
        // network setting.
        this.kuCoinFuturesWS = new KuCoinFuturesWS(kucoinFuturesAPI);

        // period in seconds -> KuCoin granularity in minutes
        intervalMap.put("60", "1");
        intervalMap.put("300", "5");
        intervalMap.put("900", "15");
        intervalMap.put("1800", "30");
        intervalMap.put("3600", "60");
        intervalMap.put("7200", "120");
        intervalMap.put("14400", "240");
        intervalMap.put("28800", "480");
        intervalMap.put("43200", "720");
        intervalMap.put("86400", "1440");
        intervalMap.put("604800", "10080");
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {

        // An empty shared map marks the first load: every active contract becomes a new Ticker,
        // and the new map is both copied into the shared map and returned directly.
        if(PublicAPIClient.tickers.size() == 0) {

            activeContractMap = kucoinFuturesAPI.getContractActive();
            final Map<String, Ticker>  map = new ConcurrentHashMap<>();

            for (final ActiveContract activeContract : activeContractMap.values()) {
                map.put(activeContract.getSymbol(), mapTicker(activeContract));
            }

            PublicAPIClient.tickers.putAll(map);
            return map;
        }  else {
            // Later calls re-fetch contracts only when this delay gate passes and otherwise just
            // return the websocket view.
            if(LogUtil.cachedDelay("updatePerc", 10)) {

                activeContractMap = kucoinFuturesAPI.getContractActive();

                for (final Map.Entry<String, ActiveContract> entry : activeContractMap.entrySet()) {

                    Ticker ticker = PublicAPIClient.tickers.get(entry.getKey());

                    // Only symbols already in the shared map are updated; contracts listed after
                    // the first load are not added here.
                    if(ticker != null) {

                        ticker.setPercentChange(BigDecimal.valueOf(entry.getValue().getPriceChgPct()));
                        ticker.setLast(BigDecimal.valueOf(entry.getValue().getLastTradePrice()));

                        // Turnover is stored as base volume and contract volume as quote volume,
                        // the same mapping mapTicker uses.
                        final BigDecimal baseVolume = BigDecimal.valueOf(entry.getValue().getTurnoverOf24h());
                        final BigDecimal quoteVolume = BigDecimal.valueOf(entry.getValue().getVolumeOf24h());

                        ticker.setBaseVolume(baseVolume);
                        ticker.setQuoteVolume(quoteVolume);

                        updateContractMetadata(ticker, entry.getValue());
                    }
                }
            }

            return kuCoinFuturesWS.returnTicker();
        }
    }

    private Ticker mapTicker(final ActiveContract activeContract) {
        final BigDecimal baseVolume = BigDecimal.valueOf(activeContract.getTurnoverOf24h());
        final BigDecimal quoteVolume = BigDecimal.valueOf(activeContract.getVolumeOf24h());
        // The last trade price fills all three price slots of the new Ticker.
        final Ticker ticker = new Ticker(
                activeContract.getSymbol(),
                BigDecimal.valueOf(activeContract.getLastTradePrice()),
                BigDecimal.valueOf(activeContract.getLastTradePrice()),
                BigDecimal.valueOf(activeContract.getLastTradePrice()),
                baseVolume, quoteVolume,
                LocalDateTime.now(),
                BigDecimal.ZERO);

        updateContractMetadata(ticker, activeContract);

        return ticker;
    }

    /**
     * Precision is the count of digits after the decimal point in the plain,
     * trailing-zero-stripped value, e.g. multiplier 0.001 gives "0.001", split into "0" and "001",
     * so amount precision 3.
     */
    private void updateContractMetadata(final Ticker ticker, final ActiveContract activeContract) {
        // Amount precision is set only for multipliers strictly between 0 and 1; a multiplier of 1
        // or 10 leaves it unchanged.
        if (activeContract.getMultiplier() > 0 && activeContract.getMultiplier() < 1
                && BigDecimal.valueOf(activeContract.getMultiplier()).stripTrailingZeros().toPlainString().split("\\.").length > 1) {
            final String[] precision = BigDecimal.valueOf(activeContract.getMultiplier()).stripTrailingZeros().toPlainString().split("\\.");

            if(precision.length > 1) {
                ticker.setAmountPrecision(precision[1].length());
            }
        }

        // A zero or negative multiplier leaves amount multiples unchanged.
        if (activeContract.getMultiplier() > 0) {
            ticker.setAmountMultiples(BigDecimal.valueOf(activeContract.getMultiplier()));
        }

        // A whole-number tick such as 1 prints as "1", splits into one part and leaves price
        // precision unchanged; tick 0.5 gives precision 1.
        if (BigDecimal.valueOf(activeContract.getTickSize()).stripTrailingZeros().toPlainString().split("\\.").length > 1) {
            String[] precision = BigDecimal.valueOf(activeContract.getTickSize()).stripTrailingZeros().toPlainString().split("\\.");

            if(precision.length > 1) {
                ticker.setPricePrecision(precision[1].length());
            }
        }

        // The tick size is always stored as the price step, even when it is whole.
        ticker.setPriceMultiples(BigDecimal.valueOf(activeContract.getTickSize()));
    }

    @Override
    public OrderBookItemHolder returnOrderBook(final String currencyPair) throws Exception {

        JsonNode jsonNode = kucoinFuturesAPI.getOrderBookData(currencyPair);

        // The response holds data.bids and data.asks as arrays of [price, size] pairs plus
        // data.sequence.
        ArrayNode bidarrayNode = (ArrayNode) jsonNode.path("data").get("bids");

        // The sequence number is passed to the holder so the book can be matched against later
        // updates.
        long sequenceId = jsonNode.path("data").get("sequence").asLong();

        int bidSize = bidarrayNode.size();
        List<OrderBookSimpleItem> bidItems = new ArrayList<>();
        for (int i = 0; i < bidSize; i++) {

            ArrayNode price_sizeNode = (ArrayNode) bidarrayNode.get(i);

            bidItems.add(new OrderBookSimpleItem(price_sizeNode.get(0).decimalValue(), price_sizeNode.get(1).decimalValue(), "buy"));
        }
        ArrayNode askarrayNode = (ArrayNode) jsonNode.path("data").get("asks");
        int askSize = askarrayNode.size();
        List<OrderBookSimpleItem> askItems = new ArrayList<>();

        for (int i = 0; i < askSize; i++) {

            ArrayNode price_sizeNode = (ArrayNode) askarrayNode.get(i);

            askItems.add(new OrderBookSimpleItem(price_sizeNode.get(0).decimalValue(), price_sizeNode.get(1).decimalValue(), "sell"));
        }

        OrderBookSimple orderBook =new OrderBookSimple(currencyPair, askItems, bidItems);

        OrderBookItemHolder orderBookItemHolder = new OrderBookItemHolder(sequenceId,
                OrderBookSimple.convertItem(orderBook.getBids()), OrderBookSimple.convertItem(orderBook.getAsks()));

        // Buys are sorted highest rate first and sells lowest first, e.g. bids 100 and 101 become
        // 101, 100, so index 0 of each list is the best price.
        orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));

        return orderBookItemHolder;
    }

    @Override
    public Map<String, Volume> return24hVolume(final String currencyPair) throws Exception {

        final Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        // Goes through returnTicker, so this call may trigger a contract fetch or return websocket
        // tickers.
        final Map<String, Ticker> tickers = returnTicker();

        tickers.forEach((s, ticker) -> {
            // Only the exact uppercase "ALL" selects every symbol; any other value is compared
            // ignoring case, so "xbtusdtm" matches XBTUSDTM.
            if(currencyPair.equals("ALL")) {
                volumeMap.put(s, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
            else {
                if(s.equalsIgnoreCase(currencyPair)) {
                    volumeMap.put(s, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
                }
            }
        });

        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // Unsupported periods fail here before any request, e.g. 3600 maps to "60" minutes but 120
        // throws IOException.
        final String interval = getSupportedInterval(period);

        final ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

        // REST history is loaded only when nothing is cached for this pair, period and candle
        // count, or when the caller asks to bypass the websocket.
        if(PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
            // The exchange expects the end time in milliseconds, starting from now.
            long to = Util.getDateTimeSeconds() * 1000L;

            // page backwards in time, five requests at most
            for (int j = 0; j < 5; j++) {
                JsonNode jsonNode = kucoinFuturesAPI.getChartData(currencyPair, interval, to);

                ArrayNode arrayNode = (ArrayNode) jsonNode.get("data");
                List<ChartData> chartDataList = new ArrayList<>();

                int arSize = arrayNode.size();
                // Each row is [time in ms, then five numeric columns]; the time becomes seconds,
                // columns 2, 3, 1 and 4 are passed in that order, and column 5 fills both volume
                // slots.
                for (int i = 0; i < arSize; i++) {
                    ArrayNode jNode = (ArrayNode) arrayNode.get(i);

                    final ChartData chartData = new ChartData(jNode.get(0).asLong() / 1000L,
                            Double.valueOf(jNode.get(2).asDouble()),
                            Double.valueOf(jNode.get(3).asDouble()),
                            Double.valueOf(jNode.get(1).asDouble()),
                            Double.valueOf(jNode.get(4).asDouble()),
                            Double.valueOf(jNode.get(5).asDouble()),
                            Double.valueOf(jNode.get(5).asDouble()));

                    chartDataList.add(chartData);

                }

                // The next page ends at the first row's time, e.g. a first row at 120000 ms gives
                // date 120 and the next to of 120000; an empty page leaves to as it was, so the
                // next request repeats the same end time.
                if(chartDataList.size() > 0) {
                    to = chartDataList.get(0).getDate() * 1000L;
                }

                // Each page is merged into the shared chart store under the same cache key that
                // the websocket client reads below.
                PublicAPIClient.getChartDataAction().putChartDataTree(cache, chartDataList);
            }
        }
        // The result always comes from the websocket client's view of the cache, whether or not
        // REST data was loaded.
        return kuCoinFuturesWS.returnChartData(cache);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws Exception {
        return null;
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {

        final Map<String, String> availableMarkets = new HashMap<>();

        for (final String key : activeContractMap.keySet()) {
            // The root symbol becomes the market's group, keyed by the uppercased contract symbol.
            String rootSymbol = activeContractMap.get(key).getRootSymbol();

            // A root of USDT is reported as USDTM, so USDT-settled contracts are grouped under
            // that name.
            if(rootSymbol.equalsIgnoreCase("USDT")) {
                rootSymbol = rootSymbol + "M";
            }

            availableMarkets.put(key.toUpperCase(), rootSymbol);
        }

        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return "%b%c";
    }

    @Override
    public String getDefaultFiatPair() {
        return "XBTUSDTM";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

    private String getSupportedInterval(Long period) throws IOException {
        String interval = intervalMap.get(String.valueOf(period));

        // A null period becomes "null", misses the map and also throws here.
        if (interval == null) throw new IOException(String.format("PT KuCoin does not support this period %s", period));
        return interval;
    }

}
