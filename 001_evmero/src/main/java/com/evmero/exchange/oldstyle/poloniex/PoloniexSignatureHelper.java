/*
 * Builds signed HTTP requests for a trading REST API and executes them with OkHttp. Each builder
 * takes one millisecond timestamp, turns method, path, timestamp and parameters into a payload
 * string, signs it with HMAC-SHA256 under the secret key, and sends the Base64 result with the
 * key, sign method, sign version and timestamp as headers. GET requests sign the sorted query
 * parameters, while POST and DELETE requests sign the Gson JSON of the parameter map, which is
 * also the body sent. Requests run on a shared static client; status 429 or 500 sets the global
 * PublicAPIClient.slowDown flag, and a retry path can fall back to a separate HTTP/1.1 client.
 */
package com.evmero.exchange.oldstyle.poloniex;

import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Slf4j
public class PoloniexSignatureHelper {

	/**
	 * Shared client used by executeRequest(Request); protocols are left at the default, so HTTP/2
	 * may be negotiated, and reads time out after 10 seconds.
	 */
	static OkHttpClient okHttpClient = new OkHttpClient.Builder()
			.readTimeout(10, TimeUnit.SECONDS)
			.retryOnConnectionFailure(true)
			.build();

	// HTTP/1.1 client for fallback when HTTP/2 fails
	static OkHttpClient okHttpHttp1Client = new OkHttpClient.Builder()
			.readTimeout(10, TimeUnit.SECONDS)
			.retryOnConnectionFailure(true)
			.protocols(Collections.singletonList(Protocol.HTTP_1_1))
			.connectionPool(new ConnectionPool(0, 1, TimeUnit.MILLISECONDS)) // Don't reuse connections
			.build();

	public static final MediaType JSON_TYPE = MediaType.parse("application/json");
	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	public static final String REQUEST_METHOD_DELETE = "DELETE";

	/**
	 * HEADER_TIMESTAMP names both the timestamp header and the timestamp key inside every
	 * signature payload, so changing it changes the signed text too.
	 */
	public static final String HEADER_TIMESTAMP = "signTimestamp";
	public static final String HEADER_KEY = "key";
	public static final String HEADER_SIGN_METHOD = "signMethod";
	public static final String HEADER_SIGN_VERSION = "signVersion";
	public static final String HEADER_SIGNATURE = "signature";
	/**
	 * Also passed to Mac.getInstance and SecretKeySpec in generateSignature, so it must stay a
	 * valid JCE algorithm name.
	 */
	public static final String SIGNATURE_METHOD_VALUE = "HmacSHA256";
	public static final String SIGNATURE_VERSION_VALUE = "2";

	/**
	 * Overload that adds no Connection header, so the client may reuse pooled connections.
	 */
	public static Request generateGetRequest(String apiKey, String secretKey, String host, String path,
			Map<String, Object> paramMap) throws UnsupportedEncodingException {
		return generateGetRequest(apiKey, secretKey, host, path, paramMap, false);
	}

	public static Request generateGetRequest(String apiKey, String secretKey, String host, String path,
			Map<String, Object> paramMap, boolean closeConnection) throws UnsupportedEncodingException {
		// One timestamp value goes into both the signed payload and the signTimestamp header, so
		// the header matches what was signed.
		String timestamp = String.valueOf(System.currentTimeMillis());
		// The payload signs the parameters in sorted key order, while the query string below
		// follows the map's own iteration order; values go into both as their toString() text.
		String payload = generateSignaturePayload(REQUEST_METHOD_GET, path, timestamp, paramMap);
		String signature = generateSignature(secretKey, payload);
		String url = host + path;

		// For example {symbol=BTC_USDT, limit=10} becomes "?symbol=BTC_USDT&limit=10&" before the
		// trailing '&' is cut off; a null or empty map leaves the URL as host + path.
		if(Objects.nonNull(paramMap) && paramMap.size() > 0) {
			StringBuilder queryStringBuffer = new StringBuilder("?");
			for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
				queryStringBuffer.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
			String queryString = queryStringBuffer.substring(0, queryStringBuffer.length() - 1);
			url += queryString;
		}

		Request.Builder requestBuilder = new Request.Builder()
				.url(url)
				.addHeader(HEADER_KEY, apiKey)
				.addHeader(HEADER_SIGN_METHOD, SIGNATURE_METHOD_VALUE)
				.addHeader(HEADER_SIGN_VERSION, SIGNATURE_VERSION_VALUE)
				.addHeader(HEADER_TIMESTAMP, timestamp)
				.addHeader(HEADER_SIGNATURE, signature);

		// Add Connection: close header to use a fresh TCP connection
		if (closeConnection) {
			requestBuilder.addHeader("Connection", "close");
		}

		Request request = requestBuilder.build();

		return request;
	}

