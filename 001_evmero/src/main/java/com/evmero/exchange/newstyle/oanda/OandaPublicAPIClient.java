/*
 * Fills the shared ticker map and chart cache from REST calls. The account is fetched lazily once,
 * then reused for every instrument and pricing request. returnTicker fills PublicAPIClient.tickers
 * synchronously when the map is empty and in a new thread otherwise, returning the shared map
 * straight away. returnChartData loads candles synchronously when nothing is cached for the key or
 * ignoreWebsocket is set. Otherwise it schedules at most one refresh per cache key every 15
 * seconds on a 20-thread pool. Order book, volume and exchange info are not served.
 */
package com.evmero.exchange.newstyle.oanda;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.oanda.dto.OandaAccount;
import com.evmero.exchange.newstyle.oanda.dto.OandaCandle;
import com.evmero.exchange.newstyle.oanda.dto.OandaInstrument;
import com.evmero.exchange.newstyle.oanda.dto.OandaInstrumentPricing;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class OandaPublicAPIClient implements PriceDataAPIClient {

    @Getter
    private final OandaApi oandaApi;
    /**
     * Used only by getAccountData to fetch the account on first need.
     */
    private final String accountNumber;


    @Getter
    private OandaAccount account;

    private final ThreadPoolExecutor executor;
    /**
     * Maps each chart cache key to the earliest time another background refresh for it may be
     * scheduled.
     */
    private final Map<ChartDataCache, LocalDateTime> lastChartRequest = new ConcurrentHashMap<>();


    public OandaPublicAPIClient(boolean testnet, String accountNumber, String token) {
        this.oandaApi = new OandaApi(testnet, token);
        this.accountNumber = accountNumber;
        final ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("pt-oanda-chart-%d").build();
        // Threads are named pt-oanda-chart-N and serve only the background chart refreshes.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(20, namedThreadFactory);
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {

        // Must run first because updateTickerData reads the account id.
        getAccountData();

        if(PublicAPIClient.tickers.size()==0) { // first time
            updateTickerData();
        }
        else { // load in background
            // A new thread per call; the caller gets the map as it stands, so the values may be
            // from the previous refresh.
            new Thread(() -> {
                try {
                    updateTickerData();
                } catch (Exception e) {
                    log.error("Error updating ticker data -- {}", e.getMessage());
                }
            }).start();
        }

        return PublicAPIClient.tickers;
    }

    private void updateTickerData() throws Exception {
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();

        List<OandaInstrument> instruments = oandaApi.getInstrumentNames(account.getId());

        for (OandaInstrument instrument : instruments) {
            // The eighth argument is minimum trade size times margin rate, for example 1 × 0.02
            // gives 0.02.
            Ticker ticker = new Ticker(instrument.getName(), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, instrument.getMinimumTradeSize().multiply(instrument.getMarginRate()), BigDecimal.ZERO);
            ticker.setPricePrecision(instrument.getDisplayPrecision());
            ticker.setAmountPrecision(instrument.getTradeUnitsPrecision());
            ticker.setAmountMultiples(instrument.getMinimumTradeSize());
            tickerMap.put(ticker.getCurrencyPair(), ticker);
        }

        List<OandaInstrumentPricing> instrumentPricingList;
        instrumentPricingList = oandaApi.getInstrumentPricing(account.getId(), instruments.stream()
                .map(OandaInstrument::getName).collect(Collectors.toList()));

        for (OandaInstrumentPricing instrumentPricing : instrumentPricingList) {
            // Pricing for instruments not in the list is ignored.
            Ticker ticker = tickerMap.get(instrumentPricing.getInstrument());
            if (ticker != null) {
                ticker.setHighestBid(instrumentPricing.getCloseoutBid());
                ticker.setLowestAsk(instrumentPricing.getCloseoutAsk());
                // Last price is taken from the closeout ask. Percent change and both volumes start
                // at one, and websocket ticks overwrite them through combineTickerOandaWS.
                ticker.setLast(instrumentPricing.getCloseoutAsk());
                ticker.setPercentChange(BigDecimal.ONE);
                ticker.setBaseVolume(BigDecimal.ONE);
                ticker.setQuoteVolume(BigDecimal.ONE);
                ticker.setPositiveUnitConversionFactor(instrumentPricing.getQuoteHomeConversionFactors().getPositiveUnits());
                ticker.setNegativeUnitConversionFactor(instrumentPricing.getQuoteHomeConversionFactors().getNegativeUnits());
            }
        }
        // putAll merges, so pairs no longer returned by the instrument list stay in the shared
        // map.
        PublicAPIClient.tickers.putAll(tickerMap);
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        // not supported
        return new OrderBookItemHolder(Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        // not supported
        return new ConcurrentHashMap<>();
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        // Throws before any request when the period has no matching interval.
        String interval = getSupportedInterval(period);
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

        if (PublicAPIClient.getChartDataAction().getChartDataList(cache) == null || ignoreWebsocket) {
            updateChartData(currencyPair, interval, cache);
        }
        else {
            // With no entry the default lies five minutes in the past, so the first background
            // refresh for a key always runs. For example, a refresh scheduled at 12:00:00 blocks
            // further ones until 12:00:15.
            LocalDateTime nextRequest = lastChartRequest.getOrDefault(cache, Util.getDateTime().minusMinutes(5));
            if (nextRequest.isBefore(Util.getDateTime())) {
                executor.execute(() -> {
                    try {
                        updateChartData(currencyPair, interval, cache);
                    } catch (Exception e) {}
                });
                // The next allowed time is recorded right after submitting, so calls within 15
                // seconds do not queue duplicates while one is running.
                lastChartRequest.put(cache, Util.getDateTime().plusSeconds(15));
            }
        }

        // On the background path this returns the cached list as it was before the refresh
        // finishes.
        return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(cache, new CopyOnWriteArrayList<>());
    }

    private void updateChartData(String currencyPair, String interval, ChartDataCache cache) throws Exception {
        CopyOnWriteArrayList<ChartData> chartData = new CopyOnWriteArrayList<>();
        List<OandaCandle> historicRates = oandaApi.marketCandles(currencyPair, interval);

        // Each candle's time becomes epoch seconds in UTC, prices are the mid values, and the
        // volume fills both volume arguments.
        historicRates.forEach(historicRate -> chartData.add(new ChartData(Util.getLocalDateTime(historicRate.getTime()).toEpochSecond(ZoneOffset.UTC), historicRate.getMid().getH(),
                    historicRate.getMid().getL(), historicRate.getMid().getO(),
                    historicRate.getMid().getC(), historicRate.getVolume(),
                    historicRate.getVolume(), "-")));

        // Replaces the whole cached series for the key, including candles that ticks had added.
        PublicAPIClient.getChartDataAction().putChartDataTree(cache, chartData);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        return null;
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        getAccountData();

        Map<String, String> availableMarkets = new HashMap<>();
        // returnTicker loads the account itself too; the call above just guarantees account is set
        // before its currency is read.
        Map<String, Ticker> tickerMap = returnTicker();
        for (String key : tickerMap.keySet()) {
            try {
                // Keys are upper-cased with Locale.ROOT so the result does not depend on the
                // default locale. Every market maps to the account currency.
                availableMarkets.put(key.toUpperCase(Locale.ROOT), account.getCurrency());
            } catch (Exception e) {
            }
        }

        return availableMarkets;
    }

    @Override
    public String getPairSeparator() {
        return "%c";
    }

    @Override
    public String getDefaultFiatPair() {
        return "EUR_USD";
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return true;
    }

    /**
     * Maps a period in seconds to the API's granularity code, for example 900 gives "M15". A
     * period not in the table, such as 600, raises an IOException. The table is rebuilt on each
     * call.
     */
    public static String getSupportedInterval(long period) throws Exception {
        Map<Long, String> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put(5L, "S5");
        intervalMap.put(10L, "S10");
        intervalMap.put(15L, "S15");
        intervalMap.put(30L, "S30");
        intervalMap.put(60L, "M1");
        intervalMap.put(120L, "M2");
        intervalMap.put(240L, "M4");
        intervalMap.put(300L, "M5");
        intervalMap.put(900L, "M15");
        intervalMap.put(1800L, "M30");
        intervalMap.put(3600L, "H1");
        intervalMap.put(7200L, "H2");
        intervalMap.put(10800L, "H3");
        intervalMap.put(14400L, "H4");
        intervalMap.put(21600L, "H6");
        intervalMap.put(28800L, "H8");
        intervalMap.put(43200L, "H12");
        intervalMap.put(86400L, "D");

        String interval = intervalMap.get(period);
        if (interval == null) {
            throw new IOException(String.format("Oanda does not support this period %s", period));
        }
        return interval;
    }

    /**
     * Fetches the account only while none is held; after one success every later call returns at
     * once.
     */
    private void getAccountData() throws Exception {
        if (account != null) {
            return;
        }
        account = oandaApi.getAccount(accountNumber);
    }
}
