/*
 * Jackson-bound holder for a websocket ticker-update message: its type, its channel name and a
 * list of per-instrument updates. Unknown JSON fields are skipped.
 */
package com.evmero.data.dto.bitpanda.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketTickerUpdateData {
    @Getter
    @Setter
    private String type;
    @Getter
    @Setter
    private String channel_name;
    @Getter
    @Setter
    private List<MarketTickerUpdateItem> ticker_updates;
}
