/*
 * Wraps Oanda v3 REST endpoints for candles, accounts, instruments, pricing, pending and filled
 * orders, trades, transactions and order placement, against hosts fixed when the object is built.
 * Endpoint methods build the same bearer-token and JSON content-type headers, append path and
 * query to PUBLIC_URL, and send GETs through getAndLog, cancellations through putAndLog and new
 * orders through postAndLogResultJson. Those helpers parse the body with Gson, hand it to
 * ResultAnalyzer.analyzeOandaResult and record the call with HTTPClientManager.addCall. Typed
 * results come from turning one named member of the response back into JSON text and reading it
 * with the Jackson mapper from Util. The only state is the two URLs and the token, none of which
 * change after construction.
 */
package com.evmero.exchange.newstyle.oanda;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.oanda.dto.OandaAccount;
import com.evmero.exchange.newstyle.oanda.dto.OandaBalance;
import com.evmero.exchange.newstyle.oanda.dto.OandaCandle;
import com.evmero.exchange.newstyle.oanda.dto.OandaInstrument;
import com.evmero.exchange.newstyle.oanda.dto.OandaInstrumentPricing;
import com.evmero.exchange.newstyle.oanda.dto.OandaOrder;
import com.evmero.exchange.newstyle.oanda.dto.OandaTrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Log4j2
@SuppressWarnings({"Duplicates", "SameParameterValue"})
public class OandaApi {

    // Base for every REST URL built here, including the /v3 prefix each method adds.
    @Getter private String PUBLIC_URL;
    // Streaming host; it holds an https URL in both modes even though the name says WSS.
    @Getter private String WSS_PUBLIC_URL;
    // Sent on every request as "Bearer " followed by this value.
    @Getter private String token;

    // The testnet flag picks the fxpractice hosts, otherwise the fxtrade hosts; the token is
    // stored exactly as passed, with no check for null or blank.
    public OandaApi(boolean testnet, String token) {
        if (testnet) {
            PUBLIC_URL = "https://api-fxpractice.oanda.com";
            WSS_PUBLIC_URL = "https://stream-fxpractice.oanda.com";
        } else {
            PUBLIC_URL = "https://api-fxtrade.oanda.com";
            WSS_PUBLIC_URL = "https://stream-fxtrade.oanda.com";
        }
        this.token = token;
    }


    // Asks for up to 2000 smoothed candles; interval is placed into the granularity parameter
    // verbatim, so "H1" yields ...&granularity=H1.
    public List<OandaCandle> marketCandles(String instrumentId, String interval) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String url = PUBLIC_URL + "/v3/instruments/" + instrumentId + "/candles?smooth=true&count=2000&granularity=" + interval;