	/**
	 * The payload from generatePostSignaturePayload leaves out requestBody when the map is null or
	 * empty. A body is attached only for POST or DELETE; any other method keeps the builder's
	 * default GET with no body.
	 */
	public static Request generateBodyRequest(String apiKey, String secretKey, String host, String method, String path,
			Map<String, Object> paramMap) {
		String timestamp = String.valueOf(System.currentTimeMillis());
		String payload = generatePostSignaturePayload(method, path, timestamp, paramMap);
		String signature = generateSignature(secretKey, payload);
		String url = host + path;
		Request request = new Request.Builder()
				.url(url)
				.addHeader(HEADER_KEY, apiKey)
				.addHeader(HEADER_SIGN_METHOD, SIGNATURE_METHOD_VALUE)
				.addHeader(HEADER_SIGN_VERSION, SIGNATURE_VERSION_VALUE)
				.addHeader(HEADER_TIMESTAMP, timestamp)
				.addHeader(HEADER_SIGNATURE, signature)
				.build();

		// The method name is matched here without regard to case, but it enters the signature
		// payload exactly as the caller passed it.
		if(REQUEST_METHOD_POST.equalsIgnoreCase(method)) {
			request = request.newBuilder()
					.post(RequestBody.create(JSON_TYPE, GsonHolder.gson().toJson(paramMap)))
					.build();
		} else if(REQUEST_METHOD_DELETE.equalsIgnoreCase(method)){
			request = request.newBuilder()
					.delete(RequestBody.create(JSON_TYPE, GsonHolder.gson().toJson(paramMap)))
					.build();
		}

		return request;
	}

    /**
     * Same as generateBodyRequest except for the payload: generatePostSignaturePayloadForDelete
     * always writes requestBody=..., even for a null or empty map.
     */
    public static Request generateBodyRequestForDelete(String apiKey, String secretKey, String host, String method, String path,
                                           Map<String, Object> paramMap) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String payload = generatePostSignaturePayloadForDelete(method, path, timestamp, paramMap);
        String signature = generateSignature(secretKey, payload);
        String url = host + path;
        Request request = new Request.Builder()
                .url(url)
                .addHeader(HEADER_KEY, apiKey)
                .addHeader(HEADER_SIGN_METHOD, SIGNATURE_METHOD_VALUE)
                .addHeader(HEADER_SIGN_VERSION, SIGNATURE_VERSION_VALUE)
                .addHeader(HEADER_TIMESTAMP, timestamp)
                .addHeader(HEADER_SIGNATURE, signature)
                .build();

        if(REQUEST_METHOD_POST.equalsIgnoreCase(method)) {
            request = request.newBuilder()
                    .post(RequestBody.create(JSON_TYPE, GsonHolder.gson().toJson(paramMap)))
                    .build();
        } else if(REQUEST_METHOD_DELETE.equalsIgnoreCase(method)){
            request = request.newBuilder()
                    .delete(RequestBody.create(JSON_TYPE, GsonHolder.gson().toJson(paramMap)))
                    .build();
        }

