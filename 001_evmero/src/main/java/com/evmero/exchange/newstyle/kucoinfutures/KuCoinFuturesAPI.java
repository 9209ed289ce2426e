/*
 * Wraps the KuCoin Futures REST API over sandbox or live hosts, with unsigned public market-data
 * calls and signed account and order calls. Every call joins BASE_URL with a path (and query) and
 * hands it to getAndLog, postAndLog or deleteAndLog from CommonUtil. Signed calls first pass that
 * same path, the method name and the JSON body to getParametersInfo. getNameValuePairs then turns
 * the returned map into KuCoin auth headers plus partner headers. A bounded, copy-on-write list
 * also caches orders pushed in from the websocket side.
 */
package com.evmero.exchange.newstyle.kucoinfutures;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.kucoinfutures.dto.ActiveContract;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSOrder;
import com.evmero.exchange.oldstyle.kucoin.service.KucoinDigest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

/**
 * Holds one account's credentials; all signed calls share them, along with one partner digester
 * and the websocket trade cache.
 */
@Log4j2
public class KuCoinFuturesAPI implements CommonUtil {

    /**
     * Sent as KC-API-KEY and also mixed into the partner signature string.
     */
    private final String apiKey;
    private final String secret;
    private final String passphrase;
    /**
     * Chosen once in the constructor; every request URL starts with it.
     */
    private final String BASE_URL;
    /**
     * Signs the timestamp, partner id and API key string for the KC-API-PARTNER-SIGN header.
     */
    private final KucoinDigest partnerSignatureCreator;

    /**
     * CopyOnWriteArrayList lets readers iterate through the getter while addWSTradeHistory
     * appends, without a ConcurrentModificationException.
     */
    @Getter
    private final List<KucoinWSOrder> tradeHistoryCache = new CopyOnWriteArrayList<>();

    /**
     * With testnet true, every call goes to the sandbox futures host; otherwise it goes to the
     * live one.
     */
    public KuCoinFuturesAPI(String apiKey, String secret, String passphrase, boolean testnet) {
        this.apiKey = apiKey;
        this.secret = secret;
        this.passphrase = passphrase;
        if (testnet) {
            BASE_URL = "https://api-sandbox-futures.kucoin.com";
        } else {
            BASE_URL = "https://api-futures.kucoin.com";
        }
        partnerSignatureCreator = new KucoinDigest("YOUR_PARTNER_KEY");
    }

    // public API
    public JsonNode getActiveInstrument(String symbol) throws Exception {
        // Public endpoint: the header list stays empty, so no signature or key is sent.
        String competeURL = "/api/v1/ticker?symbol=" + symbol;
        String url = BASE_URL + competeURL;
        List<NameValuePair> headers = new ArrayList<>();
        return getAndLog(url, headers);
    }

    /**
     * Makes one request per symbol in turn, so N symbols cost N calls. The result order follows
     * the Set's iteration order, and an empty set returns an empty list without any request.
     */
    public List<JsonNode> getActiveInstrumentList(Set<String> symbolSet) throws Exception {
        List<JsonNode> tickerJsonList = new ArrayList<>();
        for (String symbol : symbolSet) {
            tickerJsonList.add(getActiveInstrument(symbol));
        }
        return tickerJsonList;
    }


    /**
     * The values are concatenated without URL encoding, so symbol and interval must already be
     * query-safe. to is used as given.
     */
    public JsonNode getChartData(String currencyPair, String interval, long to) throws Exception {
        String competeURL = "/api/v1/kline/query?symbol=" + currencyPair + "&granularity=" + interval + "&to=" + to;
        String url = BASE_URL + competeURL;
        List<NameValuePair> headers = new ArrayList<>();
        return getAndLog(url, headers);
    }

    public JsonNode getOrderBookData(String symbol) throws Exception {
        String completeURL = "/api/v1/level2/snapshot?symbol=" + symbol;
        String url = BASE_URL + completeURL;
        List<NameValuePair> headers = new ArrayList<>();
        return getAndLog(url, headers);
    }

