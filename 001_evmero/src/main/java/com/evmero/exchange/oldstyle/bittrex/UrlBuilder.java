/*
 * Fluent builder: v2 picks the base, withGroup, withMethod and withArgument set the path parts and
 * the query, and build joins them.
 */
package com.evmero.exchange.oldstyle.bittrex;

import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

/**
 * Builds public (unsigned) v2 API URLs: base + "pub/" + group + "/" + method + query.
 */
public class UrlBuilder {

    private final String base;
    private final boolean secure;
    /**
     * Empty by default, so an unset group or method leaves an empty path segment.
     */
    private String group = "";
    private String method = "";
    private final URIBuilder query = new URIBuilder();

    private UrlBuilder(String base, boolean secure) {
        this.base = base;
        this.secure = secure;
    }

    public static UrlBuilder v2(boolean bittrexUS) {
        // bittrexUS chooses between two fixed bases. secure is false, so built paths use "pub/".
        return new UrlBuilder(bittrexUS ? "https://bittrex.com/Api/v2.0/" : "https://global.bittrex.com/Api/v2.0/", false);
    }

    public UrlBuilder withGroup(String group) {
        this.group = group;
        return this;
    }

    public UrlBuilder withMethod(String method) {
        this.method = method;
        return this;
    }

    public UrlBuilder withArgument(String name, String value) {
        query.addParameter(name, value);
        return this;
    }

    public boolean isSecure() {
        return secure;
    }

    public String build() {
        try {
            // Group "market", method "GetTicks" and argument tickInterval=hour give base +
            // "pub/market/GetTicks?tickInterval=hour". With no arguments the query part is empty.
            return base + (secure ? "key/" : "pub/") + group + "/" + method + query.build();
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is rethrown as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
