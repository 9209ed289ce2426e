/*
 * A closed-history type Jackson parses from any object, ignoring every key.
 */
package com.evmero.exchange.newstyle.bybit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BybitClosedHistory {
}
