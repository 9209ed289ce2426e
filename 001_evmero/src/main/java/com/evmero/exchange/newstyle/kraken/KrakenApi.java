/*
 * Sends public GETs and signed private POSTs to the Kraken REST host and returns each reply's
 * result element, after analyze counts the call and passes the whole reply to ResultAnalyzer.
 * Private calls take a strictly increasing nonce from nextNonce, put it first in the form, and
 * sign the URL-encoded form with sign, so the text signed is built from the same field list that
 * is posted. getAssetMap fills a shared pair-name cache from the public AssetPairs call.
 */
package com.evmero.exchange.newstyle.kraken;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.log4j.Log4j2;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static helpers for Kraken spot REST calls. Responses are checked by ResultAnalyzer and unwrapped
 * to their result field.
 */
@Log4j2
public class KrakenApi {

    private static final String KRAKEN_URL = "https://api.kraken.com";
    /**
     * One counter for the whole JVM, shared by every key and thread; updateAndGet makes each
     * read-and-advance atomic.
     */
    private static final AtomicLong LAST_NONCE = new AtomicLong();
    /**
     * Entries are only added or overwritten, never removed, so pairs delisted since the last
     * refresh stay in the map.
     */
    private static final Map<String, String> assetMapCache = new ConcurrentHashMap<>();

    public static JsonObject getPublicData(String path) throws Exception {
        String url = KRAKEN_URL + path;
        // The result element must be a JSON object; Gson's getAsJsonObject throws
        // IllegalStateException for any other element type.
        return analyze(url, HTTPClientManager.getHttp(url, null)).getAsJsonObject();
    }

    public static JsonObject postPrivateData(String apiKey, String apiSecret, String path, List<NameValuePair> params) throws Exception {
        return postPrivateDataElement(apiKey, apiSecret, path, params).getAsJsonObject();
    }

    /**
     * The nonce is the first form field; the same encoded form is signed and posted.
     */
    public static JsonElement postPrivateDataElement(String apiKey, String apiSecret, String path, List<NameValuePair> params) throws Exception {
        String nonce = nextNonce();
        List<NameValuePair> body = new ArrayList<>();
        body.add(new BasicNameValuePair("nonce", nonce));
        body.addAll(params);
        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("API-Key", apiKey));
        // The signature covers this encoding of the whole form, nonce included, so any field added
        // to body after this line would no longer match it.
        headers.add(new BasicNameValuePair("API-Sign", sign(apiSecret, path, nonce, URLEncodedUtils.format(body, StandardCharsets.UTF_8))));
        String url = KRAKEN_URL + path;
        return analyze(url, HTTPClientManager.postHttp(url, body, headers));
    }

    /**
     * Maps the AssetPairs keys (e.g. "XXBTZUSD") to their altname (e.g. "XBTUSD"). Refreshed every
     * 300 seconds; a failed refresh keeps the old entries.
     */
    public static Map<String, String> getAssetMap() {
        // An empty cache loads regardless of the delay, so the first caller never gets an empty
        // map because of timing.
        if (assetMapCache.isEmpty() || LogUtil.cachedDelay("krakenAssetPairsCache", 300)) {
            try {
                for (Map.Entry<String, JsonElement> entry : getPublicData("/0/public/AssetPairs").entrySet()) {
                    assetMapCache.put(entry.getKey(), entry.getValue().getAsJsonObject().get("altname").getAsString());
                }
            } catch (Exception e) {
                log.error("Error fetching Kraken asset pairs", e);
                LogUtil.clearCache("krakenAssetPairsCache");
            }
        }
        return assetMapCache;
    }

    /**
     * API-Sign = base64(HMAC-SHA512(base64decode(secret), path + SHA256(nonce + postdata))).
     */
    static String sign(String apiSecret, String path, String nonce, String postData) throws Exception {
        // The path goes first and the 32-byte SHA-256 digest after it: for "/0/private/Balance"
        // the HMAC input is 18 + 32 = 50 bytes; a secret that is not valid base64 makes decode
        // throw IllegalArgumentException.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((nonce + postData).getBytes(StandardCharsets.UTF_8));
        byte[] pathBytes = path.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[pathBytes.length + hash.length];
        System.arraycopy(pathBytes, 0, message, 0, pathBytes.length);
        System.arraycopy(hash, 0, message, pathBytes.length, hash.length);
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(apiSecret), "HmacSHA512"));
        return Base64.getEncoder().encodeToString(mac.doFinal(message));
    }

    static String nextNonce() {
        long now = System.currentTimeMillis();
        // Two calls in the same millisecond after 1000 get 1001, then 1002; a clock that moves
        // backwards still yields a larger nonce, because the previous value plus one wins.
        return String.valueOf(LAST_NONCE.updateAndGet(previous -> Math.max(now, previous + 1L)));
    }

    private static JsonElement analyze(String url, String response) {
        JsonObject object = GsonHolder.gsonWithNulls().fromJson(response, JsonObject.class);
        // The call is counted before analysis, so replies that ResultAnalyzer rejects are counted
        // too.
        HTTPClientManager.addCall(url);
        ResultAnalyzer.analyzeKrakenResult(object);
        // Gives null when the reply has no result field.
        return object.get("result");
    }
}
