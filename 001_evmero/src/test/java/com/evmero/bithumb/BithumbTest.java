/*
 * Checks the Bithumb clients returned by StandIn.pub and StandIn.trading: ticker, markets, order
 * book and hourly candles through the PublicAPIClient facade, then a market buy followed by
 * balance, trade history, order detail and cancel checks. It also covers the refused cases, a
 * limit sell and an oversized buy, and runs the ticker example to make sure it does not throw.
 */
package com.evmero.bithumb;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.LogUtil;
import com.evmero.examples.BithumbTickerExample;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.*;

class BithumbTest {

    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    @Test
    void marketDataThroughFacade() throws Exception {
        PublicAPIClient.tickers.clear();
        // The LogUtil cache entry named refreshTickers is cleared alongside the ticker map, so the
        // ticker request starts from empty shared state.
        LogUtil.clearCache("refreshTickers");
        PublicAPIClient client = pub(Exchanges.BITHUMB);
        Ticker eth = client.returnTicker().get("ETH_KRW");
        assertTrue(eth.getLast().signum() > 0 && eth.getHighestBid().compareTo(eth.getLowestAsk()) < 0);
        assertTrue(eth.getPercentChange().abs().compareTo(BigDecimal.ONE) < 0, "the percent rate is divided by 100");
        assertEquals("KRW", client.getAvailableMarkets().get("ETH_KRW"));
        assertTrue(client.returnOrderBook("ETH_KRW").getSells().get(0).getRate().compareTo(eth.getHighestBid()) > 0);
        // More than 100 candles come back although 100 is passed, so the test does not treat that
        // argument as a cap.
        List<ChartData> candles = client.returnChartData("ETH_KRW", 3600L, null, null, 100, true);
        assertTrue(candles.size() > 100);
        assertEquals(3600, candles.get(1).getDate() - candles.get(0).getDate());
        // A 900-second interval is not accepted for this exchange.
        assertThrows(Exception.class, () -> client.returnChartData("ETH_KRW", 900L, null, null, 100, true));
    }

    @Test
    void marketOrderHistoryAndCancel() throws Exception {
        TradingAPIClient client = trading(Exchanges.BITHUMB, "test");
        BigDecimal before = client.returnCompleteBalances().get("ETH").getAvailable();
        OrderResult buy = client.buy("ETH_KRW", BigDecimal.ONE, new BigDecimal("0.1"), false, PTOrderTypeOrTime.MARKET);
        // Market order numbers are expected to start with the prefix C0101.
        assertTrue(buy.getOrderNumber().startsWith("C0101"));
        assertEquals(0, before.add(new BigDecimal("0.1")).compareTo(client.returnCompleteBalances().get("ETH").getAvailable()));
        TradeHistory trade = client.returnTradeHistory("ETH_KRW").get("ETH_KRW").get(0);
        assertEquals("buy", trade.getType());
        assertEquals(0, new BigDecimal("0.1").compareTo(trade.getAmount()));
        OrderResult detail = client.getOrder("ETH_KRW", buy.getOrderNumber(), GenericOrderType.BID);
        assertEquals(0, detail.getAmountUnfilled().signum());
        // The market order is already filled, so cancelling it reports 0 and leaves no open
        // orders.
        assertEquals(0, client.cancelOrder("ETH_KRW", buy.getOrderNumber(), GenericOrderType.BID).success);
        assertTrue(client.returnOpenOrders("ETH_KRW").isEmpty());
        // A limit sell is refused with NotImplementedException, and a market buy of 100 is refused
        // with PTHandledException.
        assertThrows(NotImplementedException.class, () -> client.sell("ETH_KRW", BigDecimal.ONE, BigDecimal.ONE, false, PTOrderTypeOrTime.GTC));
        assertThrows(PTHandledException.class, () -> client.buy("ETH_KRW", BigDecimal.ONE, new BigDecimal("100"), false, PTOrderTypeOrTime.MARKET));
    }

    @Test
    void example() {
        assertDoesNotThrow(() -> BithumbTickerExample.main(new String[0]));
    }
}
