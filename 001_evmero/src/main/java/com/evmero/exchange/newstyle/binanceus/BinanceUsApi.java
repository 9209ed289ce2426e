package com.evmero.exchange.newstyle.binanceus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.binancecore.datatype.BinanceOrder;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderPlacement;
import com.evmero.data.dto.binancecore.datatype.BinanceSymbol;
import com.evmero.data.dto.binancecore.datatype.BinanceTicker;
import com.evmero.data.dto.binancecore.datatype.BinanceTrade;
import com.evmero.data.utils.GsonHolder;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Binance US REST API (api/v3).
 */
@Getter
public class BinanceUsApi {

    private static final Type ORDER_LIST = new TypeToken<List<BinanceOrder>>() {}.getType();
    private final String baseUrl = "https://api.binance.us/api/";
    private final String apiKey;
    private final String secretKey;
    private final boolean marginTrading;

    public BinanceUsApi(String apiKey, String secretKey, boolean marginTrading) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.marginTrading = marginTrading;
    }

    private BinanceUSRequest signed(String u) {
        return new BinanceUSRequest(baseUrl + u).sign(apiKey, secretKey);
    }

    private <T> T parse(String json, Type type) {
        return GsonHolder.gsonWithNulls().fromJson(json, type);
    }

    public JsonObject depth(BinanceSymbol symbol) throws ApiException {
        return new BinanceUSRequest(baseUrl + "v3/depth?symbol=" + symbol.get()).read().asJsonObject();
    }

    public JsonObject ticker24hr(BinanceSymbol symbol) throws ApiException {
        return new BinanceUSRequest(baseUrl + "v3/ticker/24hr?symbol=" + symbol.get()).read().asJsonObject();
    }

    public JsonArray allBookTickers() throws ApiException {
        return new BinanceUSRequest(baseUrl + "v3/ticker/bookTicker").read().asJsonArray();
    }

    public Map<String, BinanceTicker> allBookTickersMap() throws ApiException {
        List<BinanceTicker> tickers = GsonHolder.gsonWithNulls().fromJson(allBookTickers(), new TypeToken<List<BinanceTicker>>() {}.getType());
        Map<String, BinanceTicker> map = new ConcurrentHashMap<>();
        if (tickers != null) {
            tickers.stream().filter(t -> t.getSymbol() != null).forEach(t -> map.put(t.getSymbol(), t));
        }
        return map;
    }

    public JsonObject account() throws ApiException {
        return signed("v3/account").read().asJsonObject();
    }

    public JsonArray balances() throws ApiException {
        return account().get("balances").getAsJsonArray();
    }

    public List<BinanceOrder> openOrders() throws ApiException {
        return parse(signed("v3/openOrders").read().getLastResponse(), ORDER_LIST);
    }

    public List<BinanceOrder> openOrders(BinanceSymbol symbol) throws ApiException {
        return parse(signed("v3/openOrders?symbol=" + symbol.get()).read().getLastResponse(), ORDER_LIST);
    }

    public List<BinanceOrder> allOrders(BinanceSymbol symbol, Long orderId, int limit) throws ApiException {
        String u = "v3/allOrders?symbol=" + symbol.get() + "&limit=" + limit + (orderId != null && orderId > 0L ? "&orderId=" + orderId : "");
        return parse(signed(u).read().getLastResponse(), ORDER_LIST);
    }

    public List<BinanceTrade> myTrades(BinanceSymbol symbol, Long orderId, int limit) throws ApiException {
        String u = "v3/myTrades?symbol=" + symbol.get() + "&limit=" + limit + (orderId != null && orderId > 0L ? "&orderId=" + orderId : "");
        return parse(signed(u).read().getLastResponse(), new TypeToken<List<BinanceTrade>>() {}.getType());
    }

    public BinanceOrder getOrderById(BinanceSymbol symbol, Long orderId) throws ApiException {
        return parse(signed("v3/order?symbol=" + symbol.get() + "&orderId=" + orderId).read().getLastResponse(), BinanceOrder.class);
    }

    public BinanceOrder createOrder(BinanceOrderPlacement orderPlacement) throws ApiException {
        return parse(signed("v3/order?" + orderPlacement.getAsQuery()).post().read().getLastResponse(), BinanceOrder.class);
    }

    public JsonObject deleteOrderById(BinanceSymbol symbol, Long orderId) throws ApiException {
        return signed("v3/order?symbol=" + symbol.get() + "&orderId=" + orderId).delete().read().asJsonObject();
    }
}
