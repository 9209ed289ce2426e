/*
 * Runs the Poloniex clients and the ticker example against the Market that StandIn.start() builds
 * once, checking that reported prices, candles, the order book, orders, fills and fees match that
 * market. Market symbols are written without the underscore, so ETH_BTC on the client side is
 * ETHBTC in the market. pub() clears the static ticker cache before handing out a public client,
 * and the trading test relies on its own order: a resting buy is placed, checked and cancelled
 * before a market sell is filled and looked up. The remaining tests check the interval mapping and
 * that an account named "poor" gets errors from trading calls.
 */
package com.evmero.poloniex;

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
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.examples.PoloniexTickerExample;
import com.evmero.exchange.oldstyle.poloniex.PoloniexPublicAPIClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import static com.evmero.StandIn.trading;
import static com.evmero.StandIn.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PoloniexTest {
    static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    /**
     * Clears the shared PublicAPIClient.tickers map first so each caller gets a fresh ticker load.
     */
    static PublicAPIClient pub() {
        PublicAPIClient.tickers.clear();
        return StandIn.pub(Exchanges.POLONIEX);
    }

    @Test
    void tickerExampleMode() throws Exception {
        PublicAPIClient.tickers.clear();
        // Only BTC_USDT is asked for, yet the test then reads ETH_BTC from the shared cache, so
        // the example is expected to cache every market's ticker.
        PoloniexTickerExample.main(new String[]{"ticker", "--symbols=BTC_USDT", "--iterations=1"});
        Ticker t = PublicAPIClient.tickers.get("ETH_BTC");
        near(market.find("ETHBTC").last(), t.getLast());
        assertEquals(5, t.getPricePrecision());
        assertEquals(4, t.getAmountPrecision());
        assertTrue(t.getBaseVolume().compareTo(t.getQuoteVolume()) < 0);
    }

    @Test
    void marketDataAndTrading() throws Exception {
        PublicAPIClient p = pub();
        near(market.find("BTCUSDT").last(), p.returnTicker().get("BTC_USDT").getLast());
        // getAvailableMarkets maps each pair to its quote currency, ADA_USDT to USDT.
        assertEquals("USDT", p.getAvailableMarkets().get("ADA_USDT"));
        List<ChartData> candles = p.returnChartData("ETH_USDT", 300L, 0L, 0L, 500, true);
        assertEquals(500, candles.size());
        ChartData last = candles.get(499);
        // The newest candle's date is the current time floored to a 300-second boundary:
        // 1,000,000,123 ms gives 3333 × 300 = 999,900 s.
        assertEquals(System.currentTimeMillis() / 300_000 * 300, last.getDate());
        assertTrue(last.getHigh() >= last.getLow() && last.getHigh() >= last.getOpen() && last.getLow() <= last.getClose());
        OrderBookItemHolder book = p.returnOrderBook("BTC_USDT");
        assertEquals(100, book.getBuys().size());
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);

        TradingAPIClient trade = trading(Exchanges.POLONIEX, "test");
        // 80% of the last price, cut to 2 decimals (2000.123 gives 1600.09), so the GTC buy rests
        // instead of filling.
        BigDecimal price = market.find("ETHUSDT").last().multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.DOWN);
        OrderResult buy = trade.buy("ETH_USDT", price, new BigDecimal("0.5"), false, PTOrderTypeOrTime.GTC);
        List<OpenOrder> open = trade.returnOpenOrders("ETH_USDT").get("ETH_USDT");
        assertEquals(buy.getOrderNumber(), open.get(0).getOrderNumber());
        assertEquals(0, open.get(0).getAmount().compareTo(new BigDecimal("0.5")));
        // USDT on orders must be strictly above price times amount.
        assertTrue(trade.returnCompleteBalances().get("USDT").getOnOrders().compareTo(price.multiply(new BigDecimal("0.5"))) > 0);
        assertEquals(1, trade.cancelOrder("ETH_USDT", buy.getOrderNumber(), GenericOrderType.BID).success);
        // After the cancel, the map must have no ETH_USDT entry at all, not just an empty list.
        assertTrue(trade.returnOpenOrders("ETH_USDT").isEmpty());

        // A MARKET sell still gets a price, but its fill is expected near the market's last price.
        OrderResult sell = trade.sell("ETH_USDT", price, new BigDecimal("0.2"), false, PTOrderTypeOrTime.MARKET);
        TradeHistory filled = trade.getOrder("ETH_USDT", sell.getOrderNumber(), GenericOrderType.ASK).getResultingTrades().get(0);
        assertEquals(0, filled.getAmount().compareTo(new BigDecimal("0.2")));
        near(market.find("ETHUSDT").last(), filled.getRate());
        TradeHistory fill = trade.returnTradeHistory("ETH_USDT").get("ETH_USDT").stream()
                .filter(h -> h.getOrderNumber().equals(sell.getOrderNumber())).findFirst().orElseThrow();
        // The fee recorded for the sell's fill must equal Market.FEE_RATE.
        assertEquals(0, fill.getFee().compareTo(Market.FEE_RATE), "fee paid in USDT is a share of the amount");
    }

    @Test
    void intervalMapping() throws IOException {
        assertEquals("MINUTE_5", PoloniexPublicAPIClient.getSupportedInterval(300L));
        // 180 seconds (three minutes) has no Poloniex interval, so an IOException is expected.
        assertThrows(IOException.class, () -> PoloniexPublicAPIClient.getSupportedInterval(180L));
    }

    @Test
    void errorsSurface() throws Exception {
        // Loads Poloniex tickers after pub() clears the cache, before the trading client is used.
        pub().returnTicker();
        TradingAPIClient poor = trading(Exchanges.POLONIEX, "poor");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> poor.buy("BTC_USDT", new BigDecimal("40000"), BigDecimal.ONE, false, PTOrderTypeOrTime.GTC));
        // Only checks that the error code 21721 appears in the exception message, which is also
        // the failure message.
        assertTrue(e.getMessage().contains("21721"), e.getMessage());
        // Looking up an order id the account does not have must also throw.
        assertThrows(RuntimeException.class, () -> poor.getOrder("BTC_USDT", "424242", GenericOrderType.BID));
    }
}
