/*
 * Jackson-bound balance of one currency, with available and held amounts; unknown JSON fields are
 * ignored.
 */
package com.evmero.exchange.oldstyle.kucoin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinBalance {
  private String currency;
  private BigDecimal available;
  private BigDecimal holds;
}
