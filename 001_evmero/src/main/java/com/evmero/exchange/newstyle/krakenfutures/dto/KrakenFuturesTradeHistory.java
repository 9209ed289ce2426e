/*
 * Binds a JSON object to an empty type; unknown keys are ignored, so any object deserializes.
 */
package com.evmero.exchange.newstyle.krakenfutures.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KrakenFuturesTradeHistory {
}
