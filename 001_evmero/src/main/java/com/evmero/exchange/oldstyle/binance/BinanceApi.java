/*
 * Implements the Binance interface against the spot REST API by building URL strings, sending them
 * through BinanceRequest and turning each reply into a Gson tree, a typed list or a map. Public
 * market calls build an unsigned request on baseUrl. Account and order calls go through signed()
 * with the key pair. User data stream calls sign with the API key alone. Short overloads fix
 * defaults such as a limit of 500 and then delegate to the full form. Leverage, margin type and
 * position margin calls are rejected with ApiException, and every call reads the base URL when it
 * runs, so reassigning it redirects later requests.
 */
package com.evmero.exchange.oldstyle.binance;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.binancecore.BinanceRequest;
import com.evmero.data.dto.binancecore.datatype.BinanceAggregatedTrades;
import com.evmero.data.dto.binancecore.datatype.BinanceCandlestick;
import com.evmero.data.dto.binancecore.datatype.BinanceExchangeInfo;
import com.evmero.data.dto.binancecore.datatype.BinanceExchangeStats;
import com.evmero.data.dto.binancecore.datatype.BinanceLeverageUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceMarginTypeUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceMarginUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceOrder;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderPlacement;
import com.evmero.data.dto.binancecore.datatype.BinancePositionSide;
import com.evmero.data.dto.binancecore.datatype.BinanceSymbol;
import com.evmero.data.dto.binancecore.datatype.BinanceTicker;
import com.evmero.data.dto.binancecore.datatype.BinanceTrade;
import com.evmero.data.dto.generic.Interval;
import com.evmero.data.utils.GsonHolder;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.log4j.Log4j2;

/**
 * Binance spot REST API (api/v3). Futures-only calls fall back to the BinanceInterface defaults.
 */
@Log4j2
@Data
public class BinanceApi implements BinanceInterface {

    /**
     * Credentials for signed(); the user data stream calls use only apiKey, with no secret.
     */
    private String apiKey;
    private String secretKey;
    /**
     * Root for every REST call except publicStats. It is public and also gets a Lombok setter, and
     * each method reads it while building its URL, so a change only affects requests made after
     * it.
     */
    public String baseUrl = "https://api.binance.com/api/";
    /**
     * The two websocket roots are handed out by getWSBaseUrl and getWSStreamBaseUrl; the REST
     * calls here never use them.
     */
    public String websocketBaseUrl = "wss://stream.binance.com:9443/ws";
    public String websocketStreamUrl = "wss://stream.binance.com:9443/stream";
    /**
     * Guava form-parameter escaper that encodes symbols, client order ids and listen keys for the
     * query string; it writes a space as '+'.
     */
    private Escaper esc = UrlEscapers.urlFormParameterEscaper();

    public BinanceApi(String apiKey, String secretKey, boolean marginTrading) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    @Override
    public String getWSBaseUrl() {
        return websocketBaseUrl;
    }

    @Override
    public String getWSStreamBaseUrl() {
        return websocketStreamUrl;
    }

    /**
     * Joins baseUrl to a relative path whose query is already complete and signs with both key and
     * secret. Every signed endpoint below builds its full query first and passes it in one string.
     */
    private BinanceRequest signed(String u) throws ApiException {
        return new BinanceRequest(baseUrl + u).sign(apiKey, secretKey, null);
    }

    /**
     * Gson instance that keeps nulls. The TypeToken argument carries the generic list type that
     * erasure would otherwise lose, so the reply binds to List<BinanceOrder> and not to raw maps.
     */
    private <T> T parse(String json, Type type) {
        return GsonHolder.gsonWithNulls().fromJson(json, type);
    }

    @Override
    public JsonObject ping() throws ApiException {
        return new BinanceRequest(baseUrl + "v3/ping").read().asJsonObject();
    }

    @Override
    public JsonObject time() throws ApiException {
        return new BinanceRequest(baseUrl + "v3/time").read().asJsonObject();
    }

    @Override
    public long timeLong() throws ApiException {
        // Reads serverTime from the time reply. A reply without that key gives a null element and
        // a NullPointerException here.
        return time().get("serverTime").getAsLong();
    }

    @Override
    public JsonObject depth(BinanceSymbol symbol) throws ApiException {
        // No limit parameter is sent, so the depth is whatever the server returns by default.
        return new BinanceRequest(baseUrl + "v3/depth?symbol=" + symbol.get()).read().asJsonObject();
    }

