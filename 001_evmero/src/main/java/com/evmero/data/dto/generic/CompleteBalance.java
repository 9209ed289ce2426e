/*
 * Balance for one asset or position, built either by Jackson from differently shaped account and
 * position payloads or directly through the other constructors. The JSON constructor maps
 * alternate key names onto the same fields and delegates to the seven-argument constructor, which
 * parses the max notional text. Available margin is held as a string and converted through its
 * accessor pair.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evmero.data.core.DustState;
import com.evmero.data.core.PositionSide;
import com.evmero.data.dto.binancecore.datatype.BinancePositionSide;
import com.evmero.data.utils.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.math.NumberUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CompleteBalance implements Serializable {

    @Getter @Setter private String currencyPair;
    @Getter @Setter private BigDecimal available;
    @Getter @Setter private BigDecimal onOrders;
    @Getter @Setter private BigDecimal btcValue = BigDecimal.ZERO;
    @Getter @Setter private DustState dust = DustState.UNKNOWN;
    @Getter @Setter private BinancePositionSide positionSide = BinancePositionSide.BOTH;
    @Getter @Setter private PositionSide PTPositionSide = PositionSide.UNKNOWN;
    @Getter @Setter private BigDecimal portfolio = BigDecimal.ZERO;
    private String maxNotionalValueRaw;
    @Getter @Setter private BigDecimal maxNotional = BigDecimal.ZERO;

    @Getter @Setter private boolean futuresBalance;
    @Getter @Setter private BigDecimal accountLeverage = BigDecimal.ZERO;
    @Getter @Setter private BigDecimal marginUsed = BigDecimal.ZERO;
    @Getter @Setter private String marginAvailable = "";

    public CompleteBalance() {
        currencyPair = "";
        available = BigDecimal.ZERO;
        onOrders = BigDecimal.ZERO;
        btcValue = BigDecimal.ZERO;
    }

    @JsonCreator
    public CompleteBalance(@JsonProperty("asset") @JsonAlias({"currency_code", "symbol"}) String currencyPair,
                           @JsonProperty("free") @JsonAlias({"available", "positionAmt", "wallet_balance", "availableBalance"}) BigDecimal available,
                           @JsonProperty("locked") @JsonAlias({"position_margin"}) BigDecimal onOrders,
                           @JsonProperty("marginBalance") BigDecimal portfolio,
                           @JsonProperty("maxNotionalValue") String maxNotionalValueRaw) {
        // Passes zero for btcValue and UNKNOWN for dust because no JSON key feeds them. Only a
        // missing locked amount is replaced with zero; available and portfolio pass through and
        // stay null when their keys are absent.
        this(currencyPair, available, onOrders == null ? BigDecimal.ZERO : onOrders, BigDecimal.ZERO, DustState.UNKNOWN, portfolio, maxNotionalValueRaw);
    }

    public CompleteBalance(String currencyPair, BigDecimal available, BigDecimal onOrders, BigDecimal btcValue, DustState dust, BigDecimal portfolio, String maxNotionalValueRaw) {
        this.currencyPair = currencyPair;
        this.available = available;
        this.onOrders = onOrders;
        this.btcValue = btcValue;
        this.dust = dust;
        this.portfolio = portfolio;

        // Text that is absent or not a number leaves maxNotional at its zero default. For example,
        // "250000" parses to 250000, while "abc" throws NumberFormatException, which is swallowed.
        if(maxNotionalValueRaw != null) {
            try {
                this.maxNotional = NumberUtils.createBigDecimal(maxNotionalValueRaw);
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * BigDecimal.valueOf uses the double's shortest string form, so 0.1 becomes 0.1 rather than
     * its full binary expansion. btcValue, dust and the other fields keep their declared defaults.
     */
    public CompleteBalance(String currencyPair, double avilable, double reserved, double portfolio) {
        this.currencyPair = currencyPair;
        this.available = BigDecimal.valueOf(avilable);
        this.onOrders = BigDecimal.valueOf(reserved);
        this.portfolio = BigDecimal.valueOf(portfolio);
    }

    /**
     * Parses marginAvailable on every call through BigDecimalUtil, so this method and
     * setAvailableMargin pass a value through its plain string form.
     */
    public BigDecimal getAvailableMargin() {
        return BigDecimalUtil.createBigDecimal(marginAvailable);
    }

    /**
     * toPlainString avoids exponent notation, so 1E+3 is stored as "1000". A null argument throws
     * NullPointerException.
     */
    public void setAvailableMargin(BigDecimal marginAvailable) {
        this.marginAvailable = marginAvailable.toPlainString();
    }
}
