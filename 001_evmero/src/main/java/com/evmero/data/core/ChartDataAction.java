/*
 * Caches candle series per ChartDataCache key in date-sorted maps. putChartDataTree seeds or
 * extends a series. action applies live candles to every series matching a pair and period,
 * keeping each series to about 1000 entries. getChartDataList hands out copies in date order.
 * clearChartDataMap empties everything and raises a flag that isChartDataClearedAndReset reports
 * once and then lowers.
 */
package com.evmero.data.core;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public class ChartDataAction implements IChartDataAction {

    /**
     * Raised by clearChartDataMap and lowered by isChartDataClearedAndReset; both are synchronized
     * on this instance.
     */
    private boolean chartDataCleared = false;
    /**
     * Each series is keyed by candle date, so entries stay in ascending date order and a repeated
     * date overwrites the earlier candle.
     */
    private final Map<ChartDataCache, ConcurrentSkipListMap<Long, ChartData>> chartDataMap = new ConcurrentHashMap<>();

    @Override
    public void action(final String currencyPair, final long interval, final ChartData chartData) {
        // Only series already in the map are updated; empty ones are collected here and removed
        // after the loop.
        List<ChartDataCache> toRemove = new ArrayList<>();
        // Loops over a snapshot of the keys, so concurrent puts or removals do not change the
        // iteration.
        for(final ChartDataCache chartDataCache : new ArrayList<>(chartDataMap.keySet())) {
            // Matches on both pair and period, e.g. "BTCUSDT" with 60; a key with another period
            // for the same pair is skipped.
            if(chartDataCache.currencyPair.equals(currencyPair) && chartDataCache.period == interval) {
                final ConcurrentSkipListMap<Long, ChartData> chartDataList = chartDataMap.get(chartDataCache);
                if(chartDataList != null) {
                    // A null candle or one with a blank stream name changes nothing.
                    if(chartData != null && !StringUtils.isBlank(chartData.getStream())) {
                        // An empty series is dropped rather than started, so live candles only
                        // extend series that putChartDataTree has seeded.
                        if(chartDataList.size() == 0) {
                            toRemove.add(chartDataCache);
                            continue;
                        }
                        try {
                            if(chartDataList.size() >= 1000) {
                                // Removes the oldest entries until fewer than 1000 remain. From
                                // 1005 entries it polls six times to 999, and the put then brings
                                // it to 1000, or keeps 999 when the date already exists.
                                for(int size = chartDataList.size(); size >= 1000; size--) {
                                    chartDataList.pollFirstEntry();
                                }
                            }
                            chartDataList.put(chartData.getDate(), chartData);
                        } catch (Exception e) {
                            log.error(e);
                        }
                    }
                }
            }
        }
        for(ChartDataCache chartDataCache : toRemove) {
            chartDataMap.remove(chartDataCache);
        }
    }

    @Override
    public CopyOnWriteArrayList<ChartData> getChartDataList(final ChartDataCache cache) {
        final ConcurrentSkipListMap<Long, ChartData> data = chartDataMap.get(cache);
        if(data != null) {
            // Returns a copy in ascending date order; changing it does not affect the cache.
            return new CopyOnWriteArrayList<>(data.values());
        }
        return null;
    }

    @Override
    public CopyOnWriteArrayList<ChartData> getChartDataListOrDefault(ChartDataCache cache, final CopyOnWriteArrayList<ChartData> defaultList) {
        final CopyOnWriteArrayList<ChartData> data = getChartDataList(cache);
        if(data != null) {
            return data;
        }
        return defaultList;
    }

    @Override
    public void putChartDataTree(final ChartDataCache cache, final List<ChartData> chartDataList) {
        // Merges into an existing series, overwriting matching dates; otherwise starts a new tree,
        // which the put below stores.
        final ConcurrentSkipListMap<Long, ChartData> chartDataTree = chartDataMap.getOrDefault(cache, new ConcurrentSkipListMap<>());
        for(final ChartData chartData : chartDataList) {
            chartDataTree.put(chartData.getDate(), chartData);
        }
        chartDataMap.put(cache, chartDataTree);
    }

    @Override
    public void removeChartDataTree(final ChartDataCache cache) {
        chartDataMap.remove(cache);
    }

    @Override
    public synchronized void clearChartDataMap() {
        chartDataMap.clear();
        chartDataCleared = true;
    }

    @Override
    public Set<ChartDataCache> getChartDataKeySet() {
        // Returns the live key view, so it reflects later puts, removals and clears.
        return chartDataMap.keySet();
    }

    @Override
    public synchronized boolean isChartDataClearedAndReset() {
        // Returns true at most once for each clear, because the read and the reset happen under
        // the same lock.
        final boolean value = chartDataCleared;
        chartDataCleared = false;
        return value;
    }
}
