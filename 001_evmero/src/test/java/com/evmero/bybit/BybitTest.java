/*
 * Tests the Bybit spot (BYBITSPOT), inverse (BYBIT) and linear (BYBITFUTURES) clients against the
 * Market that StandIn.start runs once per class. Symbols carry no dash, as in BTCUSDT. The tests
 * check tickers per category, candle spacing, interval mapping, a leveraged linear position closed
 * reduce-only, a spot limit order's open and cancel followed by a market sell, and the ticker
 * example. Because the ticker map and the shorting flag are static, reset clears them before every
 * test.
 */
package com.evmero.bybit;

import com.evmero.StandIn;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.examples.BybitTickerExample;
import com.evmero.exchange.newstyle.bybit.BybitPublicAPIClient;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.*;

class BybitTest {

    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    @BeforeEach
    void reset() {
        PublicAPIClient.tickers.clear();
        PublicAPIClient.shorting = false;
    }

    @Test
    void spotMarketDataThroughFacade() throws Exception {
        PublicAPIClient client = pub(Exchanges.BYBITSPOT);
        // getBase reports USDT, the second half of the symbol, for this spot ticker.
        Ticker btc = client.returnTicker().get("BTCUSDT");
        assertTrue(btc.getLast().signum() > 0 && btc.getHighestBid().compareTo(btc.getLowestAsk()) < 0);
        assertEquals(2, btc.getPricePrecision());
        // The amount step is 0.00001; compareTo ignores any difference in scale.
        assertEquals(0, new BigDecimal("0.00001").compareTo(btc.getAmountMultiples()));
        assertEquals("USDT", btc.getBase());
        OrderBookItemHolder book = client.returnOrderBook("BTCUSDT");
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);
        // The call asks for 500 five-minute candles, yet 1000 are expected.
        List<ChartData> candles = client.returnChartData("ETHUSDT", 300L, null, null, 500, true);
        assertEquals(1000, candles.size());
        for (int i = 1; i < candles.size(); i++) assertEquals(300, candles.get(i).getDate() - candles.get(i - 1).getDate());
        assertEquals(0, candles.get(0).getDate() % 300);
    }

    @Test
    void inverseAndLinearTickersUseTheirCategory() throws Exception {
        Map<String, Ticker> inverse = pub(Exchanges.BYBIT).returnTicker();
        // BYBIT reads the inverse category, which lists BTCUSD but not the linear BTCUSDT, and
        // reports USD as the base.
        assertTrue(inverse.containsKey("BTCUSD") && !inverse.containsKey("BTCUSDT"));
        assertEquals("USD", inverse.get("BTCUSD").getBase());
        // Clearing the shared map here means the linear tickers are read on their own, apart from
        // the inverse ones just stored.
        PublicAPIClient.tickers.clear();
        Ticker eth = pub(Exchanges.BYBITFUTURES).returnTicker().get("ETHUSDT");
        // Linear tickers carry a funding rate, here 0.0001.
        assertEquals(0, new BigDecimal("0.0001").compareTo(eth.getFundingRate()));
    }

    @Test
    void intervalMapping() throws Exception {
        // 900 seconds maps to "15" and "d" maps to 86400; the unknown string "7" yields 0 rather
        // than throwing, while 7 seconds does throw.
        assertEquals("15", BybitPublicAPIClient.getSupportedInterval(900));
        assertEquals(86400, BybitPublicAPIClient.getIntervalSeconds("d"));
        assertEquals(0, BybitPublicAPIClient.getIntervalSeconds("7"));
        assertThrows(Exception.class, () -> BybitPublicAPIClient.getSupportedInterval(7));
    }

    @Test
    void linearPositionLeverageAndReduceOnly() throws Exception {
        TradingAPIClient client = trading(Exchanges.BYBITFUTURES, "test");
        // A reduce-only sell with no open position is refused.
        PTHandledException e = assertThrows(PTHandledException.class,
                () -> client.sell("BTCUSDT", BigDecimal.ONE, new BigDecimal("0.01"), true, PTOrderTypeOrTime.MARKET));
        // The message is the retCode, then " -- ", then the text, the same layout that
        // analyzeBybitResult produces in ResultAnalyzerTest.
        assertTrue(e.getMessage().startsWith("110017 -- "));
        assertTrue(client.updateLeverage("BTCUSDT", LeverageMarginType.CROSSED, BigDecimal.valueOf(5)));
        OrderResult buy = client.buy("BTCUSDT", BigDecimal.ONE, new BigDecimal("0.01"), false, PTOrderTypeOrTime.MARKET);
        assertFalse(buy.getOrderNumber().isEmpty());
        // The linear position is keyed by the symbol, with its size of 0.01 reported as available.
        CompleteBalance position = client.returnCompleteBalances().get("BTCUSDT");
        assertEquals(0, new BigDecimal("0.01").compareTo(position.getAvailable()));
        TradeHistory held = client.returnTradeHistory("BTCUSDT").get("BTCUSDT").get(0);
        assertEquals(0, BigDecimal.valueOf(5).compareTo(held.getLeverage()));
        OrderResult order = client.getOrder("BTCUSDT", buy.getOrderNumber(), GenericOrderType.BID);
        assertEquals(0, new BigDecimal("0.01").compareTo(order.getResultingTrades().get(0).getAmount()));
        // A reduce-only sell of 0.02 against the 0.01 long closes the position, after which the
        // symbol has no balance entry at all rather than a zero one.
        client.sell("BTCUSDT", BigDecimal.ONE, new BigDecimal("0.02"), true, PTOrderTypeOrTime.MARKET);
        assertNull(client.returnCompleteBalances().get("BTCUSDT"));
        assertTrue(client.getLeverageBracket().get("BTCUSDT").getMaxLeverage() > 1);
    }

    @Test
    void spotLimitOrderOpenAndCancel() throws Exception {
        TradingAPIClient client = trading(Exchanges.BYBITSPOT, "test");
        // Half the last price, rounded down to 2 decimals, keeps the GTC buy resting instead of
        // filling; for example, 2000.37 × 0.5 = 1000.185 becomes 1000.18.
        BigDecimal low = pub(Exchanges.BYBITSPOT).returnTicker().get("ETHUSDT").getLast().multiply(new BigDecimal("0.5")).setScale(2, java.math.RoundingMode.DOWN);
        OrderResult order = client.buy("ETHUSDT", low, BigDecimal.ONE, false, PTOrderTypeOrTime.GTC);
        assertEquals(1, client.returnOpenOrders("ETHUSDT").get("ETHUSDT").size());
        assertEquals(1, client.cancelOrder("ETHUSDT", order.getOrderNumber(), GenericOrderType.BID).success);
        // Cancelling the same order a second time fails.
        assertThrows(PTHandledException.class, () -> client.cancelOrder("ETHUSDT", order.getOrderNumber(), GenericOrderType.BID));
        assertTrue(client.returnOpenOrders("ETHUSDT").isEmpty());
        // A market sell of 0.5 ETH is the one ASK trade that getTrades returns below, typed
        // "sell".
        client.sell("ETHUSDT", BigDecimal.ONE, new BigDecimal("0.5"), false, PTOrderTypeOrTime.MARKET);
        List<TradeHistory> trades = client.getTrades("ETHUSDT", GenericOrderType.ASK);
        assertEquals(1, trades.size());
        assertEquals("sell", trades.get(0).getType());
        assertEquals(0, new BigDecimal("0.5").compareTo(trades.get(0).getAmount()));
        assertTrue(client.returnCompleteBalances().get("ETH").getAvailable().compareTo(BigDecimal.TEN) < 0);
    }

    @Test
    void example() throws Exception {
        // Unlike the Blofin example, this one returns, so it runs on the test thread and leaves
        // BTCUSDT in the shared tickers.
        BybitTickerExample.main(new String[0]);
        assertTrue(PublicAPIClient.tickers.containsKey("BTCUSDT"));
    }
}
