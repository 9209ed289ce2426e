/*
 * Drives the FTX public and trading clients directly against the market that start launches once
 * for the class. The tests cover perpetual and spot market data, a spot sell/fill/balance/cancel
 * cycle, a leveraged perpetual position with a stop order, and the ticker socket job. reset runs
 * before every test and empties the static ticker and order book maps, clears the shorting and
 * hedging flags and drops the refreshTickers log cache. Those values are shared by every client
 * instance, so without reset one test's data would be read by the next. The API key picks the
 * account: test holds funds and poor cannot pay for a one-unit market buy.
 */
package com.evmero.ftx;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.LogUtil;
import com.evmero.exchange.newstyle.ftx.rest.FtxPublicAPIClient;
import com.evmero.exchange.newstyle.ftx.rest.FtxTradingAPIClient;
import com.evmero.exchange.newstyle.ftx.wsexecutors.FtxTickerWS;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FtxTest {

    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    @BeforeEach
    void reset() {
        PublicAPIClient.tickers.clear();
        PublicAPIClient.orderBookMapNew.clear();
        PublicAPIClient.shorting = false;
        PublicAPIClient.hedging = false;
        LogUtil.clearCache("refreshTickers");
    }

    @Test
    void spotAndPerpetualMarketData() throws Exception {
        // With the last constructor flag true the ticker map holds perpetual names such as
        // ADA-PERP and leaves out spot pairs like BTC/USD, and EUR-PERP is expected to be absent
        // as well.
        Map<String, Ticker> perps = new FtxPublicAPIClient("", "", "", true).returnTicker();
        Ticker perp = perps.get("BTC-PERP");
        assertTrue(perps.containsKey("ADA-PERP") && !perps.containsKey("BTC/USD") && !perps.containsKey("EUR-PERP"));
        assertEquals(1, perp.getPricePrecision());
        assertEquals(4, perp.getAmountPrecision());
        // A non-zero funding rate is only meaningful for a perpetual, and a best bid below the
        // best ask shows the book is not crossed.
        assertTrue(perp.getFundingRate().signum() != 0 && perp.getHighestBid().compareTo(perp.getLowestAsk()) < 0);
        // The same cache key that reset clears is cleared again here, so the spot fetch below
        // starts from the same conditions as the perpetual one.
        LogUtil.clearCache("refreshTickers");
        FtxPublicAPIClient spot = new FtxPublicAPIClient("", "", "", false);
        Map<String, Ticker> tickers = spot.returnTicker();
        assertTrue(tickers.containsKey("ETH/BTC") && !tickers.containsKey("BTC-PERP"));
        // getAvailableMarkets maps each pair to its second currency, so ETH/BTC gives BTC.
        assertEquals("BTC", spot.getAvailableMarkets().get("ETH/BTC"));
        OrderBookItemHolder book = spot.returnOrderBook("BTC/USD");
        // Exactly 100 levels are expected on the buy side of the spot book.
        assertEquals(100, book.getBuys().size());
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);
        // Only 50 candles are requested but 1000 are expected, so the count argument does not cap
        // the result here; 172800 s is a two-day interval.
        List<ChartData> candles = spot.returnChartData("ETH/USD", 172800L, null, null, 50, true);
        assertEquals(1000, candles.size());
        // Each candle must start exactly 172800 s after the previous one, which proves the series
        // has no gaps or repeats.
        for (int i = 1; i < candles.size(); i++) assertEquals(172800, candles.get(i).getDate() - candles.get(i - 1).getDate());
        // A 120-second interval has no supported mapping and must throw.
        assertThrows(Exception.class, () -> FtxPublicAPIClient.getSupportedInterval(120));
    }

    @Test
    void spotOrdersFillsAndBalances() throws Exception {
        FtxTradingAPIClient client = new FtxTradingAPIClient("test", "secret", "", false);
        BigDecimal eth = client.returnCompleteBalances().get("ETH").getAvailable();
        // A market sell of 0.5 ETH with a nominal rate of 1; later checks take the real execution
        // rate from the fill, not from this argument.
        OrderResult sell = client.sell("ETH/USDT", BigDecimal.ONE, new BigDecimal("0.5"), false, PTOrderTypeOrTime.MARKET);
        OrderResult done = client.getOrder("ETH/USDT", sell.getOrderNumber(), GenericOrderType.ASK);
        assertEquals(0, done.getAmountUnfilled().signum());
        // The fill is picked out by order number because the history can also hold trades from
        // earlier runs against the same market.
        TradeHistory fill = client.returnTradeHistory("ETH/USDT").get("ETH/USDT").stream()
                .filter(t -> t.getOrderNumber().equals(sell.getOrderNumber())).findFirst().orElseThrow();
        assertEquals(0, new BigDecimal("0.5").compareTo(fill.getAmount()));
        assertEquals(0, done.getResultingTrades().get(0).getRate().compareTo(fill.getRate()));
        // Available ETH must fall by exactly 0.5, for example from 10 to 9.5, so no part of the
        // fee is charged in ETH.
        assertEquals(0, eth.subtract(new BigDecimal("0.5")).compareTo(client.returnCompleteBalances().get("ETH").getAvailable()));
        // Half the fill rate, rounded down to cents (for example 2000.37 gives 1000.185, then
        // 1000.18), keeps the GTC buy resting instead of filling.
        BigDecimal low = fill.getRate().multiply(new BigDecimal("0.5")).setScale(2, RoundingMode.DOWN);
        OrderResult buy = client.buy("ETH/USDT", low, BigDecimal.ONE, false, PTOrderTypeOrTime.GTC);
        assertEquals(1, client.returnOpenOrders("ETH/USDT").get("ETH/USDT").stream().filter(o -> o.getOrderNumber().equals(buy.getOrderNumber())).count());
        // The first cancel reports success 1 and a repeat on the same order reports 0.
        assertEquals(1, client.cancelOrder("ETH/USDT", buy.getOrderNumber(), GenericOrderType.BID).success);
        assertEquals(0, client.cancelOrder("ETH/USDT", buy.getOrderNumber(), GenericOrderType.BID).success);
        // The poor account must be rejected with a PTHandledException whose message names the
        // missing balance.
        PTHandledException e = assertThrows(PTHandledException.class, () -> new FtxTradingAPIClient("poor", "secret", "", false)
                .buy("ETH/USDT", BigDecimal.ONE, BigDecimal.ONE, false, PTOrderTypeOrTime.MARKET));
        assertTrue(e.getMessage().contains("Not enough balances"));
    }

    @Test
    void perpetualPositionAndStopOrder() throws Exception {
        FtxTradingAPIClient client = new FtxTradingAPIClient("test", "secret", "", true);
        // Opens a 0.2 ETH long perpetual position at market, without reduce-only.
        client.buy("ETH-PERP", BigDecimal.ONE, new BigDecimal("0.2"), false, PTOrderTypeOrTime.MARKET);
        Map<String, CompleteBalance> balances = client.returnCompleteBalances();
        // The check uses ">=" so that a position left over from an earlier run still passes.
        assertTrue(balances.get("ETH-PERP").getAvailable().compareTo(new BigDecimal("0.2")) >= 0);
        assertEquals(0, BigDecimal.valueOf(20).compareTo(balances.get("USD").getAccountLeverage()));
        TradeHistory position = client.returnTradeHistory("ETH-PERP").get("ETH-PERP").get(0);
        assertEquals(0, BigDecimal.valueOf(20).compareTo(position.getLeverage()));
        // The trigger is half the entry rate, rounded down to cents, so the stop cannot fire
        // during the test.
        BigDecimal trigger = position.getRate().multiply(new BigDecimal("0.5")).setScale(2, RoundingMode.DOWN);
        // The reduce-only flag is true, so this stop can only shrink the long position.
        OrderResult stop = client.sell("ETH-PERP", trigger, new BigDecimal("0.2"), true, PTOrderTypeOrTime.STOP_MARKET);
        OpenOrder open = client.returnOpenOrders("ETH-PERP").get("ETH-PERP").stream().filter(o -> o.getOrderNumber().equals(stop.getOrderNumber())).findFirst().orElseThrow();
        assertEquals("STOP_MARKET", open.getExchangeType());
        assertEquals(0, trigger.compareTo(open.getRate()));
        // Trigger orders are cancelled with SELL_CONDITIONAL, not ASK.
        assertEquals(1, client.cancelOrder("ETH-PERP", stop.getOrderNumber(), GenericOrderType.SELL_CONDITIONAL).success);
        // A reduce-only market sell of 0.2 closes the position this test opened.
        client.sell("ETH-PERP", BigDecimal.ONE, new BigDecimal("0.2"), true, PTOrderTypeOrTime.MARKET);
    }

    @Test
    void tickerJob() throws Exception {
        // reset emptied the static ticker map, so a positive BTC-PERP last price can only come
        // from this run of the socket job.
        FtxTickerWS.main(new String[0]);
        assertTrue(PublicAPIClient.tickers.get("BTC-PERP").getLast().signum() > 0);
    }
}
