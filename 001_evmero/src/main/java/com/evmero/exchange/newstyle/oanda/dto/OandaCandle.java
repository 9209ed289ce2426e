/*
 * Maps one candle from JSON: an int volume, a time string and three nested groups of four doubles
 * each, with unknown properties ignored.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaCandle {
    private int volume;
    private String time;

    private OHCL mid;
    private OHCL ask;
    private OHCL bid;

    @Data
    public class OHCL {
        private double o;
        private double h;
        private double c;
        private double l;
    }
}
