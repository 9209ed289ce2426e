/*
 * Checks the Oanda clients against the Market that StandIn.start() builds once before all tests,
 * comparing what each client reports with that market's own instruments, prices and account. One
 * test reads tickers through OandaPublicAPIClient directly, one goes through the generic
 * PublicAPIClient and TradingAPIClient for candles, balances and a full buy, limit, cancel and
 * sell cycle, and one checks the interval-to-granularity mapping. Tests that read tickers first
 * clear the static PublicAPIClient.tickers map so each starts from an empty shared cache. The
 * trading test's later balance and history assertions depend on its earlier fills, so its steps
 * must stay in order.
 */
package com.evmero.oanda;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.ChartDataAction;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.exchange.newstyle.oanda.OandaPublicAPIClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import static com.evmero.StandIn.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OandaTest {
    /**
     * Account id given to every client here; the first test expects client.getAccount() to report
     * this same id and USD as its currency.
     */
    static final String ACCOUNT = "101-001-1234567-001";
    /**
     * Set once in start() and shared by all tests as the reference that client results are
     * compared with.
     */
    static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    /** OandaTickerExample's path: the account, its instruments and their prices. */
    @Test
    void exampleTickersOfTheAccountsInstruments() throws Exception {
        PublicAPIClient.tickers.clear();
        OandaPublicAPIClient client = new OandaPublicAPIClient(false, ACCOUNT, "test");
        Map<String, Ticker> tickers = client.returnTicker();
        assertEquals(ACCOUNT, client.getAccount().getId());
        assertEquals("USD", client.getAccount().getCurrency());
        Instrument eurUsd = market.find("EUR_USD");
        Ticker t = tickers.get("EUR_USD");
        // The spread must be positive, and the ticker's last price is expected to equal the lowest
        // ask rather than a separate trade price.
        assertTrue(t.getHighestBid().compareTo(t.getLowestAsk()) < 0);
        assertEquals(t.getLowestAsk(), t.getLast());
        near(eurUsd.last(), t.getLast(), "0.2");
        assertEquals(5, t.getPricePrecision());
        // compareTo instead of equals because BigDecimal.equals also compares scale, so 0.050
        // would not equal 0.05.
        assertEquals(0, t.getMinTradeSize().compareTo(new BigDecimal("0.05")));
        assertEquals(0, t.getPositiveUnitConversionFactor().compareTo(BigDecimal.ONE));
        // The ticker map must hold no BTC-prefixed keys; the key set is the failure message.
        assertTrue(tickers.keySet().stream().noneMatch(k -> k.startsWith("BTC")), tickers.keySet().toString());
    }

    @Test
    void marketDataAndTradingThroughFacades() throws Exception {
        PublicAPIClient.tickers.clear();
        PublicAPIClient p = new PublicAPIClient(Exchanges.OANDA, ACCOUNT, "test", null, null, null, new ChartDataAction(), true, false);
        assertTrue(p.returnTicker().containsKey("EUR_USD"));
        // The test expects 2000 candles back even though 100 is passed, spaced 300 seconds apart
        // as the next line checks.
        List<ChartData> candles = p.returnChartData("EUR_USD", 300L, 0L, 0L, 100, true);
        assertEquals(2000, candles.size());
        assertEquals(300, candles.get(1).getDate() - candles.get(0).getDate());
        // Uses the second-to-last candle; its date is in seconds, so it is multiplied by 1000 for
        // market.candle, whose close must match within 1e-9.
        ChartData last = candles.get(candles.size() - 2);
        assertEquals(market.find("EUR_USD").candle(last.getDate() * 1000, 300).close.doubleValue(), last.getClose(), 1e-9);

        TradingAPIClient trade = new TradingAPIClient(Exchanges.OANDA, ACCOUNT, "test", null, null, false, true, true);
        Market.Account acc = market.account("test");
        CompleteBalance usd = trade.returnCompleteBalances().get("USD");
        // Oanda's available USD must equal the market account's free plus locked USD, so locked
        // funds count as available.
        assertEquals(0, usd.getAvailable().compareTo(acc.free("USD").add(acc.locked("USD"))));
        assertEquals(0, usd.getAccountLeverage().compareTo(BigDecimal.valueOf(20)));

        OrderResult bought = trade.buy("EUR_USD", null, new BigDecimal("1000"), false, PTOrderTypeOrTime.MARKET);
        TradeHistory fill = bought.getResultingTrades().get(0);
        assertEquals("buy", fill.getType());
        assertEquals(0, fill.getAmount().compareTo(new BigDecimal("1000")));
        // A zero signum of the unfilled amount means the market order filled completely.
        assertEquals(0, bought.getAmountUnfilled().signum());
        OrderResult got = trade.getOrder("EUR_USD", bought.getOrderNumber(), GenericOrderType.BID);
        assertEquals("FILLED", got.getState());
        assertEquals(0, got.getResultingTrades().get(0).getRate().compareTo(fill.getRate()));
        // The open position appears as a balance keyed by the instrument name, equal to the 1000
        // units bought.
        assertEquals(0, trade.returnCompleteBalances().get("EUR_USD").getAvailable().compareTo(new BigDecimal("1000")));

        // The limit price is 10% under the fill rate, rounded by the instrument, so the GTC buy
        // rests as an open order that can be listed and cancelled.
        BigDecimal low = market.find("EUR_USD").round(fill.getRate().doubleValue() * 0.9);
        OrderResult limit = trade.buy("EUR_USD", low, new BigDecimal("500"), false, PTOrderTypeOrTime.GTC);
        assertEquals(0, trade.returnOpenOrders("EUR_USD").get("EUR_USD").get(0).getRate().compareTo(low));
        assertEquals(1, trade.cancelOrder("EUR_USD", limit.getOrderNumber(), GenericOrderType.BID).success);
        assertEquals("CANCELLED", trade.getOrder("EUR_USD", limit.getOrderNumber(), GenericOrderType.BID).getState());
        // Cancelling the already cancelled order a second time must throw PTHandledException.
        assertThrows(PTHandledException.class, () -> trade.cancelOrder("EUR_USD", limit.getOrderNumber(), GenericOrderType.BID));

        trade.sell("EUR_USD", null, new BigDecimal("1000"), true, PTOrderTypeOrTime.MARKET);
        List<TradeHistory> history = trade.returnTradeHistory("EUR_USD").get("EUR_USD");
        // The first history entry must be the market buy's fill, and the last entry the closing
        // sell.
        assertEquals(bought.getResultingTrades().get(0).getOrderNumber(), history.get(0).getOrderNumber());
        assertEquals("sell", history.get(history.size() - 1).getType());
        assertEquals(0, history.get(0).getLeverage().compareTo(BigDecimal.valueOf(20)));
        // Zero margin used after the sell shows the position was closed.
        assertTrue(trade.returnCompleteBalances().get("USD").getMarginUsed().signum() == 0);
    }

    @Test
    void granularities() throws Exception {
        assertEquals("M5", OandaPublicAPIClient.getSupportedInterval(300));
        assertEquals("D", OandaPublicAPIClient.getSupportedInterval(86400));
        // 604800 seconds is one week, which has no supported granularity and must throw
        // IOException.
        assertThrows(IOException.class, () -> OandaPublicAPIClient.getSupportedInterval(604800));
    }
}
