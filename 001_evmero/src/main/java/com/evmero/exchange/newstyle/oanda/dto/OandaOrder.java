package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * An order or a transaction; field names match the JSON keys. Units are signed: negative sells.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaOrder {
    private String id;
    private String instrument;
    private String state;
    private String positionFill;
    private String fillingTransactionID;
    private String createTime;
    private String time;
    private BigDecimal price;
    private double units;
    private double requestedUnits;

    public double getUnits() {
        return Math.abs(units);
    }

    public double getRawUnits() {
        return units;
    }

    public double getRequestedUnits() {
        return Math.abs(requestedUnits);
    }

    /**
     * A position opens with positive units when long and negative units when shorting: that is "buy".
     */
    public String getSide(boolean shorting) {
        return (units > 0) != shorting ? "buy" : "sell";
    }
}
