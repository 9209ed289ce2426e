/*
 * Holds one position record that Jackson fills from JSON by field name, skipping unknown fields;
 * Lombok's @Data generates getters, setters, equals, hashCode and toString.
 */
package com.evmero.exchange.newstyle.krakenfutures.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KrakenFuturesPosition {
    private String symbol;
    private double leverage;
    private double avgPrice;
    private double liqPrice;
    private long riskLimitValue;
    /**
     * Unlike the numeric fields, this is kept as a String, so a missing value stays null, while
     * missing primitive fields stay 0.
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
