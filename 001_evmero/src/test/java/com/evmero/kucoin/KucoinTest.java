/*
 * Checks the KuCoin spot and futures clients against the started Market. The tests cover the steps
 * of the ticker example, spot market data and the order cycle including the private socket's
 * trade-history cache, futures positions and orders, interval names, lot rounding and error
 * messages. Expected prices come from market.find(...).last() via near. Market instrument codes
 * (ETHUSDT) differ from KuCoin symbols (ETH-USDT, ETHUSDTM), so each comparison pairs them by
 * hand. State in the shared market carries across tests, so orders are matched by number wherever
 * possible.
 */
package com.evmero.kucoin;

import com.evmero.StandIn;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.oldstyle.kucoin.KucoinApi;
import com.evmero.exchange.oldstyle.kucoin.KucoinPublicAPIClient;
import com.evmero.exchange.oldstyle.kucoin.KucoinTradingAPIClient;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSOrder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import static com.evmero.StandIn.near;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KucoinTest {
    /**
     * The shared Market started once for the class.
     */
    static Market market;

    @BeforeAll
    static void start() throws Exception {
        market = StandIn.start().market;
    }

    /**
     * Empties the static ticker map before each public client, so tickers from another variant are
     * not reused.
     */
    static PublicAPIClient pub(Exchanges e) {
        PublicAPIClient.tickers.clear();
        return StandIn.pub(e);
    }

    /** The steps of examples.KucoinTickerExample: tickers, balances, leverage, a market buy of ADAUSDTM, that order read back. */
    @Test
    void tickerExampleFlow() throws Exception {
        // The client is built directly and its result is ignored; the check reads the static
        // PublicAPIClient.tickers map, which must be filled under the dashed name ADA-USDT.
        new KucoinPublicAPIClient("", "", "", false).returnTicker();
        near(market.find("ADAUSDT").last(), PublicAPIClient.tickers.get("ADA-USDT").getLast());
        // The literal example credentials must select an account known to the market, since its
        // ADA balance is read right after.
        KucoinTradingAPIClient client = new KucoinTradingAPIClient("YOUR_API_KEY", "YOUR_API_SECRET", "YOUR_API_PASSPHRASE", false);
        BigDecimal ada = client.returnCompleteBalances().get("ADA").getAvailable();
        assertTrue(client.updateLeverage("ADAUSDTM", LeverageMarginType.CROSSED, BigDecimal.valueOf(20)));
        OrderResult buy = client.buy("ADAUSDTM", BigDecimal.valueOf(0.10), BigDecimal.ONE, false, PTOrderTypeOrTime.MARKET);
        OrderResult order = client.getOrder("ADAUSDTM", buy.getOrderNumber(), GenericOrderType.BID);
        // The resulting trade carries the same order number as the buy and a rate near the
        // market's ADAUSDT price.
        assertEquals(buy.getOrderNumber(), order.getResultingTrades().get(0).getOrderNumber());
        near(market.find("ADAUSDT").last(), order.getResultingTrades().get(0).getRate());
        assertEquals(0, client.returnCompleteBalances().get("ADA").getAvailable().compareTo(ada.add(BigDecimal.ONE)));
    }

    @Test
    void spotMarketDataAndTrading() throws Exception {
        PublicAPIClient p = pub(Exchanges.KUCOIN);
        Ticker t = p.returnTicker().get("ETH-BTC");
        near(market.find("ETHBTC").last(), t.getLast());
        // ETH-BTC has a price precision of 5 and an amount precision of 4, and getAvailableMarkets
        // maps it to its second currency, BTC.
        assertEquals(5, t.getPricePrecision());
        assertEquals(4, t.getAmountPrecision());
        assertEquals("BTC", p.getAvailableMarkets().get("ETH-BTC"));
        List<ChartData> candles = p.returnChartData("ETH-USDT", 3600L, 0L, 0L, 500, true);
        ChartData last = candles.get(candles.size() - 1);
        // The last candle opens at the current hour in seconds, and the one before it opens 3600 s
        // earlier.
        assertEquals(System.currentTimeMillis() / 3_600_000 * 3600, last.getDate());
        assertEquals(3600, last.getDate() - candles.get(candles.size() - 2).getDate());
        OrderBookItemHolder book = p.returnOrderBook("BTC-USDT");
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);

        TradingAPIClient trade = trading(Exchanges.KUCOIN, "test");
        trade.refreshPrivateConnection();
        Thread.sleep(2000); // the private socket opens and subscribes in the background
        // 80% of the last price, rounded down to cents, keeps the GTC buy resting.
        BigDecimal price = market.find("ETHUSDT").last().multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.DOWN);
        OrderResult buy = trade.buy("ETH-USDT", price, new BigDecimal("0.5"), false, PTOrderTypeOrTime.GTC);
        List<OpenOrder> open = trade.returnOpenOrders("ETH-USDT").get("ETH-USDT");
        assertTrue(open.stream().anyMatch(o -> o.getOrderNumber().equals(buy.getOrderNumber())));
        CompleteBalance usdt = trade.returnCompleteBalances().get("USDT");
        // The amount held on orders must be strictly greater than price times amount, so more than
        // the bare cost is held.
        assertTrue(usdt.getOnOrders().compareTo(price.multiply(new BigDecimal("0.5"))) > 0);
        assertEquals(1, trade.cancelOrder("ETH-USDT", buy.getOrderNumber(), GenericOrderType.BID).success);
        // After the cancel, the open-orders map must have no entries at all.
        assertEquals(0, trade.returnOpenOrders("ETH-USDT").size());

        // A market sell of 0.2; the history must contain a fill with this order number and exactly
        // that amount.
        OrderResult sell = trade.sell("ETH-USDT", price, new BigDecimal("0.2"), false, PTOrderTypeOrTime.MARKET);
        List<TradeHistory> fills = trade.returnTradeHistory("ETH-USDT").get("ETH-USDT");
        assertTrue(fills.stream().anyMatch(h -> h.getOrderNumber().equals(sell.getOrderNumber()) && h.getAmount().compareTo(new BigDecimal("0.2")) == 0));
        // The trading facade is cast down to reach the KucoinApi object that holds the socket-fed
        // cache.
        KucoinApi api = ((KucoinTradingAPIClient) trade.getTradingDataAPIClient()).getKucoinApi();
        // Polls up to 50 times, 100 ms apart, until the socket has delivered the sell; the entry
        // found must have status "match".
        for (int i = 0; i < 50 && api.getTradeHistoryCache().stream().noneMatch(o -> o.getOrderId().equals(sell.getOrderNumber())); i++) Thread.sleep(100);
        assertEquals("match", api.getTradeHistoryCache().stream().filter(o -> o.getOrderId().equals(sell.getOrderNumber())).findFirst().orElseThrow().getStatus());
        // a partial match from the socket reports the order's remainder as unfilled
        api.addWSTradeHistory(GsonHolder.gson().fromJson("{\"symbol\":\"ETH-USDT\",\"orderId\":\"part\",\"side\":\"buy\",\"status\":\"match\","
                + "\"orderTime\":1,\"matchPrice\":\"100\",\"matchSize\":\"0.1\",\"remainSize\":\"0.4\"}", KucoinWSOrder.class));
        // The unfilled amount comes from remainSize (0.4), not from the order size less matchSize.
        assertEquals(0, new BigDecimal("0.4").compareTo(trade.getOrder("ETH-USDT", "part", GenericOrderType.BID).getAmountUnfilled()));
    }

    @Test
    void futuresMarketDataPositionsAndOrders() throws Exception {
        PublicAPIClient p = pub(Exchanges.KUCOINFUTURES);
        Ticker t = p.returnTicker().get("XBTUSDTM");
        // The XBTUSDTM futures ticker is compared with the market's BTCUSDT price, and its amount
        // step must be 0.00001.
        near(market.find("BTCUSDT").last(), t.getLast());
        assertEquals(0, t.getAmountMultiples().compareTo(new BigDecimal("0.00001")));
        // Futures symbols map to USDTM as their second currency.
        assertEquals("USDTM", p.getAvailableMarkets().get("ETHUSDTM"));
        List<ChartData> candles = p.returnChartData("ETHUSDTM", 300L, 0L, 0L, 1000, true);
        assertEquals(1000, candles.size());
        // Exactly 1000 five-minute candles, with index 999 opening at the current 300-second
        // boundary.
        assertEquals(System.currentTimeMillis() / 300_000 * 300, candles.get(999).getDate());
        OrderBookItemHolder book = p.returnOrderBook("XBTUSDTM");
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);

        TradingAPIClient trade = trading(Exchanges.KUCOINFUTURES, "test");
        trade.updateLeverage("ETHUSDTM", LeverageMarginType.CROSSED, BigDecimal.TEN);
        // A price of zero is passed with MARKET; the 300 units requested show up as 0.03 unfilled,
        // which implies 0.0001 per unit.
        OrderResult buy = trade.buy("ETHUSDTM", BigDecimal.ZERO, new BigDecimal("300"), false, PTOrderTypeOrTime.MARKET);
        assertEquals(0, buy.getAmountUnfilled().compareTo(new BigDecimal("0.03")));
        Map<String, CompleteBalance> balances = trade.returnCompleteBalances();
        // The balance entry counts the position as 300 units, while the position and history
        // records report 0.03.
        assertEquals(0, balances.get("ETHUSDTM").getAvailable().compareTo(new BigDecimal("300")));
        assertTrue(balances.containsKey("USDTM"));
        TradeHistory position = trade.refreshLeveragePosition().get("ETHUSDTM").get(0);
        assertEquals(0, position.getLeverage().compareTo(BigDecimal.TEN));
        assertEquals(0, position.getAmount().compareTo(new BigDecimal("0.03")));
        near(market.find("ETHUSDT").last(), position.getRate());
        // "ALL" returns trade history grouped by symbol.
        assertEquals(0, trade.returnTradeHistory("ALL").get("ETHUSDTM").get(0).getAmount().compareTo(new BigDecimal("0.03")));
        OrderResult filled = trade.getOrder("ETHUSDTM", buy.getOrderNumber(), GenericOrderType.BID);
        assertEquals(0, filled.getResultingTrades().get(0).getAmount().compareTo(new BigDecimal("0.03")));

        // 70% of the last price, rounded down to cents, serves as both the resting limit price and
        // the stop trigger.
        BigDecimal low = market.find("ETHUSDT").last().multiply(new BigDecimal("0.7")).setScale(2, RoundingMode.DOWN);
        OrderResult limit = trade.buy("ETHUSDTM", low, new BigDecimal("100"), false, PTOrderTypeOrTime.GTC);
        // A reduce-only stop that sells all 300 units if the trigger is reached.
        OrderResult stop = trade.sell("ETHUSDTM", low, new BigDecimal("300"), true, PTOrderTypeOrTime.STOP_MARKET);
        List<OpenOrder> open = trade.returnOpenOrders("ALL").get("ETHUSDTM");
        // Both orders are listed under ETHUSDTM in the order they were placed, LIMIT then
        // STOP_MARKET.
        assertEquals(List.of("LIMIT", "STOP_MARKET"), open.stream().map(OpenOrder::getExchangeType).toList());
        assertEquals(1, trade.cancelOrder("ETHUSDTM", limit.getOrderNumber(), GenericOrderType.BID).success);
        // The stop is cancelled with ASK, since it is a sell.
        assertEquals(1, trade.cancelOrder("ETHUSDTM", stop.getOrderNumber(), GenericOrderType.ASK).success);
        trade.sell("ETHUSDTM", BigDecimal.ZERO, new BigDecimal("300"), true, PTOrderTypeOrTime.MARKET);
        assertTrue(trade.refreshLeveragePosition().isEmpty());
    }

    @Test
    void intervalMapping() throws IOException {
        // 3600 s has the name "1hour"; names are matched without regard to case ("4HOUR" gives
        // 14400), an unlisted "2day" gives 0, and 120 s throws IOException.
        assertEquals("1hour", KucoinPublicAPIClient.getSupportedInterval(3600L));
        assertEquals(14400, KucoinPublicAPIClient.getIntervalSeconds("4HOUR"));
        assertEquals(0, KucoinPublicAPIClient.getIntervalSeconds("2day"));
        assertThrows(IOException.class, () -> KucoinPublicAPIClient.getSupportedInterval(120L));
    }

    @Test
    void amountRoundsDownToTheLot() throws Exception {
        // The ticker fetch supplies the lot data that the order rounding below uses.
        pub(Exchanges.KUCOIN).returnTicker();
        TradingAPIClient trade = trading(Exchanges.KUCOIN, "test");
        // Ten times the last price keeps the sell resting; 12.7 is rounded down to 12, and both
        // the order reply and the open order must show 12.
        OrderResult r = trade.sell("ADA-USDT", market.find("ADAUSDT").last().multiply(BigDecimal.TEN), new BigDecimal("12.7"), false, PTOrderTypeOrTime.GTC);
        assertEquals(0, r.getAmountUnfilled().compareTo(new BigDecimal("12")));
        assertEquals(0, trade.returnOpenOrders("ADA-USDT").get("ADA-USDT").get(0).getAmount().compareTo(new BigDecimal("12")));
        // The resting order is cancelled so it does not stay in the shared market.
        trade.cancelOrder("ADA-USDT", r.getOrderNumber(), GenericOrderType.ASK);
    }

    @Test
    void errorsReachResultAnalyzer() throws Exception {
        // Called only to empty the static ticker map and build the KUCOIN public client; its
        // return value is not used.
        pub(Exchanges.KUCOIN);
        TradingAPIClient poor = trading(Exchanges.KUCOIN, "poor");
        PTHandledException e = assertThrows(PTHandledException.class,
                () -> poor.buy("BTC-USDT", new BigDecimal("40000"), BigDecimal.ONE, false, PTOrderTypeOrTime.GTC));
        assertTrue(e.getMessage().contains("insufficient"), e.getMessage());
        // Looking up an order id the exchange does not know throws PTHandledException.
        assertThrows(PTHandledException.class, () -> poor.getOrder("BTC-USDT", "424242", GenericOrderType.BID));
        TradingAPIClient futures = trading(Exchanges.KUCOINFUTURES, "poor");
        // On futures, cancelling an unknown order must fail with a message that contains the code
        // 100004.
        assertTrue(assertThrows(PTHandledException.class, () -> futures.cancelOrder("XBTUSDTM", "424242", GenericOrderType.BID)).getMessage().contains("100004"));
    }
}
