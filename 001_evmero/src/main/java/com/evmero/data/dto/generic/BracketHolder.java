/*
 * Answers margin questions for one symbol from its leverage brackets: the highest leverage, the
 * notional cap and maintenance ratio at a leverage, and the cumulative maintenance amount for a
 * position value. Each lookup scans brackets in list order and keeps the last match. Answers are
 * memoised per exact argument and are not recomputed if the brackets list changes later.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BracketHolder {
    private String symbol;
    private List<BracketInfo> brackets = new ArrayList<>();
    private double maxLeverage;
    private double maxQuantity;
    private Map<Double, Double> cachedNotional = new ConcurrentHashMap<>();
    private Map<Double, Double> cachedMaintMargin = new ConcurrentHashMap<>();
    private Map<Double, Double> cachedMaintAmount = new ConcurrentHashMap<>();

    /**
     * Lazily set to the largest initialLeverage; with no brackets it stays 0 and is recomputed on
     * each call.
     */
    public double getMaxLeverage() {
        if (maxLeverage == 0)
            maxLeverage = brackets.stream().mapToDouble(BracketInfo::getInitialLeverage).max().orElse(0);

        return maxLeverage;
    }

    /**
     * Keeps the last bracket whose initialLeverage is at least the request and uses its
     * notionalCap, or its qtyCap when the cap is not positive. For example, leverages 50, 25, 10
     * with a request of 20 pick the 25 bracket; the result is 0 if no bracket qualifies.
     */
    public double getMaxNotional(double leverage) {
        if (cachedNotional.containsKey(leverage))
            return cachedNotional.get(leverage);

        double maxNotional = 0;
        for (BracketInfo bracketInfo : brackets) {
            if (leverage > bracketInfo.getInitialLeverage())
                continue;

            if (leverage <= bracketInfo.getInitialLeverage()) {
                if (bracketInfo.getNotionalCap() > 0)
                    maxNotional = bracketInfo.getNotionalCap();
                else
                    maxNotional = bracketInfo.getQtyCap();
            }
        }
        cachedNotional.put(leverage, maxNotional);
        return maxNotional;
    }

    /**
     * Same selection as getMaxNotional, returning that bracket's maintMarginRatio, or 0 if none
     * qualifies.
     */
    public double getMaintenanceMargin(double leverage) {
        if (cachedMaintMargin.containsKey(leverage))
            return cachedMaintMargin.get(leverage);

        double maintMargin = 0;
        for (BracketInfo bracketInfo : brackets) {
            if (leverage > bracketInfo.getInitialLeverage())
                continue;

            if (leverage <= bracketInfo.getInitialLeverage())
                maintMargin = bracketInfo.getMaintMarginRatio();
        }
        cachedMaintMargin.put(leverage, maintMargin);
        return maintMargin;
    }

    /**
     * Uses the last bracket with floor <= positionValue <= cap, so a value on a shared boundary
     * picks the later bracket; the result is 0 if none matches.
     */
    public double getMaintenanceAmount(double positionValue) {
        if (cachedMaintAmount.containsKey(positionValue))
            return cachedMaintAmount.get(positionValue);

        double maintAmount = 0;
        for (int i = 0; i < brackets.size(); i++) {
            BracketInfo bracketInfo = brackets.get(i);
            if (positionValue < bracketInfo.getNotionalFloor())
                continue;

            if (positionValue > bracketInfo.getNotionalCap())
                continue;

            maintAmount = calculateMargin(i);
        }
        cachedMaintAmount.put(positionValue, maintAmount);

        return maintAmount;
    }

    // Cumulative maintenance amount up to the given bracket
    private double calculateMargin(int index)
    {
        // The recursion sums floor times rate step over brackets 0..index. For example, floors 0
        // and 50000 with rates 0.01 and 0.025 give 0 + 50000*0.015 = 750 at index 1. Index -1 ends
        // the recursion.
        if (index < 0 ||brackets.size() == 0)
            return 0;

        BracketInfo bracketInfo = brackets.get(index);
        double prevRate = (index > 0) ? brackets.get(index - 1).getMaintMarginRatio() : 0;
        double prevMargin = calculateMargin(index - 1);
        double floor = bracketInfo.getNotionalFloor();
        double rate = bracketInfo.getMaintMarginRatio();

        return floor * Math.abs(rate - prevRate) + prevMargin;
    }
}
