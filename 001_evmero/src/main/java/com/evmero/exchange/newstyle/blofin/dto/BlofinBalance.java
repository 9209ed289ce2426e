package com.evmero.exchange.newstyle.blofin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlofinBalance {

    private String currency;

    private String equity;

    private String balance;

    private String available;

    private String frozen;

    private String unrealizedPnl;

}
