package com.evmero.exchange.oldstyle.huobi.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** Huobi envelope: REST answers carry status and data, websocket pushes carry ch and tick. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HuobiResponse<R> {
    private String status;
    private String ch;
    @JsonProperty("err-msg")
    @JsonAlias("err-code")
    private String error;
    @JsonProperty("tick")
    @JsonAlias("data")
    private R result;

    public boolean isSuccess() {
        return !"error".equals(status);
    }
}