    /**
     * Builds a map keyed by contract symbol from the active-contracts list. A repeated symbol
     * keeps the last entry.
     */
    public Map<String, ActiveContract> getContractActive() throws Exception {
        String completeURL = "/api/v1/contracts/active";
        String url = BASE_URL + completeURL;
        List<NameValuePair> headers = new ArrayList<>();
        JsonNode jsonNode = getAndLog(url, headers);

        // Assumes data is a JSON array. Each field read below must exist, because JsonNode.get
        // returns null for a missing field and the chained asText/asDouble then throws.
        ArrayNode arrayNode = (ArrayNode) jsonNode.get("data");
        int contractSize = arrayNode.size();
        Map<String, ActiveContract> activeContractMap = new HashMap<>();

        for (int i = 0; i < contractSize; i++) {

            JsonNode jNode = arrayNode.get(i);

            String symbol = jNode.get("symbol").asText();
            String rootSymbol = jNode.get("rootSymbol").asText();
            String baseCurrency = jNode.get("baseCurrency").asText();
            String quoteCurrency = jNode.get("quoteCurrency").asText();

            Double turnOver24h = jNode.get("turnoverOf24h").asDouble();
            Double volume24h = jNode.get("volumeOf24h").asDouble();
            Double lasTradePrice = jNode.get("lastTradePrice").asDouble();

            Double tickSize = jNode.get("tickSize").asDouble();
            Double lotSize = jNode.get("lotSize").asDouble();
            Double multiplier = jNode.get("multiplier").asDouble();

            Double priceChange = jNode.get("priceChgPct").asDouble();

            int maxLeverage = jNode.get("maxLeverage").asInt();
            int maxOrderQty = jNode.get("maxOrderQty").asInt();

            ActiveContract activeContract = new ActiveContract(symbol, rootSymbol, baseCurrency, quoteCurrency, turnOver24h, volume24h, lasTradePrice);

            activeContract.setTickSize(tickSize);
            activeContract.setLotSize(lotSize);
            activeContract.setMultiplier(multiplier);
            activeContract.setPriceChgPct(priceChange);
            activeContract.setMaxLeverage(maxLeverage);
            activeContract.setMaxOrderQty(maxOrderQty);

            // A later contract with the same symbol replaces the earlier one.
            activeContractMap.put(symbol, activeContract);
        }
        return activeContractMap;
    }

