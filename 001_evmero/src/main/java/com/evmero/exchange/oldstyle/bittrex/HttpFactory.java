/*
 * Creates Apache HttpClient instances configured from JVM system properties such as proxy
 * settings, plus fresh per-request contexts.
 */
package com.evmero.exchange.oldstyle.bittrex;

import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpFactory {

    public HttpClient createClient() {
        return HttpClientBuilder.create().useSystemProperties().build();
    }

    public HttpClientContext createClientContext() {
        return HttpClientContext.create();
    }
}
