/*
 * Sends signed and unsigned REST requests to the Kraken Futures live or demo host and turns each
 * reply into a Gson object. Private calls URL-encode their parameters and build APIKey, Nonce and
 * Authent headers through createHeaders. Every reply passes through parse, which raises
 * PTHandledException on empty, HTML, unparsable or error replies. A shared atomic counter keeps
 * nonces rising across all threads.
 */
package com.evmero.exchange.newstyle.krakenfutures;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.GsonHolder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class KrakenFuturesApi {

  static final String LIVE_URL = "https://futures.kraken.com";
  static final String DEMO_URL = "https://demo-futures.kraken.com";
  /**
   * Holds the last nonce handed out and is shared by every caller in the process; nextNonce only
   * ever raises it.
   */
  private static final AtomicLong LAST_NONCE = new AtomicLong();

  private KrakenFuturesApi() {
  }

  public static JsonElement getPublicData(String path, String elementName)
      throws Exception {
    return getPublicData(path, elementName, false);
  }

  public static JsonElement getPublicData(String path, String elementName, boolean demo)
      throws Exception {
    JsonObject response = parse(HTTPClientManager.getHttp(baseUrl(demo) + path, null));
    // A null elementName returns the whole reply; otherwise only that member is returned, which
    // Gson gives as null when the key is absent.
    return elementName == null ? response : response.get(elementName);
  }

  public static JsonObject getPrivateData(String apiKey, String apiSecret, String path,
      List<NameValuePair> params, boolean demo) throws Exception {
    String encoded = encodeParams(params);
    // The same encoded string goes into the query and into the signature. With no parameters the
    // path gets no question mark and the signed data is empty.
    String requestPath = path + (encoded.isEmpty() ? "" : "?" + encoded);
    return parse(HTTPClientManager.getHttp(baseUrl(demo) + requestPath,
        createHeaders(apiKey, apiSecret, path, encoded)));
  }

  public static JsonObject postPrivateData(String apiKey, String apiSecret, String path,
      List<NameValuePair> params) throws Exception {
    return postPrivateData(apiKey, apiSecret, path, params, false);
  }

  public static JsonObject postPrivateData(String apiKey, String apiSecret, String path,
      List<NameValuePair> params, boolean demo) throws Exception {
    // Copying leaves the caller's list untouched, and a null list becomes empty so the signed body
    // is the empty string.
    List<NameValuePair> requestParams = params == null ? Collections.emptyList()
        : new ArrayList<>(params);
    String encoded = encodeParams(requestParams);
    return parse(HTTPClientManager
        .postHttp(baseUrl(demo) + path, requestParams, createHeaders(apiKey, apiSecret, path, encoded)));
  }

  public static JsonObject putPrivateData(String apiKey, String apiSecret, String path,
      List<NameValuePair> params, boolean demo) throws Exception {
    List<NameValuePair> requestParams = params == null ? Collections.emptyList()
        : new ArrayList<>(params);
    String encoded = encodeParams(requestParams);
    return parse(HTTPClientManager
        .putHttp(baseUrl(demo) + path, requestParams, createHeaders(apiKey, apiSecret, path, encoded)));
  }

  static String generateAuthent(String apiSecret, String endpointPath, String postData,
      String nonce) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // Body, nonce and path are joined in that order before hashing; body "a=1", nonce "42" and
    // path "/api/v3/x" hash as "a=142/api/v3/x".
    byte[] hash = digest.digest((postData + nonce + endpointPath).getBytes(StandardCharsets.UTF_8));
    return signHash(apiSecret, hash);
  }

  static String signWebSocketChallenge(String apiSecret, String challenge) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    return signHash(apiSecret, digest.digest(challenge.getBytes(StandardCharsets.UTF_8)));
  }

  private static String signHash(String apiSecret, byte[] hash) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA512");
    // The secret is Base64-decoded to raw key bytes first; a secret that is not valid Base64 makes
    // the decoder throw IllegalArgumentException.
    mac.init(new SecretKeySpec(Base64.getDecoder().decode(apiSecret), "HmacSHA512"));
    return Base64.getEncoder().encodeToString(mac.doFinal(hash));
  }

  static String encodeParams(List<NameValuePair> params) {
    // Both null and empty lists give the empty string, which callers use to skip the query suffix
    // and sign no body.
    return params == null || params.isEmpty() ? ""
        : URLEncodedUtils.format(params, StandardCharsets.UTF_8);
  }

  private static List<NameValuePair> createHeaders(String apiKey, String apiSecret, String path,
      String postData) throws Exception {
    // The nonce is taken once and used in both the Nonce header and the hash, so the two always
    // match.
    String nonce = nextNonce();
    List<NameValuePair> headers = new ArrayList<>();
    headers.add(new BasicNameValuePair("APIKey", apiKey));
    headers.add(new BasicNameValuePair("Nonce", nonce));
    headers.add(new BasicNameValuePair("Authent",
        generateAuthent(apiSecret, signaturePath(path), postData, nonce)));
    headers.add(new BasicNameValuePair("Accept", "application/json"));
    return headers;
  }

  static String nextNonce() {
    long now = System.currentTimeMillis();
    // Uses the clock unless it has not passed the last nonce, then adds one: with last 1000 and
    // now 1000 it returns 1001, and with now 1005 it returns 1005. updateAndGet retries under
    // contention, so no two calls share a value.
    return String.valueOf(LAST_NONCE.updateAndGet(previous -> Math.max(now, previous + 1L)));
  }

  private static JsonObject parse(String response) {
    if (response == null || response.trim().isEmpty()) {
      throw new PTHandledException(
          "Kraken Futures returned an empty HTTP response. Verify that KRAKEN_FUTURES_DEMO is false; "
              + "the demo host does not serve account endpoints.");
    }
    // A reply starting with '<' is treated as HTML and rejected before Gson parses it.
    if (response.trim().startsWith("<")) {
      throw new PTHandledException(
          "Kraken Futures returned a non-JSON HTTP response. Verify that KRAKEN_FUTURES_DEMO "
              + "is false and that the endpoint is available.");
    }
    JsonObject object = GsonHolder.gsonWithNulls().fromJson(response, JsonObject.class);
    if (object == null) {
      throw new PTHandledException("Kraken Futures returned an invalid JSON response");
    }
    // A reply that parses but has result "error" becomes an exception. Its message is the error
    // field when present and the whole object otherwise.
    if (object.has("result") && "error".equalsIgnoreCase(object.get("result").getAsString())) {
      String message = object.has("error") ? object.get("error").getAsString() : object.toString();
      throw new PTHandledException("Kraken Futures: " + message);
    }
    return object;
  }

  private static String baseUrl(boolean demo) {
    return demo ? DEMO_URL : LIVE_URL;
  }

  private static String signaturePath(String path) {
    // Strips "/derivatives" for signing only, so "/derivatives/api/v3/accounts" is signed as
    // "/api/v3/accounts" while the full path is still requested.
    return path.startsWith("/derivatives/") ? path.substring("/derivatives".length()) : path;
  }
}
