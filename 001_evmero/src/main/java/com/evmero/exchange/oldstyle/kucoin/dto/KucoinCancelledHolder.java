/*
 * Jackson-bound holder for a list of cancelled order ids; any other JSON property is ignored.
 */
package com.evmero.exchange.oldstyle.kucoin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinCancelledHolder {
  private List<String> cancelledOrderIds;
}
