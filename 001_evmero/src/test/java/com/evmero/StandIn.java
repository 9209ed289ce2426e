/*
 * Test helper that starts one in-process exchange server per JVM from the MARKET JSON. It also
 * builds public and trading clients for a chosen exchange, and offers a relative-tolerance
 * comparison for prices that keep moving.
 */
package com.evmero;

import com.evmero.data.core.ChartDataAction;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import standin.ExchangeServer;
import standin.Market;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in exchanges in this JVM, once, on a market file that it writes; the surefire argLine
 * points the program's host names and trust store at it.
 */
public final class StandIn {
    /**
     * Eleven instruments, each with a starting price, volume, price tick and lot size. There are
     * two accounts: "test", the default, which holds the funds the tests spend, and "poor", with
     * only 1 USDT so the tests can provoke a balance rejection.
     */
    public static final String MARKET = "{\"seed\":7,\"instruments\":["
            + "{\"base\":\"BTC\",\"quote\":\"USDT\",\"price\":50000,\"volume\":1000,\"tick\":\"0.01\",\"lot\":\"0.00001\"},"
            + "{\"base\":\"ETH\",\"quote\":\"USDT\",\"price\":2500,\"volume\":20000,\"tick\":\"0.01\",\"lot\":\"0.0001\"},"
            + "{\"base\":\"ETH\",\"quote\":\"BTC\",\"price\":0.05,\"volume\":9000,\"tick\":\"0.00001\",\"lot\":\"0.0001\"},"
            + "{\"base\":\"SOL\",\"quote\":\"BTC\",\"price\":0.0023,\"volume\":50000,\"tick\":\"0.0000001\",\"lot\":\"0.01\"},{\"base\":\"XCN\",\"quote\":\"USDT\",\"price\":0.0012,\"volume\":90000000,\"tick\":\"0.000001\",\"lot\":\"1\"},"
            + "{\"base\":\"ADA\",\"quote\":\"USDT\",\"price\":0.5,\"volume\":900000,\"tick\":\"0.0001\",\"lot\":\"1\"},"
            + "{\"base\":\"BTC\",\"quote\":\"USD\",\"price\":50000,\"volume\":1000,\"tick\":\"0.5\",\"lot\":\"0.0001\"},"
            + "{\"base\":\"ETH\",\"quote\":\"USD\",\"price\":2500,\"volume\":20000,\"tick\":\"0.01\",\"lot\":\"0.0001\"},"
            + "{\"base\":\"BTC\",\"quote\":\"EUR\",\"price\":46000,\"volume\":800,\"tick\":\"0.1\",\"lot\":\"0.00001\"},"
            + "{\"base\":\"ETH\",\"quote\":\"KRW\",\"price\":3500000,\"volume\":5000,\"tick\":\"1000\",\"lot\":\"0.0001\"},"
            + "{\"base\":\"EUR\",\"quote\":\"USD\",\"price\":1.1,\"volume\":5000000,\"tick\":\"0.00001\",\"lot\":\"1\"}],"
            + "\"accounts\":[{\"key\":\"test\",\"balances\":{\"USDT\":10000,\"BTC\":1,\"ETH\":10,\"ADA\":1000,\"USD\":10000,"
            + "\"EUR\":10000,\"KRW\":10000000}},{\"key\":\"poor\",\"balances\":{\"USDT\":1}}],\"defaultAccount\":\"test\"}";
    private static ExchangeServer server;

    private StandIn() {
    }

    /**
     * The synchronized null check starts the server at most once across test classes. The
     * javax.net.ssl.trustStore property must be set or Path.of throws, and ports 443 and 9443 are
     * used.
     */
    public static synchronized ExchangeServer start() throws Exception {
        if (server == null) {
            Path file = Files.createTempFile("market", ".json");
            Files.writeString(file, MARKET);
            server = new ExchangeServer(Market.load(file)).start(Path.of(System.getProperty("javax.net.ssl.trustStore")), 443, 9443);
        }
        return server;
    }

    public static PublicAPIClient pub(Exchanges e) {
        return new PublicAPIClient(e, "test", "c2VjcmV0", "pass", null, null, new ChartDataAction(), false, false);
    }

    /**
     * The key picks the account in MARKET, for example "test" or "poor"; the secret and passphrase
     * are the same as for pub.
     */
    public static TradingAPIClient trading(Exchanges e, String key) {
        return new TradingAPIClient(e, key, "c2VjcmV0", "pass", null, false, false, true);
    }

    /** Prices walk every second, so client values are compared with the model's within a share (percent). */
    public static void near(BigDecimal expected, BigDecimal actual, String percent) {
        // The tolerance is a percent of expected: expected 50000 with "1" allows 50000 × 1 / 100 =
        // 500, so 49600 passes and 49400 fails.
        assertTrue(expected.subtract(actual).abs().compareTo(expected.multiply(new BigDecimal(percent)).movePointLeft(2)) <= 0, expected + " vs " + actual);
    }

    public static void near(BigDecimal expected, BigDecimal actual) {
        near(expected, actual, "1");
    }
}
