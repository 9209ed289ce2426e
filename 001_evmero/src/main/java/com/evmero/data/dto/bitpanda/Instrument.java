/*
 * Jackson-bound description of an instrument: its state, the base and quote currency precisions,
 * the amount and market precisions, and the minimum size.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Instrument {

    private String state;
    private InstrumentPrecision base;
    private InstrumentPrecision quote;
    /**
     * These are primitive ints, so a field missing from the JSON leaves 0 rather than null.
     */
    private int amount_precision;
    private int market_precision;
    private BigDecimal min_size;

}
