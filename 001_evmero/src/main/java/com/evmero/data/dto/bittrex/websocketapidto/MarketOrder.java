/*
 * Order-book entry with a numeric type, quantity and rate, built by Jackson from long, short or
 * lowercase keys.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Getter;

public class MarketOrder  {

    @Getter
    private int type;

    @Getter
    private BigDecimal quantity;

    @Getter
    private BigDecimal rate;

    @JsonCreator
    public MarketOrder(@JsonProperty("Type")@JsonAlias({"TY"}) int type,
                       @JsonProperty("Quantity") @JsonAlias({"Q", "quantity"}) BigDecimal quantity,
                       @JsonProperty("Rate") @JsonAlias({"R", "rate"}) BigDecimal rate){
        this.quantity = quantity;
        this.rate = rate;
        this.type = type;
    }

    /**
     * Equality and hashCode look only at rate. Two entries at the same rate but with different
     * quantity or type are equal and collapse to one as set members or map keys. BigDecimal
     * equality is scale-sensitive, so rates 0.10 and 0.1 are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MarketOrder that = (MarketOrder) o;
        return Objects.equals(rate, that.rate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rate);
    }
}
