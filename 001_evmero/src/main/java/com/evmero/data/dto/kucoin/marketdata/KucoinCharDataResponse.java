package com.evmero.data.dto.kucoin.marketdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Kucoin's chart-data reply; its status ("ok" or "no_data") comes as "s".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinCharDataResponse {
    @JsonProperty("s")
    private String success;
}
