/*
 * Value object identified by a currency pair, a period and a candle count, with equality and
 * hashing over all three fields, so two instances with the same values can act as the same map key
 * or set member.
 */
package com.evmero.data.dto.generic;

import java.util.Objects;

public class ChartDataCache {

    public String currencyPair;
    public long period;
    public int totalCandles;

    public ChartDataCache(String currencyPair, long period, int totalCandles) {
        this.currencyPair = currencyPair;
        this.period = period;
        this.totalCandles = totalCandles;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public int getTotalCandles() {
        return totalCandles;
    }

    public void setTotalCandles(int totalCandles) {
        this.totalCandles = totalCandles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChartDataCache that = (ChartDataCache) o;
        if (period != that.period) return false;
        if (totalCandles != that.totalCandles) return false;
        return Objects.equals(currencyPair, that.currencyPair);
    }

    @Override
    public int hashCode() {
        int result = currencyPair != null ? currencyPair.hashCode() : 0;
        // Folds the 64-bit period into an int by XOR of its high and low halves. For example,
        // period 60 gives 60 because the high half is zero.
        result = 31 * result + (int) (period ^ (period >>> 32));
        result = 31 * result + totalCandles;
        return result;
    }
}
