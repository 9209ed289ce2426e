/*
 * Holds one instrument's trading metadata bound from JSON by Jackson. Unknown properties are
 * skipped, and Lombok's @Data supplies accessors, equals, hashCode and toString.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class OandaInstrument {
    private String displayName;
    private int displayPrecision;
    private BigDecimal marginRate;
    private long maximumOrderUnits;
    private long maximumPositionSize;
    private BigDecimal minimumTradeSize;
    private String name;
    private int pipLocation;
    private int tradeUnitsPrecision;
    private String type;
}
