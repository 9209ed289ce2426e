/*
 * Runs Binance checks from the command line, chosen by the first argument: a ticker monitor for
 * spot or futures, a spot trade-history dump, and a futures account inspector that can place a
 * small live trade. The ticker modes subscribe each symbol, then poll and log the client's ticker
 * map forever. The account modes parse shared options into AccountInspectionOptions, read
 * credentials, query balances and trade history, and log the results. The futures inspector ends
 * in maybeRunRoundTripTrade, which runs only after a chain of guards passes. It sizes a market buy
 * from exchange filters, confirms the fill by polling, then sells back the filled amount.
 */
package com.evmero.examples;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.binancecore.BinanceConfig;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.ExchangeInfoFilter;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.exchange.oldstyle.binance.BinancePublicAPIClient;
import com.evmero.exchange.oldstyle.binance.BinanceTradingAPIClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

/**
 * Standalone Binance sanity checks.
 *
 * Usage:
 * - spot
 * - futures
 * - spot-account [--symbol=BTCUSDT] [--limit=1000]
 * - futures-account [--symbol=BTCUSDT] [--dapi=false] [--testnet=false] [--trade-usdt=6] [--confirm-live-trade=true]
 */
@Log4j2
public class BinanceTickerExample {


    /**
     * Pause between ticker polls in runTickerMonitor, so each snapshot and summary is logged about
     * every five seconds.
     */
    private static final long LOG_INTERVAL_MS = 5000;

    /**
     * Dispatches on args[0] with a case-insensitive match; any later arguments are read by the
     * mode's own parser. An unknown mode is logged and main returns without building a client.
     */
    public static void main(String[] args) throws Exception {
        // With no arguments the usage text is logged and the JVM exits with status 0, so the rest
        // of main never runs.
        if (args.length == 0) {
            log.info("No argument provided. Usage: spot | futures [--symbols=BTCUSDT,ETHUSDT] | spot-account [--symbol=BTCUSDT] [--limit=1000] | futures-account [--symbol=BTCUSDT] [--dapi=false] [--testnet=false] [--trade-usdt=6] [--confirm-live-trade=true]");
            System.exit(0);
        }

        // Set on the shared PublicAPIClient class before any client below is built.
        PublicAPIClient.testing = true;
        log.info("Start with {}", args[0]);

        if (args[0].equalsIgnoreCase("spot")) {
            // The spot and futures monitors differ only in the credential strings and the fifth
            // constructor flag.
            BinancePublicAPIClient binancePublicAPIClient =
                    new BinancePublicAPIClient("bla", "bla", false, false, false, false);

            runTickerMonitor(binancePublicAPIClient, parseTickerSymbols(args));
        } else if (args[0].equalsIgnoreCase("futures")) {
            BinancePublicAPIClient binancePublicAPIClient =
                    new BinancePublicAPIClient("YOUR_API_KEY",
                            "YOUR_API_SECRET",
                            false, false, true, false);

            runTickerMonitor(binancePublicAPIClient, parseTickerSymbols(args));
        } else if (args[0].equalsIgnoreCase("spot-account")) {
            runSpotAccountInspector(args);
        } else if (args[0].equalsIgnoreCase("futures-account")) {
            runFuturesAccountInspector(args);
        } else {
            log.info("Unknown mode {}, expected one of: spot, futures, spot-account, futures-account", args[0]);
        }
    }

    /**
     * Never returns normally: the loop has no exit, so only an exception from the client or an
     * interrupt during sleep ends it.
     */
    private static void runTickerMonitor(BinancePublicAPIClient publicApiClient, List<String> pairs) throws Exception {

        // Every pair is subscribed before the first read, so the later reads of the map can
        // include these symbols.
        for (String pair : pairs) {
            publicApiClient.subscribe(pair, "ticker");
        }

        // The first read is labeled as the REST seed and every read inside the loop as the cache;
        // the same returnTicker call backs both, and only the label differs.
        Map<String, Ticker> tickers = publicApiClient.returnTicker();
        logTickerSnapshot("REST seed", tickers, pairs);
        logTickerVolumeSummary("REST seed", tickers);


        while (true) {
            tickers = publicApiClient.returnTicker();
            logTickerSnapshot("WebSocket cache", tickers, pairs);
            logTickerVolumeSummary("WebSocket cache", tickers);
            Thread.sleep(LOG_INTERVAL_MS);
        }
    }

