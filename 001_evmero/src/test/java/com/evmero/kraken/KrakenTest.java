/*
 * Exercises the Kraken spot clients through StandIn.pub and StandIn.trading. The tests cover
 * Kraken's own symbol names such as XBT, interval mapping in minutes, the limit and market order
 * cycle, how exchange error texts surface as PTHandledException, and two example programs. reset
 * only empties the static ticker map before each test. The staking report test runs the example
 * twice against one temporary file and checks the stored records for content, spacing and count,
 * and that a cache-only run leaves the file untouched.
 */
package com.evmero.kraken;

import com.evmero.StandIn;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.examples.KrakenStakingReport;
import com.evmero.examples.KrakenTickerExample;
import com.evmero.exchange.newstyle.kraken.KrakenPublicAPIClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.evmero.StandIn.pub;
import static com.evmero.StandIn.trading;
import static org.junit.jupiter.api.Assertions.*;

class KrakenTest {

    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    @BeforeEach
    void reset() {
        PublicAPIClient.tickers.clear();
    }

    @Test
    void marketDataThroughFacadeUsesKrakenNames() throws Exception {
        // Going through the facade keeps Kraken's naming: XBTEUR and ETHXBT are listed, and BTCEUR
        // is not.
        PublicAPIClient client = pub(Exchanges.KRAKENSPOT);
        Map<String, Ticker> tickers = client.returnTicker();
        Ticker btc = tickers.get("XBTEUR");
        assertTrue(tickers.containsKey("ETHXBT") && tickers.containsKey("EURUSD") && !tickers.containsKey("BTCEUR"));
        // getBase yields the pair's second currency (EUR for XBTEUR, XBT for ETHXBT), and
        // getWsName holds the slash-separated form.
        assertEquals("EUR", btc.getBase());
        assertEquals("XBT/EUR", btc.getWsName());
        assertEquals(1, btc.getPricePrecision());
        assertEquals(5, btc.getAmountPrecision());
        assertEquals("XBT", tickers.get("ETHXBT").getBase());
        assertTrue(btc.getHighestBid().compareTo(btc.getLowestAsk()) < 0);
        // base volume is the 24h average price times the 24h volume
        assertTrue(btc.getBaseVolume().compareTo(btc.getQuoteVolume().multiply(btc.getLast()).multiply(new BigDecimal("0.9"))) > 0);
        OrderBookItemHolder book = client.returnOrderBook("XBTEUR");
        assertTrue(book.getBuys().get(0).getRate().compareTo(book.getSells().get(0).getRate()) < 0);
        List<ChartData> candles = client.returnChartData("XBTEUR", 3600L, null, null, 100, true);
        // 720 hourly candles are returned even though 100 were requested.
        assertEquals(720, candles.size());
        for (int i = 1; i < candles.size(); i++) assertEquals(3600, candles.get(i).getDate() - candles.get(i - 1).getDate());
        assertTrue(candles.get(0).getHigh() >= candles.get(0).getLow());
        // later calls subscribe the ohlc channel, whose candles replace the running one
        for (int i = 0; i < 50 && !"ohlc-60".equals(candles.get(candles.size() - 1).getStream()); i++) {
            candles = client.returnChartData("XBTEUR", 3600L, null, null, 100, false);
            Thread.sleep(100);
        }
        assertEquals("ohlc-60", candles.get(candles.size() - 1).getStream());
    }

    @Test
    void intervalMapping() throws Exception {
        // Kraken intervals are named in minutes: 86400 s gives "1440", "5" gives 300 s, an
        // unlisted "7" gives 0, and 43200 s has no name and throws.
        assertEquals("1440", KrakenPublicAPIClient.getSupportedInterval(86400));
        assertEquals(300, KrakenPublicAPIClient.getIntervalSeconds("5"));
        assertEquals(0, KrakenPublicAPIClient.getIntervalSeconds("7"));
        assertThrows(Exception.class, () -> KrakenPublicAPIClient.getSupportedInterval(43200));
    }

