/*
 * Serves Huobi market data through the generic PriceDataAPIClient interface, combining REST calls
 * made via HuobiMarketDataService with state held by the HuobiWebSocketClient instance for this
 * exchange. The constructor creates the exchange and indexes its pair metadata by pair text
 * without "/". returnTicker uses that index both to fill in precisions and to decide which tickers
 * to keep. Order books come from the websocket depth map when it holds any entry and from REST
 * otherwise. Chart data is seeded by REST into the shared PublicAPIClient cache and then returned
 * by the websocket client, and return24hVolume reuses returnTicker for "ALL".
 */
package com.evmero.exchange.huobi;

import com.evmero.PriceDataAPIClient;
import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.exchange.BigDecimalUtil;
import com.evmero.exchange.core.ExchangeFactory;
import com.evmero.exchange.core.currency.CurrencyPair;
import com.evmero.exchange.core.dto.marketdata.CoreTicker;
import com.evmero.exchange.core.dto.marketdata.OrderBook;
import com.evmero.exchange.core.dto.meta.CurrencyPairMetaData;
import com.evmero.exchange.core.dto.meta.ExchangeMetaData;
import com.evmero.exchange.core.dto.trade.LimitOrder;
import com.evmero.exchange.core.exceptions.ExchangeException;
import com.evmero.exchange.generic.ResultAnalyzer;
import com.evmero.exchange.huobi.dto.marketdata.HuobiCoreTicker;
import com.evmero.exchange.huobi.dto.marketdata.HuobiDepth;
import com.evmero.exchange.huobi.dto.marketdata.HuobiKline;
import com.evmero.exchange.huobi.service.HuobiMarketDataService;
import com.evmero.websocket.huobi.HuobiWebSocketClient;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import lombok.extern.log4j.Log4j2;

@Log4j2
@Data
public class HuobiPublicAPIClient implements PriceDataAPIClient {
    /**
     * Created in the constructor and passed to every HuobiWebSocketClient.getInstance call here.
     */
    private HuobiExchange exchange;
    private HuobiMarketDataService marketDataService;
    /**
     * Filled once in the constructor and only read afterwards. Its keys are the pair text with "/"
     * removed.
     */
    Map<String, CurrencyPairMetaData> currencyPairMetaData = new HashMap<>();

    public HuobiPublicAPIClient() {
        // Both the factory result and the market data service are cast to Huobi types, so the
        // constructor throws ClassCastException if either has another type.
        this.exchange = (HuobiExchange) ExchangeFactory.INSTANCE.createExchange(HuobiExchange.class.getName());
        this.marketDataService = (HuobiMarketDataService) exchange.getMarketDataService();
        ExchangeMetaData exchangeMetaData = this.exchange.getExchangeMetaData();
        Map<CurrencyPair, CurrencyPairMetaData> currencyPairs = exchangeMetaData.getCurrencyPairs();
        currencyPairs.forEach((k,v) -> {
            // The value returned by put is discarded. Two pairs that map to the same key leave
            // only the one visited last; for example, "BTC/USDT" is stored under "BTCUSDT".
            CurrencyPairMetaData currencyPairMetaData = this.currencyPairMetaData.put(k.toString().replace("/", ""), v);
        });
    }