    /**
     * Builds one log line holding every requested pair in the given order, whatever order the map
     * itself has.
     */
    private static void logTickerSnapshot(String source, Map<String, Ticker> tickers, List<String> pairs) {
        StringBuilder message = new StringBuilder(source).append(" -> ");
        for (int i = 0; i < pairs.size(); i++) {
            String pair = pairs.get(i);
            Ticker ticker = tickers.get(pair);
            // A requested pair absent from the map is shown as "=missing" rather than skipped, so
            // gaps are visible.
            if (ticker == null) {
                message.append(pair).append("=missing");
            } else {
                message.append(pair)
                        .append("=")
                        .append(ticker.getLast())
                        .append(" ask=")
                        .append(ticker.getLowestAsk())
                        .append(" bid=")
                        .append(ticker.getHighestBid())
                        .append(" change=")
                        .append(formatPercent(ticker.getPercentChange()))
                        .append(" baseVol=")
                        .append(formatDecimal(ticker.getBaseVolume()))
                        .append(" quoteVol=")
                        .append(formatDecimal(ticker.getQuoteVolume()))
                        .append(" volumeState=")
                        .append(volumeState(ticker))
                        .append(" mark=")
                        .append(ticker.getMarkPrice())
                        .append(" funding=")
                        .append(formatPercent(ticker.getFundingRate()));
            }
            // Adds the separator only between entries, so the line has no trailing " | ".
            if (i < pairs.size() - 1) {
                message.append(" | ");
            }
        }
        log.info(message.toString());
    }

