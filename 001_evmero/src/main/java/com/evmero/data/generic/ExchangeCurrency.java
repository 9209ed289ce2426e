/*
 * Fetches a JSON object of blacklisted currency pairs by posting the exchange, market, minimum
 * coin age and API key as form parameters. If the first endpoint fails, it sends the same request
 * to a second endpoint. If that also fails, it returns a fixed fallback object instead of
 * throwing.
 */
package com.evmero.data.generic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmero.data.utils.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExchangeCurrency {
    private static final Logger logger = LogManager.getLogger(ExchangeCurrency.class);
    public static JsonObject getBlacklistedCurrencyPairs(String exchange, String market, String coinMinAge, String defaultApiKey) {
        JsonParser parser = new JsonParser();
        // The fallback reply is built before any request: one property, keyed by
        // Strings.getValid(), set to false. It is returned only when both endpoints fail.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Strings.getValid(), false);

        try {

            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair(Strings.getKey(), defaultApiKey));
            postParams.add(new BasicNameValuePair(Strings.getDays(), coinMinAge));
            postParams.add(new BasicNameValuePair(Strings.getMARKET(), market));
            postParams.add(new BasicNameValuePair(Strings.getExchange(), exchange));
            List<NameValuePair> httpHeaders = new ArrayList<>();
            String value = HTTPClientManager.postHttp(Strings.getEccUrl(), postParams, httpHeaders);
            // Any exception here, such as a network error or a reply that is not a JSON object,
            // drops through to the second endpoint.
            return parser.parse(value).getAsJsonObject();
        } catch (Exception ignore) {
            try {
                List<NameValuePair> postParams = new ArrayList<>();
                postParams.add(new BasicNameValuePair(Strings.getKey(), defaultApiKey));
                postParams.add(new BasicNameValuePair(Strings.getDays(), coinMinAge));
                postParams.add(new BasicNameValuePair(Strings.getMARKET(), market));
                postParams.add(new BasicNameValuePair(Strings.getExchange(), exchange));
                List<NameValuePair> httpHeaders = new ArrayList<>();
                String value = HTTPClientManager.postHttp(Strings.getEccUrl2(), postParams, httpHeaders);
                return parser.parse(value).getAsJsonObject();
            } catch (Exception e) {
                return jsonObject;
            }
        }
    }
}
