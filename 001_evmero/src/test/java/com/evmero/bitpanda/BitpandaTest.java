/*
 * Checks the Bitpanda client against the Market returned by StandIn.start(): tickers, five-minute
 * candles and every pair's order book over REST, the books again after the depth stream has run,
 * trading through the TradingAPIClient facade, and interval and pair mapping. sane() is the shared
 * book check and is public so other tests can reuse it. The static ticker and order book maps are
 * cleared first, so state left by other tests cannot answer the requests. Trading is checked
 * against the model account "test" for free and locked balances, and a market sell is checked
 * against a 0.1% fee.
 */
package com.evmero.bitpanda;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.bitpanda.Interval;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.exchange.newstyle.bitpanda.BitpandaPublicAPIClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knowm.xchange.exceptions.FundsExceededException;
import standin.Instrument;
import standin.Market;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.Map;

import static com.evmero.StandIn.near;
import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class BitpandaTest {
    static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    /**
     * A book passes when it has between 1 and 100 bid levels, is not crossed, has its best bid
     * near last, and lists bids strictly descending, so no price level repeats.
     */
    public static void sane(OrderBookItemHolder book, BigDecimal last) {
        assertTrue(book.getBuys().size() > 0 && book.getBuys().size() <= 100);
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0, "crossed book");
        near(last, book.getBuys().get(0).getRate());
        for (int i = 1; i < book.getBuys().size(); i++) assertTrue(book.getBuys().get(i - 1).getRate().compareTo(book.getBuys().get(i).getRate()) > 0);
    }

    /** The example's path: REST tickers and candles, the order book of every pair, then the depth stream keeps the books. */
    @Test
    void exampleTickersCandlesBooksAndDepthStream() throws Exception {
        PublicAPIClient.tickers.clear();
        PublicAPIClient.orderBookMap.clear();
        // The facade is created and its result dropped; the checks below use a directly
        // constructed client.
        pub(Exchanges.BITPANDA);
        BitpandaPublicAPIClient client = new BitpandaPublicAPIClient();
        Instrument btcEur = market.find("BTC_EUR");
        Map<String, Ticker> tickers = client.returnTicker();
        // ETH_BTC must be listed and EUR_USD must not.
        assertTrue(tickers.containsKey("ETH_BTC") && !tickers.containsKey("EUR_USD"), tickers.keySet().toString());
        Ticker t = tickers.get("BTC_EUR");
        // The third argument widens the tolerance to 0.5.
        near(btcEur.last(), t.getLast(), "0.5");
        Instrument.Candle day = btcEur.day();
        // Change is a fraction of the day's open: with open 40000 and last 40400 it is 0.01, and
        // the ticker's percent change must agree within 0.001.
        BigDecimal change = t.getLast().subtract(day.open).divide(day.open, MathContext.DECIMAL64);
        assertTrue(change.subtract(t.getPercentChange()).abs().doubleValue() < 0.001, change + " vs " + t.getPercentChange());
        assertEquals(1, t.getPricePrecision());
        assertEquals(5, t.getAmountPrecision());

        List<ChartData> candles = client.returnChartData("BTC_EUR", 300L, 0L, 0L, 1000, false);
        // Either 1000 or 1001 candles are accepted for a limit of 1000.
        assertTrue(candles.size() >= 1000 && candles.size() <= 1001, "" + candles.size());
        long now = System.currentTimeMillis() / 1000;
        // The newest candle is the current period floored to 300 seconds: at 1,000,123 seconds it
        // is 999,900.
        assertEquals(now / 300 * 300, candles.get(candles.size() - 1).getDate());
        assertEquals(300, candles.get(1).getDate() - candles.get(0).getDate());

        for (String pair : tickers.keySet()) sane(client.returnOrderBook(pair), market.find(pair).last());
        // Gives the depth stream two seconds to update the books before each pair is checked
        // again.
        Thread.sleep(2000);
        for (String pair : tickers.keySet()) sane(client.returnOrderBook(pair), market.find(pair).last());
        // After the stream has run, the highest bid must still be near last.
        near(btcEur.last(), client.returnTicker().get("BTC_EUR").getHighestBid());
    }

    @Test
    void tradingThroughFacade() throws Exception {
        TradingAPIClient trade = trading(Exchanges.BITPANDA, "test");
        Market.Account acc = market.account("test");
        assertEquals(0, trade.returnCompleteBalances().get("EUR").getAvailable().compareTo(acc.free("EUR")));
        Instrument in = market.find("BTC_EUR");
        BigDecimal low = in.round(in.last().doubleValue() * 0.8);
        OrderResult limit = trade.buy("BTC_EUR", low, new BigDecimal("0.01"), false, PTOrderTypeOrTime.GTC);
        // While the limit buy rests, EUR on orders must equal the account's locked EUR.
        assertEquals(0, trade.returnCompleteBalances().get("EUR").getOnOrders().compareTo(acc.locked("EUR")));
        // Open orders requested with "ALL" come back in a map keyed by pair.
        assertEquals(limit.getOrderNumber(), trade.returnOpenOrders("ALL").get("BTC_EUR").get(0).getOrderNumber());
        OrderResult open = trade.getOrder("BTC_EUR", limit.getOrderNumber(), GenericOrderType.BID);
        assertEquals(0, open.getAmountUnfilled().compareTo(new BigDecimal("0.01")));
        assertTrue(open.getResultingTrades().isEmpty());
        assertEquals(1, trade.cancelOrder("BTC_EUR", limit.getOrderNumber(), GenericOrderType.BID).success);
        // Unlike a first cancel, cancelling again throws PTHandledException.
        assertThrows(PTHandledException.class, () -> trade.cancelOrder("BTC_EUR", limit.getOrderNumber(), GenericOrderType.BID));

        BigDecimal eur = acc.free("EUR");
        // The market sell takes a null price.
        OrderResult sold = trade.sell("BTC_EUR", null, new BigDecimal("0.002"), false, PTOrderTypeOrTime.MARKET);
        TradeHistory fill = sold.getResultingTrades().get(0);
        assertEquals("sell", fill.getType());
        // EUR received equals rate × 0.002 × 0.999: at rate 40000 the fill yields 80, less 0.1%,
        // which is 79.92.
        assertEquals(0, acc.free("EUR").subtract(eur).compareTo(fill.getRate().multiply(new BigDecimal("0.002")).multiply(new BigDecimal("0.999"))));
        TradeHistory history = trade.returnTradeHistory("BTC_EUR").get("BTC_EUR").get(0);
        assertEquals(sold.getOrderNumber(), history.getOrderNumber());
        assertEquals(0, history.getFee().compareTo(new BigDecimal("0.001")));
        // A buy of 1000 BTC fails with XChange's FundsExceededException, and an unknown order id
        // 404 fails with PTHandledException.
        assertThrows(FundsExceededException.class, () -> trade.buy("BTC_EUR", low, new BigDecimal("1000"), false, PTOrderTypeOrTime.GTC));
        assertThrows(PTHandledException.class, () -> trade.getOrder("BTC_EUR", "404", GenericOrderType.BID));
    }

    @Test
    void intervalsAndPairs() throws Exception {
        Interval five = BitpandaPublicAPIClient.getSupportedInterval(300);
        // 300 seconds maps to a period of 5 in MINUTES; 7200 seconds has no mapping and throws.
        assertEquals(5, five.getPeriod());
        assertEquals("MINUTES", five.getUnit());
        assertThrows(Exception.class, () -> BitpandaPublicAPIClient.getSupportedInterval(7200));
        // Cleared so getAvailableMarkets cannot answer from tickers cached by another test;
        // ETH_BTC maps to ETH.
        PublicAPIClient.tickers.clear();
        assertEquals("ETH", new BitpandaPublicAPIClient().getAvailableMarkets().get("ETH_BTC"));
    }
}
