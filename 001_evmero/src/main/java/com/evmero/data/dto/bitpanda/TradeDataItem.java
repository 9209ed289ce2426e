/*
 * Pairs one Trade with the TradeFee charged on it, and either stays null if it is absent from the
 * JSON.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TradeDataItem {

    private Trade trade;
    private TradeFee fee;

}
