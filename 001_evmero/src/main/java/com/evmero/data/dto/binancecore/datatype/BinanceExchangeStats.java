package com.evmero.data.dto.binancecore.datatype;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * The public product list: each entry has symbol, baseAsset and quoteAsset.
 */
@Data
public class BinanceExchangeStats {

    public List<JsonObject> data = new LinkedList<>();

    public BinanceExchangeStats(JsonObject obj) {
        for (JsonElement e : obj.getAsJsonArray("data")) {
            data.add(e.getAsJsonObject());
        }
    }

    /**
     * The assets that trade against the coin, on either side of a market.
     */
    public Set<String> getCoinsOf(String coin) {
        Set<String> result = new HashSet<>();
        for (JsonObject product : data) {
            String base = product.get("baseAsset").getAsString();
            String quote = product.get("quoteAsset").getAsString();
            if (coin.equals(quote)) {
                result.add(base);
            } else if (coin.equals(base)) {
                result.add(quote);
            }
        }
        return result;
    }
}