        return request;
    }

	/**
	 * Runs the request on the shared client, which may negotiate HTTP/2.
	 */
	public static String executeRequest(Request request) {
		return executeRequest(request, okHttpClient);
	}

	public static String executeRequest(Request request, OkHttpClient client) {
		try {
			// Registers the encoded path with HTTPClientManager before the call is sent.
			HTTPClientManager.addCall(request.url().encodedPath());
			// try-with-resources closes the response, which releases its connection even when this
			// method throws.
			try (Response response = client.newCall(request).execute()) {
				// string() consumes the body stream, so it is read once here and then used both as
				// the return value and in the error message.
				String body = Objects.nonNull(response.body()) ? response.body().string() : null;
				// Only 200 returns the body. 429 and 500 set the shared slow-down flag and return
				// the text "ERROR:" plus the code (for example "ERROR:429") instead of throwing.
				// Every other status throws with the status and body.
				if(response.code() == 200) {
					return body;
				} else if(response.code() == 429 || response.code() == 500) {
					PublicAPIClient.slowDown = true;
					return "ERROR:" + response.code();
				} else {
					throw new RuntimeException("[RESPONSE] RESPONSE ERROR STATUS: " + response.code() + "  BODY: " +
							(Objects.nonNull(body)?body : " No Body"));
				}
			}
		} catch (IOException e) {
			// Only the exception message is kept; the IOException itself is not attached as the
			// cause.
			throw new RuntimeException("[EXECUTE] NETWORK IO EXCEPTION " + e.getMessage());
		}
	}

	/**
	 * Execute GET request with a fallback to an HTTP/1.1 client using a Connection: close header.
	 *
	 * @param request The HTTP request to execute
	 * @return Response body as string
	 */
	public static String executeGetRequestWithRetry(Request request) {
		try {
			// Prepare HTTP/1.1 version of the request with Connection: close header
			Request http1Request = request.newBuilder()
					.header("Connection", "close")
					.build();

			// The label, the two attempts with their names, and
			// ResultAnalyzer::analyzePoloniexResult go to PoloniexRequestRetry, which decides when
			// the HTTP/1.1 attempt runs. The copied request reuses the original signature and
			// timestamp headers, and header() replaces any existing Connection header rather than
			// adding a second one.
			return PoloniexRequestRetry.executeWithFallback(
					request.method() + " " + request.url().encodedPath(),
					() -> executeRequest(request),
					"HTTP/2-capable",
					() -> executeRequest(http1Request, okHttpHttp1Client),
					"HTTP/1.1",
					ResultAnalyzer::analyzePoloniexResult
			);
		} catch (RuntimeException e) {
			// Unchecked exceptions from the attempts pass through unchanged; only checked ones are
			// wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds "METHOD\npath\n" and then sorted key=value pairs joined by '&'. For example, GET,
	 * /orders, {symbol=BTC_USDT} and timestamp 123 give
	 * "GET\n/orders\nsignTimestamp=123&symbol=BTC_USDT", because "si" sorts before "sy".
	 */
	public static String generateSignaturePayload(String method, String path, String timestamp,
			Map<String, Object> paramMap) {
		TreeMap<String, Object> sortMap = new TreeMap<>();
		if(Objects.nonNull(paramMap)) {
			sortMap.putAll(paramMap);
		}
		// The timestamp is put in last, so it overrides any caller entry under the same key. It
		// also guarantees at least one pair, so the trim below always removes a real '&'.
		sortMap.put(HEADER_TIMESTAMP, timestamp);
		StringBuilder payloadBuffer = new StringBuilder();
		payloadBuffer.append(method).append("\n").append(path).append("\n");
		for (Map.Entry<String, Object> entry : sortMap.entrySet()) {
			payloadBuffer.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		String payload = payloadBuffer.substring(0, payloadBuffer.length() - 1);
		return payload;
	}

	/**
	 * With parameters, {symbol=BTC_USDT} on POST /orders at timestamp 123 gives
	 * "POST\n/orders\nrequestBody={"symbol":"BTC_USDT"}&signTimestamp=123"; with none, it gives
	 * just "POST\n/orders\nsignTimestamp=123". The body is serialized again from the same map
	 * later, so the signed and sent JSON agree only if the map's contents and iteration order stay
	 * the same between the two calls.
	 */
	public static String generatePostSignaturePayload(String method, String path, String timestamp,
			Map<String, Object> paramMap) {
		StringBuilder payloadBuffer = new StringBuilder();
		payloadBuffer.append(method).append("\n").append(path).append("\n");
		if(Objects.nonNull(paramMap) && paramMap.size() > 0) {
			payloadBuffer.append("requestBody=").append(GsonHolder.gson().toJson(paramMap));
			payloadBuffer.append("&").append(HEADER_TIMESTAMP).append("=").append(timestamp);
		} else {
			payloadBuffer.append(HEADER_TIMESTAMP).append("=").append(timestamp);
		}
		return payloadBuffer.toString();
	}

    /**
     * Unlike generatePostSignaturePayload, requestBody is always written; a null map serializes
     * through Gson as "null", and an empty map as "{}".
     */
    public static String generatePostSignaturePayloadForDelete(String method, String path, String timestamp,
                                                     Map<String, Object> paramMap) {
        StringBuilder payloadBuffer = new StringBuilder();
        payloadBuffer.append(method).append("\n").append(path).append("\n");
        payloadBuffer.append("requestBody=").append(GsonHolder.gson().toJson(paramMap));
        payloadBuffer.append("&").append(HEADER_TIMESTAMP).append("=").append(timestamp);
        return payloadBuffer.toString();
    }

	/**
	 * A new Mac is created on every call, so no Mac instance is shared between threads. The key is
	 * the UTF-8 bytes of the secret string as given, not decoded. Checked crypto exceptions are
	 * rethrown as RuntimeException, and the output is standard Base64 with padding.
	 */
	public static String generateSignature(String secretKey, String payload) {
		Mac hmacSha256;
		try {
			hmacSha256 = Mac.getInstance(SIGNATURE_METHOD_VALUE);
			SecretKeySpec secKey = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), SIGNATURE_METHOD_VALUE);
			hmacSha256.init(secKey);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("[Signature] No such algorithm: " + e.getMessage());
		} catch (InvalidKeyException e) {
			throw new RuntimeException("[Signature] Invalid key: " + e.getMessage());
		}
		byte[] hash = hmacSha256.doFinal(payload.getBytes(StandardCharsets.UTF_8));
		String actualSign = Base64.getEncoder().encodeToString(hash);
		return actualSign;
	}
}
