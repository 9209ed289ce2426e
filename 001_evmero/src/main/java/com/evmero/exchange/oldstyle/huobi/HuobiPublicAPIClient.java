/*
 * Turns Huobi market data into the application's generic ticker, order book, volume and candle
 * types. It combines REST calls made through the market data service with live data held by the
 * HuobiWS helper. The constructor builds the exchange and takes its market data service. It copies
 * pair metadata under slash-free keys, then creates HuobiWS with a reference to this client.
 * return24hVolume is built on returnTicker. Candle requests use REST and fill the shared chart
 * cache when it is empty, and otherwise read from the websocket helper.
 */
package com.evmero.exchange.oldstyle.huobi;

import com.evmero.data.core.ExchangeFactory;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import org.knowm.xchange.currency.CurrencyPair;
import com.evmero.data.core.dto.marketdata.OrderBook;
import com.evmero.data.core.dto.meta.CurrencyPairMetaData;
import com.evmero.data.core.dto.meta.ExchangeMetaData;
import org.knowm.xchange.dto.trade.LimitOrder;
import org.knowm.xchange.exceptions.ExchangeException;
import org.knowm.xchange.huobi.HuobiUtils;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.LogUtil;
import org.knowm.xchange.huobi.dto.marketdata.HuobiAssetPair;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiDepth;
import org.knowm.xchange.huobi.dto.marketdata.HuobiKline;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiTickersData;
import com.evmero.exchange.oldstyle.huobi.service.HuobiMarketDataService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import lombok.extern.log4j.Log4j2;

import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;

@Log4j2
@Data
public class HuobiPublicAPIClient implements PriceDataAPIClient {

    private HuobiExchange exchange;
    private HuobiMarketDataService marketDataService;
    /**
     * Keys are CurrencyPair strings with the slash removed, so "BTC/USDT" becomes "BTCUSDT". This
     * matches the upper-case symbols that returnTicker uses to look up precision.
     */
    private Map<String, CurrencyPairMetaData> currencyPairMetaData = new HashMap<>();
    private HuobiWS huobiWS;
    private Map<String, HuobiDepth> orderBookMap = new ConcurrentHashMap<>();
    /**
     * REST ticker snapshot keyed by upper-case symbol. It is passed to the websocket helper, and
     * its ask and bid values replace the ones the websocket reports.
     */
    private Map<String, HuobiTickersData> tickers = new ConcurrentHashMap<>();
    /**
     * Assigned in the constructor before HuobiWS is created, so it is already set when the helper
     * receives this client.
     */
    private final String wsHostName;


