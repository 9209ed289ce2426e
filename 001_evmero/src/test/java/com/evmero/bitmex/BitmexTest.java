/*
 * Checks the BitMEX clients against the Market returned by StandIn.start(), where the client pair
 * XBTUSD/XBT corresponds to the model instrument BTCUSD and the XBT balance to the account's free
 * BTC. The first test follows data through the facades: ticker, candles and book, then a resting
 * limit buy with a double cancel, a leverage change and a market buy whose position shows up as a
 * balance. The second test checks interval mapping and that a non-crossing IOC ends up cancelled
 * in the model account.
 */
package com.evmero.bitmex;

import com.evmero.StandIn;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.exchange.oldstyle.bitmex.BitmexPublicAPIClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import static com.evmero.StandIn.near;
import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BitmexTest {
    /**
     * Set once in start() and shared by both tests for prices, instruments and account state.
     */
    static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    @Test
    void marketDataAndTradingThroughFacades() throws Exception {
        PublicAPIClient.tickers.clear();
        PublicAPIClient p = pub(Exchanges.BITMEX);
        BigDecimal last = market.find("BTCUSD").last();
        Ticker t = p.returnTicker().get("XBTUSD/XBT");
        near(last, t.getLast());
        List<ChartData> candles = p.returnChartData("XBTUSD/XBT", 3600L, 0L, 0L, 10, true);
        assertEquals(10, candles.size());
        // The newest candle is stamped at the end of its hour: at 10:20 it carries the epoch
        // seconds of 11:00, the floored hour plus 3600.
        assertEquals(System.currentTimeMillis() / 3_600_000 * 3_600 + 3_600, candles.get(9).getDate());
        assertTrue(p.returnOrderBook("XBTUSD/XBT").getBuys().size() > 0);

        TradingAPIClient trade = trading(Exchanges.BITMEX, "test");
        Map<String, CompleteBalance> balances = trade.returnCompleteBalances();
        assertTrue(balances.get("XBT").getAvailable().compareTo(market.account("test").free("BTC")) == 0);
        // Rounded by the instrument at 80% of last, so the buy rests instead of filling.
        BigDecimal low = market.find("BTCUSD").round(last.doubleValue() * 0.8);
        OrderResult buy = trade.buy("XBTUSD/XBT", low, new BigDecimal("1000"), false, PTOrderTypeOrTime.GTC);
        OpenOrder open = trade.returnOpenOrders("XBTUSD/XBT").get("XBTUSD/XBT").stream().filter(o -> o.getOrderNumber().equals(buy.getOrderNumber())).findFirst().get();
        assertEquals("buy", open.getType());
        assertEquals(1, trade.cancelOrder("XBTUSD/XBT", buy.getOrderNumber(), GenericOrderType.BID).success);
        // A second cancel of the same order reports 0 instead of throwing.
        assertEquals(0, trade.cancelOrder("XBTUSD/XBT", buy.getOrderNumber(), GenericOrderType.BID).success);

        // Isolated margin at leverage 10 is set before the market buy.
        assertTrue(trade.updateLeverage("XBTUSD/XBT", LeverageMarginType.ISOLATED, BigDecimal.TEN));
        OrderResult mkt = trade.buy("XBTUSD/XBT", last, new BigDecimal("500"), false, PTOrderTypeOrTime.MARKET);
        assertEquals(1, trade.getOrder("XBTUSD/XBT", mkt.getOrderNumber(), GenericOrderType.BID).getResultingTrades().size());
        // Refreshes balances so the position opened by the market buy is visible under the XBTUSD
        // key.
        trade.forceBalanceUpdate();
        BigDecimal qty = trade.returnCompleteBalances().get("XBTUSD").getAvailable();
        // The position size may differ from the 500 ordered by up to 10.
        assertTrue(qty.subtract(new BigDecimal("500")).abs().compareTo(BigDecimal.TEN) <= 0, qty.toString());
        assertEquals("buy", trade.returnTradeHistory("XBTUSD/XBT").get("XBTUSD/XBT").get(0).getType());
    }

    @Test
    void intervalsAndIocRule() throws Exception {
        BitmexPublicAPIClient client = new BitmexPublicAPIClient(null, null, false);
        assertEquals("1h", client.getSupportedInterval(3600L));
        // Only mapped intervals are accepted; 14400 seconds throws an IOException.
        assertThrows(IOException.class, () -> client.getSupportedInterval(14400L));
        TradingAPIClient trade = trading(Exchanges.BITMEX, "test");
        // Whole-number price at 80% of last, rounded down, so the IOC cannot cross.
        BigDecimal low = market.find("BTCUSD").last().multiply(new BigDecimal("0.8")).setScale(0, RoundingMode.DOWN);
        OrderResult ioc = trade.buy("XBTUSD/XBT", low, new BigDecimal("100"), false, PTOrderTypeOrTime.IOC);
        // The order is read from the model account, where a non-crossing IOC must end in CANCELED.
        assertEquals(Market.Order.CANCELED, market.account("test").orders.get(ioc.getOrderNumber()).status);
    }
}
