/*
 * Tests the Blofin clients obtained through StandIn's pub and trading helpers against the Market
 * that start() runs once per class. The tests cover public ticker, book and candle data; leveraged
 * futures orders with reduce-only exits; copy-trading orders; and the ticker example running on
 * its own thread. PublicAPIClient.tickers and the shorting and hedging flags are static and shared
 * by every client, so reset clears them before each test. Each test that opens an ADA-USDT long
 * sells it back reduce-only before it returns.
 */
package com.evmero.blofin;

import com.evmero.StandIn;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.examples.BlofinTickerExample;
import com.evmero.exchange.newstyle.blofin.BlofinPublicAPIClient;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Market;

import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.*;

class BlofinTest {
    /**
     * Kept so the example test can read an account's orders straight from the Market instead of
     * through a client.
     */
    private static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    @BeforeEach
    void reset() {
        // The ticker map is static and shared, so clearing it keeps one test's tickers from
        // showing up in the next.
        PublicAPIClient.tickers.clear();
        PublicAPIClient.shorting = false;
        PublicAPIClient.hedging = false;
    }

    @Test
    void marketDataThroughFacade() throws Exception {
        PublicAPIClient client = pub(Exchanges.BLOFINFUTURES);
        Ticker btc = client.returnTicker().get("BTC-USDT");
        // A positive last price and a real spread, with the best bid strictly below the best ask.
        assertTrue(btc.getLast().signum() > 0 && btc.getHighestBid().compareTo(btc.getLowestAsk()) < 0);
        assertEquals(2, btc.getPricePrecision());
        // compareTo is used rather than equals because BigDecimal.equals also compares scale, so
        // 0.0001 and 0.00010 would not be equal.
        assertEquals(0, new BigDecimal("0.0001").compareTo(btc.getFundingRate()));
        assertEquals(0, new BigDecimal("0.00001").compareTo(btc.getMinTradeSize()));
        assertTrue(client.getAvailableMarkets().containsKey("ADA-USDT"));
        assertTrue(client.returnOrderBook("ETH-USDT").getBuys().get(0).getRate().compareTo(client.returnOrderBook("ETH-USDT").getSells().get(0).getRate()) < 0);
        // The call passes 100, yet 1440 candles are expected, so the length of the returned series
        // is not bounded by that argument.
        List<ChartData> candles = client.returnChartData("ETH-USDT", 3600L, null, null, 100, true);
        assertEquals(1440, candles.size());
        // Consecutive candles lie exactly one 3600-second period apart.
        assertEquals(3600, candles.get(1).getDate() - candles.get(0).getDate());
        // Seconds map to Blofin interval strings and back: 3600 gives "1H", and "3d" gives 3 ×
        // 86400 = 259200; 120 seconds has no mapping and throws.
        assertEquals("1H", BlofinPublicAPIClient.getSupportedInterval(3600));
        assertEquals(259200, BlofinPublicAPIClient.getIntervalSeconds("3d"));
        assertThrows(Exception.class, () -> BlofinPublicAPIClient.getSupportedInterval(120));
    }

