/*
 * Per-symbol trading rules from an exchange info response: the symbol, its quote asset, the
 * precisions, the margin flag, contract fields and the list of ExchangeInfo filters. Jackson uses
 * the annotated constructor, and the shorter constructor delegates to it with a null underlying
 * type. All fields are final.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangeInfoFilter implements Serializable {

    @Getter private final String currencyPair;
    @Getter private final String base;
    @Getter private final List<ExchangeInfo> exchangeInfoList;
    @Getter private final boolean marginTradingAllowed;
    @Getter private final Integer quantityPrecision;
    @Getter private final Integer pricePrecision;
    @Getter private final long deliveryDate;
    @Getter private final String contractType;
    @Getter private final String underlyingType;

    /**
     * The Integer precisions stay null when their keys are absent, while the primitive
     * deliveryDate and marginTradingAllowed default to 0 and false.
     */
    @JsonCreator
    public ExchangeInfoFilter(@JsonProperty("symbol") String currencyPair,
                              @JsonProperty("quoteAsset") String base,
                              @JsonProperty("quantityPrecision") Integer quantityPrecision,
                              @JsonProperty("pricePrecision") Integer pricePrecision,
                              @JsonProperty("isMarginTradingAllowed") boolean marginTradingAllowed,
                              @JsonProperty("deliveryDate") long deliveryDate,
                              @JsonProperty("contractType") String contractType,
                              @JsonProperty("underlyingType") String underlyingType,
                              @JsonProperty("filters") List<ExchangeInfo> exchangeInfoList) {
        this.currencyPair = currencyPair;
        this.exchangeInfoList = exchangeInfoList;
        this.base = base;
        this.marginTradingAllowed = marginTradingAllowed;
        this.quantityPrecision = quantityPrecision;
        this.pricePrecision = pricePrecision;
        // milliseconds to seconds
        this.deliveryDate = deliveryDate / 1000;
        this.contractType = contractType;
        this.underlyingType = underlyingType;
    }

    /**
     * This deliveryDate also goes through the division by 1000, so callers must pass milliseconds.
     * For example, 5000 becomes 5, and a value already in seconds would shrink a thousandfold.
     */
    public ExchangeInfoFilter(String currencyPair, String base, Integer quantityPrecision, Integer pricePrecision, boolean marginTradingAllowed, long deliveryDate, String contractType, List<ExchangeInfo> exchangeInfoList) {
        this(currencyPair, base, quantityPrecision, pricePrecision, marginTradingAllowed, deliveryDate, contractType, null, exchangeInfoList);
    }
}
