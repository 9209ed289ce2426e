/*
 * Jackson target for one position record, with unknown JSON properties skipped and Lombok getters
 * and setters on each field.
 */
package com.evmero.data.dto.binancecore.datatype;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BinancePosition {

    /**
     * Prices, leverage, amount and profit are BigDecimal, while maxNotionalValue is kept as a
     * String.
     */
    private BigDecimal entryPrice;
    private BigDecimal leverage;
    private String marginType;
    private String maxNotionalValue;
    private BigDecimal liquidationPrice;
    private BigDecimal markPrice;
    private BigDecimal positionAmt;
    private String symbol;
    private BigDecimal unRealizedProfit;
    private BinancePositionSide positionSide;

}
