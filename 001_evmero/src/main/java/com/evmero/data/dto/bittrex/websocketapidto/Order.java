/*
 * Bean for one order read by Jackson, where @JsonProperty maps the feed's keys onto fields with
 * different names.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v3 order. exchange holds the market symbol, orderType the direction (BUY or SELL).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {

    @JsonProperty("id")
    private String orderUuid;

    @JsonProperty("marketSymbol")
    private String exchange;

    @JsonProperty("direction")
    private String orderType;

    private BigDecimal quantity;

    private BigDecimal limit;

    @JsonProperty("fillQuantity")
    private BigDecimal filledQuantity;

    @JsonProperty("commission")
    private BigDecimal commissionPaid;

    /**
     * proceeds is stored in price, while pricePerUnit is read under its own name; neither value is
     * computed here.
     */
    @JsonProperty("proceeds")
    private BigDecimal price;

    private BigDecimal pricePerUnit;

    private String status;

    /**
     * Creation and close times are kept as raw strings, and closed stays null when closedAt is
     * absent.
     */
    @JsonProperty("createdAt")
    private String opened;

    @JsonProperty("closedAt")
    private String closed;
}
