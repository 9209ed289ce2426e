/*
 * Empty Jackson-mapped closed-history type that ignores every JSON field.
 */
package com.evmero.exchange.newstyle.kraken.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KrakenClosedHistory {
}
