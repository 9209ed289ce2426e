package com.evmero.data.dto.binancecore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One Binance REST call: build it with the URL (query included), optionally sign it and pick the
 * method, then read() sends it and keeps the body in lastResponse.
 */
public class BinanceRequest {

    /**
     * Server time minus local time in ms. 0 means unknown: the next signed request fetches it.
     */
    public static long timeDifference = 0L;
    public String lastResponse;
    private String requestUrl;
    private String method = "GET";
    private final List<NameValuePair> headers = new ArrayList<>();

    public BinanceRequest(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * Adds only the API key header, for endpoints that need no signature.
     */
    public BinanceRequest sign(String apiKey) {
        headers.add(new BasicNameValuePair("X-MBX-APIKEY", apiKey));
        return this;
    }

    /**
     * Appends the options, the timestamp and the HMAC-SHA256 signature of the whole query.
     */
    public BinanceRequest sign(String apiKey, String secretKey, Map<String, String> options) throws ApiException {
        sign(apiKey);
        List<String> parts = new ArrayList<>();
        if (requestUrl.contains("?")) {
            parts.add(StringUtils.substringAfter(requestUrl, "?"));
        }
        if (options != null) {
            options.forEach((k, v) -> parts.add(k + "=" + v));
        }
        parts.add("timestamp=" + (System.currentTimeMillis() + serverTimeDifference()));
        String query = String.join("&", parts);
        String signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey).hmacHex(query);
        requestUrl = StringUtils.substringBefore(requestUrl, "?") + "?" + query + "&signature=" + signature;
        return this;
    }

    public BinanceRequest post() {
        method = "POST";
        return this;
    }

    public BinanceRequest put() {
        method = "PUT";
        return this;
    }

    public BinanceRequest delete() {
        method = "DELETE";
        return this;
    }

    public BinanceRequest read() throws ApiException {
        try {
            switch (method) {
                case "POST" -> lastResponse = HTTPClientManager.postHttp(requestUrl, null, headers);
                case "PUT" -> lastResponse = HTTPClientManager.putHttp(requestUrl, null, headers);
                case "DELETE" -> lastResponse = HTTPClientManager.deleteHttp(requestUrl, headers);
                default -> lastResponse = HTTPClientManager.getHttp(requestUrl, headers);
            }
        } catch (IOException e) {
            throw new ApiException(e.getMessage());
        }
        HTTPClientManager.addCall(requestUrl);
        ResultAnalyzer.analyzeBinanceResult(lastResponse);
        return this;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    public JsonObject asJsonObject() {
        return JsonParser.parseString(lastResponse).getAsJsonObject();
    }

    public JsonArray asJsonArray() {
        return JsonParser.parseString(lastResponse).getAsJsonArray();
    }

    /**
     * Asks the time endpoint of the same API (spot, USD-M or COIN-M futures) when the offset is unknown.
     */
    private long serverTimeDifference() throws ApiException {
        if (timeDifference == 0L) {
            URI uri = URI.create(requestUrl);
            String path = uri.getPath().startsWith("/fapi/") ? "/fapi/v1/time"
                    : uri.getPath().startsWith("/dapi/") ? "/dapi/v1/time" : "/api/v3/time";
            long serverTime = new BinanceRequest(uri.getScheme() + "://" + uri.getAuthority() + path).read()
                    .asJsonObject().get("serverTime").getAsLong();
            timeDifference = serverTime - System.currentTimeMillis();
        }
        return timeDifference;
    }
}
