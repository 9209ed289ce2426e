/*
 * Pairs a map of URL parameters with a Gson JSON body so a request's query and payload travel
 * together. Lombok derives equality, hashing and toString from both fields.
 */
package com.evmero.exchange.newstyle.huobifutures.dto;

import com.google.gson.JsonObject;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class HuobiRequestURLParamJsonObjectParam {
    @Setter
    @Getter
    Map<String, String> urlParam;

    @Getter
    @Setter
    JsonObject jsonObject;

    public HuobiRequestURLParamJsonObjectParam(Map<String, String> urlParam, JsonObject jsonObject) {
        this.urlParam = urlParam;
        this.jsonObject = jsonObject;
    }
}
