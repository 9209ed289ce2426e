/*
 * Exercises the Kraken Futures clients for linear (PF_) and inverse (PI_) contracts through
 * StandIn.pub and StandIn.trading. The tests cover tickers, the book and candles, symbol and
 * interval rules, a linear position with leverage changes and reduce-only closes, order
 * rejections, and an inverse position counted in contracts. Unlike the Kraken spot client, these
 * clients report rejections as text in OrderResult.getError instead of throwing. An empty error
 * string means success. Only the static ticker map is reset between tests.
 */
package com.evmero.krakenfutures;

import com.evmero.StandIn;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.exchange.newstyle.krakenfutures.KrakenFuturesPublicAPIClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.*;

class KrakenFuturesTest {

    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    @BeforeEach
    void reset() {
        PublicAPIClient.tickers.clear();
    }

    @Test
    void linearAndInverseMarketDataThroughFacade() throws Exception {
        PublicAPIClient client = pub(Exchanges.KRAKENFUTURES);
        Map<String, Ticker> linear = client.returnTicker();
        // The linear variant lists PF_ symbols only; the inverse PI_XBTUSD is left out.
        Ticker btc = linear.get("PF_XBTUSD");
        assertTrue(linear.containsKey("PF_ETHUSD") && !linear.containsKey("PI_XBTUSD"));
        assertEquals("USD", btc.getBase());
        assertEquals(4, btc.getAmountPrecision());
        // Prices step in 0.5 while the price precision is one decimal.
        assertEquals(0, new BigDecimal("0.5").compareTo(btc.getPriceMultiples()));
        assertEquals(1, btc.getPricePrecision());
        assertTrue(btc.getHighestBid().compareTo(btc.getLowestAsk()) < 0 && btc.getMarkPrice().signum() > 0);
        OrderBookItemHolder book = client.returnOrderBook("PF_XBTUSD");
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);
        List<ChartData> candles = client.returnChartData("PF_ETHUSD", 900L, null, null, 200, true);
        // At least 200 candles are returned, and each starts exactly 900 s after the previous one.
        assertTrue(candles.size() >= 200);
        for (int i = 1; i < candles.size(); i++) assertEquals(900, candles.get(i).getDate() - candles.get(i - 1).getDate());
        // The static map still holds the linear tickers, so it is emptied before the inverse
        // client fills it.
        PublicAPIClient.tickers.clear();
        Ticker inverse = pub(Exchanges.KRAKENFUTURESCOIN).returnTicker().get("PI_XBTUSD");
        assertEquals("BTC", inverse.getBase());
        // An amount precision of 0 means inverse sizes are whole contracts.
        assertEquals(0, inverse.getAmountPrecision());
    }

    @Test
    void symbolAndIntervalRules() throws Exception {
        // Kraken currency codes map to common ones without regard to case: xbt gives BTC and XDG
        // gives DOGE.
        assertEquals("BTC", KrakenFuturesPublicAPIClient.krakenCurrency("xbt"));
        assertEquals("DOGE", KrakenFuturesPublicAPIClient.krakenCurrency("XDG"));
        // 43200 s has the name "12h", while 7200 s has none and throws.
        assertEquals("12h", KrakenFuturesPublicAPIClient.getSupportedInterval(43200));
        assertThrows(Exception.class, () -> KrakenFuturesPublicAPIClient.getSupportedInterval(7200));
    }

    @Test
    void linearPositionLeverageAndReduceOnly() throws Exception {
        TradingAPIClient client = trading(Exchanges.KRAKENFUTURES, "test");
        BigDecimal usd = client.returnCompleteBalances().get("USD").getAvailable();
        OrderResult buy = client.buy("PF_XBTUSD", BigDecimal.ONE, new BigDecimal("0.01"), false, PTOrderTypeOrTime.MARKET);
        assertEquals("", buy.getError());
        OrderResult status = client.getOrder("PF_XBTUSD", buy.getOrderNumber(), GenericOrderType.BID);
        // The order read back must be in state FULLY_EXECUTED with a single fill of 0.01.
        assertEquals("FULLY_EXECUTED", status.getState());
        assertEquals(0, new BigDecimal("0.01").compareTo(status.getResultingTrades().get(0).getAmount()));
        Map<String, CompleteBalance> balances = client.returnCompleteBalances();
        // An open position appears as a balance entry keyed by the contract symbol, with its size
        // and LONG side.
        assertEquals(0, new BigDecimal("0.01").compareTo(balances.get("PF_XBTUSD").getAvailable()));
        assertEquals(PositionSide.LONG, balances.get("PF_XBTUSD").getPTPositionSide());
        // Opening the position lowers available USD.
        assertTrue(balances.get("USD").getAvailable().compareTo(usd) < 0);
        assertTrue(client.updateLeverage("PF_XBTUSD", LeverageMarginType.ISOLATED, BigDecimal.valueOf(5)));
        TradeHistory held = client.returnTradeHistory("PF_XBTUSD").get("PF_XBTUSD").get(0);
        assertEquals(0, BigDecimal.valueOf(5).compareTo(held.getLeverage()));
        assertFalse(held.isCrossMargin());
        assertEquals(0, status.getResultingTrades().get(0).getRate().compareTo(held.getRate()));
        // Returning to cross margin is accepted with a null leverage.
        assertTrue(client.updateLeverage("PF_XBTUSD", LeverageMarginType.CROSSED, null));
        // A reduce-only sell of 0.02 against a 0.01 long still succeeds; the position is closed
        // and its balance entry disappears.
        OrderResult close = client.sell("PF_XBTUSD", BigDecimal.ONE, new BigDecimal("0.02"), true, PTOrderTypeOrTime.MARKET);
        assertEquals("", close.getError());
        assertNull(client.returnCompleteBalances().get("PF_XBTUSD"));
        // With no position left, a further reduce-only sell comes back with the error
        // "wouldNotReducePosition" instead of an exception.
        assertEquals("wouldNotReducePosition", client.sell("PF_XBTUSD", BigDecimal.ONE, new BigDecimal("0.01"), true, PTOrderTypeOrTime.MARKET).getError());
    }

    @Test
    void restingOrderCancelAndRejections() throws Exception {
        TradingAPIClient client = trading(Exchanges.KRAKENFUTURES, "test");
        // Half the last price, rounded down to cents, keeps the GTC buy resting.
        BigDecimal low = pub(Exchanges.KRAKENFUTURES).returnTicker().get("PF_ETHUSD").getLast().multiply(new BigDecimal("0.5")).setScale(2, RoundingMode.DOWN);
        OrderResult order = client.buy("PF_ETHUSD", low, new BigDecimal("0.1"), false, PTOrderTypeOrTime.GTC);
        assertEquals(0, low.compareTo(client.returnOpenOrders("PF_ETHUSD").get("PF_ETHUSD").get(0).getRate()));
        assertEquals(0, new BigDecimal("0.1").compareTo(client.getOrder("PF_ETHUSD", order.getOrderNumber(), GenericOrderType.BID).getAmountUnfilled()));
        assertEquals(1, client.cancelOrder("PF_ETHUSD", order.getOrderNumber(), GenericOrderType.BID).success);
        assertTrue(client.returnOpenOrders("PF_ETHUSD").isEmpty());
        // A price with three decimals is rejected with "invalidPrice".
        assertEquals("invalidPrice", client.buy("PF_ETHUSD", new BigDecimal("100.005"), BigDecimal.ONE, false, PTOrderTypeOrTime.GTC).getError());
        // The poor account's market buy of 1 BTC is rejected with "insufficientAvailableFunds".
        assertEquals("insufficientAvailableFunds", trading(Exchanges.KRAKENFUTURES, "poor")
                .buy("PF_XBTUSD", BigDecimal.ONE, BigDecimal.ONE, false, PTOrderTypeOrTime.MARKET).getError());
    }

    @Test
    void inversePositionInContracts() throws Exception {
        TradingAPIClient client = trading(Exchanges.KRAKENFUTURESCOIN, "test");
        // Sells 100 inverse contracts at market, opening a short.
        client.sell("PI_XBTUSD", BigDecimal.ONE, BigDecimal.valueOf(100), false, PTOrderTypeOrTime.MARKET);
        Map<String, CompleteBalance> balances = client.returnCompleteBalances();
        // The position is reported in contracts (100) with side SHORT, and margin is held in BTC.
        assertEquals(0, BigDecimal.valueOf(100).compareTo(balances.get("PI_XBTUSD").getAvailable()));
        assertEquals(PositionSide.SHORT, balances.get("PI_XBTUSD").getPTPositionSide());
        assertTrue(balances.get("BTC").getAvailable().signum() > 0);
        // A reduce-only buy of the same 100 contracts closes the short, so the entry disappears.
        client.buy("PI_XBTUSD", BigDecimal.ONE, BigDecimal.valueOf(100), true, PTOrderTypeOrTime.MARKET);
        assertNull(client.returnCompleteBalances().get("PI_XBTUSD"));
    }
}
