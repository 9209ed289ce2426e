/*
 * Command-line tool with three modes picked by the first argument. "ticker" polls the public REST
 * ticker and logs the chosen pairs, plus a count of entries whose volume is zero or absent.
 * "account" reads credentials from the environment and logs balances that are not zero and
 * open-order counts. "orders-test" sends signed GET requests to /orders through three differently
 * built HTTP clients and tallies successes and failures for each client. Options after the mode
 * are read by the parse helpers, which scan from index 1 and take the first matching prefix.
 */
package com.evmero.examples;

import com.google.gson.JsonArray;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.oldstyle.poloniex.PoloniexPublicAPIClient;
import com.evmero.exchange.oldstyle.poloniex.PoloniexSignatureHelper;
import com.evmero.exchange.oldstyle.poloniex.PoloniexTradingAPIClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public class PoloniexTickerExample {

    /**
     * Pause between ticker polls; it is skipped after the last poll.
     */
    private static final long LOG_INTERVAL_MS = 5000L;
    private static final int DEFAULT_ITERATIONS = 5;
    private static final String TRADING_URL = "https://api.poloniex.com";
    private static final String ORDERS_PATH = "/orders";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            log.info("No argument provided. Usage: ticker [--symbols=BTC_USDT,ETH_USDT] [--iterations=5] | account [--symbol=ALL] | orders-test [--symbol=ALL] [--protocol=both|http2|http2-close|http1] [--iterations=20] [--delay-ms=2000]");
            System.exit(0);
        }

        // Static flag, set once before any mode constructs a client.
        PublicAPIClient.testing = true;

        if (args[0].equalsIgnoreCase("ticker")) {
            runTickerMonitor(new PoloniexPublicAPIClient(), parseTickerSymbols(args), parseIterations(args));
        } else if (args[0].equalsIgnoreCase("account")) {
            runAccountInspector(args);
        } else if (args[0].equalsIgnoreCase("orders-test")) {
            runOrdersProtocolTest(args);
        } else {
            log.info("Unknown mode {}, expected one of: ticker, account, orders-test", args[0]);
        }
    }

    private static void runTickerMonitor(PoloniexPublicAPIClient publicAPIClient, List<String> pairs, int iterations) throws Exception {
        // An iterations value of 0 loops forever, and a negative value runs no polls at all. With
        // iterations=3 it polls at i=0, 1 and 2 and sleeps twice.
        for (int i = 0; iterations == 0 || i < iterations; i++) {
            Map<String, Ticker> tickers = publicAPIClient.returnTicker();
            logTickerSnapshot("REST ticker", tickers, pairs);
            logTickerVolumeSummary("REST ticker", tickers);

            // Skips the sleep after the final poll so the method returns at once.
            if (iterations == 0 || i + 1 < iterations) {
                Thread.sleep(LOG_INTERVAL_MS);
            }
        }
    }

    /**
     * Returns without any API call unless both environment variables are non-blank.
     */
    private static void runAccountInspector(String[] args) throws Exception {
        String apiKey = System.getenv("POLONIEX_API_KEY");
        String secretKey = System.getenv("POLONIEX_SECRET_KEY");
        if (StringUtils.isBlank(apiKey) || StringUtils.isBlank(secretKey)) {
            log.info("Set POLONIEX_API_KEY and POLONIEX_SECRET_KEY to run account mode.");
            return;
        }

        String symbol = parseSymbol(args);

        PoloniexTradingAPIClient tradingAPIClient = new PoloniexTradingAPIClient(apiKey, secretKey);
        Map<String, CompleteBalance> balances = tradingAPIClient.returnCompleteBalances();
        // Keeps entries with a positive available or on-order amount, treating null amounts as
        // zero and dropping null entries; for example available=0 and onOrders=0.5 is kept.
        List<CompleteBalance> nonZeroBalances = balances.values().stream()
                .filter(balance -> balance != null
                        && (safeValue(balance.getAvailable()).compareTo(BigDecimal.ZERO) > 0
                        || safeValue(balance.getOnOrders()).compareTo(BigDecimal.ZERO) > 0))
                .collect(Collectors.toList());
        // The sample shows at most 10 balances, while total and nonZero count all of them.
        log.info("Balances: total={} nonZero={} sample={}", balances.size(),
                nonZeroBalances.size(),
                nonZeroBalances.stream()
                        .limit(10)
                        .map(balance -> balance.getCurrencyPair() + "=" + balance.getAvailable() + "/hold=" + balance.getOnOrders())
                        .collect(Collectors.joining(", ")));

        // The symbol goes through unchanged, so the default "ALL" or an empty value from
        // "--symbol=" is passed as is.
        Map<String, List<OpenOrder>> openOrders = tradingAPIClient.returnOpenOrders(symbol);
        // Sums the order lists of all markets; markets counts only the map's keys.
        int orderCount = openOrders.values().stream().mapToInt(List::size).sum();
        log.info("Open orders: symbol={} markets={} orders={}", symbol, openOrders.size(), orderCount);
    }

    private static void runOrdersProtocolTest(String[] args) throws Exception {
        String apiKey = System.getenv("POLONIEX_API_KEY");
        String secretKey = System.getenv("POLONIEX_SECRET_KEY");
        if (StringUtils.isBlank(apiKey) || StringUtils.isBlank(secretKey)) {
            log.info("Set POLONIEX_API_KEY and POLONIEX_SECRET_KEY to run orders-test mode.");
            return;
        }

        String symbol = parseSymbol(args);
        // Lower-cased so "HTTP2" matches. An unknown value runs no probe in any iteration but
        // still sleeps between iterations.
        String protocol = parseOption(args, "--protocol=", "both").toLowerCase();
        int iterations = parseIterations(args, 20);
        // A blank "--delay-ms=" falls back to 2000, and a value that is not a number throws
        // NumberFormatException out of main.
        long delayMs = parseLongOption(args, "--delay-ms=", 2000L);

        // Prefers HTTP/2 with fallback to HTTP/1.1 and keeps the default pool, and its requests
        // are built with closeConnection=false.
        OrderProtocolProbe http2Probe = new OrderProtocolProbe("http2", new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .build(), false);

        // Client settings match the http2 probe, and the only difference is closeConnection=true
        // passed to the request builder.
        OrderProtocolProbe http2CloseProbe = new OrderProtocolProbe("http2-close", new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .build(), true);

        // Empty connection pool so every HTTP/1.1 request opens a fresh connection
        OrderProtocolProbe http1Probe = new OrderProtocolProbe("http1", new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                .retryOnConnectionFailure(true)
                .build(), true);

        log.info("Starting Poloniex /orders protocol test: symbol={} protocol={} iterations={} delayMs={}", symbol, protocol, iterations, delayMs);

        // Iterations are numbered from 1 for the logs. With "both", each iteration runs http2,
        // http2-close, then http1 in that order.
        for (int i = 1; i <= iterations; i++) {
            if (protocol.equals("both") || protocol.equals("http2")) {
                probeOrders(apiKey, secretKey, symbol, i, http2Probe);
            }
            if (protocol.equals("both") || protocol.equals("http2-close")) {
                probeOrders(apiKey, secretKey, symbol, i, http2CloseProbe);
            }
            if (protocol.equals("both") || protocol.equals("http1")) {
                probeOrders(apiKey, secretKey, symbol, i, http1Probe);
            }
            if (i < iterations) {
                // The delay falls only between iterations, not after the last one.
                Thread.sleep(delayMs);
            }
        }

        // All three summaries are logged even when one protocol was chosen, so the probes that
        // never ran show zero counts.
        log.info("Poloniex /orders protocol test summary: {} | {} | {}", http2Probe.summary(), http2CloseProbe.summary(), http1Probe.summary());
    }

    /**
     * Times the whole attempt, signing included. Any exception from a non-2xx status, I/O or
     * parsing is counted as a failure and logged, never rethrown.
     */
    private static void probeOrders(String apiKey, String secretKey, String symbol, int iteration, OrderProtocolProbe probe) {
        long start = System.nanoTime();
        try {
            Map<String, Object> params = new HashMap<>();
            // A blank symbol or "ALL" leaves the parameter out, so all markets are requested.
            if (StringUtils.isNotBlank(symbol) && !symbol.equalsIgnoreCase("ALL")) {
                params.put("symbol", symbol);
            }

            Request request = PoloniexSignatureHelper.generateGetRequest(apiKey, secretKey, TRADING_URL, ORDERS_PATH, params, probe.closeConnection);

            try (Response response = probe.client.newCall(request).execute()) {
                // The body is read before the status check so the error message can include part
                // of it.
                String body = Objects.nonNull(response.body()) ? response.body().string() : null;
                long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

                // Throws into the catch below so a non-2xx reply is counted as a failure with its
                // status and a body snippet.
                if (response.code() < 200 || response.code() >= 300) {
                    throw new RuntimeException("HTTP " + response.code() + " " + safeSnippet(body));
                }

                // A body that is not a JSON array makes fromJson throw. A null body yields null
                // and size() throws, so either case counts as a failure.
                JsonArray orders = GsonHolder.gson().fromJson(body, JsonArray.class);
                // Success is counted only after the body parsed, so a 2xx with bad JSON counts as
                // a failure.
                probe.successes++;
                log.info("orders-test {} iteration={} protocol={} status={} ms={} orders={}",
                        probe.name, iteration, response.protocol(), response.code(), elapsedMs, orders.size());
            }
        } catch (Exception e) {
            probe.failures++;
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            log.warn("orders-test {} iteration={} failed ms={} error={}", probe.name, iteration, elapsedMs, readableMessage(e));
        }
    }

    /**
     * Builds one log line per poll. A pair absent from the map prints "=missing", and " | " goes
     * only between entries, e.g. "REST ticker -> BTC_USDT=... | ETH_USDT=missing".
     */
    private static void logTickerSnapshot(String source, Map<String, Ticker> tickers, List<String> pairs) {
        StringBuilder message = new StringBuilder(source).append(" -> ");
        for (int i = 0; i < pairs.size(); i++) {
            String pair = pairs.get(i);
            Ticker ticker = tickers.get(pair);
            if (ticker == null) {
                message.append(pair).append("=missing");
            } else {
                message.append(pair)
                        .append("=").append(ticker.getLast())
                        .append(" ask=").append(ticker.getLowestAsk())
                        .append(" bid=").append(ticker.getHighestBid())
                        .append(" change=").append(formatPercent(ticker.getPercentChange()))
                        .append(" baseVol=").append(formatDecimal(ticker.getBaseVolume()))
                        .append(" quoteVol=").append(formatDecimal(ticker.getQuoteVolume()));
            }
            if (i < pairs.size() - 1) {
                message.append(" | ");
            }
        }
        log.info(message.toString());
    }

    /**
     * Each count includes tickers whose volume is null, zero or negative. The sample lists up to
     * 10 keys that fail either check and prints "none" when there are none.
     */
    private static void logTickerVolumeSummary(String source, Map<String, Ticker> tickers) {
        long missingBaseVolume = tickers.values().stream()
                .filter(ticker -> safeValue(ticker.getBaseVolume()).compareTo(BigDecimal.ZERO) <= 0)
                .count();
        long missingQuoteVolume = tickers.values().stream()
                .filter(ticker -> safeValue(ticker.getQuoteVolume()).compareTo(BigDecimal.ZERO) <= 0)
                .count();
        String sample = tickers.entrySet().stream()
                .filter(entry -> safeValue(entry.getValue().getBaseVolume()).compareTo(BigDecimal.ZERO) <= 0
                        || safeValue(entry.getValue().getQuoteVolume()).compareTo(BigDecimal.ZERO) <= 0)
                .limit(10)
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));

        log.info("{} volume summary: total={} missingBase={} missingQuote={} sampleMissing={}",
                source,
                tickers.size(),
                missingBaseVolume,
                missingQuoteVolume,
                StringUtils.defaultIfBlank(sample, "none"));
    }

    /**
     * The first "--symbols=" wins. "--symbols= eth_usdt,,ETH_USDT,btc_usdt" yields [ETH_USDT,
     * BTC_USDT], and "--symbols=" with nothing after it yields an empty list rather than the
     * default.
     */
    private static List<String> parseTickerSymbols(String[] args) {
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--symbols=")) {
                // De-duplicates while keeping the given order
                return Arrays.stream(arg.substring("--symbols=".length()).split(","))
                        .map(StringUtils::trimToEmpty)
                        .map(StringUtils::upperCase)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.collectingAndThen(Collectors.toCollection(LinkedHashSet::new), ArrayList::new));
            }
        }
        // The default list comes from Arrays.asList and has a fixed size.
        return Arrays.asList("BTC_USDT", "ETH_USDT");
    }

    private static int parseIterations(String[] args) {
        return parseIterations(args, DEFAULT_ITERATIONS);
    }

    /**
     * First match wins. A value that is not a number throws NumberFormatException out of main.
     */
    private static int parseIterations(String[] args, int defaultIterations) {
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--iterations=")) {
                return Integer.parseInt(arg.substring("--iterations=".length()));
            }
        }
        return defaultIterations;
    }

    /**
     * The value is trimmed and upper-cased. "--symbol=" with nothing after it gives an empty
     * string, not "ALL".
     */
    private static String parseSymbol(String[] args) {
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--symbol=")) {
                return StringUtils.upperCase(StringUtils.trimToEmpty(arg.substring("--symbol=".length())));
            }
        }
        return "ALL";
    }

    /**
     * Matches by prefix from index 1 so the mode word is never read as an option. When absent it
     * returns defaultValue, which may be null.
     */
    private static String parseOption(String[] args, String optionName, String defaultValue) {
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith(optionName)) {
                return StringUtils.trimToEmpty(arg.substring(optionName.length()));
            }
        }
        return defaultValue;
    }

    /**
     * Passes null as the default so an absent or blank option both fall back to defaultValue.
     */
    private static long parseLongOption(String[] args, String optionName, long defaultValue) {
        String value = parseOption(args, optionName, null);
        return StringUtils.isBlank(value) ? defaultValue : Long.parseLong(value);
    }

    /**
     * Turns a fraction into a percentage: 0.0125 becomes "1.25%". toPlainString keeps stripped
     * values such as 1E+2 printed as "100".
     */
    private static String formatPercent(BigDecimal value) {
        return safeValue(value).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString() + "%";
    }

    private static String formatDecimal(BigDecimal value) {
        return safeValue(value).stripTrailingZeros().toPlainString();
    }

    private static BigDecimal safeValue(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Walks to the deepest cause. A RuntimeException wrapping a timeout with message "timeout"
     * returns "timeout", and a blank message falls back to the class's simple name.
     */
    private static String readableMessage(Throwable throwable) {
        // Uses the root cause's message
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage();
        return StringUtils.defaultIfBlank(message, current.getClass().getSimpleName());
    }

    /**
     * Keeps at most the first 120 characters and collapses each run of whitespace to one space,
     * and null gives "".
     */
    private static String safeSnippet(String value) {
        if (value == null) {
            return "";
        }
        return value.substring(0, Math.min(120, value.length())).replaceAll("\\s+", " ");
    }

    /**
     * Pairs one client and its request flag with counters that probeOrders increments; the
     * counters have no synchronization and are touched only from the calling thread.
     */
    private static class OrderProtocolProbe {
        private final String name;
        private final OkHttpClient client;
        private final boolean closeConnection;
        private int successes;
        private int failures;

        private OrderProtocolProbe(String name, OkHttpClient client, boolean closeConnection) {
            this.name = name;
            this.client = client;
            this.closeConnection = closeConnection;
        }

        private String summary() {
            return name + " success=" + successes + " failure=" + failures;
        }
    }
}
