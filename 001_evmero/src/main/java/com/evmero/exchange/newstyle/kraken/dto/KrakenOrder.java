/*
 * Holds one order record read from JSON by Jackson, with a nested Description object for the descr
 * key. Lombok @Data supplies accessors, equals, hashCode and toString, and unknown JSON keys are
 * skipped at both levels.
 */
package com.evmero.exchange.newstyle.kraken.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KrakenOrder {
    private String refid;
    private int userref;
    private String status;
    /**
     * Times are kept as BigDecimal rather than a date type, so any fractional part in the JSON is
     * preserved.
     */
    private BigDecimal opentm;
    private BigDecimal starttm;
    private BigDecimal expiretm;
    private KrakenOrder.Description descr;
    private BigDecimal vol;
    private BigDecimal vol_exec;
    private BigDecimal cost;
    private BigDecimal fee;
    private BigDecimal price;
    private BigDecimal stopprice;
    private BigDecimal limitprice;
    private String misc;
    private String oflags;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Description {
        private String pair;
        private String type;
        private String ordertype;
        private BigDecimal price;
        private BigDecimal price2;
        private String leverage;
        private String order;
        private String close;
    }
}