    public HuobiPublicAPIClient(String hostName, String wsHostName, boolean marginTrading) {
        exchange = (HuobiExchange) ExchangeFactory.INSTANCE.createExchange(HuobiExchange.class.getName(), hostName, null, null, marginTrading);
        marketDataService = (HuobiMarketDataService) exchange.getMarketDataService();
        final ExchangeMetaData exchangeMetaData = exchange.getExchangeMetaData();
        Map<CurrencyPair, CurrencyPairMetaData> currencyPairs = exchangeMetaData.getCurrencyPairs();
        currencyPairs.forEach((key, value) -> currencyPairMetaData.put(key.toString().replace("/", ""), value));
        this.wsHostName = wsHostName;
        // Created last, so the exchange, service and metadata map are already filled when the
        // helper receives this client.
        huobiWS = new HuobiWS(this);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();

        // The REST snapshot is reloaded when LogUtil.cachedDelay allows the "refreshTickers" key,
        // or when the shared static ticker map is still empty, as on the first call.
        if (LogUtil.cachedDelay("refreshTickers", 60) || PublicAPIClient.tickers.size() == 0) {
            for (HuobiTickersData huobiTickersData : marketDataService.getHuobiTickers()) {
                tickers.put(huobiTickersData.getSymbol().toUpperCase(), huobiTickersData);
            }
        }

        // Works on the ticker values the websocket helper returns for the current REST snapshot,
        // not on the snapshot directly.
        for (HuobiTickersData huobiTicker : huobiWS.returnTicker(tickers).values()) {

            // Keeps six significant digits. For example, close 105 and open 100 give 1.05, minus
            // one is 0.05, so the change is a fraction rather than a percent.
            final MathContext mc = new MathContext(6, RoundingMode.HALF_UP);

            // Tickers missing close, open or volume, or with a zero close or open, are skipped
            // entirely. The zero check on open guards the division below.
            if (huobiTicker.getClose() != null && huobiTicker.getOpen() != null && huobiTicker.getVol() != null
                    && !BigDecimalUtil.equalBigDecimal(huobiTicker.getClose(), BigDecimal.ZERO)
                    && !BigDecimalUtil.equalBigDecimal(huobiTicker.getOpen(), BigDecimal.ZERO)) {
                BigDecimal percChange = ZERO;

                try {
                    percChange = huobiTicker.getClose().divide(huobiTicker.getOpen(), mc).subtract(ONE);
                } catch (Exception e) {
                    log.error(e);
                }

                BigDecimal ask = huobiTicker.getAsk();
                BigDecimal bid = huobiTicker.getBid();

                // When the REST snapshot has this symbol, its ask and bid take priority, and a
                // null there becomes zero rather than falling back to the websocket value.
                HuobiTickersData tickersData = tickers.get(huobiTicker.getSymbol().toUpperCase());

                if (tickersData != null) {
                    ask = tickersData.getAsk() == null ? ZERO : tickersData.getAsk();
                    bid = tickersData.getBid() == null ? ZERO : tickersData.getBid();
                }

                Ticker ticker = new Ticker(huobiTicker.getClose(), ask, bid, percChange,
                        huobiTicker.getVol(), huobiTicker.getAmount(), ZERO);
                ticker.setCurrencyPair(huobiTicker.getSymbol().toUpperCase());

                final CurrencyPairMetaData currencyPairMetaData = this.currencyPairMetaData.get(huobiTicker.getSymbol().toUpperCase());
                // Symbols with no exchange metadata never reach the result, even when their prices
                // are valid.
                if (currencyPairMetaData != null) {
                    ticker.setPricePrecision(currencyPairMetaData.getPricePrecision());
                    ticker.setAmountPrecision(currencyPairMetaData.getAmountPrecision());
                    tickerMap.put(huobiTicker.getSymbol().toUpperCase(), ticker);
                }
            }
        }
        // Publishing into the shared static map also affects the empty-map check that decides
        // whether to refresh from REST.
        PublicAPIClient.tickers.putAll(tickerMap);
        return tickerMap;
    }


    @Override
    public OrderBookItemHolder returnOrderBook(String cPair) throws Exception {
        // Accepts "btc/usdt" or "BTCUSDT" and turns both into "BTCUSDT", the form the websocket
        // helper is keyed by.
        String currencyPair = cPair.replace("/", "").toUpperCase(Locale.ROOT);

        List<OrderBookItem> PTbuys = new LinkedList<>();
        List<OrderBookItem> PTsells = new LinkedList<>();

        final HuobiDepth huobiDepth = huobiWS.returnOrderbook(currencyPair);
        // The symbol is lower-cased again because HuobiUtils translates Huobi's lower-case symbols
        // into a CurrencyPair for the conversion.
        final OrderBook orderBook = marketDataService.getOrderBookFromDepth(HuobiUtils.translateHuobiCurrencyPair(currencyPair.toLowerCase(Locale.ROOT)), huobiDepth);

        final List<LimitOrder> huobiAsks = orderBook.getAsks();
        final List<LimitOrder> huobibids = orderBook.getBids();

        // Bids are the buy side and asks the sell side of the generic holder.
        addToOrderBookItem(PTbuys, huobibids);
        addToOrderBookItem(PTsells, huobiAsks);

        return new OrderBookItemHolder(PTbuys, PTsells);
    }

