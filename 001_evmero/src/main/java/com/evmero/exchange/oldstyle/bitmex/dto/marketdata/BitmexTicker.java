/*
 * Wraps a map from string keys to nested BitmexTicker values, exposed through a Lombok-generated
 * getter.
 */
package com.evmero.exchange.oldstyle.bitmex.dto.marketdata;

import java.util.Map;

import lombok.Getter;

@Getter
public class BitmexTicker {
    private final Map<String,BitmexTicker> assetInfoMap;

    public BitmexTicker(Map<String,BitmexTicker> assetInfoMap) {
        this.assetInfoMap = assetInfoMap;
    }
}
