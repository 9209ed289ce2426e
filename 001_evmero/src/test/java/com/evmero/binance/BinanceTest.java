/*
 * JUnit tests that drive Binance spot, USD-M and coin-M futures and Binance US through the
 * PublicAPIClient and TradingAPIClient facades against the in-process server from StandIn. They
 * check parsing, order flow, balances, positions and the websocket-fed ticker and candle caches.
 * Because the ticker map and the hedging and shorting flags are static, each test starts from
 * cleared values. Prices move during a test, so orders are priced off a freshly read bid or ask,
 * and stream checks poll until the cache changes.
 */
package com.evmero.binance;

import com.evmero.StandIn;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.Interval;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.examples.BinanceTickerExample;
import com.evmero.examples.StagingTickerExample;
import com.evmero.exchange.oldstyle.binance.BinancePublicAPIClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.*;

class BinanceTest {

    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    /**
     * Without this reset, a ticker cached by one test would be returned to the next, hiding
     * whether that test's own request or stream filled it.
     */
    @BeforeEach
    void reset() {
        PublicAPIClient.tickers.clear();
        PublicAPIClient.hedging = false;
        PublicAPIClient.shorting = false;
    }

    /**
     * Polls every 500 ms for up to 40 rounds, about 20 seconds. It returns the last ticker seen
     * even if the predicate never held, possibly null, so the caller's assertion reports the
     * failure.
     */
    static Ticker await(BinancePublicAPIClient client, String pair, Predicate<Ticker> ready) throws Exception {
        Ticker t = null;
        for (int i = 0; i < 40 && (t == null || !ready.test(t)); i++) {
            Thread.sleep(500);
            t = client.returnTicker().get(pair);
        }
        return t;
    }

    @Test
    void intervalMapping() throws Exception {
        // 900 seconds is fifteen minutes; "3D" is 3 × 86400 = 259200 seconds; "2m" has no mapping
        // and yields 0, while 120 seconds makes getSupportedInterval throw.
        assertEquals(Interval.FIFTEEN_MIN, BinancePublicAPIClient.getSupportedInterval(900));
        assertEquals(259200L, BinancePublicAPIClient.getIntervalSeconds("3D"));
        assertEquals(0L, BinancePublicAPIClient.getIntervalSeconds("2m"));
        assertThrows(Exception.class, () -> BinancePublicAPIClient.getSupportedInterval(120));
    }

