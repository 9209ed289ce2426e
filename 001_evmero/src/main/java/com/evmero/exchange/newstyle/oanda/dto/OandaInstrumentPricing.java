/*
 * Carries one instrument's price quote bound from JSON. Closeout bid and ask are BigDecimal so
 * their decimal digits stay exact, and unknown fields are ignored.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class OandaInstrumentPricing {
    private String type;
    private BigDecimal closeoutBid;
    private BigDecimal closeoutAsk;
    private boolean tradeable;
    private String instrument;
    private OandaHomeConversionFactors quoteHomeConversionFactors;
}
