/*
 * Holds one open order read from JSON by Jackson: orderId, side, price and origQty map onto order
 * number, type, rate and amount, and unknown keys are ignored. The constructor fixes the total
 * once, replacing a missing or zero total with amount times rate. Exchange type and the
 * cross-margin flag are not read from JSON and are set afterwards through the Lombok setters.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenOrder implements Serializable {
    private final String orderNumber;
    private final String type;
    private final BigDecimal rate;
    private final BigDecimal amount;
    private final BigDecimal total;
    @Getter @Setter private String exchangeType;
    @Getter @Setter private boolean crossMargin;

    @JsonCreator
    public OpenOrder(@JsonProperty("orderId") String orderNumber, @JsonProperty("side") String type,
                     @JsonProperty("price") BigDecimal rate, @JsonProperty("origQty") BigDecimal amount,
                     @JsonProperty("total") BigDecimal total) {
        this.orderNumber = orderNumber;
        this.type = type;
        this.rate = rate;
        this.amount = amount;

        // compareTo is used so that 0.00 also counts as zero. Example: total 0, origQty 2 and
        // price 3.5 give a total of 7.0; a null amount or rate would throw here instead.
        if (total == null || total.compareTo(BigDecimal.ZERO) == 0) {
            this.total = amount.multiply(rate);
        } else {
            this.total = total;
        }
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
