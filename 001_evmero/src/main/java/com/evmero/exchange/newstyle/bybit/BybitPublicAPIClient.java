/*
 * Fetches public market data for one product category from the exchange's REST API and turns it
 * into the program's generic ticker, order book, volume and candle objects. Every request goes
 * through getAndLogResult, which checks the response and hands back its "result" object. Ticker
 * and candle calls share static stores in PublicAPIClient (the ticker map and the chart-data
 * cache) with BybitWS. The REST path fills those stores, and later calls are answered by the
 * websocket side while the stores hold data and no refresh is due. The testnet flag only changes
 * the host in the base URL, once, in the constructor.
 */
package com.evmero.exchange.newstyle.bybit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonUtil;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.codehaus.plexus.util.StringUtils;

@Log4j2
public class BybitPublicAPIClient implements PriceDataAPIClient
{
    /**
     * Base for every REST call; it is not final because the constructor may rewrite it for
     * testnet.
     */
    private String PUBLIC_URL = "https://api.bybit.com/v5";

    /**
     * Websocket side, built from this instance; returnTicker and returnChartData hand off to it
     * once the shared stores hold data.
     */
    private final BybitWS bybitWS;
    /**
     * Maps a candle period in seconds to the interval code used by the kline endpoint and the
     * kline stream name. It is static, shared by all instances and filled once by the block below;
     * for example 60*60*4 = 14400 seconds maps to "240".
     */
    private static Map<Long, String> intervalMap = new HashMap<>();
    @Getter
    private boolean testNet;
    @Getter
    private final String type;

    /**
     * Lookups are exact, so the monthly code "M" is only reachable with 28 days, that is 2419200
     * seconds.
     */
    static
    {
        // Convert PT period to API period; we can simply do that via seconds
        intervalMap.put(60L, "1");
        intervalMap.put(60L*3L, "3");
        intervalMap.put(60L*5L, "5");
        intervalMap.put(60L*15L, "15");
        intervalMap.put(60L*30L, "30");
        intervalMap.put(60L*60L, "60");
        intervalMap.put(60L*60L*2L, "120");
        intervalMap.put(60L*60L*4L, "240");
        intervalMap.put(60L*60L*6L, "360");
        intervalMap.put(60L*60L*12L, "720");
        intervalMap.put(60L*60L*24L, "D");
        intervalMap.put(60L*60L*24L*7L, "W");
        intervalMap.put(60L*60L*24L*28L, "M");
    }

