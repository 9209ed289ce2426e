/*
 * Builds the rate list with Gson from an array of arrays, one rate per inner array.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OandaHistoricRatesHolder {
    List<OandaHistoricRate> historicRates = new ArrayList<OandaHistoricRate>();

    /**
     * Walks the outer array in order, so the rates keep the input order, and an empty array leaves
     * the list empty. For an inner array [t, a, b, c, 2, 3], the seventh argument is 3 × 2 = 6.
     */
    public OandaHistoricRatesHolder(JsonArray jsonArray) {
        for (JsonElement o : jsonArray) {
            // Each element must itself be an array with at least six entries. Otherwise Gson
            // throws here or on a missing index, and the whole construction fails.
            JsonArray historicRatesArray = o.getAsJsonArray();

            // last value is the base volume times the close price
            OandaHistoricRate historicRate = new OandaHistoricRate(
                    historicRatesArray.get(0).getAsLong(),
                    historicRatesArray.get(1).getAsBigDecimal(),
                    historicRatesArray.get(2).getAsBigDecimal(),
                    historicRatesArray.get(3).getAsBigDecimal(),
                    historicRatesArray.get(4).getAsBigDecimal(),
                    historicRatesArray.get(5).getAsBigDecimal(),
                    historicRatesArray.get(5).getAsBigDecimal().multiply(historicRatesArray.get(4).getAsBigDecimal())
            );
            historicRates.add(historicRate);
        }
    }
}
