/*
 * Holds one account's JSON fields as read by Jackson, which skips unknown properties; Lombok
 * generates accessors, equals, hashCode and toString.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaAccount {
    private String id;
    private double netAssetValue;
    private String alias;
    private double balance;
    private String currency;

    private boolean hedgingEnabled;

    private double marginRate;

    private double marginUsed;

    private double marginAvailable;

    /**
     * These lists have no initial value, so they stay null when the JSON omits them.
     */
    private List<OandaPositionHolder> positions;
    private List<OandaTrade> trades;
}
