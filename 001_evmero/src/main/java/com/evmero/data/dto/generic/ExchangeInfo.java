/*
 * One trading filter entry. Each field accepts several key names, so price, quantity and notional
 * filters all land in the same min, max and size slots, and the type field tells them apart.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangeInfo implements Serializable {

    @Getter private final String type;
    @Getter private BigDecimal min;
    @Getter private BigDecimal max;
    @Getter @Setter private BigDecimal size;

    @JsonCreator
    public ExchangeInfo(@JsonProperty("filterType") String type,
                        @JsonProperty("minPrice") @JsonAlias({"minQty", "minNotional", "notional"}) BigDecimal min,
                        @JsonProperty("maxPrice") @JsonAlias({"maxQty"}) BigDecimal max,
                        @JsonProperty("tickSize") @JsonAlias({"stepSize"}) BigDecimal size) {
        this.type = type;

        this.min = min;
        this.max = max;
        this.size = size;

        // Any bound missing from the filter becomes zero rather than null, so callers can compare
        // values without null checks. For example, a filter with only minNotional gets min set
        // while max and size are zero.
        if (this.min == null) {
            this.min = BigDecimal.ZERO;
        }

        if (this.max == null) {
            this.max = BigDecimal.ZERO;
        }

        if (this.size == null) {
            this.size = BigDecimal.ZERO;
        }
    }
}
