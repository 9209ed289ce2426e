/*
 * Holds one trade record bound by Jackson from JSON, with unknown fields ignored and Lombok
 * supplying the remaining getters and setters.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaTrade {
    private String openTime;
    private double currentUnits;
    private double initialUnits;
    private String id;
    private String instrument;
    private double price = 0.0;
    private String state;
    private double realizedPL;
    private double unrealizedPL;
    private double marginUsed;

    /**
     * Return the absolute value
     */
    public double getCurrentUnits() {
        // Lombok skips its own getter when this one exists, so callers get a size without
        // direction, while the setter still stores the signed value that getRawCurrentUnits
        // returns.
        return Math.abs(currentUnits);
    }

    /**
     * Return the raw value, with sign
     */
    public double getRawCurrentUnits() {
        return currentUnits;
    }

    public String getSide () {
        return "buy";
    }
}