    @Test
    void spotMarketDataThroughTheFacade() throws Exception {
        PublicAPIClient p = pub(Exchanges.BINANCE);
        Ticker t = p.returnTicker().get("BTCUSDT");
        assertTrue(t.getHighestBid().signum() > 0 && t.getLowestAsk().compareTo(t.getHighestBid()) > 0);
        OrderBookItemHolder book = p.returnOrderBook("ETHBTC");
        // Bids run from highest down, and the best bid stays below the best ask.
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getBuys().get(1).getRate()) > 0);
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);
        Volume v = p.return24hVolume("BTCUSDT").get("BTCUSDT");
        // At a BTC price near 50000, the USDT volume is tens of thousands of times the BTC volume,
        // so a factor of 10000 tells the two apart.
        assertTrue(v.getBaseVolume().compareTo(v.getCurrencyVolume().multiply(BigDecimal.valueOf(10000))) > 0, "quote volume in USDT");
        List<ChartData> candles = p.returnChartData("BTCUSDT", 3600L, 0L, 0L, 100, true);
        // With start and end both 0 the client returns 1000 candles, the last two one hour apart
        // and aligned to the hour.
        assertEquals(1000, candles.size());
        assertEquals(3600L, candles.get(999).getDate() - candles.get(998).getDate());
        assertEquals(0L, candles.get(999).getDate() % 3600);
        // Ten hours back gives at most ten closed hourly candles plus the current one, hence the
        // bound of 11.
        long since = System.currentTimeMillis() / 1000 - 10 * 3600;
        List<ChartData> recent = p.returnChartData("BTCUSDT", 3600L, since, 0L, 100, true);
        assertTrue(recent.size() <= 11 && recent.get(0).getDate() >= since, recent.size() + " candles from " + recent.get(0).getDate());
        assertTrue(candles.get(999).getVolume() > candles.get(999).getQuoteVolume(), "index 7 (USDT) is the volume");
        assertEquals("BTC", p.getAvailableMarkets().get("ETHBTC"));
    }

    @Test
    void spotTradingThroughTheFacade() throws Exception {
        TradingAPIClient t = trading(Exchanges.BINANCE, "test");
        BigDecimal bid = pub(Exchanges.BINANCE).returnTicker().get("ETHUSDT").getHighestBid();
        // Set 10 percent under the bid and rounded down to the 0.01 tick so the order rests
        // instead of filling; for example, a bid of 2500 gives 2250.00.
        BigDecimal low = bid.multiply(new BigDecimal("0.9")).setScale(2, RoundingMode.DOWN), qty = new BigDecimal("0.1");
        BigDecimal usdt = t.returnCompleteBalances().get("USDT").getAvailable();
        OrderResult resting = t.buy("ETHUSDT", low, qty, false, PTOrderTypeOrTime.GTC);
        assertEquals(0, resting.getAmountUnfilled().compareTo(qty));
        assertTrue(t.returnOpenOrders("ETHUSDT").get("ETHUSDT").stream().anyMatch(o -> o.getOrderNumber().equals(resting.getOrderNumber())));
        // Funds locked for the resting buy must cover at least price × quantity, which is 225 USDT
        // in the example above.
        assertTrue(t.returnCompleteBalances().get("USDT").getOnOrders().compareTo(low.multiply(qty)) >= 0);
        assertEquals(1, t.cancelOrder("ETHUSDT", resting.getOrderNumber(), GenericOrderType.BID).success);
        OrderResult bought = t.buy("ETHUSDT", bid, qty, false, PTOrderTypeOrTime.MARKET);
        TradeHistory fill = t.getOrder("ETHUSDT", bought.getOrderNumber(), GenericOrderType.BID).getResultingTrades().get(0);
        // The fill rate divided by the bid must round HALF_UP to 1.00, so it lies within half a
        // percent of the bid.
        assertEquals(0, fill.getRate().divide(bid, 2, RoundingMode.HALF_UP).compareTo(BigDecimal.ONE), "market price averaged from the fills");
        assertTrue(t.returnCompleteBalances().get("USDT").getAvailable().compareTo(usdt.subtract(fill.getRate().multiply(qty))) < 0);
        TradeHistory last = t.returnTradeHistory("ETHUSDT", 10).get("ETHUSDT").get(0);
        assertEquals(bought.getOrderNumber(), last.getOrderNumber());
        assertEquals(0, last.getFee().compareTo(new BigDecimal("0.001")), "buyer commission is a share of the quantity");
        // The poor account's 1 USDT cannot pay for 0.1 ETH, so the buy must raise a
        // PTHandledException carrying the error code -2010.
        PTHandledException e = assertThrows(PTHandledException.class, () -> trading(Exchanges.BINANCE, "poor").buy("ETHUSDT", bid, qty, false, PTOrderTypeOrTime.MARKET));
        assertTrue(e.getMessage().contains("-2010"));
    }

    @Test
    void usdMFuturesThroughTheFacade() throws Exception {
        TradingAPIClient t = trading(Exchanges.BINANCEFUTURES, "test");
        BigDecimal price = pub(Exchanges.BINANCEFUTURES).returnTicker().get("BTCUSDT").getLowestAsk(), qty = new BigDecimal("0.01");
        assertFalse(t.getPositionSideDual());
        // The request asks for 5.9; the later intValue check passes with 5 whether the server kept
        // 5.9 or truncated it.
        assertTrue(t.updateLeverage("BTCUSDT", LeverageMarginType.ISOLATED, new BigDecimal("5.9")));
        t.buy("BTCUSDT", price, qty, false, PTOrderTypeOrTime.MARKET);
        Map<String, CompleteBalance> balances = t.returnCompleteBalances();
        // Futures balances are keyed by symbol as well as by asset, and the symbol's entry holds
        // the bought quantity.
        assertEquals(0, balances.get("BTCUSDT").getAvailable().compareTo(qty));
        assertTrue(balances.get("BTCUSDT").getMaxNotional().signum() > 0);
        assertTrue(balances.containsKey("BNBFEE") && balances.containsKey("USDT"));
        TradeHistory position = t.refreshLeveragePosition().get("BTCUSDT").get(0);
        assertEquals(5, position.getLeverage().intValue());
        assertFalse(position.isCrossMargin());
        // For a long isolated position, the liquidation price lies below the entry rate.
        assertTrue(position.getLiqPrice().compareTo(position.getRate()) < 0);
        assertTrue(t.getLeverageBracket().get("BTCUSDT").getMaxLeverage() >= 5);
        List<TradeHistory> fills = t.getTrades("BTCUSDT", GenericOrderType.BID);
        assertEquals("buy", fills.get(fills.size() - 1).getType());
        // The reduce-only sell closes the whole position, so the symbol drops out of the position
        // map and a second reduce-only sell is rejected.
        t.sell("BTCUSDT", price, qty, true, PTOrderTypeOrTime.MARKET);
        assertNull(t.refreshLeveragePosition().get("BTCUSDT"));
        assertThrows(PTHandledException.class, () -> t.sell("BTCUSDT", price, qty, true, PTOrderTypeOrTime.MARKET), "reduce-only without a position");
        assertTrue(t.getIncome(0, 0, IncomeType.FUNDING_FEE).isEmpty());
        assertNotNull(t.getAccountInformation().getAccountId());
    }

    @Test
    void coinMAndBinanceUsThroughTheFacades() throws Exception {
        PublicAPIClient coin = pub(Exchanges.BINANCEFUTURESCOIN);
        assertEquals("BTC", coin.getAvailableMarkets().get("BTCUSD_PERP"));
        assertFalse(coin.returnOrderBook("BTCUSD_PERP").getBuys().isEmpty());
        assertTrue(trading(Exchanges.BINANCEFUTURESCOIN, "test").returnCompleteBalances().containsKey("USD"));
        PublicAPIClient us = pub(Exchanges.BINANCEUS);
        BigDecimal bid = us.returnTicker().get("ETHUSDT").getHighestBid();
        assertTrue(us.return24hVolume("ETHUSDT").get("ETHUSDT").getCurrencyVolume().signum() > 0);
        assertEquals(1000, us.returnChartData("ETHUSDT", 60L, 0L, 0L, 10, true).size());
        TradingAPIClient t = trading(Exchanges.BINANCEUS, "test");
        OrderResult o = t.buy("ETHUSDT", bid.multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.DOWN), new BigDecimal("0.02"), false, PTOrderTypeOrTime.GTC);
        // ALL lists the open orders of every symbol, and the new order must appear there exactly
        // once.
        assertEquals(1, t.returnOpenOrders("ALL").get("ETHUSDT").stream().filter(x -> x.getOrderNumber().equals(o.getOrderNumber())).count());
        t.cancelOrder("ETHUSDT", o.getOrderNumber(), GenericOrderType.BID);
        // getOrDefault covers the case where no open order remains on the symbol and the key is
        // absent.
        assertTrue(t.returnOpenOrders("ETHUSDT").getOrDefault("ETHUSDT", List.of()).stream().noneMatch(x -> x.getOrderNumber().equals(o.getOrderNumber())));
    }

    @Test
    void tickerStreamsFillTheCache() throws Exception {
        BinancePublicAPIClient spot = new BinancePublicAPIClient("test", "secret", false, false, false, false);
        spot.subscribe("ETHUSDT", "ticker");
        // Right after subscribing, the ticker comes from the REST seed with zero volume, so a
        // positive volume later proves a stream message arrived.
        assertEquals(0, spot.returnTicker().get("ETHUSDT").getBaseVolume().signum(), "REST seed has no volume");
        Ticker t = await(spot, "ETHUSDT", x -> x.getBaseVolume().signum() > 0);
        assertTrue(t.getLast().signum() > 0 && t.getPercentChange().abs().compareTo(BigDecimal.ONE) < 0);
        PublicAPIClient.tickers.clear();
        BinancePublicAPIClient futures = new BinancePublicAPIClient("test", "secret", false, false, true, false);
        futures.returnTicker();
        t = await(futures, "BTCUSDT", x -> x.getMarkPrice().signum() > 0 && x.getQuoteVolume().signum() > 0);
        // assertEquals on BigDecimal compares scale too, so the funding rate must arrive with
        // exactly eight decimals.
        assertEquals(new BigDecimal("0.00010000"), t.getFundingRate());
    }

    @Test
    void candleStreamUpdatesTheCache() throws Exception {
        PublicAPIClient p = pub(Exchanges.BINANCE);
        List<ChartData> candles = p.returnChartData("BTCUSDT", 60L, 0L, 0L, 10, false);
        ChartData rest = candles.get(candles.size() - 1);
        double close = rest.getClose();
        long date = rest.getDate();
        // Polls once a second for up to 15 seconds, until the last candle's close or start time
        // differs from the REST result.
        for (int i = 0; i < 15 && candles.get(candles.size() - 1).getClose() == close && candles.get(candles.size() - 1).getDate() == date; i++) {
            Thread.sleep(1000);
            candles = p.returnChartData("BTCUSDT", 60L, 0L, 0L, 10, false);
        }
        ChartData streamed = candles.get(candles.size() - 1);
        assertTrue(streamed.getClose() != close || streamed.getDate() > date, "kline stream reached the cache");
        // A streamed candle still starts on a whole minute.
        assertEquals(0L, streamed.getDate() % 60);
    }

    @Test
    void examplesRunTheirJobs() throws Exception {
        System.setProperty("binance.api", "test");
        System.setProperty("binance.secret", "secret");
        TradingAPIClient t = trading(Exchanges.BINANCEFUTURES, "test");
        // A 0.05 ETH long is opened first; after the example's round trip adds one buy and one
        // sell, the position must still be exactly 0.05.
        t.buy("ETHUSDT", pub(Exchanges.BINANCEFUTURES).returnTicker().get("ETHUSDT").getLowestAsk(), new BigDecimal("0.05"), false, PTOrderTypeOrTime.MARKET);
        int before = t.getTrades("ETHUSDT", GenericOrderType.BID).size();
        BinanceTickerExample.main(new String[]{"futures-account", "--symbol=ETHUSDT", "--trade-usdt=30", "--confirm-live-trade=true"});
        assertEquals(before + 2, t.getTrades("ETHUSDT", GenericOrderType.BID).size(), "the round trip bought and sold");
        assertEquals(0, t.returnCompleteBalances().get("ETHUSDT").getAvailable().compareTo(new BigDecimal("0.05")));
        BinanceTickerExample.main(new String[]{"spot-account", "--symbol=ETHUSDT", "--limit=5"});
        StagingTickerExample.main(new String[]{"binancefutures"});
    }
}