        JsonElement data = getAndLog(url, secretHeaders);
        // JsonObject.get returns null for a missing member, so a response without "candles" ends
        // in a NullPointerException rather than an empty list.
        return Util.getMapper().readerFor(new TypeReference<List<OandaCandle>>() {
        }).readValue(data.getAsJsonObject().get("candles").toString());
    }

    public List<OandaAccount> getAccounts() throws Exception {

        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String productsUrl = PUBLIC_URL + "/v3/accounts";

        JsonElement accountsData = getAndLog(productsUrl, secretHeaders);
        return Util.getMapper().readerFor(new TypeReference<List<OandaAccount>>() {
        }).readValue(accountsData.getAsJsonObject().get("accounts").toString());
    }

    public OandaAccount getAccount(String accountId) throws Exception {

        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String url = PUBLIC_URL + "/v3/accounts/" + accountId;

        JsonElement data = getAndLog(url, secretHeaders);
        // Copies the "NAV" value into an added "netAssetValue" member of the account object so the
        // mapper finds it under that name; a response without NAV throws here.
        data.getAsJsonObject().get("account").getAsJsonObject().add("netAssetValue", data.getAsJsonObject().get("account").getAsJsonObject().get("NAV").getAsJsonPrimitive());
        return Util.getMapper().readerFor(new TypeReference<OandaAccount>() {
        }).readValue(data.getAsJsonObject().get("account").toString());
    }

    public List<OandaInstrument> getInstrumentNames(String accountId) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String productsUrl = PUBLIC_URL + "/v3/accounts/" + accountId + "/instruments";

        JsonElement instrumentsData = getAndLog(productsUrl, secretHeaders);
        return Util.getMapper().readerFor(new TypeReference<List<OandaInstrument>>() {
        }).readValue(instrumentsData.getAsJsonObject().get("instruments").toString());
    }

    public List<OandaInstrumentPricing> getInstrumentPricing(String accountId, List<String> instruments) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        // Instruments are joined with commas, so ["EUR_USD","USD_JPY"] gives
        // instruments=EUR_USD,USD_JPY; an empty list sends "instruments=" with nothing after it.
        String productsUrl = PUBLIC_URL + "/v3/accounts/" + accountId + "/pricing?instruments=" + String.join(",", instruments);

        JsonElement instrumentsData = getAndLog(productsUrl, secretHeaders);
        return Util.getMapper().readerFor(new TypeReference<List<OandaInstrumentPricing>>() {
        }).readValue(instrumentsData.getAsJsonObject().get("prices").toString());
    }

    public String getAllOrderBook(String instrumentId) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String url = PUBLIC_URL + "/v3/instruments/" + instrumentId + "/orderBook";

        // The response only passes through analysis and call logging; callers always receive null.
        getAndLog(url, secretHeaders);
        return null;
    }

    // Parses before analysing, then records two entries per call: the bare URL, and the URL
    // followed by the first 300 characters of the body (StringUtils.substring returns shorter
    // bodies whole and null as null).
    public JsonElement getAndLog(String url, List<NameValuePair> headers) throws Exception {
        String result = HTTPClientManager.getHttp(url, headers);
        JsonElement jsonElement = GsonHolder.gsonWithNulls().fromJson(result, JsonElement.class);
        ResultAnalyzer.analyzeOandaResult(jsonElement);
        HTTPClientManager.addCall(url);
        HTTPClientManager.addCall(url + StringUtils.substring(result, 0, 300));
        return jsonElement;
    }

    // Sends a PUT with an empty parameter list and records only the URL, without any of the body.
    public JsonElement putAndLog(String url, List<NameValuePair> headers) throws Exception {
        String result = HTTPClientManager.putHttp(url, Collections.emptyList(), headers);
        JsonElement jsonElement = GsonHolder.gsonWithNulls().fromJson(result, JsonElement.class);
        ResultAnalyzer.analyzeOandaResult(jsonElement);
        HTTPClientManager.addCall(url);
        return jsonElement;
    }

    // Builds a log line of "&key=value" for each top-level member, values as JSON text;
    // {"order":{...}} is recorded as url?&order={...}. Unlike getAndLog, the call is recorded
    // before the response is parsed.
    private JsonElement postAndLogResultJson(String url, JsonObject params, List<NameValuePair> headers) throws Exception {

        String originalParams = "";
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            originalParams = String.format("%s&%s=%s", originalParams, entry.getKey(), entry.getValue().toString());
        }

        String result = HTTPClientManager.postHttpJson(url, params, headers);
        HTTPClientManager.addCall(String.format("%s?%s", url, originalParams));
        // Parsed as JsonObject, so a body that is a JSON array or bare value fails in Gson before
        // analysis.
        JsonObject object = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);
        ResultAnalyzer.analyzeOandaResult(object);
        return object;
    }

    // Returns the raw response text; the parsed object exists only to be passed to the analyzer.
    public String deleteAndLog(String url, List<NameValuePair> headers) throws Exception {
        String result = HTTPClientManager.deleteHttp(url, headers);
        HTTPClientManager.addCall(url);
        JsonObject object = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);
        ResultAnalyzer.analyzeOandaResult(object);
        return result;
    }


    // The account list carries only ids and tags, so each account is read for its currency and
    // balance.
    public List<OandaBalance> getAccountBalances() throws Exception {
        List<OandaBalance> balances = new ArrayList<>();
        for (OandaAccount account : getAccounts()) {
            // One extra request per account, so N accounts cost N + 1 calls; the summary list is
            // used only for ids.
            OandaAccount details = getAccount(account.getId());
            OandaBalance balance = new OandaBalance();
            balance.setCurrency(details.getCurrency());
            balance.setBalance(BigDecimal.valueOf(details.getBalance()));
            // Available is taken from the account's margin available, not from its balance.
            balance.setAvailable(BigDecimal.valueOf(details.getMarginAvailable()));
            balances.add(balance);
        }
        return balances;
    }

    public List<OandaOrder> getOpenOrders(String accountId) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String url = PUBLIC_URL + "/v3/accounts/" + accountId + "/pendingOrders";

        JsonElement data = getAndLog(url, secretHeaders);
        // Pending orders are read from the "orders" member of the pendingOrders response.
        return Util.getMapper().readerFor(new TypeReference<List<OandaOrder>>() {
        }).readValue(data.getAsJsonObject().get("orders").toString());
    }

    public OandaOrder getOrder(String accountId, String orderId) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String url = PUBLIC_URL + "/v3/accounts/" + accountId + "/orders/" + orderId;

        JsonElement data = getAndLog(url, secretHeaders);
        // A response carrying errorCode gives a placeholder order holding only the requested id
        // instead of a mapped one.
        if (data.getAsJsonObject().has("errorCode")) {
            OandaOrder oandaOrder = new OandaOrder();
            oandaOrder.setId(orderId);
            return oandaOrder;
        }
        return Util.getMapper().readerFor(new TypeReference<OandaOrder>() {
        }).readValue(data.getAsJsonObject().get("order").toString());
    }

    public List<OandaOrder> getCloseOrders(String accountId, String instrument) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        // Only FILLED orders are asked for; an instrument of "ALL", in any letter case, drops the
        // instrument filter.
        String url = PUBLIC_URL + "/v3/accounts/" + accountId + "/orders?state=FILLED";
        if (!"ALL".equalsIgnoreCase(instrument)) {
            url = url + "&instrument=" + instrument;
        }

        JsonElement data = getAndLog(url, secretHeaders);
        return Util.getMapper().readerFor(new TypeReference<List<OandaOrder>>() {
        }).readValue(data.getAsJsonObject().get("orders").toString());
    }

    public CancelOrderResult cancelOrder(String accountId, String orderId) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String url = PUBLIC_URL + "/v3/accounts/" + accountId + "/orders/" + orderId + "/cancel";

        JsonElement data = putAndLog(url, secretHeaders);
        // Any errorCode in the reply counts as a failed cancel (0); every other reply counts as
        // one cancelled order (1).
        if (data.getAsJsonObject().has("errorCode")) {
            OandaOrder oandaOrder = new OandaOrder();
            oandaOrder.setId(orderId);
            return new CancelOrderResult(0);
        }
        return new CancelOrderResult(1);
    }

    public List<OandaTrade> getTrades(String accountId, String instrument) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        // state=ALL returns open and closed trades; "ALL" as instrument again means no instrument
        // filter.
        String url = PUBLIC_URL + "/v3/accounts/" + accountId + "/trades?state=ALL";
        if (!"ALL".equalsIgnoreCase(instrument)) {
            url = url + "&instrument=" + instrument;
        }

        JsonElement data = getAndLog(url, secretHeaders);
        return Util.getMapper().readerFor(new TypeReference<List<OandaTrade>>() {
        }).readValue(data.getAsJsonObject().get("trades").toString());
    }

    public OandaOrder getTransaction(String accountId, String transactionId) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + this.token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String url = PUBLIC_URL + "/v3/accounts/" + accountId + "/transactions/" + transactionId;

        JsonElement data = getAndLog(url, secretHeaders);
        // Same placeholder rule as getOrder: an errorCode reply yields an order holding only the
        // transaction id.
        if (data.getAsJsonObject().has("errorCode")) {
            OandaOrder oandaOrder = new OandaOrder();
            oandaOrder.setId(transactionId);
            return oandaOrder;
        }
        return Util.getMapper().readerFor(new TypeReference<OandaOrder>() {
        }).readValue(data.getAsJsonObject().get("transaction").toString());
    }


    public OrderResult trade(String accountId, String currencyPair, BigDecimal rate, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime, boolean reduceOnly) throws Exception {
        List<NameValuePair> secretHeaders = new ArrayList<>();
        secretHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + token));
        secretHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));

        String url = PUBLIC_URL + "/v3/accounts/" + accountId + "/orders/";

        JsonObject object = new JsonObject();
        JsonObject order = new JsonObject();
        order.addProperty("units", amount.toPlainString());
        order.addProperty("instrument", currencyPair);
        // reduceOnly maps to REDUCE_ONLY, otherwise OPEN_ONLY is sent as the position fill.
        order.addProperty("positionFill", reduceOnly ? "REDUCE_ONLY" : "OPEN_ONLY");
        object.add("order", order);

        String timeInEffect = "";
        String orderType = "LIMIT";
        // GTC and IOC send LIMIT orders with that time in force; MARKET sends a MARKET order with
        // FOK; any other value keeps LIMIT with an empty timeInForce.
        switch (orderTypeOrTime) {
            case GTC:
                timeInEffect = "GTC";
                break;
            case IOC:
                timeInEffect = "IOC";
                break;
            case MARKET:
                timeInEffect = "FOK";
                orderType = "MARKET";
                break;
            default:
                // don't change anything
        }
        order.addProperty("timeInForce", timeInEffect);
        order.addProperty("type", orderType);
        // Price goes only on limit orders, and toPlainString keeps it out of exponent form, so
        // 1E+3 is sent as "1000".
        if (orderType.equalsIgnoreCase("LIMIT")) {
            order.addProperty("price", rate.toPlainString());
        }

        List<TradeHistory> resultingTrades = new ArrayList<>();
        String id = "";

        JsonElement result = postAndLogResultJson(url, object, secretHeaders);
        // The order id comes from orderCreateTransaction; without it the result carries an empty
        // id.
        if (result.getAsJsonObject().has("orderCreateTransaction")) {
            OandaOrder oandaOrder = Util.getMapper().readerFor(new TypeReference<OandaOrder>() {
            }).readValue(result.getAsJsonObject().get("orderCreateTransaction").getAsJsonObject().toString());
            id = oandaOrder.getId();
        }

        if (result.getAsJsonObject().has("orderFillTransaction")) {
            OandaOrder oandaOrder = Util.getMapper().readerFor(new TypeReference<OandaOrder>() {
            }).readValue(result.getAsJsonObject().get("orderFillTransaction").getAsJsonObject().toString());

            // Unfilled is requested units minus filled units: 1000 requested and 600 filled leaves
            // 400, with total 600 × price and the fee fixed at zero.
            BigDecimal quantity = BigDecimal.valueOf(oandaOrder.getRequestedUnits());
            BigDecimal filled = BigDecimal.valueOf(oandaOrder.getUnits());
            BigDecimal unfilled = quantity.subtract(filled);
            BigDecimal price = oandaOrder.getPrice();
            BigDecimal fee = BigDecimal.ZERO;
            BigDecimal total = filled.multiply(price);
            // Side is worked out by the order using the shared PublicAPIClient.shorting flag and
            // lowercased for the trade record.
            String type = oandaOrder.getSide(PublicAPIClient.shorting).toLowerCase();

            // A fill transaction with zero filled units still returns its unfilled remainder, but
            // adds no trade record.
            if (filled.compareTo(BigDecimal.ZERO) > 0) {
                TradeHistory trade =
                        new TradeHistory(Util.getLocalDateTime(oandaOrder.getTime()), price, filled, total, fee, oandaOrder.getId(), type);
                resultingTrades.add(trade);
            }

            return new OrderResult(id, resultingTrades, unfilled, "", false);
        }

        // Without a fill transaction the whole requested amount is reported unfilled and the trade
        // list stays empty.
        return new OrderResult(id, resultingTrades, amount, "", false);
    }


}
