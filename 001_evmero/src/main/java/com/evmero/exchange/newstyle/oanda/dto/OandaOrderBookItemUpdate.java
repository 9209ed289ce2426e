/*
 * Binds a JSON object to an empty placeholder type; unknown keys are ignored, so any object
 * deserializes.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaOrderBookItemUpdate {
}
