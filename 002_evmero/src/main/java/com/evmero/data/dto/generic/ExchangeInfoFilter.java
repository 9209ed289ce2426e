/*
 * Holds one symbol's entry from an exchange-information JSON payload. Jackson builds it through
 * the annotated constructor, mapping "symbol" to the currency pair and "filters" to the list of
 * ExchangeInfo, and skips any other fields. toString renders the object back to JSON with Gson.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangeInfoFilter implements Serializable {
    private final String currencyPair;
    private final List<ExchangeInfo> exchangeInfoList;

    @JsonCreator
    public ExchangeInfoFilter(
            @JsonProperty("symbol") String currencyPair,
            @JsonProperty("filters") List<ExchangeInfo> exchangeInfoList
    ) {
        this.currencyPair = currencyPair;
        this.exchangeInfoList = exchangeInfoList;
    }

    @Override
    public String toString() {
        // A new Gson instance is built on every call. The ExchangeInfo elements are nested in the
        // output, and a null field is left out under Gson's default settings.
        return new Gson().toJson(this);
    }

    public String getCurrencyPair() {
        return this.currencyPair;
    }

    public List<ExchangeInfo> getExchangeInfoList() {
        return this.exchangeInfoList;
    }
}
