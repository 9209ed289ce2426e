/*
 * Maps a message whose data array holds mark price events; other JSON keys are ignored.
 */
package com.evmero.exchange.oldstyle.binance.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BinanceMarkPriceDataStream {

    /**
     * Stays null when the message carries no data key.
     */
    private List<BinanceMarkPrice> data;
}
