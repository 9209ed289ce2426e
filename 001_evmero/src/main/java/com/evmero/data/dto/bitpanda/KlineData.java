/*
 * Jackson model of one candle. Field names keep the feed's snake_case so they bind without
 * annotations, and unknown keys are ignored.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class KlineData {

    private String instrument_code;
    private Interval granularity;
    private double high;
    private double low;
    private double open;
    private double close;
    private double total_amount;
    private double volume;
    private String time;

}
