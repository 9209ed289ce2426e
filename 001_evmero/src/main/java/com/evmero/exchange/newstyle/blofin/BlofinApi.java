/*
 * Gives unsigned and signed access to the exchange REST API. Requests go out through
 * HTTPClientManager, and each JSON reply is parsed with Gson, checked by ResultAnalyzer and
 * unwrapped to its "data" member; copy-trading replies without that member are returned whole.
 * Private calls add five ACCESS-* headers, where the signature is an HMAC-SHA256 over path,
 * method, timestamp, nonce and body, hex-encoded and then Base64-encoded. getAssetMap keeps the
 * instrument list in a static map keyed by instId, refetching it when the map is empty or the
 * symbolsCache delay reports due.
 */
package com.evmero.exchange.newstyle.blofin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Log4j2
public class BlofinApi {

    /**
     * Keyed by instId; a refresh overwrites entries but never removes them.
     */
    private static Map<String, JsonObject> symbolsMapCache = new ConcurrentHashMap<>();

    private static final String BLOFIN_URL = "https://openapi.blofin.com";

    public static JsonElement getPublicData(String path) throws Exception {
        String symbolsUrl = BLOFIN_URL + path;
        JsonElement element = getAndLogResult(symbolsUrl, null);
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        return element.getAsJsonObject();
    }

    /**
     * The same path string forms the URL suffix and the signed text, so any query string must be
     * part of it; GET signs an empty body.
     */
    public static JsonElement getPrivateData(String apiKey, String apiSecret, String passphrase, String path) throws Exception {
        String symbolsUrl = BLOFIN_URL + path;

        long timestamp = Util.getDateTimeMilli();
        String nonce = UUID.randomUUID().toString();
        JsonElement element = getAndLogResult(symbolsUrl, createHeaders(apiKey, apiSecret,
                passphrase, path, "GET", timestamp, nonce, ""));
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        return element.getAsJsonObject();
    }

    /**
     * Synchronized so concurrent callers do not refresh at once. On failure, the symbolsCache
     * delay entry is cleared and the existing map is returned unchanged.
     */
    public static synchronized Map<String, JsonObject> getAssetMap() {
        if (symbolsMapCache.size() == 0 || LogUtil.cachedDelay("symbolsCache", 300)) {
            try {
                JsonArray assets = getPublicData("/api/v1/market/instruments").getAsJsonArray();

                for (JsonElement element : assets) {
                    JsonObject object = element.getAsJsonObject();
                    symbolsMapCache.put(object.get("instId").getAsString(), object);
                }
            } catch (Exception e) {
                log.error("Error fetching assets info", e);
                LogUtil.clearCache("symbolsCache");
            }
        }

        return symbolsMapCache;
    }

    /**
     * Same behaviour as postPrivateDataElement; both delegate directly to postAndLogResult.
     */
    public static JsonElement postPrivateData(String apiKey, String apiSecret, String passphrase, String path, JsonObject params) throws Exception {
        return postAndLogResult(apiKey, apiSecret, passphrase, path, params);
    }

    public static JsonElement postPrivateDataElement(String apiKey, String apiSecret, String passphrase, String path, JsonObject params) throws Exception {
        return postAndLogResult(apiKey, apiSecret, passphrase, path, params);
    }

    /**
     * Synchronized on the class, so all GET requests made through here run one at a time.
     */
    private static synchronized JsonElement getAndLogResult(String url, List<NameValuePair> headers) throws Exception {
        String result = HTTPClientManager.getHttp(url, headers);
        JsonObject object = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);
        analyzeResult(url, object);
        if (url.contains("copytrading") && !object.has("data")) {
            return object;
        } else {
            return object.get("data");
        }
    }

    public static JsonElement postAndLogResult(String apiKey, String apiSecret, String passphrase, String path, JsonObject params) throws Exception {
        long timestamp = Util.getDateTimeMilli();
        String nonce = UUID.randomUUID().toString();
        // The signed body is params.toString(), the compact Gson form of the same object passed to
        // postHttpJson.
        List<NameValuePair> headers = new ArrayList<>(createHeaders(apiKey, apiSecret,
                passphrase, path, "POST", timestamp, nonce, params.toString()));
        String result = HTTPClientManager.postHttpJson(BLOFIN_URL + path, params, headers);
        JsonObject object = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);
        // The result check gets only the path, so failure logs name the endpoint without the host.
        analyzeResult(path, object);
        if (path.contains("copytrading") && !object.has("data")) {
            return object;
        } else {
            return object.get("data");
        }
    }

    /**
     * Logs the reply's code and msg (an empty code, or the exception message, when absent) and
     * rethrows the same exception.
     */
    private static void analyzeResult(String path, JsonObject response) {
        try {
            ResultAnalyzer.analyzeBlofinResult(response);
        } catch (RuntimeException exception) {
            String code = response.has("code") ? response.get("code").getAsString() : "";
            String message = response.has("msg") ? response.get("msg").getAsString() : exception.getMessage();
            log.warn("BloFin API request failed: path={}, code={}, message={}", path, code, message);
            throw exception;
        }
    }

    public static List<NameValuePair> createHeaders(String apiKey, String apiSecret, String passphrase, String path, String method, long timestamp, String nonce, String paramsConcat) throws Exception {
        String signature = encode(apiSecret, path, method, timestamp, nonce, paramsConcat);
        List<NameValuePair> headers = new ArrayList<>();

        headers.add(new BasicNameValuePair("ACCESS-KEY", apiKey));
        headers.add(new BasicNameValuePair("ACCESS-SIGN", signature));
        headers.add(new BasicNameValuePair("ACCESS-TIMESTAMP", Long.toString(timestamp)));
        headers.add(new BasicNameValuePair("ACCESS-NONCE", nonce));
        headers.add(new BasicNameValuePair("ACCESS-PASSPHRASE", passphrase));

        return headers;
    }

    public static String encode(String key, String path, String method, long timestamp, String nonce, String body) throws Exception {
        // Example: path "/p", method "GET", timestamp 1000, nonce "n" and empty body give
        // "/pGET1000n". The 32-byte MAC becomes 64 hex characters, and their Base64 form is 88
        // characters.
        String prehash = path + method + timestamp + nonce + body;
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keySpec);
        byte[] rawHmac = mac.doFinal(prehash.getBytes(StandardCharsets.UTF_8));
        String hexSignature = Hex.encodeHexString(rawHmac);
        return Base64.getEncoder().encodeToString(hexSignature.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] stringToBytes(String input) {
        return input.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies array1 first and then array2 into one array of their combined length; for example
     * [1,2] and [3] give [1,2,3].
     */
    public static byte[] concatArrays(byte[] array1, byte[] array2) {
        byte[] concatenatedArray = new byte[array1.length + array2.length];
        for (int i = 0; i < concatenatedArray.length; i++) {
            concatenatedArray[i] = i < array1.length ? array1[i] : array2[i - array1.length];
        }
        return concatenatedArray;
    }
}
