/*
 * Holds a pair of trading volumes read by Jackson, where baseVolume comes from the key quoteVolume
 * or BV and currencyVolume from volume or V, with unknown keys ignored. Missing keys leave the
 * fields null, unlike Ticker, which zeroes them; toString renders the object with Gson.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Volume implements Serializable {
    private final BigDecimal baseVolume;
    private final BigDecimal currencyVolume;

    @JsonCreator
    public Volume(@JsonProperty("quoteVolume") @JsonAlias("BV") BigDecimal baseVolume,
                  @JsonProperty("volume") @JsonAlias("V") BigDecimal currencyVolume) {
        this.baseVolume = baseVolume;
        this.currencyVolume = currencyVolume;
    }

    public BigDecimal getBaseVolume() {
        return baseVolume;
    }

    public BigDecimal getCurrencyVolume() {
        return currencyVolume;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