    /**
     * Counts across every ticker in the map, not just the requested pairs; null volumes count as
     * missing because safeValue turns them into zero.
     */
    private static void logTickerVolumeSummary(String source, Map<String, Ticker> tickers) {
        long missingBaseVolume = tickers.values().stream()
                .filter(ticker -> safeValue(ticker.getBaseVolume()).compareTo(BigDecimal.ZERO) <= 0)
                .count();
        long missingQuoteVolume = tickers.values().stream()
                .filter(ticker -> safeValue(ticker.getQuoteVolume()).compareTo(BigDecimal.ZERO) <= 0)
                .count();
        // Keeps at most ten keys in the map's own iteration order, for tickers lacking either base
        // or quote volume.
        String sample = tickers.entrySet().stream()
                .filter(entry -> safeValue(entry.getValue().getBaseVolume()).compareTo(BigDecimal.ZERO) <= 0
                        || safeValue(entry.getValue().getQuoteVolume()).compareTo(BigDecimal.ZERO) <= 0)
                .limit(10)
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));

        // An empty sample is logged as "none" instead of a blank field.
        log.info("{} volume summary: total={} missingBase={} missingQuote={} sampleMissing={}",
                source,
                tickers.size(),
                missingBaseVolume,
                missingQuoteVolume,
                StringUtils.defaultIfBlank(sample, "none"));
    }

    /**
     * The first argument after the mode that starts with --symbols= or --symbol= and has a
     * non-blank value wins; later ones are ignored.
     */
    private static List<String> parseTickerSymbols(String[] args) {
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            String value = null;
            if (arg.startsWith("--symbols=")) {
                value = arg.substring("--symbols=".length());
            } else if (arg.startsWith("--symbol=")) {
                value = arg.substring("--symbol=".length());
            }

            if (StringUtils.isNotBlank(value)) {
                // Splits on commas, trims, upper-cases and drops blank parts, and the
                // LinkedHashSet removes duplicates while keeping first-seen order. For example,
                // "btcusdt, ethusdt,BTCUSDT" gives [BTCUSDT, ETHUSDT].
                return Arrays.stream(value.split(","))
                        .map(StringUtils::trimToEmpty)
                        .map(StringUtils::upperCase)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.collectingAndThen(Collectors.toCollection(LinkedHashSet::new), ArrayList::new));
            }
        }

        // The default when no symbol argument is given; Arrays.asList returns a fixed-size list.
        return Arrays.asList("BTCUSDT", "ETHUSDT");
    }

    /**
     * Classifies a ticker by which volumes are strictly positive; a null or zero volume counts as
     * absent.
     */
    private static String volumeState(Ticker ticker) {
        boolean hasBaseVolume = safeValue(ticker.getBaseVolume()).compareTo(BigDecimal.ZERO) > 0;
        boolean hasQuoteVolume = safeValue(ticker.getQuoteVolume()).compareTo(BigDecimal.ZERO) > 0;

        if (hasBaseVolume && hasQuoteVolume) {
            return "populated";
        }
        if (hasBaseVolume) {
            return "missingQuote";
        }
        if (hasQuoteVolume) {
            return "missingBase";
        }
        return "missingBoth";
    }

    /**
     * Prints null as "0" and avoids scientific notation through toPlainString.
     */
    private static String formatDecimal(BigDecimal value) {
        return safeValue(value).toPlainString();
    }

    /**
     * Treats the value as a fraction: 0.0125 becomes "1.2500%", because multiplying by the scale-0
     * value 100 keeps the scale of 4. Null is printed as the text "null".
     */
    private static String formatPercent(BigDecimal value) {
        if (value == null) {
            return "null";
        }

        return value.multiply(BigDecimal.valueOf(100)).toPlainString() + "%";
    }

    /**
     * The spot inspector reads only --symbol and --limit from the shared options; it logs the
     * trade history of a single symbol.
     */
    private static void runSpotAccountInspector(String[] args) throws Exception {
        AccountInspectionOptions options = parseOptions(args);
        BinanceConfig config = new BinanceConfig();
        // Each credential comes from the config variable first, then from the named JVM system
        // property.
        String apiKey = readCredential(config, "BINANCE_API_KEY", "binance.api");
        String apiSecret = readCredential(config, "BINANCE_SECRET_KEY", "binance.secret");

        if (StringUtils.isAnyBlank(apiKey, apiSecret)) {
            log.info("Missing Binance credentials. Set BINANCE_API_KEY / BINANCE_SECRET_KEY or pass matching JVM properties.");
            return;
        }

        // The spot client below is built with all flags false, so a --testnet option only triggers
        // this warning.
        if (options.testNet) {
            log.warn("Spot account inspector uses the regular Binance spot API client; --testnet is ignored.");
        }

        // A blank or missing filter falls back to BTCUSDT, and the result is upper-cased because
        // the returned history map is looked up by this exact key.
        String symbol = StringUtils.defaultIfBlank(options.symbolFilter, "BTCUSDT").toUpperCase();
        BinanceTradingAPIClient tradingAPIClient =
                new BinanceTradingAPIClient(apiKey, apiSecret, false, false, false, false);

        log.info("Inspecting spot trade history for {} limit={}", symbol, options.tradeHistoryLimit);
        Map<String, List<TradeHistory>> tradeHistory = tradingAPIClient.returnTradeHistory(symbol, options.tradeHistoryLimit);
        logTradeHistory("Spot trade history", symbol, tradeHistory.get(symbol));
    }

    /**
     * Lists the futures wallet and position balances, inspects each matching position, then hands
     * off to the optional live round trip.
     */
    private static void runFuturesAccountInspector(String[] args) throws Exception {
        AccountInspectionOptions options = parseOptions(args);
        BinanceConfig config = new BinanceConfig();
        // The config variable name depends on --testnet, but the JVM property fallback is the same
        // for live and testnet.
        String apiKey = readCredential(config, options.testNet ? "BINANCE_TESTNET_API_KEY" : "BINANCE_API_KEY", "binance.api");
        String apiSecret = readCredential(config, options.testNet ? "BINANCE_TESTNET_SECRET_KEY" : "BINANCE_SECRET_KEY", "binance.secret");

        if (StringUtils.isAnyBlank(apiKey, apiSecret)) {
            log.info("Missing Binance credentials. Set {} / {} or pass matching JVM properties.",
                    options.testNet ? "BINANCE_TESTNET_API_KEY" : "BINANCE_API_KEY",
                    options.testNet ? "BINANCE_TESTNET_SECRET_KEY" : "BINANCE_SECRET_KEY");
            return;
        }

        BinanceTradingAPIClient tradingAPIClient =
                new BinanceTradingAPIClient(apiKey, apiSecret, options.testNet, false, true, options.dapi);

        // The full balance map is kept so that maybeRunRoundTripTrade can read the current
        // position size for the chosen symbol.
        Map<String, CompleteBalance> balances = tradingAPIClient.returnCompleteBalances();
        List<CompleteBalance> nonZeroBalances = extractNonZeroBalances(balances.values());
        // Balances with a positive maxNotional are treated as positions and the rest as wallet
        // assets, so the two lists never overlap.
        List<CompleteBalance> walletBalances = nonZeroBalances.stream()
                .filter(balance -> !isLikelyPosition(balance))
                .collect(Collectors.toList());
        List<String> availablePositions = nonZeroBalances.stream()
                .filter(BinanceTickerExample::isLikelyPosition)
                .map(CompleteBalance::getCurrencyPair)
                .sorted()
                .collect(Collectors.toList());

        List<String> symbols = findMatchingFuturesSymbols(nonZeroBalances, options.symbolFilter);
        // Fallback applies only when the filter matched nothing, contains a '?' and exactly one
        // position exists. That single symbol is then used in place of the filter.
        if (symbols.isEmpty() && isUnreadableSymbolFilter(options.symbolFilter) && availablePositions.size() == 1) {
            symbols = new ArrayList<>(availablePositions);
            log.warn("Symbol filter '{}' appears to have been mangled by the launcher encoding. "
                            + "Falling back to the only open futures position: {}",
                    options.symbolFilter,
                    availablePositions.get(0));
        }

        log.info("Futures wallet balances:");
        logBalances(walletBalances);

        if (symbols.isEmpty()) {
            log.info("No futures positions matched filter '{}'. "
                            + "API symbols are ASCII, so if Binance shows a Chinese display name you still need the raw contract symbol. "
                            + "Available positions: {}",
                    StringUtils.defaultIfBlank(options.symbolFilter, "<none>"),
                    String.join(", ", availablePositions));
            return;
        }

        // Each symbol is inspected in its own try block, so a failure is logged and the loop goes
        // on to the next symbol.
        for (String symbol : symbols) {
            log.info("Inspecting {}", symbol);
            try {
                Map<String, List<TradeHistory>> positionSnapshot = tradingAPIClient.returnTradeHistory(symbol);
                logTradeHistory("Position snapshot", symbol, positionSnapshot.get(symbol));

                List<TradeHistory> fills = tradingAPIClient.getTrades(symbol, GenericOrderType.BID);
                logTradeHistory("Recent fills", symbol, fills);
            } catch (Exception e) {
                log.error("Failed to inspect {}: {}", symbol, e.getMessage());
            }
        }

        // Runs after inspection whether or not any trade is wanted; the first guard in that method
        // returns at once when --trade-usdt was not set.
        maybeRunRoundTripTrade(tradingAPIClient, apiKey, apiSecret, balances, symbols, options);
    }

    /**
     * Skips args[0] (the mode). Bare --dapi and --testnet match case-insensitively, but the
     * prefixed forms are case-sensitive. Boolean.parseBoolean turns anything other than "true" (in
     * any case) into false. A non-numeric --trade-usdt or --limit throws NumberFormatException.
     */
    static AccountInspectionOptions parseOptions(String[] args) {
        AccountInspectionOptions options = new AccountInspectionOptions();

        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("--dapi")) {
                options.dapi = true;
            } else if (arg.startsWith("--dapi=")) {
                options.dapi = Boolean.parseBoolean(arg.substring("--dapi=".length()).trim());
            } else if (arg.equalsIgnoreCase("--testnet")) {
                options.testNet = true;
            } else if (arg.startsWith("--testnet=")) {
                options.testNet = Boolean.parseBoolean(arg.substring("--testnet=".length()).trim());
            } else if (arg.startsWith("--symbol=")) {
                options.symbolFilter = arg.substring("--symbol=".length()).trim();
            } else if (arg.startsWith("--trade-usdt=")) {
                options.tradeUsdt = new BigDecimal(arg.substring("--trade-usdt=".length()).trim());
            } else if (arg.startsWith("--confirm-live-trade=")) {
                options.confirmLiveTrade = Boolean.parseBoolean(arg.substring("--confirm-live-trade=".length()).trim());
            } else if (arg.startsWith("--limit=")) {
                options.tradeHistoryLimit = Integer.parseInt(arg.substring("--limit=".length()).trim());
            } else if (StringUtils.isBlank(options.symbolFilter)) {
                options.symbolFilter = arg.trim();
            }
        }

        return options;
    }

    /**
     * Places real orders only when every guard passes, in this order: positive amount,
     * confirmation flag, not DAPI, exactly one symbol, not net short, exchange info found, USDT
     * quote, usable price, and nonzero quantity.
     */
    private static void maybeRunRoundTripTrade(BinanceTradingAPIClient tradingAPIClient,
                                               String apiKey,
                                               String apiSecret,
                                               Map<String, CompleteBalance> balances,
                                               List<String> symbols,
                                               AccountInspectionOptions options) throws Exception {
        if (options.tradeUsdt.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        if (!options.confirmLiveTrade) {
            log.warn("Live trade skipped. Pass --confirm-live-trade=true together with --trade-usdt={} to enable it.",
                    options.tradeUsdt.toPlainString());
            return;
        }

        if (options.dapi) {
            log.warn("Live trade helper only supports USD-M futures. DAPI is disabled for this workflow.");
            return;
        }

        if (symbols.size() != 1) {
            log.warn("Live trade skipped because the symbol filter resolved to {} symbols: {}",
                    symbols.size(), String.join(", ", symbols));
            return;
        }

        String symbol = symbols.get(0);
        // The position size is read from the balance's available field; a symbol missing from the
        // map counts as flat.
        BigDecimal currentPositionAmount = balances.containsKey(symbol)
                ? safeValue(balances.get(symbol).getAvailable())
                : BigDecimal.ZERO;
        // Zero and positive amounts pass, so the sell of only the filled quantity below can close
        // the new part without flipping the position.
        if (currentPositionAmount.compareTo(BigDecimal.ZERO) < 0) {
            log.warn("Live trade skipped because {} currently has a net short position of {}. "
                            + "The round-trip helper only supports flat or net-long symbols.",
                    symbol, currentPositionAmount.toPlainString());
            return;
        }

        // A separate public client built with the same testnet and DAPI flags supplies exchange
        // filters and prices for the same market.
        BinancePublicAPIClient publicAPIClient = new BinancePublicAPIClient(apiKey, apiSecret, options.testNet, false, true, options.dapi);
        ExchangeInfoFilter symbolInfo = findExchangeInfo(publicAPIClient.getExchangeInfo(), symbol);
        if (symbolInfo == null) {
            log.warn("Live trade skipped because exchange info for {} was not found.", symbol);
            return;
        }

        // The code checks the getBase value, which the message treats as the quote asset, so the
        // USDT amount from --trade-usdt maps straight onto notional.
        if (!"USDT".equalsIgnoreCase(symbolInfo.getBase())) {
            log.warn("Live trade skipped because {} quotes in {} instead of USDT.", symbol, symbolInfo.getBase());
            return;
        }

        Ticker ticker = publicAPIClient.returnTicker().get(symbol);
        BigDecimal referencePrice = getReferencePrice(ticker);
        if (referencePrice.compareTo(BigDecimal.ZERO) <= 0) {
            log.warn("Live trade skipped because a usable market price for {} was not available.", symbol);
            return;
        }

        // Rounds to the symbol's step, minimum quantity, minimum notional and precision, so the
        // result can be above the requested USDT.
        BigDecimal quantity = calculateMarketQuantity(symbolInfo, referencePrice, options.tradeUsdt);
        if (quantity.compareTo(BigDecimal.ZERO) <= 0) {
            log.warn("Live trade skipped because the computed quantity for {} was zero.", symbol);
            return;
        }

        // The estimate uses the reference price, so the real fill price of the market order can
        // differ.
        BigDecimal estimatedNotional = quantity.multiply(referencePrice);
        log.warn("Submitting live futures round-trip on {} with targetNotional={}USDT estimatedPrice={} quantity={} estimatedNotional={}",
                symbol,
                options.tradeUsdt.toPlainString(),
                referencePrice.toPlainString(),
                quantity.toPlainString(),
                estimatedNotional.toPlainString());

        // The price is passed alongside the MARKET type; the buy uses false for the flag that the
        // sell sets to true.
        OrderResult buyResult = tradingAPIClient.buy(symbol, referencePrice, quantity, false, PTOrderTypeOrTime.MARKET);
        logOrderResult("Market buy", symbol, buyResult);

        // Polls until the exchange reports a fill, because the immediate order response may not
        // carry trades yet.
        OrderResult confirmedBuyResult = confirmFilledOrder(tradingAPIClient, symbol, buyResult, quantity, "buy");
        BigDecimal filledQuantity = extractFilledQuantity(confirmedBuyResult, quantity);
        if (filledQuantity.compareTo(BigDecimal.ZERO) <= 0) {
            log.warn("Skipping close leg because the buy on {} did not report a filled quantity.", symbol);
            return;
        }

        // Waits before the close leg; the sell uses the confirmed filled quantity rather than the
        // requested one, so a partial fill is closed exactly.
        Thread.sleep(1500);
        OrderResult sellResult = tradingAPIClient.sell(symbol, referencePrice, filledQuantity, true, PTOrderTypeOrTime.MARKET);
        logOrderResult("Reduce-only market sell", symbol, sellResult);
        confirmFilledOrder(tradingAPIClient, symbol, sellResult, filledQuantity, "sell");
    }

    /**
     * Drops null entries and keeps any balance whose available, on-orders or portfolio value is
     * nonzero, so negative values stay too. Results are sorted by currency pair, with a null pair
     * sorted as the empty string.
     */
    static List<CompleteBalance> extractNonZeroBalances(Collection<CompleteBalance> balances) {
        return balances.stream()
                .filter(Objects::nonNull)
                .filter(balance -> safeValue(balance.getAvailable()).compareTo(BigDecimal.ZERO) != 0
                        || safeValue(balance.getOnOrders()).compareTo(BigDecimal.ZERO) != 0
                        || safeValue(balance.getPortfolio()).compareTo(BigDecimal.ZERO) != 0)
                .sorted(Comparator.comparing(balance -> StringUtils.defaultString(balance.getCurrencyPair())))
                .collect(Collectors.toList());
    }

    /**
     * The filter is trimmed and upper-cased, then matched as a substring, so "eth" keeps every
     * position symbol containing ETH. A blank filter keeps all positions. The output is sorted and
     * de-duplicated.
     */
    static List<String> findMatchingFuturesSymbols(Collection<CompleteBalance> balances, String symbolFilter) {
        String normalizedFilter = StringUtils.upperCase(StringUtils.trimToEmpty(symbolFilter));

        return balances.stream()
                .filter(BinanceTickerExample::isLikelyPosition)
                .map(CompleteBalance::getCurrencyPair)
                .filter(symbol -> normalizedFilter.isEmpty() || symbol.contains(normalizedFilter))
                .sorted()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(LinkedHashSet::new), ArrayList::new));
    }

    /**
     * A balance counts as a position only when maxNotional is strictly positive; null balances and
     * null values do not.
     */
    private static boolean isLikelyPosition(CompleteBalance balance) {
        return balance != null && safeValue(balance.getMaxNotional()).compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * A '?' in a non-blank filter is taken as the sign of characters the console could not encode.
     */
    private static boolean isUnreadableSymbolFilter(String symbolFilter) {
        return StringUtils.isNotBlank(symbolFilter) && symbolFilter.contains("?");
    }

    /**
     * Returns the first entry whose currency pair equals the symbol ignoring case, or null, which
     * the caller treats as a reason to skip the trade.
     */
    private static ExchangeInfoFilter findExchangeInfo(ExchangeInfoHolder exchangeInfoHolder, String symbol) {
        return exchangeInfoHolder.getExchangeInfoList().stream()
                .filter(info -> symbol.equalsIgnoreCase(info.getCurrencyPair()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Preference order for a buy is lowest ask, then last, then mark price, then highest bid. The
     * first strictly positive value wins; a null ticker or all-empty prices give zero, which stops
     * the trade.
     */
    private static BigDecimal getReferencePrice(Ticker ticker) {
        if (ticker == null) {
            return BigDecimal.ZERO;
        }
        if (safeValue(ticker.getLowestAsk()).compareTo(BigDecimal.ZERO) > 0) {
            return ticker.getLowestAsk();
        }
        if (safeValue(ticker.getLast()).compareTo(BigDecimal.ZERO) > 0) {
            return ticker.getLast();
        }
        if (safeValue(ticker.getMarkPrice()).compareTo(BigDecimal.ZERO) > 0) {
            return ticker.getMarkPrice();
        }
        return safeValue(ticker.getHighestBid());
    }

    /**
     * Worked example: target 6 USDT, price 60000, step 0.001, minQty 0.001, minNotional 5. 6/60000
     * = 0.0001 floors to 0.000, which is below minQty, so it is raised to 0.001. That gives 0.001
     * × 60000 = 60 ≥ 5, so the quantity stays 0.001.
     */
    static BigDecimal calculateMarketQuantity(ExchangeInfoFilter symbolInfo, BigDecimal referencePrice, BigDecimal targetNotional) {
        // MARKET_LOT_SIZE is preferred over LOT_SIZE whenever both are present, and MIN_NOTIONAL
        // over NOTIONAL, because findFilter tries the types in argument order.
        ExchangeInfo quantityFilter = findFilter(symbolInfo, "MARKET_LOT_SIZE", "LOT_SIZE");
        ExchangeInfo notionalFilter = findFilter(symbolInfo, "MIN_NOTIONAL", "NOTIONAL");

        // A missing filter or field becomes zero, which turns the matching rounding or minimum
        // check into a no-op.
        BigDecimal stepSize = quantityFilter == null ? BigDecimal.ZERO : safeValue(quantityFilter.getSize());
        BigDecimal minQty = quantityFilter == null ? BigDecimal.ZERO : safeValue(quantityFilter.getMin());
        BigDecimal minNotional = notionalFilter == null ? BigDecimal.ZERO : safeValue(notionalFilter.getMin());

        // Sixteen decimal places with DOWN rounding keep the raw quantity from exceeding the
        // target before step rounding.
        BigDecimal quantity = targetNotional.divide(referencePrice, 16, RoundingMode.DOWN);
        quantity = floorToStep(quantity, stepSize);
        if (quantity.compareTo(minQty) < 0) {
            quantity = ceilToStep(minQty, stepSize);
        }
        // When the notional is still short, the quantity is rebuilt from minNotional/price rounded
        // UP to the next step. For example, minNotional 5 at price 3 with step 1 gives 1.67, which
        // rounds up to 2.
        if (minNotional.compareTo(BigDecimal.ZERO) > 0 && quantity.multiply(referencePrice).compareTo(minNotional) < 0) {
            BigDecimal minNotionalQty = minNotional.divide(referencePrice, 16, RoundingMode.UP);
            quantity = ceilToStep(minNotionalQty, stepSize);
        }

        // Precision is applied last and rounds DOWN, and trailing zeros are stripped for the order
        // request.
        Integer precision = symbolInfo.getQuantityPrecision();
        if (precision != null && precision >= 0) {
            quantity = quantity.setScale(precision, RoundingMode.DOWN);
        }

        return quantity.stripTrailingZeros();
    }

    /**
     * Checks the whole filter list for the first type before trying the next, so type order
     * decides the result and list order only matters within one type.
     */
    private static ExchangeInfo findFilter(ExchangeInfoFilter symbolInfo, String... filterTypes) {
        for (String filterType : filterTypes) {
            for (ExchangeInfo exchangeInfo : symbolInfo.getExchangeInfoList()) {
                if (filterType.equalsIgnoreCase(exchangeInfo.getType())) {
                    return exchangeInfo;
                }
            }
        }
        return null;
    }

    /**
     * Rounds down to a whole number of steps. For example, 0.0537 with step 0.01 gives 5 steps, or
     * 0.05. A null or non-positive step just clamps negatives to zero.
     */
    private static BigDecimal floorToStep(BigDecimal value, BigDecimal stepSize) {
        if (stepSize == null || stepSize.compareTo(BigDecimal.ZERO) <= 0) {
            return value.max(BigDecimal.ZERO);
        }

        // The scale comes from the stripped step, so a step written "0.0100" gives 2 decimals. A
        // step of 10 strips to scale -1, which is clamped to 0.
        int precision = Math.max(0, stepSize.stripTrailingZeros().scale());
        BigDecimal steps = value.divide(stepSize, 0, RoundingMode.DOWN);
        return steps.multiply(stepSize).setScale(precision, RoundingMode.DOWN);
    }

    /**
     * Same as floorToStep but rounds the step count UP: 0.0531 with step 0.01 gives 6 steps, or
     * 0.06. Because the product is already a whole number of steps, the final DOWN rescale drops
     * only zeros.
     */
    private static BigDecimal ceilToStep(BigDecimal value, BigDecimal stepSize) {
        if (stepSize == null || stepSize.compareTo(BigDecimal.ZERO) <= 0) {
            return value.max(BigDecimal.ZERO);
        }

        int precision = Math.max(0, stepSize.stripTrailingZeros().scale());
        BigDecimal steps = value.divide(stepSize, 0, RoundingMode.UP);
        return steps.multiply(stepSize).setScale(precision, RoundingMode.DOWN);
    }

    /**
     * Prefers the sum of the reported trade amounts, skipping nulls. With no positive sum it uses
     * requested minus unfilled: for example, 0.003 requested with 0.001 unfilled gives 0.002.
     * Otherwise it returns zero.
     */
    private static BigDecimal extractFilledQuantity(OrderResult orderResult, BigDecimal fallbackQuantity) {
        BigDecimal filledQuantity = orderResult.getResultingTrades().stream()
                .map(TradeHistory::getAmount)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (filledQuantity.compareTo(BigDecimal.ZERO) > 0) {
            return filledQuantity;
        }

        if (fallbackQuantity != null && orderResult.getAmountUnfilled() != null) {
            BigDecimal calculated = fallbackQuantity.subtract(orderResult.getAmountUnfilled());
            if (calculated.compareTo(BigDecimal.ZERO) > 0) {
                return calculated;
            }
        }

        return BigDecimal.ZERO;
    }

    /**
     * Polls the order up to five times, one second apart, and returns the first result showing a
     * positive fill, or the last polled result if none does. A result without an order number is
     * returned unchanged with no polling.
     */
    private static OrderResult confirmFilledOrder(BinanceTradingAPIClient tradingAPIClient,
                                                  String symbol,
                                                  OrderResult initialOrderResult,
                                                  BigDecimal fallbackQuantity,
                                                  String sideLabel) throws Exception {
        if (StringUtils.isBlank(initialOrderResult.getOrderNumber())) {
            return initialOrderResult;
        }

        OrderResult confirmedOrderResult = initialOrderResult;
        for (int attempt = 1; attempt <= 5; attempt++) {
            Thread.sleep(1000);
            confirmedOrderResult = tradingAPIClient.getOrder(symbol, initialOrderResult.getOrderNumber(), GenericOrderType.BID);
            logOrderResult(String.format("Confirmed %s attempt %s", sideLabel, attempt), symbol, confirmedOrderResult);

            if (extractFilledQuantity(confirmedOrderResult, fallbackQuantity).compareTo(BigDecimal.ZERO) > 0) {
                return confirmedOrderResult;
            }
        }

        return confirmedOrderResult;
    }

    /**
     * Logs a summary line, then each fill through logTradeHistory; an unfilled amount of null is
     * shown as zero.
     */
    private static void logOrderResult(String label, String symbol, OrderResult orderResult) {
        log.info("{} result for {}: order={} done={} unfilled={} trades={}",
                label,
                symbol,
                orderResult.getOrderNumber(),
                orderResult.isDone(),
                safeValue(orderResult.getAmountUnfilled()).toPlainString(),
                orderResult.getResultingTrades().size());
        logTradeHistory(label + " fills", symbol, orderResult.getResultingTrades());
    }

    /**
     * Prints "none" for an empty list so an empty wallet still shows up in the log.
     */
    private static void logBalances(List<CompleteBalance> balances) {
        if (balances.isEmpty()) {
            log.info("  none");
            return;
        }

        for (CompleteBalance balance : balances) {
            log.info("  {} available={} onOrders={} portfolio={} maxNotional={} positionSide={}",
                    balance.getCurrencyPair(),
                    safeValue(balance.getAvailable()).toPlainString(),
                    safeValue(balance.getOnOrders()).toPlainString(),
                    safeValue(balance.getPortfolio()).toPlainString(),
                    safeValue(balance.getMaxNotional()).toPlainString(),
                    balance.getPositionSide());
        }
    }

    /**
     * Maps null to zero so that comparisons and toPlainString calls in this class do not need
     * their own null checks.
     */
    private static BigDecimal safeValue(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * A null or empty history logs a single "none" line. Leverage, liquidation price and mark
     * price print as "0" when null, while amount and rate are printed directly.
     */
    private static void logTradeHistory(String label, String symbol, List<TradeHistory> history) {
        if (history == null || history.isEmpty()) {
            log.info("{} for {}: none", label, symbol);
            return;
        }

        log.info("{} for {}:", label, symbol);
        for (TradeHistory tradeHistory : history) {
            log.info("  date={} type={} amount={} rate={} leverage={} liqPrice={} markPrice={} order={} tradeId={}",
                    tradeHistory.getDate(),
                    tradeHistory.getType(),
                    tradeHistory.getAmount().toPlainString(),
                    tradeHistory.getRate().toPlainString(),
                    tradeHistory.getLeverage() == null ? "0" : tradeHistory.getLeverage().toPlainString(),
                    tradeHistory.getLiqPrice() == null ? "0" : tradeHistory.getLiqPrice().toPlainString(),
                    tradeHistory.getMarkPrice() == null ? "0" : tradeHistory.getMarkPrice().toPlainString(),
                    tradeHistory.getOrderNumber(),
                    tradeHistory.getTradeId());
        }
    }

    /**
     * Reads the config variable first and falls back to the JVM system property only when that is
     * blank; the result can still be null, which callers check with isAnyBlank.
     */
    private static String readCredential(BinanceConfig config, String preferredKey, String fallbackProperty) {
        String value = config.getVariable(preferredKey);
        if (StringUtils.isBlank(value)) {
            value = System.getProperty(fallbackProperty);
        }
        return value;
    }

    /**
     * Holds the parsed account-mode arguments; defaults apply for any flag that is not given.
     */
    static class AccountInspectionOptions {
        boolean dapi;
        boolean testNet;
        String symbolFilter;
        /**
         * Zero means no live trade, because maybeRunRoundTripTrade returns first on a non-positive
         * amount.
         */
        BigDecimal tradeUsdt = BigDecimal.ZERO;
        boolean confirmLiveTrade;
        /**
         * Only the spot inspector passes this limit to the trade-history call.
         */
        int tradeHistoryLimit = 1000;
    }
}
