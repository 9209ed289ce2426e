/*
 * Merges live candles into per-market candle lists. action finds every cache key whose pair and
 * period match, then cleans the list, replaces or trims entries, and appends the candle. The map
 * of lists is supplied by the caller and shared with it. dataSorted records which keys have had
 * their one-time cleanup.
 */
package com.evmero;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class ChartDataAction implements IChartDataAction {

    private final Map<ChartDataCache, CopyOnWriteArrayList<ChartData>> chartDataMap;

    /**
     * A key missing here has not been cleaned yet; once it is set, the list is trusted to stay
     * sorted because new candles are only appended.
     */
    private final Map<ChartDataCache, Boolean> dataSorted = new HashMap<>();

    public ChartDataAction(Map<ChartDataCache, CopyOnWriteArrayList<ChartData>> chartDataMap) {
        this.chartDataMap = chartDataMap;
    }

    @Override
    public void action(String currencyPair, long interval, ChartData chartData) {
        List<ChartDataCache> toRemove = new ArrayList<>();
        for (ChartDataCache chartDataKey : this.chartDataMap.keySet()) {
            if (chartDataKey.currencyPair.equals(currencyPair) && chartDataKey.period == interval) {
                CopyOnWriteArrayList<ChartData> chartDataList = this.chartDataMap.get(chartDataKey);

                // Candles that are null or have a blank stream are ignored for every key.
                if (chartData != null && !StringUtils.isBlank(chartData.getStream())) {
                    // let's make sure the list is sorted and unique
                    if (dataSorted.get(chartDataKey) == null) {
                        // On the first candle for a key, null entries and any entry with the
                        // incoming date are dropped before sorting by date.
                        chartDataList.removeIf(e -> e == null || Objects.equals(e.getDate(), chartData.getDate()));
                        chartDataList.sort(Comparator.comparing(ChartData::getDate));
                        dataSorted.put(chartDataKey, true);
                    }
                    // failsafe for missing or empty lists remove and skip completely.
                    if (chartDataList.size() == 0) {
                        toRemove.add(chartDataKey);
                        continue;
                    }


                    if (chartDataList.get(chartDataList.size() - 1).getDate().equals(chartData.getDate())) {
                        // we need to correct the old candle stick
                        chartDataList.remove(chartDataList.size() - 1);
                    }



                    if (chartDataList.size() >= 1000) {
                        // remove first items
                        for (int i = chartDataList.size(); i >= 1000; i--) {
                            chartDataList.remove(0);
                        }
                        this.chartDataMap.put(chartDataKey, chartDataList);
                    }

                    chartDataList.add(chartData);
                }
            }
        }
        // remove keys that had missing or empty lists
        for (ChartDataCache chartDataKey : toRemove) {
            this.chartDataMap.remove(chartDataKey);
        }
    }

    @Override
    public Map<ChartDataCache, CopyOnWriteArrayList<ChartData>> getChartDataMap() {
        return chartDataMap;
    }

    public Map<ChartDataCache, Boolean> getDataSorted() {
        return dataSorted;
    }
}
