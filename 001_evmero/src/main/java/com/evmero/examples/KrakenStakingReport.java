/*
 * Builds a per-month EUR report of Kraken staking rewards from 2025 on, using a local JSON cache
 * of ledger entries keyed by ledger id. Unless running cache-only, it pages through the private
 * Ledgers endpoint from a start time based on the newest cached entry. It retries when
 * rate-limited, pauses between pages, and merges unseen entries before saving the file. main then
 * filters staking entries and groups them by "yyyy-MM" month. Each amount is converted to EUR
 * through MonthEndPriceProvider, which turns daily candles into month-end closes and falls back to
 * current ticker prices, and the monthly totals are logged as JSON.
 */
package com.evmero.examples;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTBanException;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.kraken.KrakenApi;
import com.evmero.exchange.newstyle.kraken.KrakenPublicAPIClient;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import lombok.extern.log4j.Log4j2;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Log4j2
public class KrakenStakingReport {

    /**
     * Page length the paging loop expects from Ledgers; a shorter page ends the sync, and the
     * offset advances by this amount after each full page.
     */
    private static final int LEDGER_PAGE_SIZE = 50;
    private static final Path DEFAULT_CACHE_PATH = Paths.get("kraken-staking-ledgers.json");
    private static final int MIN_REPORT_YEAR = 2025;
    /**
     * Epoch seconds of 2025-01-01T00:00Z (1735689600), used as the earliest sync start and as the
     * start of the candle history.
     */
    private static final long MIN_LEDGER_TIME_SECONDS = LocalDate.of(MIN_REPORT_YEAR, 1, 1)
            .atStartOfDay()
            .toEpochSecond(ZoneOffset.UTC);
    /**
     * One day (86400 s) taken off the newest cached time so an incremental sync re-reads the last
     * day; re-read entries are dropped by ledger id during the merge.
     */
    private static final long INCREMENTAL_SYNC_OVERLAP_SECONDS = Duration.ofDays(1).getSeconds();
    private static final long LEDGER_PAGE_DELAY_MILLIS = 2000;
    /**
     * Added to a ban's remaining time, and also the smallest wait before a rate-limited retry.
     */
    private static final long RATE_LIMIT_RETRY_BUFFER_MILLIS = 5000;