    @Test
    void limitOrderOpenCancelAndMarketFill() throws Exception {
        TradingAPIClient client = trading(Exchanges.KRAKENSPOT, "test");
        BigDecimal low = pub(Exchanges.KRAKENSPOT)
                .returnTicker().get("XBTEUR").getLast().multiply(new BigDecimal("0.5")).setScale(1, RoundingMode.DOWN);
        OrderResult order = client.buy("XBTEUR", low, new BigDecimal("0.01"), false, PTOrderTypeOrTime.GTC);
        // Order ids must have the form O, then five characters, a dash, five more, a dash and six
        // more, all digits or capital letters.
        assertTrue(order.getOrderNumber().matches("O[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{6}"));
        assertEquals(0, low.compareTo(client.returnOpenOrders("XBTEUR").get("XBTEUR").get(0).getRate()));
        assertEquals(0, new BigDecimal("0.01").compareTo(client.getOrder("XBTEUR", order.getOrderNumber(), GenericOrderType.BID).getAmountUnfilled()));
        assertEquals(1, client.cancelOrder("XBTEUR", order.getOrderNumber(), GenericOrderType.BID).success);
        // After the cancel, the open-orders map must be empty, with no leftover entry for the
        // pair.
        assertTrue(client.returnOpenOrders("XBTEUR").isEmpty());
        // an order that is already gone counts as cancelled
        assertEquals(1, client.cancelOrder("XBTEUR", order.getOrderNumber(), GenericOrderType.BID).success);
        BigDecimal before = client.returnCompleteBalances().get("XBT").getAvailable();
        OrderResult sell = client.sell("XBTEUR", BigDecimal.ONE, new BigDecimal("0.02"), false, PTOrderTypeOrTime.MARKET);
        OrderResult done = client.getOrder("XBTEUR", sell.getOrderNumber(), GenericOrderType.ASK);
        assertEquals(0, done.getAmountUnfilled().signum());
        assertEquals(0, new BigDecimal("0.02").compareTo(done.getResultingTrades().get(0).getAmount()));
        // The fill is looked up with getTrades filtered to the ASK side, then matched by order
        // number.
        TradeHistory trade = client.getTrades("XBTEUR", GenericOrderType.ASK).stream()
                .filter(t -> t.getOrderNumber().equals(sell.getOrderNumber())).findFirst().orElseThrow();
        assertEquals("sell", trade.getType());
        // The order's resulting trade and the history entry must agree on the total.
        assertEquals(0, done.getResultingTrades().get(0).getTotal().compareTo(trade.getTotal()));
        // Available XBT must fall by exactly 0.02.
        assertEquals(0, before.subtract(new BigDecimal("0.02")).compareTo(client.returnCompleteBalances().get("XBT").getAvailable()));
    }

    @Test
    void exchangeErrorsReachResultAnalyzer() {
        TradingAPIClient client = trading(Exchanges.KRAKENSPOT, "test");
        PTHandledException price = assertThrows(PTHandledException.class,
                () -> client.buy("XBTEUR", new BigDecimal("1000.25"), new BigDecimal("0.01"), false, PTOrderTypeOrTime.GTC));
        assertTrue(price.getMessage().startsWith("EOrder:Invalid price:XBT/EUR"));
        // An unknown pair surfaces as exactly "EQuery:Unknown asset pair".
        PTHandledException pair = assertThrows(PTHandledException.class,
                () -> client.buy("XBTJPY", BigDecimal.ONE, BigDecimal.ONE, false, PTOrderTypeOrTime.GTC));
        assertEquals("EQuery:Unknown asset pair", pair.getMessage());
        // STOP_MARKET is not accepted on this spot client, and any exception passes the check.
        assertThrows(Exception.class, () -> client.sell("XBTEUR", BigDecimal.ONE, BigDecimal.ONE, false, PTOrderTypeOrTime.STOP_MARKET));
    }

    @Test
    void examples() throws Exception {
        // The ticker example runs with key test and must complete without throwing.
        KrakenTickerExample.main(new String[]{"test", "c2VjcmV0"});
        // The temporary file is created and then deleted only to obtain a unique path that does
        // not exist yet, so the report must create the cache itself.
        Path cache = Files.createTempFile("kraken-staking", ".json");
        Files.delete(cache);
        KrakenStakingReport.main(new String[]{"poor", "c2VjcmV0", cache.toString()});
        // The cache is a JSON object of staking records keyed by ledger id.
        JsonObject records = JsonParser.parseString(Files.readString(cache)).getAsJsonObject();
        TreeSet<Long> times = new TreeSet<>();
        for (Map.Entry<String, JsonElement> e : records.entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            assertEquals("staking", r.get("type").getAsString());
            assertEquals("USDT.M", r.get("asset").getAsString());
            assertEquals(e.getKey(), r.get("ledgerId").getAsString());
            // 1 USDT at 5.5% a year, paid weekly
            assertEquals(0, new BigDecimal("0.0010547945").compareTo(r.get("amount").getAsBigDecimal()));
            times.add(r.get("time").getAsBigDecimal().longValue());
        }
        // The first payout must fall within one week after the fixed start second.
        assertTrue(times.first() > 1735689600L && times.first() - 1735689600L < 7 * 86400);
        // The latest payout must be less than a week old.
        assertTrue(System.currentTimeMillis() / 1000 - times.last() < 7 * 86400);
        // The count must equal the number of whole weeks spanned plus one, so a three-week span
        // needs exactly four records, with no gaps.
        assertEquals(times.size(), (times.last() - times.first()) / (7 * 86400) + 1);
        // The TreeSet drops repeated times, so equality with the record count means no two records
        // share a time.
        assertEquals(times.size(), records.size());
        long modified = Files.getLastModifiedTime(cache).toMillis();
        // A cache-only run must not rewrite the file, which the unchanged modification time
        // confirms.
        KrakenStakingReport.main(new String[]{"poor", "c2VjcmV0", "--cache-only", cache.toString()});
        assertEquals(modified, Files.getLastModifiedTime(cache).toMillis());
    }
}
