/*
 * Holds one position record as Jackson reads it from a JSON object, skipping unknown keys.
 * Lombok's @Data supplies getters, setters, equals, hashCode and toString for every field.
 */
package com.evmero.exchange.newstyle.kraken.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KrakenPosition {
    private String symbol;
    private double leverage;
    private double avgPrice;
    private double liqPrice;
    private long riskLimitValue;
    /**
     * Take-profit, stop-loss and bust price are kept as text, unlike the other price fields, so
     * callers must parse them themselves.
     */
    private String takeProfit;
    private double positionValue;
    private String tpslMode;
    private int riskId;
    private double trailingStop;
    private double unrealisedPnl;
    private double markPrice;
    private double cumRealisedPnl;
    private double positionMM;
    private long createdTime;
    private int positionIdx;
    private double positionIM;
    private long updatedTime;
    private String side;
    private String bustPrice;
    private double size;
    private String positionStatus;
    private String stopLoss;
    private int tradeMode;
}
