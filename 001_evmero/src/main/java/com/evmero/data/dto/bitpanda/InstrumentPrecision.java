/*
 * Pairs a currency code with its precision, and is nested as base and quote inside Instrument.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstrumentPrecision {

    private String code;
    private int precision;

}