    private void addToOrderBookItem(List<OrderBookItem> ptBookItems, List<LimitOrder> huobiOrders) {
        // Each level's quantity is taken from the order's original amount at its limit price.
        huobiOrders.forEach(limitOrder -> ptBookItems.add(new OrderBookItem(limitOrder.getLimitPrice(), limitOrder.getOriginalAmount())));
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        // Each call runs returnTicker and so can trigger a REST refresh.
        Map<String, Ticker> tickers = returnTicker();

        // A single pair is looked up in upper case, but the result is keyed by the caller's string
        // as given. "ALL" returns every ticker under its upper-case symbol.
        if (!currencyPair.equals("ALL")) {
            Ticker ticker = tickers.get(currencyPair.toUpperCase(Locale.ROOT));
            if (ticker != null) {
                volumeMap.put(currencyPair, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
            }
        } else {
            tickers.forEach((x, y) -> volumeMap.put(x, new Volume(y.getBaseVolume(), y.getQuoteVolume())));
        }
        return volumeMap;
    }


    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // Runs first, so an unsupported period fails before any cache lookup or network call.
        final String interval = getSupportedInterval(period);
        CopyOnWriteArrayList<ChartData> chartData = new CopyOnWriteArrayList<>();

        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        try {
            // REST is used when the shared cache has no list for this pair, period and candle
            // count, or when the caller asks to bypass websocket data.
            if (PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
                final List<HuobiKline> huobiKline = marketDataService.getHuobiKline(currencyPair, interval, 2000);
                // Reverses the service's order before conversion, so the stored list runs in the
                // opposite order to the REST response.
                Collections.reverse(huobiKline);
                huobiKline.forEach(kline -> {
                    chartData.add(new ChartData(kline.getId(), kline.getHigh().doubleValue(), kline.getLow().doubleValue(), kline.getOpen().doubleValue(), kline.getClose().doubleValue(),
                            kline.getVol().doubleValue(), kline.getAmount().doubleValue(), ""));
                });
                // Storing the list means later calls with the same cache key take the websocket
                // branch unless ignoreWebsocket is set.
                PublicAPIClient.getChartDataAction().putChartDataTree(cache, chartData);

                return chartData;

            }
        } catch (ExchangeException e) {
            // The message is rewrapped with a Huobi prefix, and the original exception is not
            // attached as the cause.
            throw new ExchangeException("Cant read Huobi Kline " + e.getMessage());
        }
        // Reached only when the cache already holds data and websocket data is not being ignored.
        return huobiWS.returnChartData(cache);
    }

    /**
     * Period is in seconds and maps to a Huobi interval name. For example, 3600 gives "60min",
     * while 120 has no entry and throws IOException.
     */
    public static String getSupportedInterval(Long period) throws IOException {
        Map<String, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put("60", "1min");
        intervalMap.put("300", "5min");
        intervalMap.put("900", "15min");
        intervalMap.put("1800", "30min");
        intervalMap.put("3600", "60min");
        intervalMap.put("14400", "4hour");
        intervalMap.put("86400", "1day");
        intervalMap.put("604800", "1week");

        String interval = intervalMap.get(String.valueOf(period));
        if (interval == null) {
            throw new IOException(String.format("PT Huobi does not support this period %s", period));
        }
        return interval;
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public boolean isReadyToGo() {
        // Ready once the websocket client has registered at least one ticker listener.
        return ((HuobiApiWebSocketClientImpl) huobiWS.getClient()).getTickersListeners().size() > 0;
    }

    @Override
    public void reconnect() {
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        Map<String, String> availableMarkets = new HashMap<>();
        List<HuobiAssetPair> assetPairList = marketDataService.getHuobiAssetPairs();
        for (HuobiAssetPair assetPair : assetPairList) {
            try {
                // Joins base and quote, so btc and usdt give key "BTCUSDT" with quote "USDT". A
                // pair whose fields throw is skipped without stopping the loop.
                String currencyPair = assetPair.getBaseCurrency() + assetPair.getQuoteCurrency();
                availableMarkets.put(currencyPair.toUpperCase(Locale.ROOT), assetPair.getQuoteCurrency().toUpperCase(Locale.ROOT));
            } catch (Exception e) {
            }
        }
        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return "%c%b";
    }

    @Override
    public String getDefaultFiatPair() {
        return "BTCUSDT";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

}
