/*
 * Converts a Gson array of row arrays into CoinbaseHistoricRate objects, keeping input order.
 */
package com.evmero.exchange.newstyle.coinbase.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseHistoricRatesHolder {

    List<CoinbaseHistoricRate> historicRates = new ArrayList<>();

    public CoinbaseHistoricRatesHolder(JsonArray jsonArray) {
        for (JsonElement element : jsonArray) {
            JsonArray historicRatesArray = element.getAsJsonArray();
            // Each row must hold at least six entries, or get throws. The first is read as a long,
            // the next five as BigDecimal, and the last argument is element 5 multiplied by
            // element 4; for example, 2 and 30 give 60.
            CoinbaseHistoricRate historicRate = new CoinbaseHistoricRate(
                    historicRatesArray.get(0).getAsLong(),
                    historicRatesArray.get(1).getAsBigDecimal(),
                    historicRatesArray.get(2).getAsBigDecimal(),
                    historicRatesArray.get(3).getAsBigDecimal(),
                    historicRatesArray.get(4).getAsBigDecimal(),
                    historicRatesArray.get(5).getAsBigDecimal(),
                    historicRatesArray.get(5).getAsBigDecimal().multiply(historicRatesArray.get(4).getAsBigDecimal()));
            historicRates.add(historicRate);
        }
    }
}
