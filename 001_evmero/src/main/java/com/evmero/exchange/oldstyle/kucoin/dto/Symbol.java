/*
 * Trading rules of one symbol read by Jackson: minimum base size, base step and price step, with
 * extra fields ignored.
 */
package com.evmero.exchange.oldstyle.kucoin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Symbol {
  private String symbol;
  private BigDecimal baseMinSize;
  private BigDecimal baseIncrement;
  private BigDecimal priceIncrement;
}
