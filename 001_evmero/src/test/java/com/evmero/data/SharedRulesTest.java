/*
 * Pins down rules shared by every exchange client. ChartDataAction's candle cache merges by date,
 * ignores live candles for series that don't exist yet, trims to the newest 1000 and reports a
 * clear once. Util parses dates in several text layouts and epoch seconds, and counts decimal
 * precision. HTTPClientManager counts calls within a time window, filtered by URL either
 * case-sensitively or not.
 */
package com.evmero.data;

import com.evmero.data.core.ChartDataAction;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.utils.Util;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class SharedRulesTest {

    /**
     * Every price field equals close, the volume is 1.0 and the stream name is fixed.
     */
    private static ChartData candle(long date, double close) {
        ChartData c = new ChartData(date, close, close, close, close, 1.0, close);
        c.setStream("BTCUSDT@kline_1m");
        return c;
    }

    @Test
    void chartCacheMergesByDateAndTakesLiveCandlesOnlyForFilledSeries() {
        ChartDataAction action = new ChartDataAction();
        ChartDataCache key = new ChartDataCache("BTCUSDT", 60, 100);
        action.action("BTCUSDT", 60, candle(60, 1));
        // A live candle for a series that was never stored does not create one.
        assertNull(action.getChartDataList(key), "a live candle starts no series");

        // Stored candles are merged by date, so 120 then 60 are kept as 60, 120, and the next put
        // adds 180.
        action.putChartDataTree(key, List.of(candle(120, 1), candle(60, 2)));
        action.putChartDataTree(key, List.of(candle(180, 3)));
        action.action("BTCUSDT", 60, candle(180, 4));
        // A 300-second candle goes to another series and leaves the 60-second one untouched.
        action.action("BTCUSDT", 300, candle(240, 9));
        List<ChartData> list = action.getChartDataList(key);
        assertEquals(List.of(60L, 120L, 180L), list.stream().map(ChartData::getDate).toList());
        assertEquals(4.0, list.get(2).getClose(), "a candle of the same date replaces the stored one");

        // Adds dates 1000 to 2004 to the 3 stored candles, 1008 in all; keeping the newest 1000
        // puts 2004 − 999 = 1005 first.
        for (int i = 0; i < 1005; i++) action.action("BTCUSDT", 60, candle(1000 + i, 1));
        assertEquals(1000, action.getChartDataList(key).size(), "the series keeps the newest 1000");
        assertEquals(1005L, action.getChartDataList(key).get(0).getDate());

        action.clearChartDataMap();
        // The cleared flag reads true once; reading it resets it, so the next read is false.
        assertTrue(action.isChartDataClearedAndReset());
        assertFalse(action.isChartDataClearedAndReset());
        CopyOnWriteArrayList<ChartData> fallback = new CopyOnWriteArrayList<>();
        // After a clear, the key has no series, so the caller's own fallback instance comes back.
        assertSame(fallback, action.getChartDataListOrDefault(key, fallback));
    }

    @Test
    void datesParseInEveryLayoutAsUtcWallTime() {
        LocalDateTime expected = LocalDateTime.of(2024, 3, 1, 12, 30, 15, 250_000_000);
        // The trailing Z, a two-digit fraction and no fraction at all each parse; ".25" means 250
        // ms, and no fraction gives nanos of 0.
        assertEquals(expected, Util.getLocalDateTime("2024-03-01T12:30:15.250Z"));
        assertEquals(expected, Util.getLocalDateTime("2024-03-01T12:30:15.25"));
        assertEquals(expected.withNano(0), Util.getLocalDateTime("2024-03-01T12:30:15"));
        // Epoch seconds convert at UTC with no zone offset, so the result is exactly midnight.
        assertEquals(LocalDateTime.of(2024, 3, 1, 0, 0), Util.getLocalDateTime(1709251200L));
    }

    @Test
    void precisionCountsSignificantDecimals() {
        // Trailing zeros don't count, so 0.0100 gives 2, the integer 100 gives 0 and 0.00000001
        // gives 8.
        assertEquals(2, Util.calculatePrecision(new BigDecimal("0.0100")));
        assertEquals(0, Util.calculatePrecision(new BigDecimal("100")));
        assertEquals(8, Util.calculatePrecision(new BigDecimal("0.00000001")));
    }

    @Test
    void callCountingCountsOnlyTheWindowAndTheMatchingUrls() {
        // The counters are static and shared, so the totals are taken as offsets from the counts
        // before this test.
        int before = HTTPClientManager.totalCallsInLastSeconds(60);
        int beforeHost = HTTPClientManager.totalCallsInLastSecondsMatching(60, "API.COUNTING.TEST");
        HTTPClientManager.addCall("https://api.counting.test/a");
        // The two-argument addCall still counts as a single call.
        HTTPClientManager.addCall("https://api.counting.test/b", "99");
        HTTPClientManager.addCall("https://other.counting.test/c");
        assertEquals(before + 3, HTTPClientManager.totalCallsInLastSeconds(60));
        // The filtered count is case-sensitive and finds just the two calls to api.counting.test,
        // so the upper-case host matches none.
        assertEquals(2, HTTPClientManager.totalCallsInLastSeconds(60, "api.counting.test"));
        assertEquals(0, HTTPClientManager.totalCallsInLastSeconds(60, "API.COUNTING.TEST"));
        // The Matching variant ignores case, so the upper-case host counts both calls.
        assertEquals(beforeHost + 2, HTTPClientManager.totalCallsInLastSecondsMatching(60, "API.COUNTING.TEST"));
    }
}
