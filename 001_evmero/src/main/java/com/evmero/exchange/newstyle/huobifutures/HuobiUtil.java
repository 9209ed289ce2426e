/*
 * Builds signed request data for the Huobi futures API and reports which exchange variant it
 * serves, chosen by the margin type given at construction. getSignaturePairs collects the access
 * key, signature settings, a UTC timestamp, the HTTP method, host, path and sorted URL parameters
 * into one map. It then signs that map with buildSignature from CommonUtil and appends the query
 * string to form "newURL". The encoding and time helpers feed that flow.
 */
package com.evmero.exchange.newstyle.huobifutures;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.core.Exchanges;
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.huobifutures.dto.HuobiInfo;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class HuobiUtil implements CommonUtil {
    /**
     * Set once in the constructor; getExchange reads it, so it must be non-null before getExchange
     * is called.
     */
    private LeverageMarginType leverageMarginType;

    public HuobiUtil(LeverageMarginType leverageMarginType) {
        this.leverageMarginType = leverageMarginType;
    }

    /**
     * Returns the map that was signed, plus "Signature" and "newURL". A MalformedURLException is
     * caught, so a bad url yields a map holding only what was added before the failure, which can
     * be empty.
     */
    public Map<String, String> getSignaturePairs(String url, String methodName, String body, Map<String, String> urlParameters, HuobiInfo huobiInfo) {
        Map<String, String> parametersMap = new HashMap<>();

        try {
            URL urlPath = new URL(url);
            String host = urlPath.getHost();
            String path = urlPath.getPath();
            String time = getGMTTime();
            time = this.urlEncoder(time);
            // POST requests leave the URL parameters out of both the signature and the query
            // string.
            String convertedURLParamsStr =
                    HTTPMETHODS.POST.name().equalsIgnoreCase(methodName) ? "" : converURLParamsToString(urlParameters);

            parametersMap.put("AccessKeyId", this.urlEncoder(huobiInfo.getAccessKeyId()));
            parametersMap.put("SignatureMethod", "HmacSHA256");
            parametersMap.put("SignatureVersion", "2");
            parametersMap.put("Timestamp", time);
            parametersMap.put("method", methodName);
            parametersMap.put("domain", host);
            parametersMap.put("apiPath", path);
            if (StringUtils.isNotBlank(convertedURLParamsStr)) {
                parametersMap.put("urlParams", convertedURLParamsStr);
            }
            // Signing happens after every signed field is in the map and before "newURL" is added,
            // so the URL itself is never part of the signed content.
            parametersMap.put("Signature", this.urlEncoder(this.buildSignature(parametersMap, huobiInfo.getSecretKey(), "HUOBI")));

            // The query string must be built after "Signature" is set, because
            // getQueryParamsString reads it.
            String newURL = url + "?" + getQueryParamsString(parametersMap);

            parametersMap.put("newURL", newURL);

        } catch (UnsupportedEncodingException | MalformedURLException exception) {
            exception.printStackTrace();
        }
        return parametersMap;
    }

    /**
     * Make the params list in natural order first.
     *
     * @return encode each url param and join them into one string
     * @throws UnsupportedEncodingException
     */
    private String converURLParamsToString(Map<String, String> urlParams) throws UnsupportedEncodingException {
        // Sorting through a TreeMap puts keys in natural order, for example {b="x y", a="1"}
        // becomes "a=1&b=x%20y". Keys are not encoded, and a null value is joined as the text
        // "null".
        StringJoiner stringJoiner = new StringJoiner("&");
        TreeMap<String, String> treeMap = new TreeMap<>(urlParams);
        Set<Map.Entry<String, String>> urlParamsKeySet = treeMap.entrySet();

        for (Map.Entry<String, String> entry : urlParamsKeySet) {
            String key = entry.getKey();
            String val = null;
            if (entry.getValue() != null)
                val = this.urlEncoder(entry.getValue());
            stringJoiner.add(key + "=" + val);
        }
        return stringJoiner.toString();

    }

    /**
     * Url encode.
     *
     * @param text the text
     * @return the string
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    public String urlEncoder(String text) throws UnsupportedEncodingException {
        String encodedText = null;
        try {
            // URLEncoder turns spaces into "+", and the replace turns them into "%20", so "a b"
            // becomes "a%20b". A literal "+" in the input was already encoded as "%2B" and is
            // unaffected.
            encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedText;
    }


    /**
     * Gets GMT time
     *
     * @return gmt time
     */
    private String getGMTTime() {
        // Dropping the sub-second part by going through epoch seconds, then formatting in UTC with
        // CommonUtil's DT_FORMAT.
        return Instant.ofEpochSecond(Instant.now().getEpochSecond())
                .atZone(ZoneId.of("Z"))
            .format(DT_FORMAT);

    }

    @Override
    public Exchanges getExchange() {
        // Any margin type other than ISOLATED maps to the plain futures exchange.
        if (this.leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            return Exchanges.HUOBIFUTURESISOLATED;
        }
        return Exchanges.HUOBIFUTURES;
    }

    /**
     * Fields go in a fixed order with Signature last, using values that are already encoded.
     * method, domain and apiPath stay out of the URL.
     */
    private String getQueryParamsString(Map<String, String> parametersMap) {
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append("AccessKeyId=").append(parametersMap.get("AccessKeyId")).append("&");
        stringBuffer.append("SignatureMethod=").append(parametersMap.get("SignatureMethod")).append("&");
        // Parsing "2" to an int keeps the written value as the digits of the number.
        stringBuffer.append("SignatureVersion=").append(Integer.parseInt(parametersMap.get("SignatureVersion"))).append("&");
        stringBuffer.append("Timestamp=").append(parametersMap.get("Timestamp"));
        if (parametersMap.containsKey("urlParams")) {
            stringBuffer.append("&").append(parametersMap.get("urlParams"));
        }
        stringBuffer.append("&Signature=").append(parametersMap.get("Signature"));
        return stringBuffer.toString();
    }
}
