/*
 * Checks the Binance DEX clients against the Market returned by StandIn.start(): REST tickers,
 * order book and candles, then the WebSocket ticker and kline streams, interval mapping, and a
 * trading round trip of balances, orders, cancels and trade history. Each test compares client
 * results with the ETH/BTC or BTC/USDT Instrument values captured in start(), so that setup must
 * run first. Ticker state is shared between tests through the static PublicAPIClient.tickers map,
 * which the market data test clears before and after use. Trading tests build limit prices from
 * the live last price through price(), so the factor decides whether an order rests or crosses.
 */
package com.evmero.binancedex;

import binancedex.BinanceDexEnvironment;
import binancedex.Wallet;
import binancedex.domain.CandlestickInterval;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.oldstyle.binancedex.BinanceDEXApiClientFactory;
import com.evmero.exchange.oldstyle.binancedex.BinanceDEXApiWebSocketClientImpl;
import com.evmero.exchange.oldstyle.binancedex.BinanceDexPublicAPIClient;
import com.evmero.exchange.oldstyle.binancedex.BinanceDexTradingAPIClient;
import com.evmero.exchange.oldstyle.binancedex.BinanceDexWS;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Instrument;

import static com.evmero.StandIn.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BinanceDexTest {
    /**
     * The same phrase derives the wallet address in the round-trip test and is handed to both
     * trading clients as their signing credential.
     */
    static final String MNEMONIC = "ocean pulse zebra amber laptop frost choice ripple ginger harbor mesh vital";
    /**
     * Looked up once in start() and read by the tests and by price(); still null if start() has
     * not run.
     */
    static Instrument ethBtc, btcUsdt;

    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
        ethBtc = StandIn.start().market.instrument("ETH", "BTC");
        btcUsdt = StandIn.start().market.instrument("BTC", "USDT");
    }

    /**
     * Polls every 100 ms for at most 100 tries, about ten seconds, then asserts the condition once
     * more, so a timeout fails the test instead of letting it continue on stale data.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void marketDataThroughRestThenTheExampleStreams() throws Exception {
        // Empties the shared static ticker map so entries left by another test cannot satisfy the
        // checks below.
        PublicAPIClient.tickers.clear();
        BinanceDexPublicAPIClient client = new BinanceDexPublicAPIClient("asdf", "asdf", null, true);
        Ticker eth = client.returnTicker().get("ETH_BTC");
        near(ethBtc.last(), eth.getLast());
        assertTrue(eth.getLowestAsk().compareTo(eth.getHighestBid()) > 0);
        // Amount precision is read per pair: ETH_BTC has 4 decimals while BTC_USDT has 5, and the
        // ETH_BTC amount multiple is expected to be zero.
        assertEquals(4, eth.getAmountPrecision());
        assertEquals(0, eth.getAmountMultiples().signum());
        assertEquals(5, client.returnTicker().get("BTC_USDT").getAmountPrecision());
        // getAvailableMarkets maps each pair to its quote currency, so ETH_BTC maps to BTC.
        assertEquals("BTC", client.getAvailableMarkets().get("ETH_BTC"));

        OrderBookItemHolder book = client.returnOrderBook("ETH_BTC");
        // The book is expected to hold exactly 50 bid levels, with the best ask above the best
        // bid.
        assertEquals(50, book.getBuys().size());
        assertTrue(book.getSells().get(0).getRate().compareTo(book.getBuys().get(0).getRate()) > 0);

        // Hourly candles with no start or end time and a limit of 1000; the full 1000 are expected
        // back.
        List<ChartData> hours = client.returnChartData("BTC_USDT", 3600L, 0L, 0L, 1000, false);
        assertEquals(1000, hours.size());
        ChartData last = hours.get(999);
        // Candle dates are epoch seconds and the newest one is the current, still-open hour: at
        // 7,200,500,000 ms the division gives 2000 hours, times 3600 is 7,200,000 seconds.
        assertEquals(System.currentTimeMillis() / 3_600_000 * 3600, last.getDate());
        assertEquals(3600, last.getDate() - hours.get(998).getDate());
        // Instrument.candle takes milliseconds, hence the factor of 1000; the second-to-last
        // candle is compared because it is closed and no longer moves.
        Instrument.Candle c = btcUsdt.candle(hours.get(998).getDate() * 1000, 3600);
        assertEquals(c.close.doubleValue(), hours.get(998).getClose());
        assertEquals(c.high.doubleValue(), hours.get(998).getHigh());

        // The example's path: a 1m chart, then the ticker stream and the combined kline streams on one socket.
        ChartDataCache minutes = new ChartDataCache("ETH_BTC", 60L, 1000);
        // Loads the minute history for ETH_BTC; the stream then extends it, and it is read back
        // through a cache key with the same pair, interval and size.
        client.returnChartData("ETH_BTC", 60L, 0L, 0L, 1000, false);
        ApiWebSocketClient ws = BinanceDEXApiClientFactory.newInstance().newWebSocketClient(client.getClient(), true);
        // The cast exposes the timestamps of the last ticker and kline updates, which the wait
        // below polls.
        BinanceDEXApiWebSocketClientImpl impl = (BinanceDEXApiWebSocketClientImpl) ws;
        java.io.Closeable tickers = ws.onAllMarketTickersEvent(Set.of("ETH_BTC"));
        // Two kline stream names joined with "/" are subscribed together on one socket.
        java.io.Closeable klines = ws.onCandlestickEvent1("ETH_BTC@kline_" + CandlestickInterval.ONE_MINUTE.getIntervalId() + "/BTC_USDT@kline_1m");
        // Taken before waiting so that only a kline arriving after the subscription satisfies the
        // condition.
        java.time.LocalDateTime subscribed = impl.getLastChart1Update();
        waitFor(() -> impl.getLastTickerUpdate() != null && impl.getLastChart1Update().isAfter(subscribed));
        Ticker streamed = PublicAPIClient.tickers.get("ETH_BTC");
        near(ethBtc.last(), streamed.getLast());
        assertEquals(5, streamed.getPricePrecision());
        assertEquals(4, streamed.getAmountPrecision());
        List<ChartData> cached = PublicAPIClient.getChartDataAction().getChartDataList(minutes);
        ChartData now = cached.get(cached.size() - 1);
        long minute = System.currentTimeMillis() / 60_000 * 60;
        // Either the current minute or the one before is accepted, because the newest kline can
        // still belong to the minute that just closed when the clock crosses a boundary.
        assertTrue(now.getDate() == minute || now.getDate() == minute - 60, now.getDate() + " vs " + minute);
        near(ethBtc.last(), BigDecimal.valueOf(now.getClose()));
        // Closes both subscriptions and the shared ticker session, so no stream keeps writing into
        // the static maps after this test.
        for (java.io.Closeable c2 : List.of(tickers, klines, BinanceDexWS.getTickerSession())) c2.close();
        PublicAPIClient.tickers.clear();
    }

    @Test
    void intervalMapping() throws Exception {
        // 900 seconds maps to the fifteen-minute interval; 120 seconds has no mapping and throws.
        assertEquals(CandlestickInterval.FIFTEEN_MINUTES, BinanceDexPublicAPIClient.getSupportedInterval(900));
        assertThrows(Exception.class, () -> BinanceDexPublicAPIClient.getSupportedInterval(120));
        // "4h" is 4 × 3600 = 14400 seconds, while "1M" has no mapping and yields 0 rather than an
        // exception.
        assertEquals(14400, BinanceDexPublicAPIClient.getSecondsFromInterval("4h"));
        assertEquals(0, BinanceDexPublicAPIClient.getSecondsFromInterval("1M"));
    }

    static BigDecimal price(double factor) {
        // Scales the price to 5 decimals with HALF_UP: last 0.0523456 times 0.9 is 0.04711104,
        // which becomes 0.04711; factors below 1 give a bid that rests, above 1 one that crosses.
        return ethBtc.last().multiply(BigDecimal.valueOf(factor)).setScale(5, RoundingMode.HALF_UP);
    }

    @Test
    void balancesOrdersTradesBuySellCancel() throws Exception {
        // The address is derived from the mnemonic on the test network, so balances and orders
        // belong to that wallet.
        String address = Wallet.createWalletFromMnemonicCode(Arrays.asList(MNEMONIC.split(" ")), BinanceDexEnvironment.TEST_NET).getAddress();
        BinanceDexTradingAPIClient trading = new BinanceDexTradingAPIClient(address, MNEMONIC, true);
        // Baseline BTC balance; after the resting order is cancelled, the balance must return to
        // exactly this value.
        BigDecimal btc0 = trading.returnCompleteBalances().get("BTC").getAvailable();

        OrderResult resting = trading.buy("ETH_BTC", price(0.9), new BigDecimal("0.5"), false, PTOrderTypeOrTime.GTC);
        List<OpenOrder> open = trading.returnOpenOrders("ETH_BTC").get("ETH_BTC");
        OpenOrder mine = open.stream().filter(o -> o.getOrderNumber().equals(resting.getOrderNumber())).findFirst().orElseThrow();
        assertEquals("BUY", mine.getType());
        assertEquals(0, new BigDecimal("0.5").compareTo(mine.getAmount()));
        assertEquals(0, price(0.9).compareTo(mine.getRate()));
        // Available BTC must drop by at least price × 0.5 while the order rests; "<=" leaves room
        // for any further deduction.
        assertTrue(trading.returnCompleteBalances().get("BTC").getAvailable().compareTo(btc0.subtract(price(0.9).multiply(new BigDecimal("0.5")))) <= 0);
        OrderResult state = trading.getOrder("ETH_BTC", resting.getOrderNumber(), null);
        assertEquals(0, new BigDecimal("0.5").compareTo(state.getAmountUnfilled()));
        assertTrue(state.getResultingTrades().isEmpty());
        // A cancel that succeeds reports success 1.
        assertEquals(1, trading.cancelOrder("ETH_BTC", resting.getOrderNumber(), null).success);
        assertTrue(trading.returnOpenOrders("ETH_BTC").getOrDefault("ETH_BTC", List.of()).stream()
                .noneMatch(o -> o.getOrderNumber().equals(resting.getOrderNumber())));
        assertEquals(0, btc0.compareTo(trading.returnCompleteBalances().get("BTC").getAvailable()));
        // A second cancel is refused by the exchange; the error goes through ResultAnalyzer and reports 0.
        assertEquals(0, trading.cancelOrder("ETH_BTC", resting.getOrderNumber(), null).success);

        BigDecimal eth0 = trading.returnCompleteBalances().get("ETH").getAvailable();
        // A price 10% above last crosses the book, so the order is fully filled by the time
        // getOrder is called.
        OrderResult bought = trading.buy("ETH_BTC", price(1.1), new BigDecimal("0.2"), false, PTOrderTypeOrTime.GTC);
        OrderResult filled = trading.getOrder("ETH_BTC", bought.getOrderNumber(), null);
        assertEquals(0, filled.getAmountUnfilled().signum());
        assertEquals(0, new BigDecimal("0.2").compareTo(filled.getResultingTrades().get(0).getAmount()));
        BigDecimal eth1 = trading.returnCompleteBalances().get("ETH").getAvailable();
        // ETH rises by exactly 0.2, so the test expects no fee taken from the ETH side.
        assertEquals(0, eth0.add(new BigDecimal("0.2")).compareTo(eth1));
        OrderResult sold = trading.sell("ETH_BTC", price(0.9), new BigDecimal("0.2"), false, PTOrderTypeOrTime.GTC);
        assertEquals(0, eth1.subtract(new BigDecimal("0.2")).compareTo(trading.returnCompleteBalances().get("ETH").getAvailable()));

        List<TradeHistory> history = trading.returnTradeHistory("ETH_BTC").get("ETH_BTC");
        // One order can produce several fills, so the merge function keeps the first type seen for
        // a repeated order number instead of failing on the duplicate key.
        Map<String, String> types = history.stream().collect(Collectors.toMap(TradeHistory::getOrderNumber, TradeHistory::getType, (a, b) -> a));
        assertTrue(types.containsValue("buy") && types.containsValue("sell"), types.toString());
        // Index 0 is taken as the newest trade.
        TradeHistory latest = history.get(0);
        near(ethBtc.last(), latest.getRate());
        // Total must equal rate × amount exactly under compareTo.
        assertEquals(0, latest.getRate().multiply(latest.getAmount()).compareTo(latest.getTotal()));
        assertTrue(!sold.getOrderNumber().isEmpty() && !sold.getOrderNumber().equals(bought.getOrderNumber()));
    }

    @Test
    void orderTypeRules() throws Exception {
        // The address here is a fixed string rather than one derived from the mnemonic.
        BinanceDexTradingAPIClient trading = new BinanceDexTradingAPIClient("tbnb1unknown", MNEMONIC, true);
        // MARKET orders are refused, with NOT_SUPPORTED in the exception message.
        Exception e = assertThrows(Exception.class, () -> trading.buy("ETH_BTC", price(1), BigDecimal.ONE, false, PTOrderTypeOrTime.MARKET));
        assertTrue(e.getMessage().contains("NOT_SUPPORTED"));
        // IOC that does not cross is cancelled at once, so it never shows as open.
        OrderResult ioc = trading.sell("ETH_BTC", price(1.2), new BigDecimal("0.0003"), false, PTOrderTypeOrTime.IOC);
        // The whole 0.0003 stays unfilled because a sell 20% above last finds no bid to cross.
        assertEquals(0, new BigDecimal("0.0003").compareTo(trading.getOrder("ETH_BTC", ioc.getOrderNumber(), null).getAmountUnfilled()));
        assertTrue(trading.returnOpenOrders("ETH_BTC").getOrDefault("ETH_BTC", List.of()).stream()
                .noneMatch(o -> o.getOrderNumber().equals(ioc.getOrderNumber())));
        // Amounts go out as plain decimals: 1E-4 is sent as 0.0001 and accepted.
        OrderResult tiny = trading.sell("ETH_BTC", price(1.2), new BigDecimal("1E-4"), false, PTOrderTypeOrTime.GTC);
        assertEquals(0, new BigDecimal("0.0001").compareTo(trading.getOrder("ETH_BTC", tiny.getOrderNumber(), null).getAmountUnfilled()));
        // Cancelling the resting tiny order succeeds with 1 and leaves no open order behind.
        assertEquals(1, trading.cancelOrder("ETH_BTC", tiny.getOrderNumber(), null).success);
    }
}
