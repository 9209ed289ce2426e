/*
 * Carries two BigDecimal factors read from JSON, one for positive and one for negative unit
 * counts.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaHomeConversionFactors {
    private BigDecimal positiveUnits;
    private BigDecimal negativeUnits;
}
