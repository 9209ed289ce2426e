/*
 * Immutable description of a trading market, built by Jackson from camelCase keys: symbol, base
 * and quote currency symbols, minimum trade size, precision and status. Unknown keys are ignored.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketV3 {

    @Getter
    private String symbol;
    @Getter
    private String baseCurrencySymbol;
    @Getter
    private String quoteCurrencySymbol;
    @Getter
    private double minTradeSize;
    @Getter
    private int precision;
    @Getter
    private String status;

    /**
     * The parameter named min24h is bound to the minTradeSize key and stored in minTradeSize. That
     * field is a double, so the value is not held as an exact decimal.
     */
    @JsonCreator
    public MarketV3(
            @JsonProperty("symbol") String symbol
            , @JsonProperty("baseCurrencySymbol") String baseCurrencySymbol
            , @JsonProperty("quoteCurrencySymbol") String quoteCurrencySymbol
            , @JsonProperty("minTradeSize") double min24h
            , @JsonProperty("precision") int precision
            , @JsonProperty("status") String status) {

        this.symbol = symbol;
        this.baseCurrencySymbol = baseCurrencySymbol;
        this.quoteCurrencySymbol = quoteCurrencySymbol;
        this.minTradeSize = min24h;
        this.precision = precision;
        this.status = status;
    }

}
