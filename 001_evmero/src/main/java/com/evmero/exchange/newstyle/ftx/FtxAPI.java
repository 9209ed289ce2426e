/*
 * Builds URLs for the exchange's REST endpoints and sends them through CommonUtil's get, post and
 * delete helpers, each returning the parsed JSON tree. Public calls carry no headers; private
 * calls get key, timestamp and signature headers from headers(), which signs the exact path with
 * query, method and body being sent. The path passed to headers and the URL sent must therefore be
 * built from the same string, with query parameters already appended.
 */
package com.evmero.exchange.newstyle.ftx;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonObject;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.newstyle.CommonUtil;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * FTX REST calls. Private calls are signed over timestamp, method, path with query, and body
 * (CommonUtil "FTX"); a non-empty account selects that subaccount.
 */
public class FtxAPI implements CommonUtil {

    private static final String BASE_URL = "https://ftx.com";
    /**
     * Six fraction digits, so fixTime always emits microseconds.
     */
    private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    private final String apiKey;
    private final String apiSecret;
    /**
     * Subaccount name; null or empty sends no subaccount header.
     */
    private final String account;

    public FtxAPI(String apiKey, String apiSecret, String account, boolean futures) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.account = account;
    }

    public JsonNode getTickers() throws Exception {
        return getPublic("/api/markets");
    }

    public JsonNode getFutures() throws Exception {
        return getPublic("/api/futures");
    }

    public JsonNode getFundingRates() throws Exception {
        return getPublic("/api/funding_rates");
    }

    public JsonNode getOrderBookData(String market, int depth) throws Exception {
        return getPublic("/api/markets/" + market + "/orderbook?depth=" + depth);
    }

    public JsonNode getCandleStick(String market, long resolution, long limit) throws Exception {
        return getPublic("/api/markets/" + market + "/candles?resolution=" + resolution + "&limit=" + limit);
    }

    /**
     * marketQuery starts the query with "?" here because market is the only parameter.
     */
    public JsonNode getActiveOrder(String market) throws Exception {
        return getPrivate("/api/orders" + marketQuery("?", market));
    }

    public JsonNode getActiveConditionalOrder(String market) throws Exception {
        return getPrivate("/api/conditional_orders" + marketQuery("?", market));
    }

    public JsonNode getHistoryConditionalOrder(String conditionalOrderId) throws Exception {
        return getPrivate("/api/conditional_orders/" + conditionalOrderId + "/triggers");
    }

    public JsonNode getOrder(String orderId) throws Exception {
        return getPrivate("/api/orders/" + orderId);
    }

    public JsonNode getOrderHistory() throws Exception {
        return getPrivate("/api/orders/history");
    }

    public JsonNode getPositions() throws Exception {
        return getPrivate("/api/positions");
    }

    public JsonNode getFills(String market) throws Exception {
        return getPrivate("/api/fills" + marketQuery("?", market));
    }

    /**
     * orderId opens the query, so market joins with "&": ("BTC-PERP", "42") gives
     * /api/fills?orderId=42&market=BTC-PERP.
     */
    public JsonNode getFillsByOrderId(String market, String orderId) throws Exception {
        return getPrivate("/api/fills?orderId=" + orderId + marketQuery("&", market));
    }

    public JsonNode getAccount() throws Exception {
        return getPrivate("/api/account");
    }

    public JsonNode getWalletBalance() throws Exception {
        return getPrivate("/api/wallet/balances");
    }

    public JsonNode getFunding() throws Exception {
        return getPrivate("/api/funding_payments");
    }

    public JsonNode cancelTrade(String orderId) throws Exception {
        String path = "/api/orders/" + orderId;
        // DELETE has no body, so the empty string is what gets signed.
        return deleteAndLog(BASE_URL + path, headers(path, HTTPMETHODS.DELETE.name(), ""));
    }

    public JsonNode cancelConditionalTrade(String orderId) throws Exception {
        String path = "/api/conditional_orders/" + orderId;
        return deleteAndLog(BASE_URL + path, headers(path, HTTPMETHODS.DELETE.name(), ""));
    }

    /**
     * GTC and IOC place limit orders, MARKET a market order without price, STOP_MARKET a stop
     * conditional order triggered at the given price.
     */
    public JsonNode trade(String side, String market, BigDecimal price, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("market", market);
        params.addProperty("side", side);
        params.addProperty("size", amount);
        params.addProperty("reduceOnly", reduceOnly);
        String path = "/api/orders";
        // MARKET sends an explicit null price; STOP_MARKET moves to the conditional-orders path
        // and sends the price only as triggerPrice; every other value is a limit order whose ioc
        // flag is true only for IOC, so GTC sends false.
        switch (orderTypeOrTime) {
            case MARKET:
                params.add("price", null);
                params.addProperty("type", "market");
                break;
            case STOP_MARKET:
                path = "/api/conditional_orders";
                params.addProperty("type", "stop");
                params.addProperty("triggerPrice", price);
                break;
            default:
                params.addProperty("price", price);
                params.addProperty("type", "limit");
                params.addProperty("ioc", orderTypeOrTime == PTOrderTypeOrTime.IOC);
        }
        // The signed body is serialized with nulls kept, so MARKET's null price appears in the
        // signed text.
        String body = GsonHolder.gsonWithNulls().toJson(params);
        return postAndLog(BASE_URL + path, params, headers(path, HTTPMETHODS.POST.name(), body));
    }

    /**
     * Key, signature and millisecond timestamp for the websocket login op.
     */
    public Map<String, String> buildWebsocketToken() {
        // No path, method or body goes into this signature; the "FTXWEBSOCKET" mode decides what
        // getParametersInfo signs, and the key is added to the map it returns.
        Map<String, String> parameters = getParametersInfo("", "", apiSecret, "", "FTXWEBSOCKET");
        parameters.put("apiKey", apiKey);
        return parameters;
    }

    /**
     * FTX times such as "2019-03-05T09:56:55.728933+00:00" in UTC without the offset, e.g.
     * "2019-03-05T09:56:55.728933", as Util.getLocalDateTime reads them.
     */
    public String fixTime(String time) {
        // A time with a +01:00 offset is moved back one hour before the offset is dropped, and
        // fewer fraction digits are padded to six; a string without an offset makes parse throw
        // DateTimeParseException.
        return OffsetDateTime.parse(time).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime().format(UTC_TIME);
    }

    public int calculatePrecision(BigDecimal value) {
        return CommonUtil.calculatePrecision(value);
    }

    @Override
    public Exchanges getExchange() {
        return Exchanges.EMPTY;
    }

    private JsonNode getPublic(String path) throws Exception {
        // Public requests go out with an empty header list.
        return getAndLog(BASE_URL + path, new ArrayList<>());
    }

    private JsonNode getPrivate(String path) throws Exception {
        return getAndLog(BASE_URL + path, headers(path, HTTPMETHODS.GET.name(), ""));
    }

    private static String marketQuery(String separator, String market) {
        // Null or "ALL" in any letter case adds nothing, so the call covers every market.
        return market == null || market.equalsIgnoreCase("ALL") ? "" : separator + "market=" + market;
    }

    private List<NameValuePair> headers(String path, String method, String body) {
        // Timestamp and hash come from one parameters map, so FTX-TS is the timestamp that was
        // signed.
        Map<String, String> parameters = getParametersInfo(path, method, apiSecret, body, "FTX");
        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("FTX-KEY", apiKey));
        headers.add(new BasicNameValuePair("FTX-TS", parameters.get("timestamp")));
        headers.add(new BasicNameValuePair("FTX-SIGN", parameters.get("hexHash")));
        if (account != null && !account.isEmpty()) {
            // The subaccount is form-encoded, so "my sub" is sent as "my+sub".
            headers.add(new BasicNameValuePair("FTX-SUBACCOUNT", URLEncoder.encode(account, StandardCharsets.UTF_8)));
        }
        return headers;
    }
}
