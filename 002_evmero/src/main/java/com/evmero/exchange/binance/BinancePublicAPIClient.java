/*
 * Serves Binance market data through the PriceDataAPIClient interface, combining one-off REST
 * calls with websocket feeds run by a BinanceWS instance. Tickers and candles follow the same
 * pattern. The first request for data missing from the shared maps in PublicAPIClient is fetched
 * over REST, stored there and returned. Later requests go to BinanceWS, which answers from those
 * same maps. Order books, single-pair volumes and exchange info are fetched over REST on every
 * call, and the JSON is turned into DTOs through the mappers in Util.
 */
package com.evmero.exchange.binance;

import com.evmero.PriceDataAPIClient;
import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.Interval;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.exchange.Util;
import com.evmero.exchange.generic.HTTPClientManager;
import com.evmero.websocket.binance.api.BinanceApi;
import com.evmero.websocket.binance.api.BinanceApiException;
import com.evmero.websocket.binance.api.BinanceRequest;
import com.evmero.websocket.binance.datatype.BinanceSymbol;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinancePublicAPIClient implements PriceDataAPIClient {

    private final BinanceApi binance;
    private final BinanceWS binanceWS;
    private InetAddress inetAddress;

    /**
     * Maps a candle period in seconds to a Binance interval, for example 900 to FIFTEEN_MIN; only
     * these fourteen periods are accepted.
     */
    private static Map<Long, Interval> intervalMap = new HashMap<>();

    static {
        intervalMap.put(60L, Interval.ONE_MIN);
        intervalMap.put(180L, Interval.THREE_MIN);
        intervalMap.put(300L, Interval.FIVE_MIN);
        intervalMap.put(900L, Interval.FIFTEEN_MIN);
        intervalMap.put(1800L, Interval.THIRTY_MIN);
        intervalMap.put(3600L, Interval.ONE_HOUR);
        intervalMap.put(7200L, Interval.TWO_HOURS);
        intervalMap.put(14400L, Interval.FOUR_HOURS);
        intervalMap.put(21600L, Interval.SIX_HOURS);
        intervalMap.put(28800L, Interval.EIGHT_HOURS);
        intervalMap.put(43200L, Interval.TWELVE_HOURS);
        intervalMap.put(86400L, Interval.ONE_DAY);
        intervalMap.put(259200L, Interval.THREE_DAYS);
        intervalMap.put(604800L, Interval.ONE_WEEK);
    }

    /**
     * The same BinanceApi is shared with the BinanceWS wrapper, so REST and websocket calls go
     * through one client built on the websocket client HTTPClientManager returns for the given
     * address.
     */
    public BinancePublicAPIClient(String key, String secret, InetAddress address) throws BinanceApiException {
        this.binance = new BinanceApi(key,secret, HTTPClientManager.getWebsocketClientInstance(address));
        this.binanceWS = new BinanceWS(binance);
        this.inetAddress = address;
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // An empty shared ticker map means nothing has been loaded yet, so a REST snapshot seeds
        // it; once it holds entries the websocket path is used instead.
        if (PublicAPIClient.tickers.size() == 0) {
            String result = binance.allBookTickers().toString();
            List<Ticker> converted = Util.getMapper().readerFor(Util.getTickerListType()).readValue(result);
            Map<String,Ticker> tickerMap = new ConcurrentHashMap<>();
            converted.forEach(e -> {
                // Each parsed ticker is rebuilt with zero as its fifth constructor argument,
                // copying the other values from the parsed entry.
                Ticker ticker = new Ticker(e.getCurrencyPair(), e.getLast(), e.getLowestAsk(), e.getHighestBid(),
                        BigDecimal.ZERO, e.getBaseVolume(), e.getQuoteVolume(), e.getMinTradeSize());
                tickerMap.put(e.getCurrencyPair(), ticker);
            });
            PublicAPIClient.tickers.putAll(tickerMap);
            return tickerMap;
        }
        return binanceWS.returnTicker();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws IOException {
        String orderBookData = binance.depth(BinanceSymbol.valueOf(currencyPair)).toString();
        return Util.getMapper().readerFor(Util.getOrderbookItemHolderType()).readValue(orderBookData);
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        Map<String,Volume> volumeMap = new ConcurrentHashMap<>();
        // Only the exact string "ALL" selects every pair; any other value is turned into a single
        // Binance symbol and fetched with a 24-hour ticker request.
        if (!currencyPair.equals("ALL")) {
            String volumeData = binance.ticker24hr(BinanceSymbol.valueOf(currencyPair)).toString();
            Volume volume = Util.getMapper().readerFor(Util.getVolumeType()).readValue(volumeData);
            volumeMap.put(currencyPair, volume);
        }
        else {
            // For ALL, volumes come from the ticker map, so on the first call they reflect the
            // REST snapshot and afterwards the websocket map.
            Map<String, Ticker> tickers = returnTicker();
            tickers.forEach((x,y) -> {
                Volume volume = volumeMap.put(x, new Volume(y.getBaseVolume(), y.getQuoteVolume()));
            });
        }
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles) throws Exception {
        // Resolved first so an unsupported period fails with an exception before any cache lookup
        // or request.
        Interval interval = getSupportedInterval(period);
        ChartDataCache cache = new ChartDataCache(currencyPair, period,totalCandles);
        if (PublicAPIClient.getChartDataMap().get(cache) == null) {
            // The first fetch asks for up to 1000 candles whatever totalCandles is; later calls go
            // to BinanceWS, which also registers the pair's kline stream.
            String chartData = klines(BinanceSymbol.valueOf(currencyPair), interval, 1000, start.toString());
            CopyOnWriteArrayList<ChartData> data = Util.getChartMapper().readerFor(Util.getChartDataListType()).readValue(chartData);
            PublicAPIClient.getChartDataMap().put(cache, data);
            return data;
        }
        return binanceWS.returnChartData(cache);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws IOException {
        String u = binance.getBaseUrl() + "v1/exchangeInfo";
        String exchangeData = new BinanceRequest(u).read().asJsonObject().toString();
        return Util.getMapper().readerFor(Util.getExchangeInfoHolderType()).readValue(exchangeData);
    }

    @Override
    public boolean isReadyToGo() {
        // Readiness looks only at the ticker session held statically in BinanceWS; the chart
        // session is not checked.
        return (BinanceWS.getSession() != null) && BinanceWS.getSession().isOpen();
    }

    @Override
    public void reconnect() throws Exception {

    }

    private String klines(BinanceSymbol symbol, Interval interval, int limit, String startTime)
            throws BinanceApiException {

        // The request URL carries the symbol, the interval's string form and the limit, and the
        // response is read as a JSON array of candles.
        String u = binance.getBaseUrl() + "v1/klines?symbol=" + symbol.get() + "&interval=" + interval.toString() + "&limit=" + limit;

        return new BinanceRequest(u)
                .read()
                .asJsonArray().toString();
    }

    public static Interval getSupportedInterval(long period) throws Exception {
        // Only exact matches are accepted: a period of 120 seconds has no entry and throws an
        // Exception naming the period.
        Interval interval = intervalMap.get(period);
        if (interval == null) throw new Exception(String.format("PT Binance does not support this period %s", period));
        return interval;
    }
}
