/*
 * Serves ticker, order book, volume and candle data for Bittrex. Ticker, volume and order book
 * data are read from state held by websocket listeners on a shared BittrexExchange. The order book
 * comes from the first exchange-state listener's per-pair state. When that state is not filled
 * yet, the client asks the exchange to query it and subscribe to deltas, so a later call can
 * succeed. Candles live in PublicAPIClient's shared chart data map: they are fetched in full once,
 * then patched with the latest tick and trimmed to the newest 1500.
 */
package com.evmero.exchange.bittrex;

import com.evmero.PriceDataAPIClient;
import com.evmero.PublicAPIClient;
import com.evmero.data.dto.bittrex.websocketapidto.ExchangeSummaryState;
import com.evmero.data.dto.bittrex.websocketapidto.MarketOrder;
import com.evmero.data.dto.bittrex.websocketapidto.MarketSummary;
import com.evmero.data.dto.bittrex.websocketapidto.Response;
import com.evmero.data.dto.bittrex.websocketapidto.UpdateExchangeState;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.exchange.BigDecimalUtil;
import com.evmero.exchange.generic.exceptions.PTUseCacheException;
import com.evmero.websocket.bittrex.bittrex4j.BittrexExchange;
import com.evmero.websocket.bittrex.bittrex4j.BittrexExchange.Interval;
import com.evmero.websocket.bittrex.bittrex4j.listeners.Listener;
import com.evmero.websocket.bittrex.bittrex4j.listeners.UpdateExchangeStateListener;
import com.evmero.websocket.bittrex.bittrex4j.listeners.UpdateSummaryStateListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class BittrexWSPublicAPIClient implements PriceDataAPIClient {

    /**
     * Exchange connection whose listeners hold the websocket state this client reads; it also
     * serves the tick requests for chart data.
     */
    private BittrexExchange bittrexExchange;

    /**
     * Time of the last forced chart cache eviction, kept per instance. When it expires, only the
     * cache entry of the pair requested in that call is removed, and the clock restarts.
     */
    private LocalDateTime lastReset = LocalDateTime.now();

    public BittrexWSPublicAPIClient(String apiKey, String apiSecret) throws IOException {
        bittrexExchange = BittrexExchange.getInstance(apiKey, apiSecret);
    }

    public BittrexWSPublicAPIClient(BittrexExchange bittrexExchange) {
        this.bittrexExchange = bittrexExchange;
    }

    @Override
    public Map<String, Ticker> returnTicker() {
        Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
        // While the connected flag is false, no listener is read and an empty map is returned.
        if (bittrexExchange.getIsWebSocketConnectedSubscribedAndAouthanticated().get()) {
            // findAny().get() throws NoSuchElementException if no summary listener is registered,
            // and the casts below assume it is an UpdateSummaryStateListener.
            Listener<ExchangeSummaryState> exchangeSummaryStateListener =
                    bittrexExchange.getExchangeSummaryStateListeners().get_observers().stream().findAny().get();

            if (((UpdateSummaryStateListener) exchangeSummaryStateListener).getMarketSummariesTree().size() > 0) {
                Collection<MarketSummary> marketSummaries =
                        ((UpdateSummaryStateListener) exchangeSummaryStateListener).getMarketSummariesTree().values();
                marketSummaries.forEach(marketSummary -> {
                    // Six significant digits with half-up rounding, used only for the change ratio
                    // below.
                    MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
                    // Markets with a missing or zero last or previous-day price are left out of
                    // the result, which also keeps the division below from dividing by zero.
                    if (marketSummary.getLast() != null
                            && !BigDecimalUtil.equalBigDecimal(marketSummary.getLast(), BigDecimal.ZERO)
                            && marketSummary.getPrevDay() != null
                            && !BigDecimalUtil.equalBigDecimal(marketSummary.getPrevDay(), BigDecimal.ZERO)) {

                        // A fractional change, not a percentage: last 1.05 over prevDay 1.00 gives
                        // 1.05 - 1 = 0.05, and last 0.9 over prevDay 1.2 gives 0.75 - 1 = -0.25.
                        BigDecimal percChange = (marketSummary.getLast().divide(marketSummary.getPrevDay(), mc)).subtract(
                                BigDecimal.valueOf(1));
                        Ticker ticker = new Ticker(marketSummary.getMarketName(), marketSummary.getLast(),
                                marketSummary.getAsk(), marketSummary.getBid(), percChange,
                                marketSummary.getBaseVolume(),
                                marketSummary.getVolume(), bittrexExchange.getMinTradeSize().get(
                                marketSummary.getMarketName()));

                        // The precision comes from the text before the first dash of the market
                        // name. For "USD-BTC" the prefix is USD, giving 3, any other prefix gives
                        // 8, and a null name leaves 0.
                        int precision = 0;
                        if (marketSummary.getMarketName() != null) {
                            precision = (marketSummary.getMarketName().split("-")[0].equalsIgnoreCase(
                                    "USD") ? 3 : 8);
                        }
                        ticker.setPricePrecision(precision);

                        tickerMap.put(marketSummary.getMarketName(), ticker);
                    }
                });
            }
        }
        return tickerMap;
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) {
        final List<OrderBookItem> buys = new LinkedList<>();
        final List<OrderBookItem> sells = new LinkedList<>();
        if (bittrexExchange.getIsWebSocketConnectedSubscribedAndAouthanticated().get()) {
            // Takes the first registered exchange-state listener and assumes it is an
            // UpdateExchangeStateListener.
            UpdateExchangeStateListener exchangeStateListener = (UpdateExchangeStateListener) bittrexExchange.getUpdateExchangeStateListeners().get_observers().get(0);
            UpdateExchangeState updateExchangeState = exchangeStateListener.getMapOfAllUserBuysSellsFills().get(
                    currencyPair);
            // A missing entry or a nonce of 0 counts as state not received yet. The full state is
            // requested and deltas subscribed, so this call returns nothing and throws below,
            // while later calls can read the filled state.
            if (updateExchangeState == null || updateExchangeState.getNonce() == 0) {
                bittrexExchange.queryExchangeState(currencyPair, exchangeStateListener);
                bittrexExchange.subscribeToExchangeDeltas(currencyPair, null);
            } else {
                addToMarketOrders(updateExchangeState.getBuys(), buys);
                addToMarketOrders(updateExchangeState.getSells(), sells);
            }
        }
        // Both sides must have at least one order; otherwise PTUseCacheException is thrown.
        if (!buys.isEmpty() && !sells.isEmpty()) {
            return new OrderBookItemHolder(buys, sells);
        } else {
            throw new PTUseCacheException("Cant read Bittrex OrderBook");
        }
    }

    private void addToMarketOrders(
            MarketOrder[] marketOrdersArrayRestAPI,
            List<OrderBookItem> marketOrderListResult) {
        // Copies rate and quantity of each order in array order, appending to the caller's list.
        Arrays.asList(marketOrdersArrayRestAPI).forEach(marketOrder -> marketOrderListResult.add(new OrderBookItem(
                marketOrder.getRate(),
                marketOrder.getQuantity())));
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) {
        Map<String, Volume> volumeMap = new ConcurrentHashMap<>();
        if (bittrexExchange.getIsWebSocketConnectedSubscribedAndAouthanticated().get()) {
            UpdateSummaryStateListener exchangeSummaryStateListener = (UpdateSummaryStateListener) bittrexExchange.getExchangeSummaryStateListeners().get_observers().get(0);
            if (exchangeSummaryStateListener.getMarketSummariesTree().size() > 0) {
                // "ALL" returns every market's volumes, zero values included, while a single pair
                // is returned only if both of its volumes are non-zero.
                if (currencyPair.equals("ALL")) {
                    exchangeSummaryStateListener.getMarketSummariesTree().forEach((marketName, marketSummary) -> {
                        volumeMap.put(marketName, new Volume(marketSummary.getBaseVolume(), marketSummary.getVolume()));
                    });
                } else if (exchangeSummaryStateListener.getMarketSummariesTree().get(currencyPair) != null) {
                    BigDecimal baseVolume = exchangeSummaryStateListener.getMarketSummariesTree().get(currencyPair).getBaseVolume();
                    BigDecimal quoteVolume = exchangeSummaryStateListener.getMarketSummariesTree().get(currencyPair).getVolume();
                    // compareTo ignores scale, so 0.00 counts as zero here.
                    if (quoteVolume.compareTo(BigDecimal.ZERO) != 0 && baseVolume.compareTo(BigDecimal.ZERO) != 0) {
                        volumeMap.put(currencyPair, new Volume(baseVolume, quoteVolume));
                    }
                }
            }
        }
        return volumeMap;
    }

    @Override
    public List<ChartData> returnChartData(
            String currencyPair,
            Long period,
            Long start,
            Long end,
            int totalCandles) throws IOException {
        // Key into the shared chart data map, built from pair, period and candle count; start and
        // end do not take part.
        ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);
        LocalDateTime now = LocalDateTime.now();
        // When more than five minutes have passed since the last reset, this key is evicted,
        // forcing the full fetch below.
        if (lastReset.plusMinutes(5).isBefore(now)) {
            lastReset = now;
            PublicAPIClient.getChartDataMap().remove(cache);
        }
        // Full fetch on first use or after eviction. If the response is not successful nothing is
        // stored, and the method ends by throwing.
        if (PublicAPIClient.getChartDataMap().get(cache) == null) {
            CopyOnWriteArrayList<ChartData> chartDataList = new CopyOnWriteArrayList<>();

            Interval interval = convertPeriod(period);
            Response<MarketSummary[]> ticks = bittrexExchange.getTicks(currencyPair, interval);
            if (ticks.isSuccess()) {
                Arrays.asList(ticks.getResult()).forEach(marketSummary -> {
                    // Parsing needs a timestamp with an offset or zone; a parse failure here
                    // propagates, unlike in the update branch.
                    ZonedDateTime time = ZonedDateTime.parse(marketSummary.getTimeStamp());
                    chartDataList.add(new ChartData(time.toEpochSecond(),
                            marketSummary.getHigh().doubleValue(),
                            marketSummary.getLow().doubleValue(),
                            marketSummary.getOpen(),
                            marketSummary.getClose(),
                            marketSummary.getBaseVolume().doubleValue(),
                            marketSummary.getVolume().doubleValue(), ""));
                });
                PublicAPIClient.getChartDataMap().put(cache, chartDataList);
            }
        } else {
            // The list is changed in place, and the map holds the same reference, so no put is
            // needed afterwards.
            CopyOnWriteArrayList<ChartData> chartDataList = PublicAPIClient.getChartDataMap().get(cache);
            Interval interval = convertPeriod(period);
            // Gets only the latest tick
            Response<MarketSummary[]> ticks = bittrexExchange.getLatestTick(currencyPair, interval);
            if (ticks.isSuccess()) {
                Arrays.asList(ticks.getResult()).forEach(marketSummary -> {
                    try {
                        // Entries with the same epoch second are removed before adding, so a
                        // candle that changes during its interval replaces its earlier version
                        // instead of appearing twice.
                        ZonedDateTime time = ZonedDateTime.parse(marketSummary.getTimeStamp());
                        // Remove entries with the same timestamp (and null entries)
                        chartDataList.removeIf(
                                e -> e == null || e.getDate().longValue() == time.toEpochSecond());

                        // Add the latest record
                        chartDataList.add(new ChartData(time.toEpochSecond(),
                                marketSummary.getHigh().doubleValue(),
                                marketSummary.getLow().doubleValue(),
                                marketSummary.getOpen(),
                                marketSummary.getClose(),
                                marketSummary.getBaseVolume().doubleValue(),
                                marketSummary.getVolume().doubleValue(), ""));
                    } // Ticks that cannot be processed are skipped
                    catch (Exception ignored) {
                    }
                });
            }
        }
        // Keep only the last 1500 entries
        CopyOnWriteArrayList<ChartData> chartDataList = PublicAPIClient.getChartDataMap().get(cache);
        // Assumes entries were appended oldest first. With 1503 entries, subList(3, 1503) keeps
        // the newest 1500, and the trimmed copy replaces the map entry; at exactly 1500 the list
        // is rebuilt unchanged.
        if (chartDataList != null && chartDataList.size() >= 1500) {
            chartDataList = new CopyOnWriteArrayList<>(chartDataList.subList(
                    (chartDataList.size() - 1500),
                    chartDataList.size()
            ));
            PublicAPIClient.getChartDataMap().put(cache, chartDataList);
        }

        // Also reached when no cache entry exists because the full fetch failed, which leads to
        // the exception.
        if (chartDataList != null && !chartDataList.isEmpty()) {
            return chartDataList;
        } else {
            throw new PTUseCacheException("Cant read Bittrex ChartData");
        }
    }

    // Maps a period in seconds to the matching Bittrex interval
    @NotNull
    private Interval convertPeriod(Long period) throws IOException {
        // Only these five periods in seconds are accepted; for example 900 has no entry and raises
        // IOException.
        Map<Long, Interval> intervalMap = new ConcurrentHashMap<>();
        intervalMap.put(60L, Interval.oneMin);
        intervalMap.put(300L, Interval.fiveMin);
        intervalMap.put(1800L, Interval.thirtyMin);
        intervalMap.put(3600L, Interval.hour);
        intervalMap.put(86400L, Interval.day);
        Interval interval = intervalMap.get(period);
        if (interval == null) {
            throw new IOException(String.format("PT Bittrex does not support this period %s", period));
        }
        return interval;
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws IOException {
        return null;
    }

    @Override
    public boolean isReadyToGo() {
        // Readiness depends only on the exchange's connected flag, the same flag the data methods
        // check.
        return bittrexExchange.getIsWebSocketConnectedSubscribedAndAouthanticated().get();
    }

    @Override
    public void reconnect() {
        // Reconnecting is left entirely to the exchange object; the listener state that later
        // reads use is kept there, not here.
        bittrexExchange.reconnect();
    }

    public BittrexExchange getBittrexExchange() {
        return bittrexExchange;
    }
}