    /**
     * Expects the API key and secret as the first two arguments unless --cache-only is given; the
     * public ticker map is fetched in every mode, and a missing EURUSD ticker aborts before any
     * ledger work.
     */
    public static void main(String[] args) throws Exception {
        KrakenPublicAPIClient publicAPIClient = new KrakenPublicAPIClient("spot");
        Map<String, Ticker> tickerMap = publicAPIClient.returnTicker();
        Ticker eurUsdTicker = requireTicker(tickerMap, "EURUSD");
        MonthEndPriceProvider priceProvider = new MonthEndPriceProvider(publicAPIClient, tickerMap);
        Options options = Options.parse(args);

        // Cache-only mode reads the file as it is, reporting zero added and fetched records and a
        // sync start of 0.
        CacheRefreshResult cacheRefreshResult = options.cacheOnly
                ? loadStakingLedgerCache(options.cachePath)
                : refreshStakingLedgerCache(args[0], args[1], options.cachePath, options.fullRefresh);

        log.info("Loaded {} staking ledger records from {} ({} new from Kraken, {} fetched this run, syncStart={})",
                cacheRefreshResult.records.size(),
                cacheRefreshResult.cachePath,
                cacheRefreshResult.addedRecords,
                cacheRefreshResult.fetchedRecords,
                cacheRefreshResult.syncStartSeconds);

        // TreeMap keeps the "yyyy-MM" keys in order, so the logged JSON is chronological.
        Map<String, TransData> transactionsMap = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : cacheRefreshResult.records.entrySet()) {
            JsonObject object = entry.getValue().getAsJsonObject();
            // Only entries whose type is staking, in any letter case, are counted; entries dated
            // before 2025 are skipped next.
            if (!object.get("type").getAsString().equalsIgnoreCase("staking")) continue;
            LocalDateTime time = Util.getLocalDateTime(ledgerTimeSeconds(object));
            if(time.getYear() < MIN_REPORT_YEAR) continue;

            // Builds the same zero-padded key as monthKey, e.g. March 2025 gives "2025-03", which
            // has to match the keys of the month-end price maps.
            String month = ""+time.getMonthValue();
            if(time.getMonthValue() < 10) month = "0"+month;
            month = time.getYear() + "-" + month;
            // EURUSD close of the month's last daily candle, or the current EURUSD last price when
            // that month has no candle.
            BigDecimal eurUsdRate = priceProvider.monthEndClose("EURUSD", month, eurUsdTicker.getLast());

            // A month's TransData takes its rate from the first record seen for that month; the
            // put below stores a newly created instance.
            TransData transData = transactionsMap.getOrDefault(month, new TransData(eurUsdRate));
            BigDecimal amount = object.get("amount").getAsBigDecimal();
            String asset = normalizeAsset(object.get("asset").getAsString());
            StakingConversion conversion = convertStakingAmount(asset, amount, tickerMap, priceProvider, month, eurUsdRate);
            // Assets with no EUR, XBT-EUR, USD or USDT ticker are logged and left out of every
            // total.
            if (conversion == null) {
                log.warn("No EUR conversion available for staking asset {} transaction={}", asset, GsonHolder.gson().toJson(object));
                continue;
            }
            // USD, USDT and BTC totals keep raw asset amounts, CRYPTO adds its EUR value, and EUR
            // reaches the else branch with its amount unchanged.
            if(conversion.assetType == AssetType.USD) transData.totalusd = transData.totalusd.add(amount);
            else if(conversion.assetType==AssetType.USDT) transData.totalusdt = transData.totalusdt.add(amount);
            else if(conversion.assetType==AssetType.BTC) transData.totalbtc = transData.totalbtc.add(amount);
            else if(conversion.assetType==AssetType.CRYPTO) transData.totalcryptoeur = transData.totalcryptoeur.add(conversion.convertedAmount);
            else transData.totaleur = transData.totaleur.add(amount);

            // The running total is rounded to two places after each addition: 10.00 plus 0.006
            // gives 10.01, while 10.00 plus 0.005 stays 10.00 under HALF_DOWN.
            transData.total = transData.total.add(conversion.convertedAmount).setScale(2, RoundingMode.HALF_DOWN);
            transactionsMap.put(month, transData);
        }
        log.info(GsonHolder.gson().toJson(transactionsMap));
    }

    static CacheRefreshResult loadStakingLedgerCache(Path cachePath) throws IOException {
        return new CacheRefreshResult(cachePath, loadCachedLedgerRecords(cachePath), 0, 0, 0);
    }

    /**
     * Loads the cache, pages through staking entries from the computed start time, and merges
     * unseen ids into the loaded object, which is also what the result carries.
     */
    static CacheRefreshResult refreshStakingLedgerCache(String apiKey, String apiSecret, Path cachePath, boolean fullRefresh) throws Exception {
        JsonObject cachedRecords = loadCachedLedgerRecords(cachePath);
        long syncStartSeconds = syncStartSeconds(cachedRecords, fullRefresh);
        int addedRecords = 0;
        int fetchedRecords = 0;
        int offset = 0;

        while (true) {
            JsonObject response = fetchStakingLedgerPage(apiKey, apiSecret, offset, syncStartSeconds);
            // A missing or non-object ledger field counts as an empty page, which ends the loop
            // below.
            JsonObject ledger = response.has("ledger") && response.get("ledger").isJsonObject()
                    ? response.get("ledger").getAsJsonObject()
                    : new JsonObject();
            int pageSize = ledger.size();
            fetchedRecords += pageSize;
            addedRecords += mergeLedgerRecords(cachedRecords, ledger);

            int count = response.has("count") ? response.get("count").getAsInt() : 0;
            // Stops on an empty or short page, or when the reported count is reached; e.g. with
            // count 120, pages come from offsets 0, 50 and 100, and the 20-record page ends it.
            if (pageSize == 0 || pageSize < LEDGER_PAGE_SIZE || count > 0 && offset + pageSize >= count) {
                break;
            }
            // Also stops once a full page holds nothing at or after the start time.
            if (pageContainsOnlyRecordsBeforeCutoff(ledger, syncStartSeconds)) {
                break;
            }

            offset += LEDGER_PAGE_SIZE;
            sleepBetweenLedgerPages();
        }

        // Writes only when something new arrived or no file exists yet, so even a run with nothing
        // new creates the cache once.
        if (addedRecords > 0 || !Files.exists(cachePath)) {
            saveCachedLedgerRecords(cachePath, cachedRecords);
        }

        return new CacheRefreshResult(cachePath, cachedRecords, addedRecords, fetchedRecords, syncStartSeconds);
    }

    /**
     * A full refresh, or a cache with no timed entries, starts at 2025-01-01. Otherwise the start
     * is one day before the newest cached time and never earlier than that date, e.g. newest
     * 1740000000 gives 1739913600.
     */
    static long syncStartSeconds(JsonObject cachedRecords, boolean fullRefresh) {
        if (fullRefresh) {
            return MIN_LEDGER_TIME_SECONDS;
        }

        long newestTimeSeconds = newestLedgerTimeSeconds(cachedRecords);
        if (newestTimeSeconds == 0) {
            return MIN_LEDGER_TIME_SECONDS;
        }
        return Math.max(MIN_LEDGER_TIME_SECONDS, newestTimeSeconds - INCREMENTAL_SYNC_OVERLAP_SECONDS);
    }

    /**
     * Returns 0 for an empty cache or when no record has a time field, which syncStartSeconds
     * reads as no usable cache.
     */
    static long newestLedgerTimeSeconds(JsonObject records) {
        long newestTimeSeconds = 0;
        for (Map.Entry<String, JsonElement> entry : records.entrySet()) {
            JsonObject record = entry.getValue().getAsJsonObject();
            if (record.has("time")) {
                newestTimeSeconds = Math.max(newestTimeSeconds, ledgerTimeSeconds(record));
            }
        }
        return newestTimeSeconds;
    }

    /**
     * Returns false for an empty page, so only a non-empty page can trigger the early stop; a
     * record exactly at the cutoff counts as current.
     */
    static boolean pageContainsOnlyRecordsBeforeCutoff(JsonObject ledger, long cutoffSeconds) {
        if (ledger.size() == 0) {
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : ledger.entrySet()) {
            if (ledgerTimeSeconds(entry.getValue().getAsJsonObject()) >= cutoffSeconds) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing file, a blank file or JSON null content all yield an empty object that the refresh
     * then fills and saves.
     */
    static JsonObject loadCachedLedgerRecords(Path cachePath) throws IOException {
        if (!Files.exists(cachePath)) {
            return new JsonObject();
        }

        String content = new String(Files.readAllBytes(cachePath), StandardCharsets.UTF_8).trim();
        if (content.isEmpty()) {
            return new JsonObject();
        }
        JsonObject records = GsonHolder.gson().fromJson(content, JsonObject.class);
        return records == null ? new JsonObject() : records;
    }

    /**
     * Creates any missing parent directories, then replaces the whole file with the serialized
     * records.
     */
    static void saveCachedLedgerRecords(Path cachePath, JsonObject records) throws IOException {
        Path parent = cachePath.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(cachePath, GsonHolder.gson().toJson(records).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ids already cached are left untouched, so the first stored version of an entry wins. New
     * entries are copied through Gson and tagged with their key as ledgerId, and the return value
     * counts them.
     */
    static int mergeLedgerRecords(JsonObject cachedRecords, JsonObject fetchedRecords) {
        int addedRecords = 0;
        for (Map.Entry<String, JsonElement> entry : fetchedRecords.entrySet()) {
            if (!cachedRecords.has(entry.getKey())) {
                JsonObject record = GsonHolder.gson().fromJson(GsonHolder.gson().toJson(entry.getValue()), JsonObject.class);
                record.addProperty("ledgerId", entry.getKey());
                cachedRecords.add(entry.getKey(), record);
                addedRecords++;
            }
        }
        return addedRecords;
    }

    /**
     * Drops the fractional part of the time field, e.g. 1735689600.8 becomes 1735689600; a record
     * without time fails here.
     */
    static long ledgerTimeSeconds(JsonObject ledgerEntry) {
        return ledgerEntry.get("time").getAsBigDecimal().longValue();
    }

    /**
     * Makes at most three attempts, rethrowing the third PTBanException; other exceptions
     * propagate at once without retry.
     */
    private static JsonObject fetchStakingLedgerPage(String apiKey, String apiSecret, int offset, long syncStartSeconds) throws Exception {
        int attempts = 0;
        while (true) {
            try {
                return fetchStakingLedgerPageOnce(apiKey, apiSecret, offset, syncStartSeconds);
            } catch (PTBanException e) {
                if (++attempts >= 3) {
                    throw e;
                }
                long waitMillis = rateLimitWaitMillis(e);
                log.warn("Kraken rate limit hit while fetching staking ledger offset {}. Waiting {} ms before retry {}.",
                        offset, waitMillis, attempts);
                Thread.sleep(waitMillis);
            }
        }
    }

    /**
     * Requests one staking-filtered page from syncStartSeconds, where ofs is the record offset
     * within that result.
     */
    private static JsonObject fetchStakingLedgerPageOnce(String apiKey, String apiSecret, int offset, long syncStartSeconds) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("type", "staking"));
        params.add(new BasicNameValuePair("start", String.valueOf(syncStartSeconds)));
        params.add(new BasicNameValuePair("ofs", String.valueOf(offset)));

        return KrakenApi.postPrivateDataElement(apiKey, apiSecret, "/0/private/Ledgers", params).getAsJsonObject();
    }

    /**
     * Waits one minute when no ban end is known; otherwise it waits until the ban ends plus 5 s,
     * and never less than 5 s. E.g. 12 s left gives 17000 ms, and a ban that ended 3 s ago gives
     * 5000 ms.
     */
    private static long rateLimitWaitMillis(PTBanException e) {
        if (e.getBanUntil() == null) {
            return Duration.ofMinutes(1).toMillis();
        }
        long waitMillis = Duration.between(LocalDateTime.now(), e.getBanUntil()).toMillis();
        return Math.max(waitMillis + RATE_LIMIT_RETRY_BUFFER_MILLIS, RATE_LIMIT_RETRY_BUFFER_MILLIS);
    }

    private static void sleepBetweenLedgerPages() throws InterruptedException {
        Thread.sleep(LEDGER_PAGE_DELAY_MILLIS);
    }

    /**
     * Upper-cases, cuts at the first dot, and strips a leading X or Z from four-letter codes:
     * "xxbt" gives "XBT", "DOT.S" gives "DOT", "ZEUR" gives "EUR", and "ETH2.S" stays "ETH2".
     */
    static String normalizeAsset(String asset) {
        String normalized = asset.toUpperCase(Locale.ROOT);
        int suffixIndex = normalized.indexOf(".");
        if (suffixIndex > -1) {
            normalized = normalized.substring(0, suffixIndex);
        }
        if (normalized.length() == 4 && (normalized.startsWith("X") || normalized.startsWith("Z"))) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    /**
     * Values at current last prices, because no price provider or month is passed on.
     */
    static StakingConversion convertStakingAmount(String asset, BigDecimal amount, Map<String, Ticker> tickerMap, BigDecimal eurUsdRate) {
        return convertStakingAmount(asset, amount, tickerMap, null, null, eurUsdRate);
    }

    /**
     * Checks EUR first, then USD and USDT (divided by the EURUSD rate), then XBT/BTC via the
     * XBT-EUR ticker, then an asset-EUR ticker, and last an asset-USD or asset-USDT ticker
     * converted through EURUSD. Returns null when no ticker fits.
     */
    static StakingConversion convertStakingAmount(String asset, BigDecimal amount, Map<String, Ticker> tickerMap, MonthEndPriceProvider priceProvider, String monthKey, BigDecimal eurUsdRate) {
        if("EUR".equals(asset)) {
            return new StakingConversion(AssetType.EUR, amount);
        }
        if("USD".equals(asset)) {
            return new StakingConversion(AssetType.USD, usdToEur(amount, eurUsdRate));
        }
        if("USDT".equals(asset)) {
            return new StakingConversion(AssetType.USDT, usdToEur(amount, eurUsdRate));
        }
        if("XBT".equals(asset) || "BTC".equals(asset)) {
            Ticker ticker = findTicker(tickerMap, "XBT", "EUR");
            if (ticker == null) {
                return null;
            }
            return new StakingConversion(AssetType.BTC, amount.multiply(closePrice(ticker, priceProvider, monthKey)));
        }

        Ticker eurTicker = findTicker(tickerMap, asset, "EUR");
        if (eurTicker != null) {
            return new StakingConversion(AssetType.CRYPTO, amount.multiply(closePrice(eurTicker, priceProvider, monthKey)));
        }

        Ticker usdTicker = findTicker(tickerMap, asset, "USD");
        if (usdTicker == null) {
            usdTicker = findTicker(tickerMap, asset, "USDT");
        }
        if (usdTicker == null) {
            return null;
        }

        // E.g. 10 units at 2.2 USD with rate 1.10 give 22 USD and then 20 EUR.
        return new StakingConversion(AssetType.CRYPTO, usdToEur(amount.multiply(closePrice(usdTicker, priceProvider, monthKey)), eurUsdRate));
    }

    /**
     * Uses the ticker's last price unless both a provider and a month are given; in that case it
     * uses the month-end close for the ticker's pair, with the last price as fallback.
     */
    private static BigDecimal closePrice(Ticker ticker, MonthEndPriceProvider priceProvider, String monthKey) {
        if (priceProvider == null || monthKey == null) {
            return ticker.getLast();
        }
        return priceProvider.monthEndClose(ticker.getCurrencyPair(), monthKey, ticker.getLast());
    }

    /**
     * Divides because the rate is USD per EUR: 110 USD at 1.10 gives 100 EUR, with precision from
     * Util.getMc().
     */
    private static BigDecimal usdToEur(BigDecimal amount, BigDecimal eurUsdRate) {
        return amount.divide(eurUsdRate, Util.getMc());
    }

    /**
     * Tries the concatenated key first, e.g. "DOTEUR". Otherwise it scans for a key that,
     * upper-cased, equals asset plus quote and whose ticker base equals the quote, ignoring case.
     */
    private static Ticker findTicker(Map<String, Ticker> tickerMap, String asset, String quote) {
        Ticker ticker = tickerMap.get(asset + quote);
        if (ticker != null) {
            return ticker;
        }

        for (Map.Entry<String, Ticker> entry : tickerMap.entrySet()) {
            String pair = entry.getKey().toUpperCase(Locale.ROOT);
            Ticker candidate = entry.getValue();
            if (pair.endsWith(quote) && pair.substring(0, pair.length() - quote.length()).equals(asset) &&
                    candidate.getBase() != null && candidate.getBase().equalsIgnoreCase(quote)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Throws IllegalStateException when the pair is absent, instead of returning null.
     */
    private static Ticker requireTicker(Map<String, Ticker> tickerMap, String pair) {
        Ticker ticker = tickerMap.get(pair);
        if (ticker == null) {
            throw new IllegalStateException("Required Kraken ticker not found: " + pair);
        }
        return ticker;
    }

    enum AssetType {
        EUR, USD, USDT, BTC, CRYPTO
    }

    static class StakingConversion {

        AssetType assetType;
        BigDecimal convertedAmount;

        StakingConversion(AssetType assetType, BigDecimal convertedAmount) {
            this.assetType = assetType;
            this.convertedAmount = convertedAmount;
        }
    }

    /**
     * Holds one month-to-close map per pair for the run, so each pair's candles are requested at
     * most once, even when that load failed.
     */
    static class MonthEndPriceProvider {

        private final KrakenPublicAPIClient publicAPIClient;
        private final Map<String, Ticker> tickerMap;
        private final Map<String, Map<String, BigDecimal>> monthlyCloses = new HashMap<>();

        MonthEndPriceProvider(KrakenPublicAPIClient publicAPIClient, Map<String, Ticker> tickerMap) {
            this.publicAPIClient = publicAPIClient;
            this.tickerMap = tickerMap;
        }

        /**
         * Returns the cached close for the month, or the fallback when that month has no candle;
         * any exception also yields the fallback.
         */
        BigDecimal monthEndClose(String pair, String monthKey, BigDecimal fallbackPrice) {
            try {
                return monthlyCloses.computeIfAbsent(pair, this::loadMonthlyCloses)
                        .getOrDefault(monthKey, fallbackPrice);
            } catch (Exception e) {
                log.warn("Could not load month-end close for {} month {}. Falling back to current ticker price.", pair, monthKey, e);
                return fallbackPrice;
            }
        }

        /**
         * Requests daily candles from 2025-01-01 and walks them oldest first, so each month keeps
         * the close of its latest candle. On failure, only the current month holds the ticker's
         * last price.
         */
        private Map<String, BigDecimal> loadMonthlyCloses(String pair) {
            Map<String, BigDecimal> result = new TreeMap<>();
            try {
                List<ChartData> chartData = publicAPIClient.returnChartData(pair, 86400L, MIN_LEDGER_TIME_SECONDS, 0L, 1000, true);
                chartData.stream()
                        .sorted(Comparator.comparing(ChartData::getDate))
                        .forEach(candle -> {
                            LocalDate candleDate = LocalDateTime.ofEpochSecond(candle.getDate(), 0, ZoneOffset.UTC).toLocalDate();
                            if(candleDate.getYear() >= MIN_REPORT_YEAR) {
                                // The close passes through double on its way to BigDecimal.
                                result.put(monthKey(candleDate), BigDecimal.valueOf(candle.getClose().doubleValue()));
                            }
                        });
            } catch (Exception e) {
                Ticker ticker = tickerMap.get(pair);
                if (ticker != null) {
                    result.put(monthKey(LocalDate.now(ZoneOffset.UTC)), ticker.getLast());
                }
                log.warn("Could not load daily candles for {}. Month-end valuation will use fallback prices.", pair, e);
            }
            return result;
        }
    }

    /**
     * Year, dash, two-digit month, e.g. 2025-03-14 gives "2025-03".
     */
    static String monthKey(LocalDate date) {
        String month = ""+date.getMonthValue();
        if(date.getMonthValue() < 10) month = "0"+month;
        return date.getYear() + "-" + month;
    }

    static class Options {

        Path cachePath;
        boolean cacheOnly;
        boolean fullRefresh;

        private Options(Path cachePath, boolean cacheOnly, boolean fullRefresh) {
            this.cachePath = cachePath;
            this.cacheOnly = cacheOnly;
            this.fullRefresh = fullRefresh;
        }

        /**
         * Skips the first two arguments, which main uses as key and secret. Flags match in any
         * case, and any other argument sets the cache path, with the last one winning.
         */
        static Options parse(String[] args) {
            Path cachePath = DEFAULT_CACHE_PATH;
            boolean cacheOnly = false;
            boolean fullRefresh = false;

            for (int i = 2; i < args.length; i++) {
                if ("--cache-only".equalsIgnoreCase(args[i])) {
                    cacheOnly = true;
                } else if ("--full-refresh".equalsIgnoreCase(args[i])) {
                    fullRefresh = true;
                } else {
                    cachePath = Paths.get(args[i]);
                }
            }

            return new Options(cachePath, cacheOnly, fullRefresh);
        }
    }

    /**
     * Outcome of a cache load or refresh, as logged by main.
     */
    static class CacheRefreshResult {

        Path cachePath;
        JsonObject records;
        int addedRecords;
        int fetchedRecords;
        long syncStartSeconds;

        CacheRefreshResult(Path cachePath, JsonObject records, int addedRecords, int fetchedRecords, long syncStartSeconds) {
            this.cachePath = cachePath;
            this.records = records;
            this.addedRecords = addedRecords;
            this.fetchedRecords = fetchedRecords;
            this.syncStartSeconds = syncStartSeconds;
        }
    }

    /**
     * Per-month totals serialized to the log, with conversionRate holding that month's EURUSD
     * rate. totalusd, totalusdt and totalbtc hold raw amounts, totaleur and totalcryptoeur hold
     * EUR, and total is the EUR sum of all conversions.
     */
    static class TransData {

        BigDecimal conversionRate;
        BigDecimal totaleur = BigDecimal.ZERO;
        BigDecimal totalusd = BigDecimal.ZERO;
        BigDecimal totalusdt = BigDecimal.ZERO;
        BigDecimal totalbtc = BigDecimal.ZERO;
        BigDecimal totalcryptoeur = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;

        public TransData(BigDecimal conversionRate) {
            this.conversionRate = conversionRate;
        }
    }
}
