/*
 * Tests the Coinbase Advanced client, built directly, and the Coinbase Pro clients from pub and
 * trading against the Market that start() runs. Ticker values are compared with each Instrument's
 * last price and lot, both before and after a pause that lets streamed updates arrive. Candles are
 * checked with aligned, and books with BitpandaTest.sane. A limit order and a market order run
 * through their lifecycle, with results checked against the Market.Account's own records. Both
 * clients' granularity mappings are checked at the end.
 */
package com.evmero.coinbase;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.exchange.newstyle.coinbase.CoinbasePublicAPIClient;
import com.evmero.exchange.newstyle.coinbaseadvanced.CoinbaseAdvancedPublicAPIClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static com.evmero.StandIn.near;
import static com.evmero.bitpanda.BitpandaTest.sane;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoinbaseTest {
    /**
     * Read directly so that expected prices, candles, balances and order fills come from the
     * Market itself.
     */
    static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    /**
     * Needs at least one candle, because the final assert reads the last element.
     */
    static void aligned(List<ChartData> candles, long period) {
        for (int i = 1; i < candles.size(); i++) assertEquals(period, candles.get(i).getDate() - candles.get(i - 1).getDate());
        // The last candle must be the current period: integer division floors now to a period
        // boundary, so at 7265 s with a period of 3600 it must be 7200.
        assertEquals(System.currentTimeMillis() / 1000 / period * period, candles.get(candles.size() - 1).getDate());
    }

    /** CoinbaseTickerExample's path (Coinbase Advanced): tickers twice, the second from the ticker stream, 1 m candles of ETH-USDT, the book of ETH-USD. */
    @Test
    void exampleAdvancedTickersCandlesBook() throws Exception {
        PublicAPIClient.tickers.clear();
        pub(Exchanges.COINBASEPRO);
        // Built directly from the two key strings rather than through pub.
        CoinbaseAdvancedPublicAPIClient client = new CoinbaseAdvancedPublicAPIClient("YOUR_API_KEY", "YOUR_API_SECRET");
        Instrument ethUsdt = market.find("ETH-USDT");
        Ticker t = client.returnTicker().get("ETH-USDT");
        // The ticker's last price is checked with near against the Instrument's last price, using
        // "0.5" here and "0.1" after the stream has run.
        near(ethUsdt.last(), t.getLast(), "0.5");
        assertEquals(2, t.getPricePrecision());
        // Amount multiples match the instrument's lot size.
        assertEquals(0, t.getAmountMultiples().compareTo(ethUsdt.lot));
        client.returnTicker();
        Thread.sleep(1500);
        BigDecimal streamed = PublicAPIClient.tickers.get("ETH-USDT").getLast();
        near(ethUsdt.last(), streamed, "0.1");

        // Start and end of 0 with a limit of 1000 must still return at least 500 candles.
        List<ChartData> candles = client.returnChartData("ETH-USDT", 60L, 0L, 0L, 1000, false);
        assertTrue(candles.size() >= 500, "" + candles.size());
        aligned(candles, 60);
        // Uses the second-to-last candle because the last one is the current period that aligned
        // checks; Instrument.candle takes milliseconds, hence the × 1000.
        Instrument.Candle last = ethUsdt.candle(candles.get(candles.size() - 2).getDate() * 1000, 60);
        assertEquals(last.close.doubleValue(), candles.get(candles.size() - 2).getClose());
        sane(client.returnOrderBook("ETH-USD"), market.find("ETH-USD").last());
    }

    @Test
    void proMarketDataAndTradingThroughFacades() throws Exception {
        PublicAPIClient.tickers.clear();
        // The order book cache is cleared too, so both order book reads below start from empty
        // caches.
        PublicAPIClient.orderBookMap.clear();
        PublicAPIClient p = pub(Exchanges.COINBASEPRO);
        Instrument btcUsd = market.find("BTC-USD");
        Ticker t = p.returnTicker().get("BTC-USD");
        // Pro reports 1 decimal for BTC-USD prices and 4 for amounts.
        assertEquals(1, t.getPricePrecision());
        assertEquals(4, t.getAmountPrecision());
        assertTrue(t.getMinTradeSizeBase().signum() > 0);
        OrderBookItemHolder book = p.returnOrderBook("BTC-USD");
        sane(book, btcUsd.last());
        // The book is checked again after the ticker refresh and the pause.
        p.returnTicker();
        Thread.sleep(1500);
        sane(p.returnOrderBook("BTC-USD"), btcUsd.last());
        List<ChartData> candles = p.returnChartData("BTC-USD", 3600L, 0L, 0L, 300, true);
        // Exactly the 300 hourly candles requested come back.
        assertEquals(300, candles.size());
        aligned(candles, 3600);

        TradingAPIClient trade = trading(Exchanges.COINBASEPRO, "test");
        Market.Account acc = market.account("test");
        // The client's USD balance must equal the Market's free USD for the same account.
        assertEquals(0, trade.returnCompleteBalances().get("USD").getAvailable().compareTo(acc.free("USD")));
        // 80% of the last price, rounded by the instrument, keeps the limit buy resting.
        BigDecimal low = btcUsd.round(btcUsd.last().doubleValue() * 0.8);
        OrderResult limit = trade.buy("BTC-USD", low, new BigDecimal("0.01"), false, PTOrderTypeOrTime.GTC);
        assertEquals(0, trade.returnOpenOrders("BTC-USD").get("BTC-USD").get(0).getRate().compareTo(low));
        // Nothing has filled yet, so the unfilled amount is the full 0.01.
        assertEquals(0, trade.getOrder("BTC-USD", limit.getOrderNumber(), GenericOrderType.BID).getAmountUnfilled().compareTo(new BigDecimal("0.01")));
        assertEquals(1, trade.cancelOrder("BTC-USD", limit.getOrderNumber(), GenericOrderType.BID).success);
        assertThrows(PTHandledException.class, () -> trade.cancelOrder("BTC-USD", limit.getOrderNumber(), GenericOrderType.BID));

        // A market buy passes a null price.
        OrderResult bought = trade.buy("BTC-USD", null, new BigDecimal("0.002"), false, PTOrderTypeOrTime.MARKET);
        // Looks up the Market's own order by number so that the reported fill rate can be compared
        // with its avgPrice.
        Market.Order o = acc.orders.get(bought.getOrderNumber());
        OrderResult filled = trade.getOrder("BTC-USD", bought.getOrderNumber(), GenericOrderType.BID);
        assertEquals(0, filled.getResultingTrades().get(0).getRate().compareTo(o.avgPrice));
        assertEquals(0, filled.getAmountUnfilled().signum());
        assertEquals(bought.getOrderNumber(), trade.returnTradeHistory("BTC-USD").get("BTC-USD").get(0).getOrderNumber());
        // Buying 100 BTC, even at the low price, exceeds the account's funds, and the message is
        // exactly "Insufficient funds".
        assertEquals("Insufficient funds", assertThrows(PTHandledException.class,
                () -> trade.buy("BTC-USD", low, new BigDecimal("100"), false, PTOrderTypeOrTime.GTC)).getMessage());
        // An unknown order number gives an empty result instead of an exception.
        assertTrue(trade.getOrder("BTC-USD", "unknown", GenericOrderType.BID).getResultingTrades().isEmpty());
    }

    @Test
    void granularities() throws Exception {
        // Pro granularities are seconds written as strings, while Advanced uses names; 7200 and
        // 14400 are missing from their respective tables and raise IOException.
        assertEquals("21600", CoinbasePublicAPIClient.getSupportedInterval(21600));
        assertEquals("ONE_MINUTE", CoinbaseAdvancedPublicAPIClient.getSupportedInterval(60));
        assertThrows(IOException.class, () -> CoinbasePublicAPIClient.getSupportedInterval(7200));
        assertThrows(IOException.class, () -> CoinbaseAdvancedPublicAPIClient.getSupportedInterval(14400));
    }
}