    @Test
    void futuresPositionLeverageAndContracts() throws Exception {
        TradingAPIClient client = trading(Exchanges.BLOFINFUTURES, "test");
        assertTrue(client.updateLeverage("ADA-USDT", LeverageMarginType.ISOLATED, BigDecimal.valueOf(3)));
        // An amount of 0.5 is refused with PTHandledException, while the amount of 10 on the next
        // line is accepted.
        assertThrows(PTHandledException.class, () -> client.buy("ADA-USDT", BigDecimal.ONE, new BigDecimal("0.5"), false, PTOrderTypeOrTime.MARKET));
        OrderResult buy = client.buy("ADA-USDT", BigDecimal.ONE, BigDecimal.TEN, false, PTOrderTypeOrTime.MARKET);
        // The position shows up as a balance keyed by the symbol ADA-USDT, not by the coin.
        assertEquals(0, BigDecimal.TEN.compareTo(client.returnCompleteBalances().get("ADA-USDT").getAvailable()));
        var held = client.returnTradeHistory("ADA-USDT").get("ADA-USDT").get(0);
        assertEquals(0, BigDecimal.valueOf(3).compareTo(held.getLeverage()));
        assertEquals(0, BigDecimal.TEN.compareTo(client.getOrder("ADA-USDT", buy.getOrderNumber(), GenericOrderType.BID).getResultingTrades().get(0).getAmount()));
        // A reduce-only IOC sell of 4 at 0.01 fills all 4, which leaves 10 − 4 = 6 in the
        // position.
        OrderResult sell = client.sell("ADA-USDT", new BigDecimal("0.01"), BigDecimal.valueOf(4), true, PTOrderTypeOrTime.IOC);
        assertEquals(0, BigDecimal.valueOf(4).compareTo(client.getOrder("ADA-USDT", sell.getOrderNumber(), GenericOrderType.ASK).getResultingTrades().get(0).getAmount()));
        assertEquals(0, BigDecimal.valueOf(6).compareTo(client.returnCompleteBalances().get("ADA-USDT").getAvailable()));
        // An order that has already filled can't be cancelled, and the message begins with the
        // exchange code followed by ": ".
        PTHandledException e = assertThrows(PTHandledException.class, () -> client.cancelOrder("ADA-USDT", sell.getOrderNumber(), GenericOrderType.ASK));
        assertTrue(e.getMessage().startsWith("102038: "));
        // Sells the remaining 6 reduce-only, so no ADA position is left after this test.
        client.sell("ADA-USDT", BigDecimal.ONE, BigDecimal.valueOf(6), true, PTOrderTypeOrTime.MARKET);
    }

    @Test
    void copyTradingOrders() throws Exception {
        TradingAPIClient client = trading(Exchanges.BLOFINFUTURESCOPY, "test");
        OrderResult order = client.buy("ETH-USDT", new BigDecimal("100"), BigDecimal.ONE, false, PTOrderTypeOrTime.GTC);
        // "ALL" returns open orders for every symbol, grouped under each symbol.
        assertEquals(1, client.returnOpenOrders("ALL").get("ETH-USDT").size());
        // A success value of 1 marks a cancel that went through.
        assertEquals(1, client.cancelOrder("ETH-USDT", order.getOrderNumber(), GenericOrderType.BID).success);
        assertTrue(client.returnOpenOrders("ETH-USDT").isEmpty());
        assertTrue(trading(Exchanges.BLOFINSPOTCOPY, "test").returnCompleteBalances().isEmpty());
    }

    @Test
    void exampleSellsReduceOnlyAndKeepsRefreshing() throws Exception {
        // Opens a 10-contract ADA long so the example has a position to sell.
        trading(Exchanges.BLOFINFUTURES, "test").buy("ADA-USDT", BigDecimal.ONE, BigDecimal.TEN, false, PTOrderTypeOrTime.MARKET);
        // The example keeps looping and does not return, so it runs on a separate thread; any
        // exception is swallowed, and the thread is a daemon so it can't keep the JVM alive.
        Thread example = new Thread(() -> { try { BlofinTickerExample.main(new String[0]); } catch (Exception ignored) { } });
        example.setDaemon(true);
        example.start();
        Thread.sleep(5000);
        // If the thread is still alive after 5 seconds, the example is still refreshing rather
        // than finished.
        assertTrue(example.isAlive());
        example.interrupt();
        Market.Order last = null;
        // Keeps the last ADA order met while iterating that account's orders.
        for (Market.Order o : market.account("YOUR_API_KEY").orders.values()) if (o.instrument.base.equals("ADA")) last = o;
        // The example's ADA order was a sell, and it ended up cancelled.
        assertEquals(Market.Order.CANCELED, last.status);
        assertFalse(last.buy);
        Map<String, Ticker> tickers = PublicAPIClient.tickers;
        assertTrue(tickers.get("BTC-USDT").getLast().signum() > 0);
        // Closes the 10 opened at the start with a reduce-only sell.
        trading(Exchanges.BLOFINFUTURES, "test").sell("ADA-USDT", BigDecimal.ONE, BigDecimal.TEN, true, PTOrderTypeOrTime.MARKET);
    }
}
