/*
 * Splits one instrument's position into long and short sides. @JsonProperty binds the JSON keys
 * long and short, which are Java keywords and so cannot be field names.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class OandaPositionHolder {
    private String instrument;

    @JsonProperty("long")
    private OandaPosition longPosition;

    @JsonProperty("short")
    private OandaPosition shortPosition;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public class OandaPosition {
        private double units;
        private double averagePrice;
        private List<Integer> tradeIDs;
    }
}
