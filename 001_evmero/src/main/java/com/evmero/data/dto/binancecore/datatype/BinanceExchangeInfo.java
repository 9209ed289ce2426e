/*
 * Reads the exchange-info reply. It keeps timezone and server time when present, and keeps each
 * symbol entry as a raw JsonObject.
 */
package com.evmero.data.dto.binancecore.datatype;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

@Data
public class BinanceExchangeInfo {

    public String timezone;
    public Long serverTime;
    public List<JsonObject> symbols = new LinkedList<>();

    public BinanceExchangeInfo(JsonObject obj) {
        // An absent key leaves null rather than throwing, so a partial reply still parses.
        this.timezone = obj.has("timezone") ? obj.get("timezone").getAsString() : null;
        this.serverTime = obj.has("serverTime") ? obj.get("serverTime").getAsLong() : null;
        if (obj.has("symbols")) {
            for (JsonElement e : obj.getAsJsonArray("symbols")) {
                // Each element must be an object, or getAsJsonObject throws.
                symbols.add(e.getAsJsonObject());
            }
        }
    }
}
