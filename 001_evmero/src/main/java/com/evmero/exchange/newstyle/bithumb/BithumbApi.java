/*
 * Client for the Bithumb REST API. Public data (tickers, order books, candlesticks) is read with
 * getAndLog, and fields that are not per-coin are removed from the "data" object before Gson maps
 * it. Private calls build a parameter list that starts with the endpoint. getParametersInfo turns
 * that list into signed headers using CommonUtil's buildSignature and timeDifference, and
 * postAndLog sends the same list as the body. trade sends market-style order types to marketOrder
 * and rejects the rest.
 */
package com.evmero.exchange.newstyle.bithumb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.bithumb.dto.OrderBookHolder;
import com.evmero.exchange.newstyle.bithumb.dto.TickerHolder;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BithumbApi implements CommonUtil {

    /**
     * Used only when building signed headers for private calls.
     */
    private String apiKey;

    private String apiSecret;

    /**
     * Fixed in the constructor; each request URL is this plus an endpoint path.
     */
    private final String BASE_URL;

    public BithumbApi(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.BASE_URL = "https://api.bithumb.com";
    }

    /**
     * The base is a payment currency, e.g. "KRW" gives "/public/ticker/ALL_KRW". If the response
     * has no "data" object, the removal throws NullPointerException or ClassCastException.
     */
    public TickerHolder getTickers(String base) throws Exception {
        String competeURL = "/public/ticker/ALL_" + base;
        String url = BASE_URL + competeURL;
        List<NameValuePair> headers = new ArrayList<>();
        JsonNode node = getAndLog(url, headers);
        ((ObjectNode) node.get("data")).remove("date");

        return GsonHolder.gson().fromJson(node.toString(), TickerHolder.class);
    }

    /**
     * Same pattern as getTickers, but three fields are removed from "data" before mapping to
     * OrderBookHolder.
     */
    public OrderBookHolder getOrderBook(String base) throws Exception {
        String competeURL = "/public/orderbook/ALL_" + base;
        String url = BASE_URL + competeURL;
        List<NameValuePair> headers = new ArrayList<>();
        JsonNode node = getAndLog(url, headers);
        ((ObjectNode) node.get("data")).remove("date");
        ((ObjectNode) node.get("data")).remove("timestamp");
        ((ObjectNode) node.get("data")).remove("payment_currency");

        return GsonHolder.gson().fromJson(node.toString(), OrderBookHolder.class);
    }

    /**
     *
     * @param currencyPair BTC_KRW
     * @return
     * @throws Exception
     */
    public OrderBookHolder.OrderBookData getOrderBookByPair(String currencyPair) throws Exception {
        // Unlike getOrderBook, this maps only the "data" object, after removing its timestamp and
        // currency fields.
        String competeURL = "/public/orderbook/" + currencyPair;
        String url = BASE_URL + competeURL;
        List<NameValuePair> headers = new ArrayList<>();
        JsonNode node = getAndLog(url, headers);
        ((ObjectNode) node.get("data")).remove("timestamp");
        ((ObjectNode) node.get("data")).remove("payment_currency");
        ((ObjectNode) node.get("data")).remove("order_currency");

        return GsonHolder.gson().fromJson(node.get("data").toString(), OrderBookHolder.OrderBookData.class);
    }

    public JsonNode getChartData(String currencyPair, String interval) throws Exception {
        String competeURL = "/public/candlestick/" + currencyPair + "/" + interval;
        String url = BASE_URL + competeURL;

        // Passes null headers, whereas the other public calls pass an empty list.
        return getAndLog(url, null);
    }

    public JsonNode getBalances() throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        // The endpoint goes into the body as well as the path, since getParametersInfo signs the
        // encoded parameter list.
        params.add(new BasicNameValuePair("endpoint", "/info/balance"));
        params.add(new BasicNameValuePair("currency", "ALL"));
        String path = "/info/balance";
        String url = BASE_URL + path;
        List<NameValuePair> headers = getParametersInfo(path, params, apiKey, apiSecret, Exchanges.BITHUMB.name());

        return postAndLog(url, params, headers);
    }

    public JsonNode getUserTransactions(String currencyPair) throws Exception {
        String endpoint = "/info/user_transactions";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("endpoint", endpoint));
        // "BTC_KRW" splits into order_currency BTC and payment_currency KRW; a pair without "_"
        // throws ArrayIndexOutOfBoundsException.
        params.add(new BasicNameValuePair("order_currency", currencyPair.split("_")[0]));
        params.add(new BasicNameValuePair("payment_currency", currencyPair.split("_")[1]));
        String path = endpoint;
        String url = BASE_URL + path;
        List<NameValuePair> headers = getParametersInfo(path, params, apiKey, apiSecret, Exchanges.BITHUMB.name());

        return postAndLog(url, params, headers);
    }

    public JsonNode getOrderInfo(String currencyPair) throws Exception {
        String endpoint = "/info/orders";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("endpoint", endpoint));
        params.add(new BasicNameValuePair("order_currency", currencyPair.split("_")[0]));
        params.add(new BasicNameValuePair("payment_currency", currencyPair.split("_")[1]));
        String path = endpoint;
        String url = BASE_URL + path;
        List<NameValuePair> headers = getParametersInfo(path, params, apiKey, apiSecret, Exchanges.BITHUMB.name());

        return postAndLog(url, params, headers);
    }

    public JsonNode getOrderDetail(String currencyPair, String orderId) throws Exception {
        String endpoint = "/info/order_detail";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("endpoint", endpoint));
        params.add(new BasicNameValuePair("order_currency", currencyPair.split("_")[0]));
        params.add(new BasicNameValuePair("payment_currency", currencyPair.split("_")[1]));
        params.add(new BasicNameValuePair("order_id", orderId));
        String path = endpoint;
        String url = BASE_URL + path;
        List<NameValuePair> headers = getParametersInfo(path, params, apiKey, apiSecret, Exchanges.BITHUMB.name());

        return postAndLog(url, params, headers);
    }

    public JsonNode marketOrder(String type, String currencyPair, BigDecimal quantity) throws Exception {
        // The type picks the endpoint, e.g. "buy" gives "/trade/market_buy".
        String endpoint = "/trade/market_" + type;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("endpoint", endpoint));
        params.add(new BasicNameValuePair("order_currency", currencyPair.split("_")[0]));
        params.add(new BasicNameValuePair("payment_currency", currencyPair.split("_")[1]));
        // toPlainString avoids exponent notation, so 1E-8 is sent as "0.00000001".
        params.add(new BasicNameValuePair("units", quantity.toPlainString()));
        String path = endpoint;
        String url = BASE_URL + path;
        List<NameValuePair> headers = getParametersInfo(path, params, apiKey, apiSecret, Exchanges.BITHUMB.name());

        return postAndLog(url, params, headers);
    }

    public JsonNode cancelOrder(String type, String currencyPair, String orderId) throws Exception {
        String endpoint = "/trade/cancel";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("endpoint", endpoint));
        params.add(new BasicNameValuePair("order_currency", currencyPair.split("_")[0]));
        params.add(new BasicNameValuePair("payment_currency", currencyPair.split("_")[1]));
        params.add(new BasicNameValuePair("order_id", orderId));
        // The order side travels as "type" beside the order id and both currencies.
        params.add(new BasicNameValuePair("type", type));
        String path = endpoint;
        String url = BASE_URL + path;
        List<NameValuePair> headers = getParametersInfo(path, params, apiKey, apiSecret, Exchanges.BITHUMB.name());

        return postAndLog(url, params, headers);
    }

    public JsonNode trade(String tradeType, String currencyPair, BigDecimal rate, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        String timeInEffect = "";
        String orderType = "limit";

        // GTC leaves the type as limit and ends in the exception below. IOC, MARKET and
        // STOP_MARKET become market orders, and any other value also stays limit.
        switch(orderTypeOrTime) {
            case GTC:
                timeInEffect = "GTC";
                break;
            case IOC:
            case MARKET:
            case STOP_MARKET:
                orderType = "market";
                break;
            default:
                break;
        }

        if (orderType.equalsIgnoreCase("market")) {
            // The amount becomes the "units" of the market order.
            return marketOrder(tradeType, currencyPair, amount);
        } else {
            // Limit orders are not supported
            throw new NotImplementedException("This has not been implemented yet");
        }
    }

    @Override
    public Exchanges getExchange() {
        return Exchanges.BITHUMB;
    }

    /**
     * completeUrl is an endpoint path such as "/info/balance"; callers pass the same list they
     * later post.
     */
    public List<NameValuePair> getParametersInfo(String completeUrl, List<NameValuePair> params, String apiKey, String secretKey, String exchangeName) {
        Map<String, String> parameters = new HashMap<>();
        // Removes the leading "?" added by mapToQueryString, along with any "?" inside values. An
        // empty list gives an empty string, and the substring below then throws
        // StringIndexOutOfBoundsException.
        String endpoint = mapToQueryString(params).replace("?", "");
        // Removes the trailing "&" left by mapToQueryString. For example
        // "endpoint=/info/balance&currency=ALL" is encoded to
        // "endpoint=%2Finfo%2Fbalance&currency=ALL".
        endpoint =endpoint.substring(0, endpoint.length() - 1);
        // All of these entries feed the signature, while only four are sent as headers.
        parameters.put("api-client-type", "2");
        // Keeps only the part before any query string.
        parameters.put("path", completeUrl.split("\\?")[0]);
        parameters.put("endpoint", encodeURIComponent(endpoint));
        parameters.put("Api-Key", apiKey);
        parameters.put("Api-Secret", secretKey);
        // Nonce in milliseconds: whole seconds times 1000 plus the timeDifference offset, e.g.
        // 1000 s with offset 250 gives "1000250".
        parameters.put("Api-Nonce", String.valueOf(Util.getDateTimeSeconds() * 1000L + timeDifference.longValue()));

        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("api-client-type", "2"));
        headers.add(new BasicNameValuePair("Api-Key", parameters.get("Api-Key")));
        headers.add(new BasicNameValuePair("Api-Nonce", parameters.get("Api-Nonce")));
        // Computed from every parameter above, including the secret, so it must come after the
        // nonce is fixed, and the headers must carry that same nonce.
        headers.add(new BasicNameValuePair("Api-Sign", buildSignature(parameters, secretKey, exchangeName)));

        return headers;
    }

    /**
     * Encode a string to be used as a URI component, consistent with browser-based conventions
     *
     * @param text the text to be encoded
     * @return the resulting encoded text
     */
    private static String encodeURIComponent(String text) {
        String result = null;
        try {
            // URLEncoder follows form encoding, so "+" becomes "%20" and a few characters go back
            // to literals. Restoring "&" and "=" keeps the pair separators readable, while "/" in
            // values stays "%2F".
            result = URLEncoder.encode(text, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%26", "&")
                    .replaceAll("\\%3D", "=")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback is not reached
            // in practice.
            result = text; // if the UTF-8 charset is not supported, just return the input text
        }
        return result;
    }

    /**
     * Values are appended unencoded. Every pair ends with "&", and "?" is added only when params
     * is non-empty: [(endpoint,/info/balance),(currency,ALL)] gives
     * "?endpoint=/info/balance&currency=ALL&".
     */
    private static String mapToQueryString(List<NameValuePair> params) {
        StringBuilder string = new StringBuilder();
        if (params.size() > 0) {
            string.append("?");
        }
        for (NameValuePair entry : params) {
            string.append(entry.getName());
            string.append("=");
            // Values are appended as they are; getParametersInfo encodes the joined string
            // afterwards.
            string.append(entry.getValue());
            string.append("&");
        }
        return string.toString();
    }
}
