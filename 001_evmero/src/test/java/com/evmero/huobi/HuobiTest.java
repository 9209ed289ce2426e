/*
 * Checks the Huobi spot, US and futures clients, built by StandIn.pub and StandIn.trading, against
 * the Market returned by StandIn.start. Expected prices come from market.find(...).last() and are
 * compared with near, which ties each client's numbers to what the market reports for that
 * instrument. The market is static and started once, so orders and balances carry over from test
 * to test. Each test therefore finds its own orders by number, or compares against balances it
 * read at its start. One parameterized test runs the same futures checks for the three futures
 * exchange variants.
 */
package com.evmero.huobi;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.exchange.oldstyle.huobi.HuobiPublicAPIClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import static com.evmero.StandIn.trading;
import static com.evmero.StandIn.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HuobiTest {
    /**
     * The shared Market from start; tests read instrument prices from it and, in one case, inspect
     * an account's stored orders.
     */
    static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    /**
     * The static ticker and order book maps are emptied before each public client is built, so
     * data cached for another exchange variant cannot answer this client's queries.
     */
    static PublicAPIClient pub(Exchanges e) {
        PublicAPIClient.tickers.clear();
        PublicAPIClient.orderBookMapNew.clear();
        return StandIn.pub(e);
    }

    @Test
    void spotMarketDataAndTrading() throws Exception {
        Instrument eth = market.find("ETHUSDT");
        PublicAPIClient p = pub(Exchanges.HUOBI);
        Ticker t = p.returnTicker().get("ETHBTC");
        near(market.find("ETHBTC").last(), t.getLast());
        assertEquals(5, t.getPricePrecision());
        // Requests 4-hour candles; start and end values of 0 leave the range to the client.
        List<ChartData> candles = p.returnChartData("ETHBTC", 14400L, 0L, 0L, 500, true);
        ChartData last = candles.get(candles.size() - 1);
        // The last candle must open at the current 4-hour boundary in seconds: 1,000,000,000,000
        // ms divided by 14,400,000 gives 69,444, and 69,444 times 14,400 gives 999,993,600.
        assertEquals(System.currentTimeMillis() / 14_400_000 * 14_400, last.getDate());
        assertTrue(candles.get(0).getDate() < last.getDate());
        // A lower-case, slash-separated symbol is accepted for the order book.
        OrderBookItemHolder book = p.returnOrderBook("btc/usdt");
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);

        TradingAPIClient trade = trading(Exchanges.HUOBI, "test");
        BigDecimal usdtBefore = trade.returnCompleteBalances().get("USDT").getAvailable();
        // 80% of the last price, rounded down to cents (2500.55 gives 2000.44), keeps the GTC buy
        // resting.
        BigDecimal price = eth.last().multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.DOWN);
        OrderResult buy = trade.buy("ETHUSDT", price, new BigDecimal("0.5"), false, PTOrderTypeOrTime.GTC);
        List<OpenOrder> open = trade.returnOpenOrders("ETHUSDT").get("ETHUSDT");
        // Taking get(0) relies on this buy being the only open ETHUSDT order for the account.
        assertEquals(buy.getOrderNumber(), open.get(0).getOrderNumber());
        assertEquals("buy", open.get(0).getType());
        // The USDT held on orders must equal price times amount times 1.001, so at a price of 2000
        // the 0.5 ETH buy holds 1000 × 1.001 = 1001 USDT.
        assertEquals(0, trade.returnCompleteBalances().get("USDT").getOnOrders().compareTo(price.multiply(new BigDecimal("0.5")).multiply(new BigDecimal("1.001"))));
        assertEquals(1, trade.cancelOrder("ETHUSDT", buy.getOrderNumber(), GenericOrderType.BID).success);
        // After the cancel, available USDT returns exactly to its value before the order.
        assertEquals(0, trade.returnCompleteBalances().get("USDT").getAvailable().compareTo(usdtBefore));
        // A cancelled order still appears in the trade history, with an amount of zero.
        assertEquals(0, trade.returnTradeHistory("ETHUSDT", 10).get("ETHUSDT").stream()
                .filter(h -> h.getOrderNumber().equals(buy.getOrderNumber())).findFirst().get().getAmount().signum(), "a cancelled order with nothing filled");

        OrderResult sell = trade.sell("ETHUSDT", eth.last(), new BigDecimal("0.2"), false, PTOrderTypeOrTime.MARKET);
        OrderResult filled = trade.getOrder("ETHUSDT", sell.getOrderNumber(), GenericOrderType.ASK);
        // The market sell of 0.2 shows up as a resulting trade of exactly 0.2 when the order is
        // read back.
        assertEquals(0, filled.getResultingTrades().get(0).getAmount().compareTo(new BigDecimal("0.2")));
        assertTrue(trade.returnTradeHistory("ETHUSDT").get("ETHUSDT").stream().anyMatch(h -> h.getOrderNumber().equals(sell.getOrderNumber())));
    }

    @Test
    void usIocBuyIsSentAsMarketBuySizedInQuote() throws Exception {
        // The US variant is tested by looking at the order the market actually recorded for the
        // account, not at the client's reply.
        TradingAPIClient trade = trading(Exchanges.HUOBIUS, "test");
        BigDecimal price = pub(Exchanges.HUOBIUS).returnTicker().get("ADAUSDT").getLast();
        near(market.find("ADAUSDT").last(), price);
        // The requested amount is 100 at the current ticker price, sent with IOC.
        OrderResult r = trade.buy("ADAUSDT", price, new BigDecimal("100"), false, PTOrderTypeOrTime.IOC);
        Market.Order o = market.account("test").orders.get(r.getOrderNumber());
        // The IOC buy must reach the market as a market buy.
        assertTrue(o.market && o.buy);
        // The stored quantity may differ from 100 by at most 2; the message shows the actual value
        // when the check fails.
        assertTrue(o.qty.subtract(new BigDecimal("100")).abs().compareTo(new BigDecimal("2")) <= 0, o.qty.toString());
    }

    @Test
    void spotErrorsAndIntervals() throws Exception {
        TradingAPIClient trade = trading(Exchanges.HUOBI, "poor");
        // A GTC buy of 1 BTC at 30000 from the poor account must fail with a message containing
        // "insufficient".
        Exception e = assertThrows(Exception.class, () -> trade.buy("BTCUSDT", new BigDecimal("30000"), BigDecimal.ONE, false, PTOrderTypeOrTime.GTC));
        assertTrue(e.getMessage().contains("insufficient"), e.getMessage());
        // 14400 s maps to the name "4hour", while 7200 s has no name and raises IOException.
        assertEquals("4hour", HuobiPublicAPIClient.getSupportedInterval(14400L));
        assertThrows(IOException.class, () -> HuobiPublicAPIClient.getSupportedInterval(7200L));
    }

    @ParameterizedTest
    @EnumSource(value = Exchanges.class, names = {"HUOBIFUTURES", "HUOBIFUTURESISOLATED", "HUOBIFUTURESCOIN"})
    void futuresMarketDataAndTrading(Exchanges exchange) throws Exception {
        // The coin-margined variant lists contracts as BTC-USD, and the two USDT variants list
        // them as BTC-USDT.
        boolean coin = exchange == Exchanges.HUOBIFUTURESCOIN;
        String code = coin ? "BTC-USD" : "BTC-USDT";
        Instrument btc = market.find(code);
        PublicAPIClient p = pub(exchange);
        Map<String, Ticker> tickers = p.returnTicker();
        near(btc.last(), tickers.get(code).getLast());
        // The amount step is 100 for the coin-margined contract and 0.001 for the linear ones.
        assertEquals(0, tickers.get(code).getAmountMultiples().compareTo(coin ? new BigDecimal("100") : new BigDecimal("0.001")));
        assertEquals(coin ? "BTC-USD" : "BTC-USDT", p.getDefaultFiatPair());
        List<ChartData> candles = p.returnChartData(code, 3600L, 0L, 0L, 24, true);
        assertEquals(24, candles.size());
        // Exactly 24 hourly candles, with index 23 opening at the current hour; for example
        // 7,200,000,500 ms divided by 3,600,000 gives 2000, and 2000 × 3600 gives 7,200,000.
        assertEquals(System.currentTimeMillis() / 3_600_000 * 3_600, candles.get(23).getDate());
        assertTrue(p.returnOrderBook(code).getSells().size() >= 100);

        TradingAPIClient trade = trading(exchange, "test");
        // 80% of the last price, rounded down to whole units, keeps the futures buy resting.
        BigDecimal price = btc.last().multiply(new BigDecimal("0.8")).setScale(0, RoundingMode.DOWN);
        OrderResult buy = trade.buy(code, price, coin ? BigDecimal.ONE : new BigDecimal("0.01"), false, PTOrderTypeOrTime.GTC);
        OpenOrder open = trade.returnOpenOrders(code).get(code).stream().filter(o -> o.getOrderNumber().equals(buy.getOrderNumber())).findFirst().get();
        assertEquals(0, open.getAmount().compareTo(coin ? BigDecimal.ONE : new BigDecimal("0.01")));
        assertEquals(1, trade.cancelOrder(code, buy.getOrderNumber(), GenericOrderType.BID).success);
        // A second cancel of the same order reports 0 on the coin variant and 1 on the linear
        // variants.
        assertEquals(coin ? 0 : 1, trade.cancelOrder(code, buy.getOrderNumber(), GenericOrderType.BID).success);
        // getOrDefault is used because the map may have no entry for the symbol once nothing is
        // open.
        assertTrue(trade.returnOpenOrders(code).getOrDefault(code, List.of()).stream().noneMatch(o -> o.getOrderNumber().equals(buy.getOrderNumber())));
        // Margin is held in BTC on the coin variant and in USDT otherwise.
        assertTrue(trade.returnCompleteBalances().containsKey(coin ? "BTC" : "USDT"));
    }
}
