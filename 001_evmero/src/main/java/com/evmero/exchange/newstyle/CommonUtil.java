/*
 * Shared helpers that exchange clients mix in to sign requests, send them and check the replies.
 * getParametersInfo gathers the method, timestamp, URL and body into one map, then buildSignature
 * reads that map to compute an HMAC for the named exchange, and createHmacHeaders can turn the map
 * into an Authorization header. The get, delete and post helpers parse each reply as JSON, record
 * the call with HTTPClientManager and pass the reply to ResultAnalyzer with the implementor's
 * exchange. All implementors share the constant fields, including the timeDifference clock offset,
 * which any request helper resets to zero when a reply reports a timestamp too far from current
 * time.
 */
package com.evmero.exchange.newstyle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.evmero.data.core.Exchanges;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public interface CommonUtil {
    enum HTTPMETHODS {
        GET,
        POST,
        DELETE
    }

    /**
     * Interface fields are implicitly static and final, so this mapper and the offset below are
     * shared by every implementing client.
     */
    ObjectMapper objectMapper = new ObjectMapper();
    DateTimeFormatter DT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
    /**
     * Milliseconds added to the local clock when timestamps are built in getParametersInfo.
     */
    AtomicLong timeDifference = new AtomicLong(0);
    String DEFAULT_ENCODING = "UTF-8";
    String HMAC_SHA512 = "HmacSHA512";

    /**
     * Counts decimal places after trailing zeros are dropped: 1.2500 becomes "1.25", splits into
     * "1" and "25", and gives 2, while 100 becomes "100" with no point and gives 0.
     */
    static int calculatePrecision(BigDecimal value) {
        String[] precision = value.stripTrailingZeros().toPlainString().split("\\.");
        if (precision.length > 1) {
            return precision[1].length();
        }
        return 0;
    }

    default String base64Encode(String val) {
        return Base64.getEncoder().encodeToString(val.getBytes((StandardCharsets.UTF_8)));
    }

    /**
     * Expects the map built by getParametersInfo, whose "timestamp" and "hexHash" keys are joined
     * with the key as "apiKey:timestamp:hash" and Base64-encoded after the "HS256 " scheme word.
     */
    default List<NameValuePair> createHmacHeaders(Map<String, String> parameters, String apiKey) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        String base64Hash = apiKey + ":" + parameters.get("timestamp") + ":" + parameters.get("hexHash");
        nameValuePairs.add(new BasicNameValuePair("Authorization", "HS256 " + base64Encode(base64Hash)));
        return nameValuePairs;
    }

    /**
     * Builds the signed text from the map according to exchangeName and returns the HMAC, which is
     * SHA-256 unless BITHUMB selects SHA-512. An unknown name, or a null one that fails in the
     * switch, is caught and printed, so the caller gets the empty string.
     */
    default String buildSignature(Map<String, String> parameters, String secretKey, String exchangeName) {
        // prepare body
        String body = "";
        String hashContent ="";
        String messageContent = "";

        // A missing body signs as the empty string rather than the text "null".
        if (parameters.get("body") != null) {
            body = parameters.get("body");
        }

        HmacUtils hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey);
        try {
            switch (exchangeName) {
                case "HITBTC" -> {
                    // Hex output, signed over method, timestamp, URL and body in that order.
                    messageContent = parameters.get("method") + parameters.get("timestamp") + parameters.get("url") + body;
                    hashContent = Hex.encodeHexString(hmacUtils.hmac(messageContent));
                }
                case "KUCOINFUTURES" -> {
                    // Same pieces as FTX but Base64 output, with the timestamp first.
                    messageContent = parameters.get("timestamp") + parameters.get("method") + parameters.get("url") + body;
                    hashContent = org.apache.commons.codec.binary.Base64.encodeBase64String(hmacUtils.hmac(messageContent));
                }
                case "KUCOINPASSPHRASE" -> {
                    // Only the passphrase is signed here, so the result can be sent in place of
                    // the plain passphrase.
                    messageContent = parameters.get("passphrase");
                    hashContent = org.apache.commons.codec.binary.Base64.encodeBase64String(hmacUtils.hmac(messageContent));
                }
                case "FTX" -> {
                    messageContent = parameters.get("timestamp") + parameters.get("method") + parameters.get("url") + body;
                    hashContent = Hex.encodeHexString(hmacUtils.hmac(messageContent));
                }
                case "FTXWEBSOCKET" -> {
                    messageContent = parameters.get("timestamp") + "websocket_login";
                    hashContent = Hex.encodeHexString(hmacUtils.hmac(messageContent));
                }
                // Reads "Timestamp" and "AccessKeyId" with capital letters, not the "timestamp"
                // key that getParametersInfo fills, so the caller must supply them.
                case "HUOBI" -> {
                    // Build Rq String
                    messageContent = parameters.get("method") + "\n" +
                            parameters.get("domain") + "\n" +
                            parameters.get("apiPath") + "\n" +
                            "AccessKeyId=" + parameters.get("AccessKeyId") + "&" +
                            "SignatureMethod=HmacSHA256&" +
                            "SignatureVersion=2" + "&" +
                            "Timestamp=" + parameters.get("Timestamp");
                    // Extra query text is appended after Timestamp, so the caller supplies it
                    // already in the order the server will check.
                    if (parameters.containsKey("urlParams")) {
                        messageContent += "&" + parameters.get("urlParams");
                    }
                    hashContent = org.apache.commons.codec.binary.Base64.encodeBase64String(hmacUtils.hmac(messageContent));
                }
                case "BITHUMB" -> {
                    // Replaces the SHA-256 instance made above, because this exchange signs with
                    // SHA-512.
                    hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_512, secretKey);
                    final String path = parameters.get("path"),
                            endpoint = parameters.get("endpoint"),
                            nonce = parameters.get("Api-Nonce");

                    messageContent = String.format("%s;%s;%s", path, endpoint, nonce);

                    // The digest is first written as lowercase hex text and then that text, not
                    // the raw digest, is Base64-encoded.
                    hashContent = Base64.getEncoder().encodeToString(hmacUtils.hmacHex(messageContent.getBytes()).getBytes());
                }
                default -> throw new Exception("Exchange does not exist for signature creation");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashContent;
    }

    /**
     * Keys the MAC with the UTF-8 bytes of key, but the value uses the platform default charset;
     * the result is the ASCII bytes of the hex digest, not the raw MAC.
     */
    static byte[] hmacSha512(String value, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA512");
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(keySpec);
            byte[] macData = mac.doFinal(value.getBytes());
            byte[] hex = new Hex().encode(macData);
            return hex;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the standard Base64 text of the bytes.
     */
    static String asHex(byte[] bytes) {
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(bytes));
    }

    /**
     * Parses the reply body and then reads the X-RateLimit-Remaining header, using its first
     * value, so the call is logged with the remaining quota when the server sends one. The call is
     * recorded before ResultAnalyzer runs, so rejected replies still count.
     */
    default JsonNode getAndLog(String url, List<NameValuePair> headers) throws Exception {
        var result = HTTPClientManager.getHttpTuple(url, headers);
        var jsonNode = objectMapper.readTree(result.getLeft());

        Integer callsLeft = null;
        var responseHeaders = result.getValue().getHeaders("X-RateLimit-Remaining");
        if (responseHeaders != null && responseHeaders.length > 0) {
            callsLeft = Integer.parseInt(responseHeaders[0].getValue());
            HTTPClientManager.addCall(url, String.valueOf(callsLeft));
        } else {
            HTTPClientManager.addCall(url);
        }

        try {
            ResultAnalyzer.analyzeResult(jsonNode, callsLeft, getExchange());
        } catch (Exception e) {
            // A clock-skew error clears the shared offset for every client before the error is
            // rethrown.
            if (e.getMessage().contains("Timestamp too far from current time")) {
                timeDifference.set(0);
            }
            throw e;
        }

        return jsonNode;
    }

    default JsonNode deleteAndLog(String url, List<NameValuePair> headers) throws Exception {
        var result = HTTPClientManager.deleteHttp(url, headers);
        var jsonNode = objectMapper.readTree(result);

        try {
            ResultAnalyzer.analyzeResult(jsonNode, null, getExchange());
        } catch (Exception e) {
            if (e.getMessage().contains("Timestamp too far from current time")) {
                timeDifference.set(0);
            }
            throw e;
        }
        // Recorded only after the analyzer accepts the reply, unlike getAndLog, which records it
        // first.
        HTTPClientManager.addCall(url);

        return jsonNode;
    }

    default JsonNode postAndLog(String url, JsonObject params, List<NameValuePair> headers) throws Exception {
        // The headers list is changed in place, so it must be mutable and should not be reused for
        // another request.
        headers.add(new BasicNameValuePair("Content-Type", "application/json"));
        var result = HTTPClientManager.postHttpJson(url, params, headers);
        var jsonNode = objectMapper.readTree(result);

        try {
            ResultAnalyzer.analyzeResult(jsonNode, null, getExchange());
        } catch (Exception e) {
            if (e.getMessage().contains("Timestamp too far from current time")) {
                timeDifference.set(0);
            }
            throw e;
        }

        HTTPClientManager.addCall(url);
        return jsonNode;
    }

    default JsonNode postAndLog(String url, List<NameValuePair> params, List<NameValuePair> headers) throws Exception {
        var result = HTTPClientManager.postHttp(url, params, headers);
        var jsonNode = objectMapper.readTree(result);

        try {
            ResultAnalyzer.analyzeResult(jsonNode, null, getExchange());
        } catch (Exception e) {
            if (e.getMessage().contains("Timestamp too far from current time")) {
                timeDifference.set(0);
            }
            throw e;
        }

        HTTPClientManager.addCall(url);
        return jsonNode;
    }

    /**
     * The timestamp is local epoch seconds times 1000 plus the shared offset: 100 seconds with an
     * offset of 250 gives "100250". "hexHash" is computed last because buildSignature reads the
     * four entries put before it.
     */
    default Map<String, String> getParametersInfo(String competeURL, String get, String secretKey, String body, String exchangeName ) {
        var parameters = new HashMap<String, String>();
        parameters.put("method", get);
        parameters.put("timestamp", String.valueOf(Util.getDateTimeSeconds() * 1000L + timeDifference.longValue()));
        parameters.put("url", competeURL);
        parameters.put("body", body);
        parameters.put("hexHash", buildSignature(parameters, secretKey, exchangeName));
        return parameters;
    }

    default LocalDateTime convertDateTime(String text) {
        // Uses ISO_ZONED_DATE_TIME, so the text must carry a zone or offset, which is then dropped
        // from the result.
        return LocalDateTime.parse(text, formatter);
    }

    /**
     * Supplied by each implementor and passed to ResultAnalyzer for every reply.
     */
    Exchanges getExchange();

    /**
     * Gunzips a whole byte array in memory and returns the decompressed bytes.
     */
    static byte[] decode(final byte[] data) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        decompress(bais, baos);
        baos.flush();
        baos.close();
        bais.close();
        return baos.toByteArray();
    }

    static void decompress(final InputStream is, final OutputStream os) throws IOException {
        final GZIPInputStream gis = new GZIPInputStream(is);
        final byte[] data = new byte[1024];
        int count;
        // Copies in 1024-byte chunks until read returns -1 at the end of the gzip stream.
        while ((count = gis.read(data, 0, 1024)) != -1) {
            os.write(data, 0, count);
        }
        gis.close();
    }
}
