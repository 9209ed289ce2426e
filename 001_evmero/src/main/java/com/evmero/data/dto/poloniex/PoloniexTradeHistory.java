/*
 * Jackson target for one trade record. It reuses the generic trade history fields and adds only a
 * display form of the fee. Unknown JSON fields are skipped, and Lombok generates the getter for
 * that extra field.
 */
package com.evmero.data.dto.poloniex;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evmero.data.dto.generic.TradeHistory;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;

@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PoloniexTradeHistory extends TradeHistory {

    private final String feeDisplay;

    /**
     * The JSON names differ from the parameter names: time becomes date, price becomes rate and
     * qty becomes amount. Every value except feeDisplay goes to the superclass constructor.
     */
    @JsonCreator
    public PoloniexTradeHistory(@JsonProperty("time") LocalDateTime date,
                                @JsonProperty(value = "price", defaultValue = "0") BigDecimal rate,
                                @JsonProperty(value = "qty", defaultValue = "0") BigDecimal amount,
                                @JsonProperty(value = "total", defaultValue = "0") BigDecimal total,
                                @JsonProperty(value = "fee", defaultValue = "0") BigDecimal fee,
                                @JsonProperty("feeDisplay") String feeDisplay,
                                @JsonProperty("orderNumber") String orderNumber,
                                @JsonProperty("type") String type) {

        super(date, rate, amount, total, fee, orderNumber, type);
        this.feeDisplay = feeDisplay;
    }

}
