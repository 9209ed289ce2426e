package com.evmero.exchange.newstyle.binanceus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;

import lombok.Getter;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * One Binance US REST call: build, sign (HMAC-SHA256 of the query, key in X-MBX-APIKEY), send, parse.
 */
public class BinanceUSRequest {

    private String url;
    private String method = "GET";
    private String apiKey;
    @Getter
    private String lastResponse;

    public BinanceUSRequest(String url) {
        this.url = url;
    }

    public BinanceUSRequest sign(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        int q = url.indexOf('?');
        String query = (q < 0 ? "" : url.substring(q + 1) + "&") + "recvWindow=5000&timestamp=" + System.currentTimeMillis();
        String signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey).hmacHex(query);
        url = (q < 0 ? url : url.substring(0, q)) + "?" + query + "&signature=" + signature;
        return this;
    }

    public BinanceUSRequest post() {
        method = "POST";
        return this;
    }

    public BinanceUSRequest delete() {
        method = "DELETE";
        return this;
    }

    public BinanceUSRequest read() throws ApiException {
        Request.Builder builder = new Request.Builder().url(url)
                .method(method, method.equals("POST") ? RequestBody.create(new byte[0]) : null);
        if (apiKey != null) {
            builder.header("X-MBX-APIKEY", apiKey);
        }
        try (Response response = ApiServiceGenerator.getSharedClient().newCall(builder.build()).execute()) {
            lastResponse = response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            throw new ApiException("Binance US request failed: " + e.getMessage());
        }
        ResultAnalyzer.analyzeBinanceResult(lastResponse);
        return this;
    }

    public JsonObject asJsonObject() {
        return GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonObject.class);
    }

    public JsonArray asJsonArray() {
        return GsonHolder.gsonWithNulls().fromJson(lastResponse, JsonArray.class);
    }
}
