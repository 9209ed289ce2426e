/*
 * Checks the Bittrex clients against the Market returned by StandIn.start(). The ticker example
 * fills the static ticker map and the chart cache. The WebSocket handler must update those same
 * caches in the units the REST calls use. The public facade serves ticker, book and volume data,
 * and five-minute candles are paged over several days. A full trading round trip runs through the
 * facade. Bittrex pair keys put the quote first, so USDT-BTC is BTC priced in USDT, and the model
 * Instrument is looked up as base then quote. Most numeric checks use near(), because model prices
 * move while a test runs.
 */
package com.evmero.bittrex;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.examples.BittrexTickerExample;
import com.evmero.exchange.oldstyle.bittrex.BittrexExchange;
import com.evmero.exchange.oldstyle.bittrex.BittrexPublicAPIClient;
import com.evmero.exchange.oldstyle.bittrex.BittrexWebsocketHandler;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;
import static org.junit.jupiter.api.Assertions.*;

class BittrexTest {
    /**
     * Set once in start() and shared by all tests for instruments and the test accounts.
     */
    static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    /** Prices walk every second, so model and client values are compared within a tolerance. */
    static void near(BigDecimal expected, double actual, double tolerance) {
        // The tolerance is relative: with expected 100 and tolerance 0.01 any value from 99 to 101
        // passes.
        assertEquals(expected.doubleValue(), actual, expected.doubleValue() * tolerance, "expected ~" + expected + " got " + actual);
    }

