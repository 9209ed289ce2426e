package com.evmero.exchange.newstyle.blofin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Lombok supplies accessors, equals, hashCode and toString. Unknown JSON keys are skipped instead
 * of failing the read.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlofinPosition {

    /*  SAMPLE IMPLEMENTATION
    {
            "positionId": "504647495241453851",
            "instId": "BTC-USDT",
            "instType": "SWAP",
            "marginMode": "cross",
            "positionSide": "long",
            "adl": 1,
            "positions": "10",
            "availablePositions": "10",
            "averagePrice ": "3778.5",
            "margin": "10.0",
            "markPrice": "3778.8",
            "marginRatio": null,
            "liquidationPrice": null,
            "unrealizedPnl": "3",
            "unrealizedPnlRatio": "100.0",
            "maintenanceMargin": "10.0",
            "createTime": 1671183410307,
            "updateTime": 1671183410307,
            "leverage": "3"
    }
    */
    private String positionId; // Position ID
    private String instId; // Instrument ID, e.g. BTC-USDT
    private String instType; // Product type
    private String marginMode; // Margin mode
    private String positionSide; // Position side. Probably 'long' or 'short'
    /**
     * This is a primitive, so a missing adl reads as 0, which is outside the 1 - 5 range.
     */
    private int adl;  // Auto-Deleveraging indicator value, used to indicate the risk of being Auto-Deleveraged (1 - 5, the larger the number, the higher the risk). The positions forced to close always have the smallest adl value and they are usually way ahead other colleagues

    /**
     * Numeric strings such as "10" in the sample are read into BigDecimal, which keeps the exact
     * decimal digits.
     */
    private BigDecimal positions; // Position quantity
    private BigDecimal availablePositions; // Available quantity to close. Does not include the amount in pending close orders. For those in isolated margin, it will be 0 if you do not have a position. For those in long/short mode, the value refers to that in one-way mode
    private BigDecimal averagePrice; // Average open price
    private BigDecimal margin; // Margin
    private BigDecimal markPrice; // Mark Price
    private BigDecimal marginRatio; // Margin ratio. For futures/swap, set this to an empty string
    /**
     * Kept as a String, unlike the other prices. The sample sends null here.
     */
    private String liquidationPrice; // Estimated liquidation price. For futures/swap, set this to an empty string
    private BigDecimal unrealizedPnl; // Unrealized profit and loss
    private BigDecimal unrealizedPnlRatio; // Unrealized profit and loss ratio
    private BigDecimal maintenanceMargin; // Maintenance margin. Applicable to futures and swap
    /**
     * Primitive long, so a missing timestamp reads as 0 rather than null.
     */
    private long createTime; // Creation time timestamp, Unix(milliseconds)
    private long updateTime; // Update time timestamp, Unix(milliseconds)
    /**
     * Leverage stays as text, e.g. "3", and must be parsed before any arithmetic.
     */
    private String leverage; // Leverage

}
