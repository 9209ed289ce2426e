/*
 * Sends REST requests over one shared Apache client and keeps a log of recent call URLs for rate
 * counting. Every public get, post, put and delete helper builds its request and passes it to
 * execute, which adds the given headers, runs the request and buffers the body before the response
 * is closed. The String variants then decode that buffer through body. addCall appends a
 * timestamped URL and prunes entries older than KEEP_CALLS_MILLIS, and the counting methods filter
 * what remains by age and URL text.
 */
package com.evmero.data.generic;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Shared REST client. Headers are sent as given; bodies are returned whatever the status code.
 * Callers record their calls with addCall, and the rate checks count them per time window.
 */
@Log4j2
public class HTTPClientManager {

    /**
     * useSystemProperties makes the client follow JVM settings such as proxy properties. The
     * single instance is shared by every call and is not closed in this class.
     */
    private static final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
    /**
     * ConcurrentLinkedDeque lets threads append, prune and count without a lock. Entries go on at
     * the tail, so the oldest calls sit at the head.
     */
    private static final Deque<Pair<Long, String>> calls = new ConcurrentLinkedDeque<>();
    /**
     * Ten minutes. A count over a longer window, such as 900 seconds, can miss calls that were
     * already pruned.
     */
    private static final long KEEP_CALLS_MILLIS = 10 * 60 * 1000L;

    /**
     * The response with its body already read into memory, so it can be read after the connection is released.
     */
    public static class ResponseHolder {
        @Getter private final HttpResponse response;

        public ResponseHolder(HttpResponse response) {
            this.response = response;
        }
    }

    public static String getHttp(String url, List<NameValuePair> headers) throws IOException {
        return body(getHttpWithResponse(url, headers));
    }

    /**
     * Returns the holder so callers can read the status and headers along with the buffered body.
     */
    public static ResponseHolder getHttpWithResponse(String url, List<NameValuePair> headers) throws IOException {
        return execute(new HttpGet(url), headers);
    }

    /**
     * Reads the body from the buffered entity and returns it together with the response, for
     * example to inspect the status code.
     */
    public static Pair<String, HttpResponse> getHttpTuple(String url, List<NameValuePair> headers) throws IOException {
        ResponseHolder holder = getHttpWithResponse(url, headers);
        return Pair.of(body(holder), holder.getResponse());
    }

    public static String postHttp(String url, List<NameValuePair> params, List<NameValuePair> headers) throws IOException {
        return body(postHttpWithResponse(url, params, headers));
    }

    public static ResponseHolder postHttpWithResponse(String url, List<NameValuePair> params, List<NameValuePair> headers) throws IOException {
        // With params null the POST has no body; otherwise the params are sent form-encoded.
        return execute(withForm(new HttpPost(url), params), headers);
    }

    public static String postHttpJson(String url, JsonObject params, List<NameValuePair> headers) throws IOException {
        return body(postHttpWithResponseJson(url, params, headers));
    }

    public static ResponseHolder postHttpWithResponseJson(String url, JsonObject params, List<NameValuePair> headers) throws IOException {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            // The JSON object's text is sent with content type application/json, and null params
            // send a POST with no body.
            post.setEntity(new StringEntity(params.toString(), ContentType.APPLICATION_JSON));
        }
        return execute(post, headers);
    }

    public static String putHttp(String url, List<NameValuePair> params, List<NameValuePair> headers) throws IOException {
        // Uses the same form-body handling as POST but has no ResponseHolder variant.
        return body(execute(withForm(new HttpPut(url), params), headers));
    }

    public static String deleteHttp(String url, List<NameValuePair> headers) throws IOException {
        return body(deleteHttpWithResponse(url, headers));
    }

    public static ResponseHolder deleteHttpWithResponse(String url, List<NameValuePair> headers) throws IOException {
        return execute(new HttpDelete(url), headers);
    }

    public static void addCall(String url) {
        long now = System.currentTimeMillis();
        calls.addLast(Pair.of(now, url));
        // Entries are appended in time order, so stopping at the first entry within the last ten
        // minutes leaves no older ones. Pruning happens only here, so entries stay until the next
        // addCall, and the counts filter by time anyway.
        while (!calls.isEmpty() && calls.peekFirst().getLeft() < now - KEEP_CALLS_MILLIS) {
            calls.pollFirst();
        }
    }

    public static void addCall(String url, String callsLeft) {
        // callsLeft is only logged at debug level; the recorded entry is the same as with
        // addCall(url).
        log.debug("{} calls left after {}", callsLeft, url);
        addCall(url);
    }

    public static int totalCallsInLastSeconds(int seconds) {
        return totalCallsInLastSeconds(seconds, "");
    }

    /**
     * Counts the calls of the last seconds whose URL contains the given text; "" counts all.
     */
    public static int totalCallsInLastSeconds(int seconds, String urlPart) {
        // seconds * 1000L multiplies as long, so large windows do not overflow int. For example,
        // seconds 60 at time T counts entries stamped T-60000 or later.
        long from = System.currentTimeMillis() - seconds * 1000L;
        // Case-sensitive match. The count reflects the deque as the stream walks it, while other
        // threads may add or prune at the same time.
        return (int) calls.stream().filter(e -> e.getLeft() >= from && StringUtils.contains(e.getRight(), urlPart)).count();
    }

    /**
     * Like totalCallsInLastSeconds, ignoring case, e.g. for one host.
     */
    public static int totalCallsInLastSecondsMatching(int seconds, String urlPart) {
        long from = System.currentTimeMillis() - seconds * 1000L;
        // For example, "Host" also matches a stored URL containing "host".
        return (int) calls.stream().filter(e -> e.getLeft() >= from && StringUtils.containsIgnoreCase(e.getRight(), urlPart)).count();
    }

    private static HttpEntityEnclosingRequestBase withForm(HttpEntityEnclosingRequestBase request, List<NameValuePair> params) {
        if (params != null) {
            // UrlEncodedFormEntity percent-encodes names and values as UTF-8 and sets content type
            // application/x-www-form-urlencoded.
            request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        }
        return request;
    }

    private static ResponseHolder execute(HttpRequestBase request, List<NameValuePair> headers) throws IOException {
        if (headers != null) {
            // addHeader adds rather than replaces, so a name given twice is sent twice.
            headers.forEach(h -> request.addHeader(h.getName(), h.getValue()));
        }
        // try-with-resources closes the response and releases the connection, but the buffered
        // entity keeps the body readable afterwards.
        try (CloseableHttpResponse response = client.execute(request)) {
            if (response.getEntity() != null) {
                // BufferedHttpEntity reads the whole stream into memory, so a large body is held
                // in full.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return new ResponseHolder(response);
        }
    }

    private static String body(ResponseHolder holder) throws IOException {
        HttpResponse response = holder.getResponse();
        // A response without an entity gives an empty string. Otherwise the bytes are decoded with
        // the charset from the content type, or with UTF-8 when none is given.
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }
}
