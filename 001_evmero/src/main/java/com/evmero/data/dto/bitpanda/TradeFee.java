/*
 * Fee charged on a trade: the currency it is charged in, plus its amount and its percentage, both
 * held as BigDecimal.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TradeFee {

    private String fee_currency;
    private BigDecimal fee_amount;
    private BigDecimal fee_percentage;

}
