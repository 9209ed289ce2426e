/*
 * Income record that Jackson fills through Lombok setters, with value equality over every field
 * including the raw time. Its time getter trims the stored value instead of returning it directly.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.constants.IncomeType;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.math.NumberUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IncomeInfo {

    @Getter @Setter private String symbol;
    @Getter @Setter private IncomeType incomeType;
    @Getter @Setter private BigDecimal income;
    @Getter @Setter private String asset;
    @Getter @Setter private String info;
    @Getter @Setter private String tranId;
    @Getter @Setter private String tradeId;
    @Setter private long time;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IncomeInfo that = (IncomeInfo) o;
        // Equality and hashing use the raw time field, so two records with the same getTime result
        // can still be unequal.
        return time == that.time &&
            Objects.equals(symbol, that.symbol) &&
            incomeType == that.incomeType &&
            Objects.equals(income, that.income) &&
            Objects.equals(asset, that.asset) &&
            Objects.equals(info, that.info) &&
            Objects.equals(tranId, that.tranId) &&
            Objects.equals(tradeId, that.tradeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(symbol, incomeType, income, asset, info, tranId, tradeId, time);
    }

    // millisecond timestamps are cut down to seconds
    public long getTime() {
        // Works on decimal digits: a value with 13 or more digits keeps only its first 10, so
        // 1234567890123 returns 1234567890. Shorter values are returned unchanged.
        if(("" + time).length() >= 13) {
            return NumberUtils.toLong(("" + time).substring(0, 10));
        } else {
            return time;
        }
    }
}