    /**
     * Makes one order book lookup per Huobi ticker, so the work grows with the number of listed
     * pairs. Each ticker kept is keyed by its upper-cased pair text.
     */
    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        Map<String,Ticker> tickerMap = new ConcurrentHashMap<>();
        List<HuobiCoreTicker> huobiTickers = marketDataService.getTickers();
        huobiTickers.forEach(huobiTicker -> {
            // The change ratio is computed to six significant digits, rounded half up.
            MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
            // Ask and bid stay zero when the order book cannot be read or the matching side is
            // empty.
            BigDecimal ask  = BigDecimal.ZERO;
            BigDecimal bid  = BigDecimal.ZERO;
            try {
                OrderBookItemHolder orderBookItemHolder = returnOrderBook(huobiTicker.getCurrencyPair());
                if(orderBookItemHolder != null) {
                    // The first entry of each side is taken as the best price, so this relies on
                    // the lists keeping the order produced by the market data service.
                    if (!orderBookItemHolder.getSells().isEmpty())
                        ask = orderBookItemHolder.getSells().get(0).getRate();
                    if (!orderBookItemHolder.getBuys().isEmpty())
                        bid = orderBookItemHolder.getBuys().get(0).getRate();
                }
            } catch (Exception e) {
                // Failures with a message are passed to ResultAnalyzer.analyzeHuobiResult, and any
                // exception that call throws leaves returnTicker. Failures without a message are
                // only logged, and the ticker goes on with zero ask and bid.
                if(e.getMessage() != null)
                    ResultAnalyzer.analyzeHuobiResult(e.getMessage());
                else
                    log.error(e);
            }
            // Tickers missing last, open or volume, or with a zero last or open, are dropped. The
            // zero check on open also keeps the division below from dividing by zero.
            if(huobiTicker.getLast() == null || huobiTicker.getOpen() == null || huobiTicker.getVolume() == null || BigDecimalUtil.equalBigDecimal(huobiTicker.getLast(), BigDecimal.ZERO) || BigDecimalUtil.equalBigDecimal(huobiTicker.getOpen(),BigDecimal.ZERO))
                return;
            BigDecimal percChange = BigDecimal.ZERO;
            try {
                // The change is a fraction, not a percentage. For example, last 105 over open 100
                // gives 1.05, so the change is 0.05; last 1 over open 3 rounds to 0.333333, giving
                // -0.666667.
                percChange = huobiTicker.getLast().divide(huobiTicker.getOpen(), mc).subtract(BigDecimal.ONE);
            } catch (Exception e) {
                log.error(e);
            }
            Ticker ticker = new Ticker(huobiTicker.getLast(), ask, bid, percChange, huobiTicker.getVolume(), huobiTicker.getQuoteVolume(), BigDecimal.ZERO);
            ticker.setCurrencyPair(huobiTicker.getCurrencyPair().toUpperCase());
            // The lookup uses the ticker's pair text in upper case with "/" removed. Tickers whose text does not match a
            // metadata key exactly are left out of the result.
            CurrencyPairMetaData currencyPairMetaData = this.currencyPairMetaData.get(huobiTicker.getCurrencyPair().toUpperCase().replace("/", ""));
            if(currencyPairMetaData != null) {
                ticker.setPricePrecision(currencyPairMetaData.getPricePrecision());
                ticker.setAmountPrecision(currencyPairMetaData.getAmountPrecision());
                // The result key is the upper-cased pair text as the ticker gives it, whereas the
                // metadata lookup above also strips "/".
                tickerMap.put(huobiTicker.getCurrencyPair().toUpperCase(), ticker);
            }
        });
        return tickerMap;
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        List<OrderBookItem> PTbuys = new LinkedList<>();
        List<OrderBookItem> PTsells = new LinkedList<>();
        OrderBook orderBook;
        // An empty websocket depth map switches the whole call to REST. Once the map holds any
        // pair, every pair is read from it instead.
        if(HuobiWebSocketClient.getInstance(exchange).getOrderBook().isEmpty())
            orderBook = marketDataService.getOrderBook(HuobiUtils.translateHuobiCurrencyPair(currencyPair));
        else {
            // The lookup key is the given pair with "/" removed and its case unchanged. If the map
            // holds other pairs but not this one, a null depth is handed to getOrderBookFromDepth.
            HuobiDepth huobiDepth = HuobiWebSocketClient.getInstance(exchange).getOrderBook().get(currencyPair.replace("/",""));
            orderBook = marketDataService.getOrderBookFromDepth(HuobiUtils.translateHuobiCurrencyPair(currencyPair), huobiDepth);
        }
        List<LimitOrder> huobiAsks = orderBook.getAsks();
        List<LimitOrder> huobibids = orderBook.getBids();
        // Bids become buys and asks become sells. Each entry keeps its limit price and original
        // amount, in the order of the source list.
        addToOrderBookItem(PTbuys, huobibids);
        addToOrderBookItem(PTsells, huobiAsks);
        return new OrderBookItemHolder(PTbuys, PTsells);
    }

    private void addToOrderBookItem(List<OrderBookItem> ptBookItems , List<LimitOrder> huobiOrders) {
        huobiOrders.forEach(limitOrder -> ptBookItems.add(new OrderBookItem(limitOrder.getLimitPrice(),limitOrder.getOriginalAmount())));
    }


    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String,Volume> volumeMap = new ConcurrentHashMap<>();
        // Only the exact, case-sensitive value "ALL" returns volumes for every ticker that
        // returnTicker keeps, keyed by its upper-cased pair. Any other value makes a single REST
        // ticker request and is used unchanged as the map key.
        if(!currencyPair.equals("ALL")) {
            CoreTicker huobiTicker = marketDataService.getTicker(HuobiUtils.translateHuobiCurrencyPair(currencyPair));
            volumeMap.put(currencyPair,new Volume(huobiTicker.getVolume(),huobiTicker.getQuoteVolume()));
        }
        else {
            Map<String,Ticker> tickers = returnTicker();
            tickers.forEach((x,y) -> {
                Volume volume = volumeMap.put(x,new Volume(y.getBaseVolume(),y.getQuoteVolume()));
            });
        }
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles) throws Exception {
        // An unsupported period fails here with IOException, before any cache or network work is
        // done.
        String interval = getSupportedInterval(period);
        CopyOnWriteArrayList<ChartData> chartData = new CopyOnWriteArrayList<>();
        // totalCandles only forms part of the cache key; the REST seed below always asks for 2000
        // candles.
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        try {
            // Seeding runs only when the shared PublicAPIClient map has no entry for this pair,
            // period and candle count. Later calls go straight to the websocket client.
            if(PublicAPIClient.getChartDataMap().get(cache) == null) {
                // The kline topic is subscribed to only if the socket is open at this moment. For
                // example, "BTC/USDT" with period 60 gives "market.btcusdt.kline.1min".
                if(HuobiWebSocketClient.getInstance(exchange).isOpen())
                   HuobiWebSocketClient.subscribeToTopic(String.format("market.%s.kline.%s", currencyPair.toLowerCase().replace("/",""), interval));
                List<HuobiKline> huobiKline = marketDataService.getHuobiKline(currencyPair, interval, 2000);
                // The fetched list is reversed in place before conversion, so the stored candles
                // run in the opposite order to the REST response.
                Collections.reverse(huobiKline);
                huobiKline.forEach(kline -> chartData.add(new ChartData( kline.getId(), kline.getHigh().doubleValue(), kline.getLow().doubleValue(), kline.getOpen().doubleValue(), kline.getClose().doubleValue() , kline.getVol().doubleValue(), kline.getAmount().doubleValue(), "")));
                PublicAPIClient.getChartDataMap().put(cache, chartData);
            }
        } catch (ExchangeException e) {
            // Only ExchangeException is caught, and it is replaced by a new one whose message
            // wraps the original message. IOException and other errors pass through unchanged.
            throw new ExchangeException("Cant read Huobi Kline "+e.getMessage());
        }
        // The returned list comes from the websocket client for the same cache key, not directly
        // from the chartData built above.
        return HuobiWebSocketClient.getInstance(exchange).returnChartData(cache);
    }

    /**
     * Maps a period in seconds to a Huobi interval name, for example 3600 to "60min". Any other
     * value raises IOException, including 120 or a null period, which String.valueOf turns into
     * "null". The map is rebuilt on every call.
     */
    private String getSupportedInterval(Long period) throws IOException {
        Map<String,String> intervalMap  = new ConcurrentHashMap<>();
        intervalMap.put("60", "1min");
        intervalMap.put("300", "5min");
        intervalMap.put("900", "15min");
        intervalMap.put("1800", "30min");
        intervalMap.put("3600", "60min");
        intervalMap.put("86400", "1day");
        intervalMap.put("604800", "1week");
        String interval = intervalMap.get(String.valueOf(period));
        if(interval == null)
            throw new IOException(String.format("PT Huobi does not support this period %s", period));
        return interval;
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public boolean isReadyToGo() {
        try {
            // Reports ready only while the websocket's socket says it is connected. An IOException
            // from obtaining the client or its socket yields false instead of propagating.
            return HuobiWebSocketClient.getInstance(exchange).getSocket().isConnected();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void reconnect() {

    }
}