    @Test
    void tickerExampleLoadsTickersCandlesAndBalances() throws Exception {
        // Running the example populates the static ticker map and chart cache read below.
        BittrexTickerExample.main(new String[0]);
        Ticker sol = PublicAPIClient.tickers.get("BTC-SOL");
        near(market.instrument("SOL", "BTC").last(), sol.getLast().doubleValue(), 0.01);
        // SOL in BTC keeps 7 price decimals and a minimum trade size of 0.01.
        assertEquals(7, sol.getPricePrecision());
        assertEquals(0, new BigDecimal("0.01").compareTo(sol.getMinTradeSize()));
        List<ChartData> candles = PublicAPIClient.getChartDataAction().getChartDataList(new ChartDataCache("USDT-XCN", 3600L, 1000));
        // The hourly cache must hold at least 31 × 24 = 744 candles, the newest within an hour of
        // now.
        assertTrue(candles.size() >= 744, "31 days of hours: " + candles.size());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - candles.get(candles.size() - 1).getDate()) <= 3600);
    }

    @Test
    void websocketHandlerFeedsTickerAndCandleCachesInTheRestUnits() throws Exception {
        BittrexWebsocketHandler ws = new BittrexWebsocketHandler("test", "secret");
        // Seeds a ticker whose last is ONE, so a changed last proves a stream update arrived, and
        // whose minimum trade size the stream must keep.
        PublicAPIClient.tickers.put("USD-ETH", new Ticker("USD-ETH", ONE, ONE, ONE, ZERO, ONE, ONE, ONE, ZERO));
        ChartDataCache cache = new ChartDataCache("USD-ETH", 300L, 5);
        long window = System.currentTimeMillis() / 300_000 * 300;
        // Seeds one candle for the previous five-minute window, so the cache reaches two entries
        // only once the stream adds the current one.
        PublicAPIClient.getChartDataAction().putChartDataTree(cache, List.of(new ChartData(window - 300, 1d, 1d, 1d, 1d, 1d, 1d, "")));
        // Subscribes again every 250 ms for up to 60 rounds, about 15 seconds, until both the
        // ticker and the candle cache have changed; the candle channel names the pair base first,
        // ETH-USD, while the cache key is USD-ETH.
        for (int i = 0; i < 60 && (PublicAPIClient.tickers.get("USD-ETH").getLast().equals(ONE)
                || PublicAPIClient.getChartDataAction().getChartDataList(cache).size() < 2); i++) {
            ws.subscribe("tickers");
            ws.subscribe("candle_ETH-USD_MINUTE_5");
            Thread.sleep(250);
        }
        Instrument eth = market.instrument("ETH", "USD");
        Ticker t = PublicAPIClient.tickers.get("USD-ETH");
        near(eth.last(), t.getLast().doubleValue(), 0.005);
        assertTrue(t.getHighestBid().compareTo(t.getLowestAsk()) < 0);
        assertEquals(ONE, t.getMinTradeSize(), "kept from the REST ticker");
        List<ChartData> candles = PublicAPIClient.getChartDataAction().getChartDataList(cache);
        ChartData live = candles.get(candles.size() - 1);
        // The live candle is at or after the current window and aligned to a 300-second boundary.
        assertTrue(live.getDate() >= window && live.getDate() % 300 == 0);
        // The tolerance 1e-9 makes this check nearly exact.
        near(eth.candle(live.getDate() * 1000, 300).open, live.getOpen(), 1e-9);
        // like REST candles: volume in the quote currency (USD), quoteVolume in ETH
        near(eth.last(), live.getVolume() / live.getQuoteVolume(), 0.02);
    }

    @Test
    void facadeServesMarketData() throws Exception {
        PublicAPIClient.tickers.clear();
        PublicAPIClient pub = pub(Exchanges.BITTREX);
        Ticker btc = pub.returnTicker().get("USDT-BTC");
        Instrument in = market.instrument("BTC", "USDT");
        Instrument.Candle day = in.day();
        near(in.last(), btc.getLast().doubleValue(), 0.005);
        assertTrue(btc.getHighestBid().compareTo(btc.getLowestAsk()) < 0);
        // the exchange sends percent, the ticker keeps a fraction
        assertEquals(day.close.subtract(day.open).divide(day.open, 6, RoundingMode.HALF_UP).doubleValue(), btc.getPercentChange().doubleValue(), 0.002);
        // Base volume is the day's volume times its close, which puts it in the quote currency,
        // within 5%.
        near(day.volume.multiply(day.close), btc.getBaseVolume().doubleValue(), 0.05);
        assertEquals(2, btc.getPricePrecision());
        OrderBookItemHolder book = pub.returnOrderBook("USDT-BTC");
        // The book holds exactly 500 bid levels.
        assertEquals(500, book.getBuys().size());
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);
        near(in.last(), book.getBuys().get(0).getRate().doubleValue(), 0.005);
        // return24hVolume must agree with the ticker's base volume within 1%.
        near(btc.getBaseVolume(), pub.return24hVolume("USDT-BTC").get("USDT-BTC").getBaseVolume().doubleValue(), 0.01);
        assertEquals("USDT", pub.getAvailableMarkets().get("USDT-BTC"));
        // A client built on a BittrexExchange instance must serve the same ticker as the facade.
        BittrexPublicAPIClient onExchange = new BittrexPublicAPIClient(BittrexExchange.getInstance("test", "secret", false, false));
        near(in.last(), onExchange.returnTicker().get("USDT-BTC").getLast().doubleValue(), 0.005);
    }

    @Test
    void fiveMinuteCandlesArePagedOverRecentAndHistoricalDays() throws Exception {
        PublicAPIClient pub = pub(Exchanges.BITTREX);
        List<ChartData> candles = pub.returnChartData("USDT-ETH", 300L, 0L, 0L, 1000, false);
        // Five-minute candles come back between 576 (two days of 288) and 999, with no gaps of
        // other than 300 seconds.
        assertTrue(candles.size() >= 576 && candles.size() < 1000, "two days and today: " + candles.size());
        for (int i = 1; i < candles.size(); i++) assertEquals(300, candles.get(i).getDate() - candles.get(i - 1).getDate());
        assertEquals(System.currentTimeMillis() / 300_000 * 300, candles.get(candles.size() - 1).getDate(), 300);
        Instrument.Candle c = market.instrument("ETH", "USDT").candle(candles.get(0).getDate() * 1000, 300);
        assertEquals(c.close.doubleValue(), candles.get(0).getClose());
        // Candle volume equals the model candle's quote volume.
        assertEquals(c.quoteVolume().doubleValue(), candles.get(0).getVolume(), 1e-6);
        // A 900-second interval fails with an IOException whose message says it is not supported,
        // and interval names map to 86400 for "day_1" but 0 for "MINUTE_15".
        IOException e = assertThrows(IOException.class, () -> pub.returnChartData("USDT-ETH", 900L, 0L, 0L, 1000, false));
        assertTrue(e.getMessage().contains("does not support"));
        assertEquals(86400L, BittrexPublicAPIClient.getIntervalSeconds("day_1"));
        assertEquals(0L, BittrexPublicAPIClient.getIntervalSeconds("MINUTE_15"));
    }

    @Test
    void tradingThroughTheFacade() throws Exception {
        Market.Account acc = market.account("test");
        Instrument eth = market.instrument("ETH", "USDT");
        TradingAPIClient t = trading(Exchanges.BITTREX, "test");
        assertEquals(0, acc.free("ETH").compareTo(t.returnCompleteBalances().get("ETH").getAvailable()));
        // 90% of last, rounded down to cents, so the buy rests.
        BigDecimal low = eth.last().multiply(new BigDecimal("0.9")).setScale(2, RoundingMode.DOWN);
        OrderResult placed = t.buy("USDT-ETH", low, new BigDecimal("0.5"), false, PTOrderTypeOrTime.GTC);
        OpenOrder open = t.returnOpenOrders("ALL").get("USDT-ETH").stream()
                .filter(o -> o.getOrderNumber().equals(placed.getOrderNumber())).findFirst().orElseThrow();
        assertEquals("buy", open.getType());
        assertEquals(0, low.compareTo(open.getRate()));
        // The open order's total is rate × amount: 1800.00 × 0.5 = 900.
        assertEquals(0, low.multiply(new BigDecimal("0.5")).compareTo(open.getTotal()));
        assertEquals(0, acc.locked("USDT").compareTo(t.returnCompleteBalances().get("USDT").getOnOrders()));
        OrderResult state = t.getOrder("USDT-ETH", placed.getOrderNumber(), GenericOrderType.BID);
        assertEquals(0, new BigDecimal("0.5").compareTo(state.getAmountUnfilled()));
        assertTrue(state.getResultingTrades().isEmpty());
        assertEquals(1, t.cancelOrder("USDT-ETH", placed.getOrderNumber(), GenericOrderType.BID).success);
        PTHandledException again = assertThrows(PTHandledException.class, () -> t.cancelOrder("USDT-ETH", placed.getOrderNumber(), GenericOrderType.BID));
        assertTrue(again.getMessage().contains("ORDER_NOT_OPEN"));
        // A repeat cancel throws ORDER_NOT_OPEN, while an unknown id just reports 0.
        assertEquals(0, t.cancelOrder("USDT-ETH", "424242", GenericOrderType.BID).success);

        // an IOC limit above the price fills at once; a market sell reports its rate as proceeds after fee per unit
        BigDecimal high = eth.last().multiply(new BigDecimal("1.1")).setScale(2, RoundingMode.UP);
        OrderResult bought = t.buy("USDT-ETH", high, new BigDecimal("0.2"), false, PTOrderTypeOrTime.IOC);
        OrderResult sold = t.sell("USDT-ETH", null, new BigDecimal("0.1"), false, PTOrderTypeOrTime.MARKET);
        List<TradeHistory> history = t.returnTradeHistory("USDT-ETH").get("USDT-ETH");
        Market.Order sell = acc.orders.get(sold.getOrderNumber());
        TradeHistory last = history.stream().filter(h -> h.getOrderNumber().equals(sold.getOrderNumber())).findFirst().orElseThrow();
        assertEquals("sell", last.getType());
        // Net proceeds are average price × quantity minus the last trade's fee: avg 2000, qty 0.1
        // and fee 0.5 give 199.5, and a per-unit rate of 1995.
        BigDecimal net = sell.avgPrice.multiply(sell.qty).subtract(acc.trades.get(acc.trades.size() - 1).fee);
        assertEquals(0, net.compareTo(last.getTotal()));
        assertEquals(net.divide(sell.qty, 8, RoundingMode.HALF_UP).doubleValue(), last.getRate().doubleValue(), 1e-8);
        TradeHistory buy = history.stream().filter(h -> h.getOrderNumber().equals(bought.getOrderNumber())).findFirst().orElseThrow();
        assertEquals(0, high.compareTo(buy.getRate()));
        // Trade history is ordered newest first.
        assertFalse(history.get(0).getDate().isBefore(history.get(history.size() - 1).getDate()), "newest first");
        // The cancelled order must have no fill with a positive amount.
        assertTrue(history.stream().noneMatch(h -> h.getOrderNumber().equals(placed.getOrderNumber()) && h.getAmount().signum() > 0));
        // The "poor" account cannot pay for 1 BTC at 1000, and the error names INSUFFICIENT_FUNDS.
        PTHandledException poor = assertThrows(PTHandledException.class,
                () -> trading(Exchanges.BITTREX, "poor").buy("USDT-BTC", new BigDecimal("1000"), ONE, false, PTOrderTypeOrTime.GTC));
        assertTrue(poor.getMessage().contains("INSUFFICIENT_FUNDS"));
    }
}