    public JsonNode getTradingBalance(String symbol) throws Exception {
        String completeURL = "/api/v1/account-overview?currency=" + symbol;
        String url = BASE_URL + completeURL;
        // Signs a GET with an empty body. The path passed for signing includes the query string,
        // so the signed path matches the URL actually requested.
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.GET.name(), secret, "", Exchanges.KUCOINFUTURES.name());
        return getAndLog(url, getNameValuePairs(headersMap));
    }


    public JsonNode getActiveOrder() throws Exception {
        String completeURL = "/api/v1/orders?status=active";
        String url = BASE_URL + completeURL;
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.GET.name(), secret, "", Exchanges.KUCOINFUTURES.name());
        return getAndLog(url, getNameValuePairs(headersMap));
    }

    public JsonNode getStopOrder() throws Exception {
        String completeURL = "/api/v1/stopOrders";
        String url = BASE_URL + completeURL;
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.GET.name(), secret, "", Exchanges.KUCOINFUTURES.name());
        return getAndLog(url, getNameValuePairs(headersMap));
    }

    /**
     * Returns only the data node. Jackson's path gives a missing node rather than null when data
     * is absent.
     */
    public JsonNode getTradingHistory(String symbol) throws Exception {
        String completeURL = null;
        // "ALL" in any letter case drops the symbol filter. Any other value is appended as the
        // symbol parameter.
        if (symbol.equalsIgnoreCase("ALL")) {
            completeURL = "/api/v1/orders?status=done";
        } else {
            completeURL = "/api/v1/orders?status=done&symbol=" + symbol;
        }

        String url = BASE_URL + completeURL;
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.GET.name(), secret, "",
                Exchanges.KUCOINFUTURES.name());
        return getAndLog(url, getNameValuePairs(headersMap)).path("data");
    }

    /**
     * startAt and endAt go into the query as given; this code does no range checking.
     */
    public JsonNode getFills(long startAt, long endAt) throws Exception {
        String completeURL = "/api/v1/fills?startAt=" + startAt + "&endAt=" + endAt;
        String url = BASE_URL + completeURL;
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.GET.name(), secret, "", Exchanges.KUCOINFUTURES.name());
        return getAndLog(url, getNameValuePairs(headersMap)).path("data");
    }

    /**
     * The id is appended as a path segment, and only the data node is returned.
     */
    public JsonNode getOrder(String orderClientId) throws Exception {
        String completeURL = "/api/v1/orders/" + orderClientId;
        String url = BASE_URL + completeURL;
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.GET.name(), secret, "", Exchanges.KUCOINFUTURES.name());
        return getAndLog(url, getNameValuePairs(headersMap)).path("data");
    }


    /**
     * "ALL" (case-insensitive) selects the plural positions list; any other value queries the
     * single-position endpoint for that symbol.
     */
    public JsonNode getPostition(String symbol) throws Exception {
        String completeURL;
        if (symbol.equalsIgnoreCase("ALL")) {
            completeURL = "/api/v1/positions";
        } else {
            completeURL = "/api/v1/position?symbol=" + symbol;
        }

        String url = BASE_URL + completeURL;
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.GET.name(), secret, "",
                Exchanges.KUCOINFUTURES.name());
        return getAndLog(url, getNameValuePairs(headersMap)).path("data");
    }

    /**
     * Same endpoint as getPostition("ALL"), but this returns the whole response rather than only
     * data.
     */
    public JsonNode getPositionList() throws Exception {
        String completeURL = "/api/v1/positions";
        String url = BASE_URL + completeURL;
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.GET.name(), secret, "",
                Exchanges.KUCOINFUTURES.name());
        return getAndLog(url, getNameValuePairs(headersMap));
    }

    /**
     * Builds and signs a futures order. orderTypeOrTime sets timeInForce and type, a random
     * clientOid tags the order, and the same JSON string that is signed is also posted.
     */
    public JsonNode trade(String tradeType, String currencyPair, BigDecimal rate, BigDecimal amount, boolean reduceOnly, Integer leverage, PTOrderTypeOrTime orderTypeOrTime) throws Exception {

        String timeInEffect = "";
        String orderType = "limit";
        // GTC and IOC stay limit orders. MARKET sets IOC and then falls through into STOP_MARKET,
        // so both end as market; MARKET keeps IOC while STOP_MARKET leaves timeInForce empty. Any
        // other value gives a limit order with an empty timeInForce.
        switch (orderTypeOrTime) {
            case GTC:
                timeInEffect = "GTC";
                break;
            case IOC:
                timeInEffect = "IOC";
                break;
            case MARKET:
                timeInEffect = "IOC";
                orderType = "market";
            case STOP_MARKET:
                orderType = "market";
                break;
            default:
        }

        Gson gson = GsonHolder.gsonWithNulls();
        JsonObject params = new JsonObject();
        // A random UUID with its hyphens removed, giving 32 hex characters.
        String uuid = UUID.randomUUID().toString().replace("-", "");

        params.addProperty("clientOid", uuid);
        params.addProperty("side", tradeType);
        params.addProperty("symbol", currencyPair);
        // JsonObject.addProperty replaces an existing key, so 5 remains only when the branch below
        // does not overwrite it. For example, reduceOnly true or leverage 0 sends 5, while
        // reduceOnly false with leverage 10 sends 10.
        params.addProperty("leverage", 5);
        params.addProperty("price", rate);
        params.addProperty("size", amount);
        params.addProperty("timeInForce", timeInEffect);
        params.addProperty("type", orderType);
        params.addProperty("reduceOnly", reduceOnly);

        // leverage is unboxed here, so it needs a value whenever reduceOnly is false.
        if (!reduceOnly && leverage > 0) {
            params.addProperty("leverage", leverage);
        }

        if (orderTypeOrTime.equals(PTOrderTypeOrTime.STOP_MARKET)) {
            // The stop direction comes from the shared static PublicAPIClient.shorting flag, not
            // from tradeType: "down" when it is false and "up" when it is true. The order's own
            // rate doubles as the TP stop price.
            params.addProperty("stop", !PublicAPIClient.shorting ? "down" : "up");
            params.addProperty("stopPriceType", "TP");
            params.addProperty("stopPrice", rate);
        }

        String completeURL = "/api/v1/orders";
        String url = BASE_URL + completeURL;

        // The body is serialized once for signing. It is signed before being posted, so any change
        // to params after this line would break the signature match.
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.POST.name(), secret, gson.toJson(params), Exchanges.KUCOINFUTURES.name());
        return postAndLog(url, params, getNameValuePairs(headersMap));
    }

    /**
     * DELETE with an empty signed body; the order id is part of the signed path.
     */
    public JsonNode cancelTrade(String orderId) throws Exception {
        String completeURL = "/api/v1/orders/" + orderId;
        String url = BASE_URL + completeURL;
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.DELETE.name(), secret, "", Exchanges.KUCOINFUTURES.name());
        return deleteAndLog(url, getNameValuePairs(headersMap));
    }

    /**
     * Turns the map from getParametersInfo into KuCoin headers. It reads the map keys hexHash and
     * timestamp, and it writes passphrase into the caller's map, which it mutates.
     */
    @NotNull
    private List<NameValuePair> getNameValuePairs(Map<String, String> headersMap) {
        // Put before buildSignature runs so the passphrase is in the map handed to it alongside
        // the secret.
        headersMap.put("passphrase", passphrase);
        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("KC-API-KEY", apiKey));
        headers.add(new BasicNameValuePair("KC-API-SIGN", headersMap.get("hexHash")));
        headers.add(new BasicNameValuePair("KC-API-TIMESTAMP", headersMap.get("timestamp")));
        // Key version 2 is sent with a passphrase produced by buildSignature rather than the raw
        // one.
        headers.add(new BasicNameValuePair("KC-API-PASSPHRASE", buildSignature(headersMap, secret, "KUCOINPASSPHRASE")));
        headers.add(new BasicNameValuePair("KC-API-KEY-VERSION", "2"));
        headers.add(new BasicNameValuePair("KC-API-PARTNER", "YOUR_PARTNER_ID"));
        // Uses the same timestamp as KC-API-TIMESTAMP, so both signatures describe one moment.
        headers.add(new BasicNameValuePair("KC-API-PARTNER-SIGN", generatePartnerSignature(headersMap.get("timestamp"), apiKey)));
        return headers;
    }

    /**
     * Concatenates timestamp, partner id and API key in that order, with no separators, before
     * digesting.
     */
    private String generatePartnerSignature(String now, String apiKey) {
        String complete = String.format("%s%s%s", now, "YOUR_PARTNER_ID", apiKey);
        return partnerSignatureCreator.digestString(complete);
    }

    /**
     * Posts an empty JSON object. The string signed is Gson's serialization of that empty object,
     * which matches the body sent.
     */
    public JsonNode getToken() throws Exception {
        String completeURL = "/api/v1/bullet-public";

        String url = BASE_URL + completeURL;
        JsonObject params = new JsonObject();
        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.POST.name(), secret, GsonHolder.gsonWithNulls().toJson(params), Exchanges.KUCOINFUTURES.name());
        return postAndLog(url, params, getNameValuePairs(headersMap));
    }

    @Override
    public Exchanges getExchange() {
        return Exchanges.KUCOINFUTURES;
    }

    /**
     * Despite the name, this posts the auto-deposit-margin status (true or false) for one symbol.
     */
    public JsonNode updateLeverage(String currencyPair, boolean status) throws Exception {

        Gson gson = GsonHolder.gsonWithNulls();
        JsonObject params = new JsonObject();

        // {"symbol":"ETHUSDTM", "status": true}
        params.addProperty("symbol", currencyPair);
        params.addProperty("status", status);

        String completeURL = "/api/v1/position/margin/auto-deposit-status";
        String url = BASE_URL + completeURL;

        Map<String, String> headersMap = getParametersInfo(completeURL, HTTPMETHODS.POST.name(), secret, gson.toJson(params), Exchanges.KUCOINFUTURES.name());
        return postAndLog(url, params, getNameValuePairs(headersMap));
    }


    /**
     * Fetches a private websocket token and returns a pair of (endpoint, token).
     */
    public Pair<String, String> getPrivateToken() throws Exception {
        JsonObject params = new JsonObject();
        String path = "/api/v1/bullet-private";
        String url = BASE_URL + path;
        Map<String, String> headersMap = getParametersInfo(path, HTTPMETHODS.POST.name(), secret, GsonHolder.gsonWithNulls().toJson(params), Exchanges.KUCOINFUTURES.name());
        JsonNode jsonObject = postAndLog(url, params, getNameValuePairs(headersMap));
        if (jsonObject.has("data")) {
            JsonNode data = jsonObject.get("data");
            String token = data.get("token").asText();
            // Only the first instance server is used; a data node with an empty list makes get(0)
            // return null and the chained call throws.
            String endpoint = data.get("instanceServers").get(0).get("endpoint").asText();
            return new ImmutablePair<>(endpoint, token);
        }
        // A response without data is logged and turned into an exception, so callers never receive
        // a partial pair.
        log.error("The data {}", jsonObject.toString());
        throw new Exception("We got incorrect data " + jsonObject.toString());
    }

    /**
     * Keeps at most the 500 newest orders. The 501st add pushes the size to 501, and index 0, the
     * oldest, is dropped. The add and the remove are two separate list operations.
     */
    public void addWSTradeHistory(KucoinWSOrder wsOrder) {
        tradeHistoryCache.add(wsOrder);
        if (tradeHistoryCache.size() > 500) {
            tradeHistoryCache.remove(0);
        }
    }
}
