package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v3 balance; balance is the total, including what is held on orders.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Balance {

    @JsonProperty("currencySymbol")
    private String currency;

    @JsonProperty("total")
    private BigDecimal balance;

    private BigDecimal available;
}