    public BybitPublicAPIClient(String type, boolean testNet)
    {
        if (testNet)
        {
            // Swaps the host before any request is built, since every method reads this field when
            // it forms its URL.
            this.PUBLIC_URL = this.PUBLIC_URL.replace("api.", "api-testnet.");
        }
        this.testNet = testNet;
        this.type = type;
        this.bybitWS = new BybitWS(this);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception
    {
        // Answers from the websocket while the shared ticker map is non-empty and
        // LogUtil.cachedDelay returns false for this key. Otherwise a full REST refresh follows,
        // which is also how the map is seeded on the first call.
        if(!LogUtil.cachedDelay("refreshTickers", 10) && PublicAPIClient.tickers.size() != 0)
        {
            return bybitWS.returnTicker();
        }

        String symbolsUrl = PUBLIC_URL + "/market/instruments-info?category=" + type;
        // Instrument metadata keyed by symbol, joined below with the ticker rows to fill
        // precision, step sizes, minimum size and base.
        Map<String, JsonObject> symbolsMap = new HashMap<>();
        String nextCursor = null;
        // Pages through the instrument list, adding the cursor from the previous page, and repeats
        // while the last cursor read is non-blank.
        do
        {
            String finalUrl = symbolsUrl;
            if (StringUtils.isNotBlank(nextCursor))
            {
                finalUrl = symbolsUrl + "&cursor=" + nextCursor;
            }
            JsonElement symbols = getAndLogResult(finalUrl);

            for (JsonElement element :symbols.getAsJsonObject().get("list").getAsJsonArray())
            {
                symbolsMap.put(element.getAsJsonObject().get("symbol").getAsString(), element.getAsJsonObject());
            }
            if (symbols.getAsJsonObject().has("nextPageCursor"))
            {
                nextCursor = symbols.getAsJsonObject().get("nextPageCursor").getAsString();
            }
        }
        while (!StringUtils.isBlank(nextCursor));
        String url = PUBLIC_URL + "/market/tickers?category=" + type;
        JsonElement tickerResultElement = getAndLogResult(url);
        // The "list" array is turned back into a string and read by the shared mapper into Ticker
        // objects.
        List<Ticker> tickersList = Util.getMapper().readerFor(Util.getTickerListType()).readValue(
            tickerResultElement.getAsJsonObject().get("list").toString());
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
        tickersList.forEach(e ->
        {
            JsonObject symbol = symbolsMap.get(e.getCurrencyPair());
            // A ticker with no matching instrument is still stored, but without precision,
            // multiples, minimum size or base.
            if(symbol != null)
            {
                // The base is taken from quoteCoin; for inverse contracts it is replaced with
                // settleCoin below.
                String baseCoin = symbol.get("quoteCoin").getAsString();
                BigDecimal priceMultiples;
                BigDecimal amountMultiples;
                BigDecimal minSize;

                // Spot takes price precision from tickSize and the amount step from basePrecision.
                // Other categories use the reported priceScale, take minPrice as the price
                // multiple and qtyStep as the amount step.
                if(type.equalsIgnoreCase("spot"))
                {
                    priceMultiples = symbol.get("priceFilter").getAsJsonObject().get("tickSize").getAsBigDecimal();
                    e.setPricePrecision(CommonUtil.calculatePrecision(priceMultiples));
                    amountMultiples = symbol.get("lotSizeFilter").getAsJsonObject().get("basePrecision").getAsBigDecimal();
                    minSize = symbol.get("lotSizeFilter").getAsJsonObject().get("minOrderQty").getAsBigDecimal();
                }
                else
                {
                    priceMultiples = symbol.get("priceFilter").getAsJsonObject().get("minPrice").getAsBigDecimal();
                    e.setPricePrecision(symbol.get("priceScale").getAsInt());
                    amountMultiples = symbol.get("lotSizeFilter").getAsJsonObject().get("qtyStep").getAsBigDecimal();
                    minSize = symbol.get("lotSizeFilter").getAsJsonObject().get("minOrderQty").getAsBigDecimal();
                }

                if(type.equalsIgnoreCase("inverse"))
                {
                    baseCoin = symbol.get("settleCoin").getAsString();
                }

                e.setPriceMultiples(priceMultiples);
                // Amount precision is derived from the step with Util.calculatePrecision, while
                // spot price precision above uses CommonUtil's version.
                e.setAmountPrecision(Util.calculatePrecision(amountMultiples));
                e.setAmountMultiples(amountMultiples);
                e.setMinTradeSize(minSize);
                e.setBase(baseCoin);
            }
            tickerMap.put(e.getCurrencyPair(), e);
        });

        // Merges into the shared map that the websocket path returns; symbols missing from this
        // response are not removed from it.
        PublicAPIClient.tickers.putAll(tickerMap);
        return tickerMap;
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception
    {
        List<OrderBookSimpleItem> sells = new CopyOnWriteArrayList<>();
        List<OrderBookSimpleItem> buys = new CopyOnWriteArrayList<>();

        // Asks for at most 50 levels per side.
        String url = PUBLIC_URL + "/market/orderbook?category=" + type + "&symbol=" + currencyPair + "&limit=50";

        JsonElement orderBookDataElement = getAndLogResult(url);

        // Each level in "a" (asks) and "b" (bids) is a [price, size] array; asks become sell items
        // and bids become buy items.
        JsonArray askArray = orderBookDataElement.getAsJsonObject().get("a").getAsJsonArray();
        for (JsonElement element : askArray)
        {
            JsonArray priceData = element.getAsJsonArray();
            sells.add(new OrderBookSimpleItem(priceData.get(0).getAsBigDecimal(),priceData.get(1).getAsBigDecimal(),"sell"));
        }

        JsonArray bidArray = orderBookDataElement.getAsJsonObject().get("b").getAsJsonArray();
        for (JsonElement element : bidArray)
        {
            JsonArray priceData = element.getAsJsonArray();
            buys.add(new OrderBookSimpleItem(priceData.get(0).getAsBigDecimal(),priceData.get(1).getAsBigDecimal(),"buy"));
        }

        OrderBookSimple orderBook = new OrderBookSimple(currencyPair, sells, buys);
        OrderBookItemHolder orderBookItemHolder = new OrderBookItemHolder(OrderBookSimple.convertItem(orderBook.getBids()), OrderBookSimple.convertItem(orderBook.getAsks()));
        // Buys are sorted with the highest rate first and sells with the lowest rate first, so
        // index 0 on each side is the best price.
        orderBookItemHolder.getBuys().sort(Comparator.comparing(OrderBookItem::getRate, Comparator.reverseOrder()));
        orderBookItemHolder.getSells().sort(Comparator.comparing(OrderBookItem::getRate));
        return orderBookItemHolder;
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception
    {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        // Volumes come through returnTicker, so they may be the websocket-maintained values rather
        // than a fresh REST read.
        Map<String, Ticker> tickers = returnTicker();

        tickers.forEach((symbol, ticker) ->
        {
            // "ALL" returns every pair. Any other value is matched case-insensitively against the
            // symbols, and the map is empty when nothing matches.
            if (currencyPair.equals("ALL"))
            {
                volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
            else
            {
                if (symbol.equalsIgnoreCase(currencyPair))
                {
                    volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
                }
            }
        });

        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end,
        int totalCandles, boolean ignoreWebsocket) throws Exception
    {
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        // REST is used when the cache has no list for this pair, period and candle count, or when
        // the caller forces it; otherwise the websocket path answers.
        if(PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket)
        {
            int retry = 0;
            // Throws before any request when the period is not in intervalMap.
            String interval = getSupportedInterval(period);
            long endTime = 0L;
            CopyOnWriteArrayList<ChartData> fullChartDataList = new CopyOnWriteArrayList<>();
            // Allows three consecutive null results (retry 0 to 2), each followed by a 50 ms
            // pause; any non-null page resets the counter.
            while (retry <= 2)
            {

                String url = PUBLIC_URL + String.format("/market/kline?symbol=%s&interval=%s&category=%s",
                    currencyPair, interval, type);

                // After the first page, end is one second before the oldest candle seen, in
                // milliseconds. For example, an oldest date of 5000 gives &end=4999000, so each
                // request reaches further back.
                if(endTime > 0L)
                {
                    url += "&end=" + endTime * 1000L;
                }

                JsonElement chartDataElement = getAndLogResult(url);

                if(chartDataElement.isJsonNull())
                {
                    Thread.sleep(50);
                    retry++;
                }
                else
                {
                    retry = 0;
                    CopyOnWriteArrayList<ChartData> chartDataList = new CopyOnWriteArrayList<>();
                    JsonArray chartDataArray = chartDataElement.getAsJsonObject().get("list").getAsJsonArray();

                    for(JsonElement element : chartDataArray)
                    {
                        JsonArray chartArray = element.getAsJsonArray();
                        // Index 0 is the start time in milliseconds, stored in seconds. The other
                        // columns are passed in the order 2, 3, 1, 4, 6, 5 that the ChartData
                        // constructor takes.
                        chartDataList.add(new ChartData(
                            chartArray.get(0).getAsLong() / 1000,
                            chartArray.get(2).getAsDouble(),
                            chartArray.get(3).getAsDouble(),
                            chartArray.get(1).getAsDouble(),
                            chartArray.get(4).getAsDouble(),
                            chartArray.get(6).getAsDouble(),
                            chartArray.get(5).getAsDouble()));
                    }

                    if(chartDataList.size() > 0)
                    {
                        // Sorting ascending puts the oldest candle at index 0, which sets the next
                        // end time.
                        chartDataList.sort(Comparator.comparing(ChartData::getDate));
                        fullChartDataList.addAll(chartDataList);
                        endTime = chartDataList.get(0).getDate() - 1;
                    }

                    // A page with fewer than 200 candles is treated as the last one available and
                    // stops paging.
                    if(chartDataList.size() < 200)
                    {
                        break;
                    }
                }

                // Stops once 1000 or more candles are gathered; the total can exceed 1000 by up to
                // one page.
                if(fullChartDataList.size() >= 1000)
                {
                    break;
                }
            }
            // Pages arrive newest block first, so this final sort restores ascending order before
            // the list is cached under the same key the check above uses.
            fullChartDataList.sort(Comparator.comparing(ChartData::getDate));
            PublicAPIClient.getChartDataAction().putChartDataTree(cache, fullChartDataList);
            return fullChartDataList;
        }
        return bybitWS.returnChartData(cache);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo()
    {
        return null;
    }

    @Override
    public boolean isReadyToGo()
    {
        return true;
    }

    @Override
    public void reconnect()
    {
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception
    {
        Map<String, String> availableMarkets = new HashMap<>();
        Map<String, Ticker> tickerMap = returnTicker();
        for(Map.Entry<String, Ticker> entry : tickerMap.entrySet())
        {
            try
            {
                // toUpperCase throws on a null base, and the exception is swallowed, so tickers
                // without instrument data are left out.
                availableMarkets.put(entry.getKey(), entry.getValue().getBase().toUpperCase(Locale.ROOT));
            }
            catch (Exception ignore){}
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator()
    {
        // Inverse pairs use "%b%c" and every other category uses "%c%b"; the placeholders are
        // filled by the callers.
        String sep = "%b%c";
        if(!type.equalsIgnoreCase("inverse"))
        {
            sep = "%c%b";
        }
        return sep;
    }

    @Override
    public String getDefaultFiatPair()
    {
        String pair = "BTCUSD";
        if(!type.equalsIgnoreCase("inverse"))
        {
            pair = "BTCUSDT";
        }
        return pair;
    }

    @Override
    public boolean hasMarketOrderSupport()
    {
        return true;
    }

    /**
     * Only the exact periods in intervalMap are accepted; for example 7201 seconds throws.
     */
    public static String getSupportedInterval(long period) throws Exception
    {
        String interval = intervalMap.get(period);
        if(interval == null)
        {
            throw new Exception(String.format("PT Bybit does not support this period %s", period));
        }
        else
        {
            return interval;
        }
    }

    public static long getIntervalSeconds(String interval)
    {
        // Reverse lookup by interval code, ignoring case, that returns 0 when nothing matches; for
        // example "d" gives 86400.
        return intervalMap.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(interval)).map(Map.Entry::getKey).findFirst().orElse(0L);
    }

    private JsonElement getAndLogResult(String url) throws Exception
    {
        // The raw string is checked before parsing and the parsed object is checked again, so an
        // error response throws before "result" is read.
        String result = HTTPClientManager.getHttp(url, null);
        HTTPClientManager.addCall(url);
        ResultAnalyzer.analyzeBybitResultString(result);
        JsonObject object = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);
        ResultAnalyzer.analyzeBybitResult(object);
        // Null-preserving Gson yields JsonNull for a null result, which returnChartData tests for
        // and retries.
        return object.get("result");
    }
}
