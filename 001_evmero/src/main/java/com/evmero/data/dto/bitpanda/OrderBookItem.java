/*
 * One price level with its amount; Jackson ignores any other JSON keys.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderBookItem {

    private BigDecimal price;
    private BigDecimal amount;

}