    @Override
    public JsonObject depth(BinanceSymbol symbol, int limit) throws ApiException {
        return new BinanceRequest(baseUrl + "v3/depth?symbol=" + symbol.get() + "&limit=" + limit).read().asJsonObject();
    }

    @Override
    public List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol, int limit, Map<String, Long> options) throws ApiException {
        // Base query with symbol and limit. Options can add only fromId, startTime and endTime.
        String u = baseUrl + "v3/aggTrades?symbol=" + symbol.get() + "&limit=" + limit;
        if (options != null) {
            for (String optionKey : options.keySet()) {
                // Any other key aborts with ApiException before a request is sent. For example
                // {startTime=1000, endTime=2000} appends "&startTime=1000&endTime=2000" in the
                // map's iteration order.
                if (!optionKey.equals("fromId") && !optionKey.equals("startTime") && !optionKey.equals("endTime")) {
                    throw new ApiException("Invalid aggTrades option, only fromId, startTime, endTime are allowed");
                }
                u += "&" + optionKey + "=" + options.get(optionKey);
            }
        }
        // getLastResponse gives the raw reply text, which parse binds to a typed list.
        return parse(new BinanceRequest(u).read().getLastResponse(), new TypeToken<List<BinanceAggregatedTrades>>() {}.getType());
    }

    @Override
    public List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol, Map<String, Long> options) throws ApiException {
        // Overload with the default limit of 500; null options add no extra parameters.
        return aggTrades(symbol, 500, options);
    }

    @Override
    public List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol) throws ApiException {
        return aggTrades(symbol, 500, null);
    }

    @Override
    public List<BinanceCandlestick> klines(BinanceSymbol symbol, Interval interval, int limit, Map<String, Long> options) throws ApiException {
        // The interval is sent as its toString() form.
        String u = baseUrl + "v3/klines?symbol=" + symbol.get() + "&interval=" + interval.toString() + "&limit=" + limit;
        if (options != null) {
            for (String optionKey : options.keySet()) {
                // Only the two time bounds are accepted here; fromId, which aggTrades allows,
                // throws.
                if (!optionKey.equals("startTime") && !optionKey.equals("endTime")) {
                    throw new ApiException("Invalid klines option, only startTime, endTime are allowed");
                }
                u += "&" + optionKey + "=" + options.get(optionKey);
            }
        }
        List<BinanceCandlestick> list = new LinkedList<>();
        // Each kline arrives as a JSON array and not an object, so the BinanceCandlestick
        // constructor builds it from the array instead of Gson binding. The LinkedList keeps the
        // server's order.
        for (JsonElement e : new BinanceRequest(u).read().asJsonArray()) {
            list.add(new BinanceCandlestick(e.getAsJsonArray()));
        }
        return list;
    }

    @Override
    public List<BinanceCandlestick> klines(BinanceSymbol symbol, Interval interval) throws ApiException {
        return klines(symbol, interval, 500, null);
    }

    @Override
    public BinanceExchangeStats publicStats() throws ApiException {
        // Fixed host that does not derive from baseUrl, so changing baseUrl does not redirect this
        // call.
        return new BinanceExchangeStats(new BinanceRequest("https://www.binance.com/exchange/public/product").read().asJsonObject());
    }

    @Override
    public BinanceExchangeInfo exchangeInfo() throws ApiException {
        return new BinanceExchangeInfo(new BinanceRequest(baseUrl + "v3/exchangeInfo").read().asJsonObject());
    }

    @Override
    public JsonObject ticker24hr(BinanceSymbol symbol) throws ApiException {
        return new BinanceRequest(baseUrl + "v3/ticker/24hr?symbol=" + symbol.get()).read().asJsonObject();
    }

    @Override
    public JsonArray ticker24hr() throws ApiException {
        return new BinanceRequest(baseUrl + "v3/ticker/24hr").read().asJsonArray();
    }

    @Override
    public JsonArray allPrices() throws ApiException {
        return new BinanceRequest(baseUrl + "v3/ticker/price").read().asJsonArray();
    }

    @Override
    public Map<String, BigDecimal> pricesMap() throws ApiException {
        // Keyed by symbol. A symbol listed twice keeps the price that comes last in the array.
        Map<String, BigDecimal> map = new ConcurrentHashMap<>();
        for (JsonElement elem : allPrices()) {
            JsonObject obj = elem.getAsJsonObject();
            map.put(obj.get("symbol").getAsString(), obj.get("price").getAsBigDecimal());
        }
        return map;
    }

    @Override
    public JsonArray allBookTickers() throws ApiException {
        return new BinanceRequest(baseUrl + "v3/ticker/bookTicker").read().asJsonArray();
    }

    @Override
    public Map<String, BinanceTicker> allBookTickersMap() throws ApiException {
        // Gson binds each bookTicker object onto BinanceTicker fields.
        List<BinanceTicker> tickers = GsonHolder.gsonWithNulls().fromJson(allBookTickers(), new TypeToken<List<BinanceTicker>>() {}.getType());
        Map<String, BinanceTicker> map = new ConcurrentHashMap<>();
        if (tickers != null) {
            // Tickers with a null symbol are dropped because ConcurrentHashMap rejects null keys.
            // The list check covers a JSON null that parses to null.
            tickers.stream().filter(t -> t.getSymbol() != null).forEach(t -> map.put(t.getSymbol(), t));
        }
        return map;
    }

    @Override
    public Set<String> getCoinsOf(String coin) {
        try {
            // The coin is upper-cased first, so "btc" and "BTC" give the same set.
            return publicStats().getCoinsOf(coin.toUpperCase());
        } catch (Exception e) {
            log.error("BINANCE UNCAUGHT EXCEPTION {}", e);
            return Collections.emptySet();
        }
    }

    @Override
    public JsonObject account() throws ApiException {
        return signed("v3/account").read().asJsonObject();
    }

    @Override
    public JsonArray balances() throws ApiException {
        // One signed account request; the balances array is taken out of the account object.
        return account().get("balances").getAsJsonArray();
    }

    @Override
    public List<BinanceOrder> openOrders() throws ApiException {
        return parse(signed("v3/openOrders").read().getLastResponse(), new TypeToken<List<BinanceOrder>>() {}.getType());
    }

    @Override
    public List<BinanceOrder> openOrders(BinanceSymbol symbol) throws ApiException {
        // The symbol is escaped with the form escaper before the string is signed.
        return parse(signed("v3/openOrders?symbol=" + escapeSymbol(symbol)).read().getLastResponse(), new TypeToken<List<BinanceOrder>>() {}.getType());
    }

    @Override
    public List<BinanceOrder> allOrders(BinanceSymbol symbol, Long orderId, int limit) throws ApiException {
        // orderId is sent only when it is non-null and positive. The short overload passes 0 with
        // limit 500, so no orderId goes out.
        String u = "v3/allOrders?symbol=" + escapeSymbol(symbol) + "&limit=" + limit;
        if (orderId != null && orderId > 0L) {
            u += "&orderId=" + orderId;
        }
        return parse(signed(u).read().getLastResponse(), new TypeToken<List<BinanceOrder>>() {}.getType());
    }

    @Override
    public List<BinanceOrder> allOrders(BinanceSymbol symbol) throws ApiException {
        return allOrders(symbol, 0L, 500);
    }

    @Override
    public List<BinanceTrade> myTrades(BinanceSymbol symbol, Long orderId, int limit) throws ApiException {
        // Same orderId rule as allOrders: null or 0 leaves it out and returns trades from the
        // server's default start.
        String u = "v3/myTrades?symbol=" + escapeSymbol(symbol) + "&limit=" + limit;
        if (orderId != null && orderId > 0L) {
            u += "&orderId=" + orderId;
        }
        return parse(signed(u).read().getLastResponse(), new TypeToken<List<BinanceTrade>>() {}.getType());
    }

    @Override
    public List<BinanceTrade> myTrades(BinanceSymbol symbol) throws ApiException {
        return myTrades(symbol, 0L, 500);
    }

    @Override
    public BinanceOrder getOrderById(BinanceSymbol symbol, Long orderId) throws ApiException {
        // Fetches one order by its exchange id and binds the reply to a single BinanceOrder.
        return parse(signed("v3/order?symbol=" + escapeSymbol(symbol) + "&orderId=" + orderId).read().getLastResponse(), BinanceOrder.class);
    }

    @Override
    public BinanceOrder getOrderByOrigClientId(BinanceSymbol symbol, String origClientOrderId) throws ApiException {
        // The client id is escaped, because it is free text and may hold characters that are
        // reserved in a query.
        return parse(signed("v3/order?symbol=" + escapeSymbol(symbol) + "&origClientOrderId=" + esc.escape(origClientOrderId)).read().getLastResponse(), BinanceOrder.class);
    }

    @Override
    public BinanceOrder getOrder(BinanceOrder order) throws ApiException {
        // Refetches the order, rebuilding the symbol type from the order's symbol string with
        // valueOf and using the numeric id.
        return getOrderById(BinanceSymbol.valueOf(order.getSymbol()), order.getOrderId());
    }

    @Override
    public BinanceOrder createOrder(BinanceOrderPlacement orderPlacement) throws ApiException {
        // POST whose query comes wholly from the placement's getAsQuery; the reply is bound as the
        // created order.
        return parse(signed("v3/order?" + orderPlacement.getAsQuery()).post().read().getLastResponse(), BinanceOrder.class);
    }

    /**
     * This and the next two setters always throw ApiException without sending anything, so callers
     * of the shared interface fail at once on a spot client.
     */
    @Override
    public BinanceLeverageUpdate updateLeverage(BinanceSymbol symbol, int leverage) throws ApiException {
        throw new ApiException("Leverage is not available on the spot API");
    }

    @Override
    public BinanceMarginTypeUpdate updateMarginType(BinanceSymbol symbol, String marginType) throws ApiException {
        throw new ApiException("Margin type is not available on the spot API");
    }

    @Override
    public BinanceMarginUpdate updateMargin(BinanceSymbol symbol, BigDecimal amount, int type, BinancePositionSide binancePositionSide) throws ApiException {
        throw new ApiException("Position margin is not available on the spot API");
    }

    @Override
    public JsonObject testOrder(BinanceOrderPlacement orderPlacement) throws ApiException {
        // Same query as createOrder, posted to the test endpoint; the raw reply object is returned
        // and no order is bound.
        return signed("v3/order/test?" + orderPlacement.getAsQuery()).post().read().asJsonObject();
    }

    @Override
    public JsonObject deleteOrderById(BinanceSymbol symbol, Long orderId) throws ApiException {
        // DELETE by exchange id; the raw reply object is returned.
        return signed("v3/order?symbol=" + escapeSymbol(symbol) + "&orderId=" + orderId).delete().read().asJsonObject();
    }

    @Override
    public JsonObject deleteOrderByOrigClientId(BinanceSymbol symbol, String origClientOrderId) throws ApiException {
        return signed("v3/order?symbol=" + escapeSymbol(symbol) + "&origClientOrderId=" + esc.escape(origClientOrderId)).delete().read().asJsonObject();
    }

    @Override
    public JsonObject deleteOrderByNewClientId(BinanceSymbol symbol, String newClientOrderId) throws ApiException {
        return signed("v3/order?symbol=" + escapeSymbol(symbol) + "&newClientOrderId=" + esc.escape(newClientOrderId)).delete().read().asJsonObject();
    }

    @Override
    public JsonObject deleteOrder(BinanceOrder order) throws ApiException {
        BinanceSymbol symbol = BinanceSymbol.valueOf(order.getSymbol());
        // Prefers the client order id when it is present and not blank, and falls back to the
        // numeric id otherwise. For example clientOrderId "" or "  " cancels by orderId.
        if (order.getClientOrderId() != null && !order.getClientOrderId().isBlank()) {
            return deleteOrderByOrigClientId(symbol, order.getClientOrderId());
        }
        return deleteOrderById(symbol, order.getOrderId());
    }

    @Override
    public String startUserDataStream() throws ApiException {
        // Signed with the API key only. The returned listenKey is the value keepUserDataStream and
        // deleteUserDataStream take.
        return new BinanceRequest(baseUrl + "v3/userDataStream").sign(apiKey).post().read().asJsonObject().get("listenKey").getAsString();
    }

    @Override
    public JsonObject keepUserDataStream(String listenKey) throws ApiException {
        // PUT on the same endpoint keeps the named stream alive; the listen key is escaped for the
        // query.
        return new BinanceRequest(baseUrl + "v3/userDataStream?listenKey=" + esc.escape(listenKey)).sign(apiKey).put().read().asJsonObject();
    }

    @Override
    public JsonObject deleteUserDataStream(String listenKey) throws ApiException {
        // DELETE on the same endpoint ends the named stream.
        return new BinanceRequest(baseUrl + "v3/userDataStream?listenKey=" + esc.escape(listenKey)).sign(apiKey).delete().read().asJsonObject();
    }

    /**
     * Escapes the symbol's toString() form, whereas the unsigned market calls send symbol.get()
     * unescaped.
     */
    private String escapeSymbol(BinanceSymbol symbol) {
        return esc.escape(symbol.toString());
    }
}
