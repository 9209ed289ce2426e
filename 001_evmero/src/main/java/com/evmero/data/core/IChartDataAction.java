/*
 * Declares a store of ChartData lists keyed by ChartDataCache. Lists come back as
 * CopyOnWriteArrayList, either plainly or with a caller-given default, and can be put or removed
 * whole or cleared together. Single values arrive through action with a String key and a position.
 */
package com.evmero.data.core;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IChartDataAction {
    void action(String key, long position, ChartData value);

    Set<ChartDataCache> getChartDataKeySet();

    CopyOnWriteArrayList<ChartData> getChartDataList(ChartDataCache chartDataCacheKey);

    CopyOnWriteArrayList<ChartData> getChartDataListOrDefault(ChartDataCache chartDataCacheKey, CopyOnWriteArrayList<ChartData> defaultReturn);

    void putChartDataTree(ChartDataCache chartDataCacheKey, List<ChartData> chartDataTree);

    void removeChartDataTree(ChartDataCache chartDataCacheKey);

    void clearChartDataMap();

    boolean isChartDataClearedAndReset();
}
