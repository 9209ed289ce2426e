/*
 * Top-level exchange info response: Jackson binds the "symbols" array into ExchangeInfoFilter
 * entries through the annotated constructor parameter and ignores other keys.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangeInfoHolder implements Serializable {

    @Getter private final List<ExchangeInfoFilter> exchangeInfoList;

    public ExchangeInfoHolder(@JsonProperty("symbols") List<ExchangeInfoFilter> exchangeInfoList) {
        this.exchangeInfoList = exchangeInfoList;
    }
}
