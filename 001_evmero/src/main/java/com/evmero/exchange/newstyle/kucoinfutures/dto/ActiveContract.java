/*
 * Holds one futures contract record as read from or written to JSON by Jackson, with Lombok
 * generating each field's getter and setter. Every field is a nullable wrapper or Object, so a key
 * missing from the input stays null. Because of the NON_NULL rule, that key is then left out again
 * when the object is serialized. The seven-argument constructor fills only a subset of fields, for
 * callers that build a record in code rather than parse one.
 */
package com.evmero.exchange.newstyle.kucoinfutures.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.Getter;
import lombok.Setter;

/**
 * Null fields are skipped on output, and the remaining keys are written in the order listed below.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "symbol",
        "rootSymbol",
        "type",
        "firstOpenDate",
        "expireDate",
        "settleDate",
        "baseCurrency",
        "quoteCurrency",
        "settleCurrency",
        "maxOrderQty",
        "maxPrice",
        "lotSize",
        "tickSize",
        "indexPriceTickSize",
        "multiplier",
        "initialMargin",
        "maintainMargin",
        "maxRiskLimit",
        "minRiskLimit",
        "riskStep",
        "makerFeeRate",
        "takerFeeRate",
        "takerFixFee",
        "makerFixFee",
        "settlementFee",
        "isDeleverage",
        "isQuanto",
        "isInverse",
        "markMethod",
        "fairMethod",
        "fundingBaseSymbol",
        "fundingQuoteSymbol",
        "fundingRateSymbol",
        "indexSymbol",
        "status",
        "fundingFeeRate",
        "predictedFundingFeeRate",
        "openInterest",
        "turnoverOf24h",
        "volumeOf24h",
        "markPrice",
        "indexPrice",
        "lastTradePrice",
        "nextFundingRateTime",
        "maxLeverage",
        "priceChgPct"
})
public class ActiveContract {
    @JsonProperty("symbol")
    @Getter
    @Setter
    private String symbol;
    @JsonProperty("rootSymbol")
    @Getter
    @Setter
    private String rootSymbol;
    @JsonProperty("type")
    @Getter
    @Setter
    private String type;
    @JsonProperty("firstOpenDate")
    @Getter
    @Setter
    private Long firstOpenDate;
    // Typed as Object so Jackson binds whatever JSON value arrives here, such as a number, a
    // string or null, without a type error; callers must check the runtime type before using it.
    @JsonProperty("expireDate")
    @Getter
    @Setter
    private Object expireDate;
    @JsonProperty("settleDate")
    @Getter
    @Setter
    private Object settleDate;
    @JsonProperty("baseCurrency")
    @Getter
    @Setter
    private String baseCurrency;
    @JsonProperty("quoteCurrency")
    @Getter
    @Setter
    private String quoteCurrency;
    @JsonProperty("settleCurrency")
    @Getter
    @Setter
    private String settleCurrency;
    @JsonProperty("maxOrderQty")
    @Getter
    @Setter
    private Integer maxOrderQty;
    @JsonProperty("maxPrice")
    @Getter
    @Setter
    private Double maxPrice;
    @JsonProperty("lotSize")
    @Getter
    @Setter
    private Double lotSize;
    @JsonProperty("tickSize")
    @Getter
    @Setter
    private Double tickSize;
    @JsonProperty("indexPriceTickSize")
    @Getter
    @Setter
    private Double indexPriceTickSize;
    @JsonProperty("multiplier")
    @Getter
    @Setter
    private Double multiplier;
    @JsonProperty("initialMargin")
    @Getter
    @Setter
    private Double initialMargin;
    @JsonProperty("maintainMargin")
    @Getter
    @Setter
    private Double maintainMargin;
    @JsonProperty("maxRiskLimit")
    @Getter
    @Setter
    private Integer maxRiskLimit;
    @JsonProperty("minRiskLimit")
    @Getter
    @Setter
    private Integer minRiskLimit;
    @JsonProperty("riskStep")
    @Getter
    @Setter
    private Integer riskStep;
    @JsonProperty("makerFeeRate")
    @Getter
    @Setter
    private Double makerFeeRate;
    @JsonProperty("takerFeeRate")
    @Getter
    @Setter
    private Double takerFeeRate;
    @JsonProperty("takerFixFee")
    @Getter
    @Setter
    private Double takerFixFee;
    @JsonProperty("makerFixFee")
    @Getter
    @Setter
    private Double makerFixFee;
    // Like expireDate and settleDate, this field is left untyped so any JSON value binds without a
    // type error.
    @JsonProperty("settlementFee")
    @Getter
    @Setter
    private Object settlementFee;
    // For a Boolean wrapper Lombok generates getIsDeleverage and setIsDeleverage, but the explicit
    // JsonProperty keeps the JSON key as isDeleverage, so accessor naming never changes the wire
    // name; the same holds for isQuanto and isInverse.
    @JsonProperty("isDeleverage")
    @Getter
    @Setter
    private Boolean isDeleverage;
    @JsonProperty("isQuanto")
    @Getter
    @Setter
    private Boolean isQuanto;
    @JsonProperty("isInverse")
    @Getter
    @Setter
    private Boolean isInverse;
    @JsonProperty("markMethod")
    @Getter
    @Setter
    private String markMethod;
    @JsonProperty("fairMethod")
    @Getter
    @Setter
    private String fairMethod;
    @JsonProperty("fundingBaseSymbol")
    @Getter
    @Setter
    private String fundingBaseSymbol;
    @JsonProperty("fundingQuoteSymbol")
    @Getter
    @Setter
    private String fundingQuoteSymbol;
    @JsonProperty("fundingRateSymbol")
    @Getter
    @Setter
    private String fundingRateSymbol;
    @JsonProperty("indexSymbol")
    @Getter
    @Setter
    private String indexSymbol;
    @JsonProperty("status")
    @Getter
    @Setter
    private String status;
    @JsonProperty("fundingFeeRate")
    @Getter
    @Setter
    private Double fundingFeeRate;
    @JsonProperty("predictedFundingFeeRate")
    @Getter
    @Setter
    private Double predictedFundingFeeRate;
    // Held as text rather than as a Double like the other numeric fields, so callers must parse it
    // before doing arithmetic.
    @JsonProperty("openInterest")
    @Getter
    @Setter
    private String openInterest;
    @JsonProperty("turnoverOf24h")
    @Getter
    @Setter
    private Double turnoverOf24h;
    @JsonProperty("volumeOf24h")
    @Getter
    @Setter
    private Double volumeOf24h;
    @JsonProperty("markPrice")
    @Getter
    @Setter
    private Double markPrice;
    @JsonProperty("indexPrice")
    @Getter
    @Setter
    private Double indexPrice;
    @JsonProperty("lastTradePrice")
    @Getter
    @Setter
    private Double lastTradePrice;
    @JsonProperty("nextFundingRateTime")
    @Getter
    @Setter
    private Integer nextFundingRateTime;
    @JsonProperty("maxLeverage")
    @Getter
    @Setter
    private Integer maxLeverage;
    @JsonProperty("priceChgPct")
    @Getter
    @Setter
    private Double priceChgPct;

    // Jackson uses this no-argument constructor to create the instance before filling the
    // annotated fields.
    public ActiveContract() {
    }

    // Sets seven fields and leaves the rest null; for example, new
    // ActiveContract("A","B","C","D",1.0,2.0,3.0) serializes with only symbol, rootSymbol,
    // baseCurrency, quoteCurrency, turnoverOf24h, volumeOf24h and lastTradePrice, since NON_NULL
    // drops every null key, including any of these seven passed as null.
    public ActiveContract(String symbol, String rootSymbol, String baseCurrency, String quoteCurrency, Double turnoverOf24h, Double volumeOf24h, Double lastTradePrice) {
        this.symbol = symbol;
        this.rootSymbol = rootSymbol;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.turnoverOf24h = turnoverOf24h;
        this.volumeOf24h = volumeOf24h;
        this.lastTradePrice = lastTradePrice;
    }
}
