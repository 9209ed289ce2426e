/*
 * Holds one position record as a plain Jackson data object. Each named JSON key binds to a boxed
 * field through the getter and setter carrying the same @JsonProperty name. Any key with no
 * matching property goes into a side map instead of failing the read. Writing the object emits the
 * non-null named fields plus every entry of that map as top-level keys, so a read-then-write round
 * trip keeps keys this class does not declare. Nothing here is computed or checked: each accessor
 * only reads or stores its field, so field values are exactly what the input or a caller supplied.
 */
package com.evmero.exchange.newstyle.kucoinfutures.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * NON_NULL drops every null-valued named property when writing. A field the input never supplied,
 * such as an unset id, is therefore omitted rather than written as "id": null. Because every field
 * is a wrapper type, an absent key stays null and can be told apart from a real 0 or false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Position {

    /**
     * The field and both of its accessors name the same JSON key, so renaming the Java member
     * leaves the wire key unchanged. When editing one of the three names for a member, keep all
     * three equal so Jackson sees them as one property.
     */
    @JsonProperty("id")
    private String id;
    @JsonProperty("symbol")
    private String symbol;
    @JsonProperty("autoDeposit")
    private Boolean autoDeposit;
    @JsonProperty("maintMarginReq")
    private Double maintMarginReq;
    /**
     * A JSON number outside the int range makes Jackson fail the whole read with a coercion error
     * rather than wrap around. This holds for riskLimit and currentQty alike, so one oversized
     * value in the payload rejects the entire object.
     */
    @JsonProperty("riskLimit")
    private Integer riskLimit;
    @JsonProperty("realLeverage")
    private Double realLeverage;
    @JsonProperty("crossMode")
    private Boolean crossMode;
    @JsonProperty("delevPercentage")
    private Double delevPercentage;
    /**
     * Timestamps are stored exactly as received as Long values. No unit or time-zone conversion
     * happens here, so any interpretation is left to callers.
     */
    @JsonProperty("openingTimestamp")
    private Long openingTimestamp;
    @JsonProperty("currentTimestamp")
    private Long currentTimestamp;
    /**
     * This is a boxed Integer. Assigning getCurrentQty() to an int when the key was absent throws
     * a NullPointerException on unboxing, so null-check it first.
     */
    @JsonProperty("currentQty")
    private Integer currentQty;
    @JsonProperty("currentCost")
    private Double currentCost;
    @JsonProperty("currentComm")
    private Double currentComm;
    @JsonProperty("unrealisedCost")
    private Double unrealisedCost;
    @JsonProperty("realisedGrossCost")
    private Double realisedGrossCost;
    @JsonProperty("realisedCost")
    private Double realisedCost;
    /**
     * The getter is named getIsOpen and the explicit annotation fixes the key as isOpen. A caller
     * writing if (getIsOpen()) hits a NullPointerException on unboxing when the input lacked the
     * key.
     */
    @JsonProperty("isOpen")
    private Boolean isOpen;
    /**
     * Prices and amounts are binary doubles. A decimal like 0.1 is held as the nearest double, so
     * sums or comparisons across these fields can show small rounding differences; compare with a
     * tolerance rather than ==.
     */
    @JsonProperty("markPrice")
    private Double markPrice;
    @JsonProperty("markValue")
    private Double markValue;
    @JsonProperty("posCost")
    private Double posCost;
    @JsonProperty("posCross")
    private Double posCross;
    @JsonProperty("posInit")
    private Double posInit;
    @JsonProperty("posComm")
    private Double posComm;
    @JsonProperty("posLoss")
    private Double posLoss;
    @JsonProperty("posMargin")
    private Double posMargin;
    @JsonProperty("posMaint")
    private Double posMaint;
    @JsonProperty("maintMargin")
    private Double maintMargin;
    @JsonProperty("realisedGrossPnl")
    private Double realisedGrossPnl;
    @JsonProperty("realisedPnl")
    private Double realisedPnl;
    @JsonProperty("unrealisedPnl")
    private Double unrealisedPnl;
    @JsonProperty("unrealisedPnlPcnt")
    private Double unrealisedPnlPcnt;
    @JsonProperty("unrealisedRoePcnt")
    private Double unrealisedRoePcnt;
    @JsonProperty("avgEntryPrice")
    private Double avgEntryPrice;
    @JsonProperty("liquidationPrice")
    private Double liquidationPrice;
    @JsonProperty("bankruptPrice")
    private Double bankruptPrice;
    @JsonProperty("settleCurrency")
    private String settleCurrency;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * Like every accessor below, this only returns the stored value, and that value may be null
     * when the key was missing from the input.
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("symbol")
    public String getSymbol() {
        return symbol;
    }

    @JsonProperty("symbol")
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    @JsonProperty("autoDeposit")
    public Boolean getAutoDeposit() {
        return autoDeposit;
    }

    @JsonProperty("autoDeposit")
    public void setAutoDeposit(Boolean autoDeposit) {
        this.autoDeposit = autoDeposit;
    }

    @JsonProperty("maintMarginReq")
    public Double getMaintMarginReq() {
        return maintMarginReq;
    }

    @JsonProperty("maintMarginReq")
    public void setMaintMarginReq(Double maintMarginReq) {
        this.maintMarginReq = maintMarginReq;
    }

    @JsonProperty("riskLimit")
    public Integer getRiskLimit() {
        return riskLimit;
    }

    @JsonProperty("riskLimit")
    public void setRiskLimit(Integer riskLimit) {
        this.riskLimit = riskLimit;
    }

    @JsonProperty("realLeverage")
    public Double getRealLeverage() {
        return realLeverage;
    }

    @JsonProperty("realLeverage")
    public void setRealLeverage(Double realLeverage) {
        this.realLeverage = realLeverage;
    }

    @JsonProperty("crossMode")
    public Boolean getCrossMode() {
        return crossMode;
    }

    @JsonProperty("crossMode")
    public void setCrossMode(Boolean crossMode) {
        this.crossMode = crossMode;
    }

    @JsonProperty("delevPercentage")
    public Double getDelevPercentage() {
        return delevPercentage;
    }

    @JsonProperty("delevPercentage")
    public void setDelevPercentage(Double delevPercentage) {
        this.delevPercentage = delevPercentage;
    }

    @JsonProperty("openingTimestamp")
    public Long getOpeningTimestamp() {
        return openingTimestamp;
    }

    @JsonProperty("openingTimestamp")
    public void setOpeningTimestamp(Long openingTimestamp) {
        this.openingTimestamp = openingTimestamp;
    }

    @JsonProperty("currentTimestamp")
    public Long getCurrentTimestamp() {
        return currentTimestamp;
    }

    @JsonProperty("currentTimestamp")
    public void setCurrentTimestamp(Long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    @JsonProperty("currentQty")
    public Integer getCurrentQty() {
        return currentQty;
    }

    @JsonProperty("currentQty")
    public void setCurrentQty(Integer currentQty) {
        this.currentQty = currentQty;
    }

    @JsonProperty("currentCost")
    public Double getCurrentCost() {
        return currentCost;
    }

    @JsonProperty("currentCost")
    public void setCurrentCost(Double currentCost) {
        this.currentCost = currentCost;
    }

    @JsonProperty("currentComm")
    public Double getCurrentComm() {
        return currentComm;
    }

    @JsonProperty("currentComm")
    public void setCurrentComm(Double currentComm) {
        this.currentComm = currentComm;
    }

    @JsonProperty("unrealisedCost")
    public Double getUnrealisedCost() {
        return unrealisedCost;
    }

    @JsonProperty("unrealisedCost")
    public void setUnrealisedCost(Double unrealisedCost) {
        this.unrealisedCost = unrealisedCost;
    }

    @JsonProperty("realisedGrossCost")
    public Double getRealisedGrossCost() {
        return realisedGrossCost;
    }

    @JsonProperty("realisedGrossCost")
    public void setRealisedGrossCost(Double realisedGrossCost) {
        this.realisedGrossCost = realisedGrossCost;
    }

    @JsonProperty("realisedCost")
    public Double getRealisedCost() {
        return realisedCost;
    }

    @JsonProperty("realisedCost")
    public void setRealisedCost(Double realisedCost) {
        this.realisedCost = realisedCost;
    }

    /**
     * The Boolean result may be null, which is distinct from false when the input simply lacked
     * the key.
     */
    @JsonProperty("isOpen")
    public Boolean getIsOpen() {
        return isOpen;
    }

    @JsonProperty("isOpen")
    public void setIsOpen(Boolean isOpen) {
        this.isOpen = isOpen;
    }

    @JsonProperty("markPrice")
    public Double getMarkPrice() {
        return markPrice;
    }

    @JsonProperty("markPrice")
    public void setMarkPrice(Double markPrice) {
        this.markPrice = markPrice;
    }

    @JsonProperty("markValue")
    public Double getMarkValue() {
        return markValue;
    }

    @JsonProperty("markValue")
    public void setMarkValue(Double markValue) {
        this.markValue = markValue;
    }

    @JsonProperty("posCost")
    public Double getPosCost() {
        return posCost;
    }

    @JsonProperty("posCost")
    public void setPosCost(Double posCost) {
        this.posCost = posCost;
    }

    @JsonProperty("posCross")
    public Double getPosCross() {
        return posCross;
    }

    @JsonProperty("posCross")
    public void setPosCross(Double posCross) {
        this.posCross = posCross;
    }

    @JsonProperty("posInit")
    public Double getPosInit() {
        return posInit;
    }

    @JsonProperty("posInit")
    public void setPosInit(Double posInit) {
        this.posInit = posInit;
    }

    @JsonProperty("posComm")
    public Double getPosComm() {
        return posComm;
    }

    @JsonProperty("posComm")
    public void setPosComm(Double posComm) {
        this.posComm = posComm;
    }

    @JsonProperty("posLoss")
    public Double getPosLoss() {
        return posLoss;
    }

    @JsonProperty("posLoss")
    public void setPosLoss(Double posLoss) {
        this.posLoss = posLoss;
    }

    @JsonProperty("posMargin")
    public Double getPosMargin() {
        return posMargin;
    }

    @JsonProperty("posMargin")
    public void setPosMargin(Double posMargin) {
        this.posMargin = posMargin;
    }

    @JsonProperty("posMaint")
    public Double getPosMaint() {
        return posMaint;
    }

    @JsonProperty("posMaint")
    public void setPosMaint(Double posMaint) {
        this.posMaint = posMaint;
    }

    @JsonProperty("maintMargin")
    public Double getMaintMargin() {
        return maintMargin;
    }

    @JsonProperty("maintMargin")
    public void setMaintMargin(Double maintMargin) {
        this.maintMargin = maintMargin;
    }

    @JsonProperty("realisedGrossPnl")
    public Double getRealisedGrossPnl() {
        return realisedGrossPnl;
    }

    @JsonProperty("realisedGrossPnl")
    public void setRealisedGrossPnl(Double realisedGrossPnl) {
        this.realisedGrossPnl = realisedGrossPnl;
    }

    @JsonProperty("realisedPnl")
    public Double getRealisedPnl() {
        return realisedPnl;
    }

    @JsonProperty("realisedPnl")
    public void setRealisedPnl(Double realisedPnl) {
        this.realisedPnl = realisedPnl;
    }

    @JsonProperty("unrealisedPnl")
    public Double getUnrealisedPnl() {
        return unrealisedPnl;
    }

    @JsonProperty("unrealisedPnl")
    public void setUnrealisedPnl(Double unrealisedPnl) {
        this.unrealisedPnl = unrealisedPnl;
    }

    @JsonProperty("unrealisedPnlPcnt")
    public Double getUnrealisedPnlPcnt() {
        return unrealisedPnlPcnt;
    }

    @JsonProperty("unrealisedPnlPcnt")
    public void setUnrealisedPnlPcnt(Double unrealisedPnlPcnt) {
        this.unrealisedPnlPcnt = unrealisedPnlPcnt;
    }

    @JsonProperty("unrealisedRoePcnt")
    public Double getUnrealisedRoePcnt() {
        return unrealisedRoePcnt;
    }

    @JsonProperty("unrealisedRoePcnt")
    public void setUnrealisedRoePcnt(Double unrealisedRoePcnt) {
        this.unrealisedRoePcnt = unrealisedRoePcnt;
    }

    @JsonProperty("avgEntryPrice")
    public Double getAvgEntryPrice() {
        return avgEntryPrice;
    }

    @JsonProperty("avgEntryPrice")
    public void setAvgEntryPrice(Double avgEntryPrice) {
        this.avgEntryPrice = avgEntryPrice;
    }

    @JsonProperty("liquidationPrice")
    public Double getLiquidationPrice() {
        return liquidationPrice;
    }

    @JsonProperty("liquidationPrice")
    public void setLiquidationPrice(Double liquidationPrice) {
        this.liquidationPrice = liquidationPrice;
    }

    @JsonProperty("bankruptPrice")
    public Double getBankruptPrice() {
        return bankruptPrice;
    }

    @JsonProperty("bankruptPrice")
    public void setBankruptPrice(Double bankruptPrice) {
        this.bankruptPrice = bankruptPrice;
    }

    /**
     * The currency code is kept as the raw string from the input. Nothing here validates its
     * format or case.
     */
    @JsonProperty("settleCurrency")
    public String getSettleCurrency() {
        return settleCurrency;
    }

    @JsonProperty("settleCurrency")
    public void setSettleCurrency(String settleCurrency) {
        this.settleCurrency = settleCurrency;
    }

    /**
     * This returns the live map, not a copy, so entries a caller adds or removes change what this
     * object writes on the next serialization. On output each entry becomes a top-level key beside
     * the named fields. The earlier example therefore writes back {"symbol":"X","foo":1}, with
     * null named fields left out.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Jackson calls this once per unmatched key while reading. If the same key arrives twice,
     * HashMap.put overwrites the earlier entry, so the last value wins. Untyped values arrive as
     * Jackson's default Java types: Integer, Long or Double for numbers, String, Boolean, List or
     * Map for the rest.
     */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
