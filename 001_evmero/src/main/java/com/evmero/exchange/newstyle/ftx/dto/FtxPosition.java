/*
 * Holds one position record read from JSON by Jackson, which builds it through the annotated
 * constructor by matching each JSON key to the parameter with the same name. Lombok's @Data adds
 * getters, setters, equals and hashCode over all fields, while toString is written by hand to
 * render the object as JSON with Gson. Two fields, recentPnl and recentAverageOpenPrice, are not
 * constructor parameters, so after construction they stay null unless their setters are called.
 */
package com.evmero.exchange.newstyle.ftx.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import lombok.Data;

/**
 * Unknown JSON keys are dropped instead of failing deserialization, so extra fields in a payload
 * do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
/**
 * "position": {
 *            "cost": -0.055,
 *            "entryPrice": 138.22,
 *            "estimatedLiquidationPrice": 152.1,
 *            "future": "ETH-PERP",
 *            "initialMarginRequirement": 0.1,
 *            "longOrderSize": 1744.55,
 *            "maintenanceMarginRequirement": 0.04,
 *            "netSize": -0.055,
 *            "openSize": 12.35,
 *            "realizedPnl": 3.39441714,
 *            "shortOrderSize": 1752.1,
 *            "side": "sell",
 *            "size": 0.055,
 *            "unrealizedPnl": 0
 *        }
 */
public class FtxPosition {
    private String future; // "ETH-PERP",
    private Double size; // 0.055,
    private String side; // "sell",
    private Double netSize; // -0.055,
    private Double longOrderSize; // 1744.55,
    private Double shortOrderSize; // 1752.1,
    private Double cost; // -0.055,
    private Double entryPrice; // 138.22,
    private Double unrealizedPnl; // 0,
    private Double realizedPnl; // 3.39441714,
    /**
     * Not passed to the constructor, yet still compared by the generated equals and hashCode, so
     * two positions with equal constructor values differ if only one has this set.
     */
    private Double recentPnl; // 4600698.0348,
    private Double initialMarginRequirement; // 0.1,
    private Double maintenanceMarginRequirement; // 0.04,
    private Double recentAverageOpenPrice; // 7941.2868, not set by the constructor
    private Double openSize; // 12.35,
    private Double collateralUsed; // 0,
    private Double estimatedLiquidationPrice; // 152.1

    /**
     * Since this constructor is declared, Lombok generates no other constructor, so Jackson must
     * create instances here; any key absent from the JSON arrives as a null Double or String, not
     * zero.
     */
    public FtxPosition(@JsonProperty("future") String future,
                        @JsonProperty("size") Double size,
                        @JsonProperty("side") String side,
                        @JsonProperty("netSize") Double netSize,
                        @JsonProperty("longOrderSize") Double longOrderSize,
                        @JsonProperty("shortOrderSize") Double shortOrderSize,
                        @JsonProperty("cost") Double cost,
                        @JsonProperty("entryPrice") Double entryPrice,
                        @JsonProperty("unrealizedPnl") Double unrealizedPnl,
                        @JsonProperty("realizedPnl") Double realizedPnl,
                        @JsonProperty("initialMarginRequirement") Double initialMarginRequirement,
                        @JsonProperty("maintenanceMarginRequirement") Double maintenanceMarginRequirement,
                        @JsonProperty("openSize") Double openSize,
                        @JsonProperty("collateralUsed") Double collateralUsed,
                        @JsonProperty("estimatedLiquidationPrice") Double estimatedLiquidationPrice
                        ) {
        this.future = future;
        this.size = size;
        this.side = side;
        this.netSize = netSize;
        this.longOrderSize = longOrderSize;
        this.shortOrderSize = shortOrderSize;
        this.cost = cost;
        this.entryPrice = entryPrice;
        this.unrealizedPnl = unrealizedPnl;
        this.realizedPnl = realizedPnl;
        this.initialMarginRequirement = initialMarginRequirement;
        this.maintenanceMarginRequirement = maintenanceMarginRequirement;
        this.openSize = openSize;
        this.collateralUsed = collateralUsed;
        this.estimatedLiquidationPrice = estimatedLiquidationPrice;
    }

    @Override
    public String toString() {
        // Builds a fresh Gson on each call and serializes the fields reflectively; Gson skips null
        // fields by default, so a position missing values prints shorter JSON.
        return new Gson().toJson(this);
    }
}
