/*
 * One leverage bracket as deserialised by Jackson; BracketHolder reads its initialLeverage,
 * notional floor and cap, qtyCap and maintMarginRatio.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BracketInfo {
    private int bracket;
    private double initialLeverage;
    private double notionalCap;
    private double notionalFloor;
    private double qtyCap;
    private double qtyFloor;
    private double maintMarginRatio;
    private double cum;
}
