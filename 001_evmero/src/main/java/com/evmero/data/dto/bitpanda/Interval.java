/*
 * Value object for a candle interval, keyed by currency pair, period and unit, with equals and
 * hashCode over all three so it can serve as a map key.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Interval {

    private String currencyPair;
    private int period;
    private String unit;

    public Interval() {
    }

    /**
     * Leaves currencyPair null, and two such intervals with equal period and unit still compare
     * equal.
     */
    public Interval(int period, String unit) {
        this.period = period;
        this.unit = unit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals an Interval.
        if (o == null || getClass() != o.getClass()) return false;
        Interval interval = (Interval) o;
        return period == interval.period &&
                Objects.equals(currencyPair, interval.currencyPair) &&
                Objects.equals(unit, interval.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(currencyPair, period, unit);
    }

}
