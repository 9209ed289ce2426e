/*
 * Wraps the exchange's perpetual-swap REST API for one account, choosing per call between signed
 * V5 endpoints and the older isolated or cross-margin helpers. Public market data (contracts,
 * ticker, depth, klines) is fetched unsigned from the base URL plus the configured path. Private
 * calls go through useV5OrLegacy. It tries the V5 request only when the path contains
 * "linear-swap" and the account has not been seen as Single-Asset, records the collateral mode
 * from the outcome, and falls back to the legacy helper on error code 6001. Request builders turn
 * arguments into V5 JSON bodies, signed query maps, or paired URL-and-body parameter objects for
 * the legacy helpers.
 */
package com.evmero.exchange.newstyle.huobifutures;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonObject;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.huobifutures.dto.HuobiInfo;
import com.evmero.exchange.newstyle.huobifutures.dto.HuobiRequestURLParamJsonObjectParam;
import com.evmero.exchange.newstyle.huobifutures.dto.HuobiTradeBuySellReq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.http.NameValuePair;
import org.jetbrains.annotations.NotNull;

/**
 * One instance holds a single key pair, path prefix and margin type. collateralMode is its only
 * mutable state and persists across calls, so a detection made by one method changes the routing
 * of every later private call.
 */
@Log4j2
public class HuobiAPI implements CommonUtil {

    /**
     * V5 endpoints append to this root directly, while the legacy and market-data URLs insert the
     * path prefix between the root and the endpoint.
     */
    private final String HUOBI_BASE_URL = "https://api.hbdm.com";
    /**
     * UNKNOWN until a routed V5 call resolves. MULTI_ASSET after a V5 success, SINGLE_ASSET after
     * a 6001 rejection.
     */
    private enum CollateralMode {
        UNKNOWN,
        SINGLE_ASSET,
        MULTI_ASSET
    }

    /**
     * Both helpers are built on every instance whatever the margin type, and they share the same
     * credentials object and utility. The caller picks one by calling the Isolated or Cross
     * variant of a method.
     */
    private final HuobiAPIIsolated huobiAPIIsolated;
    private final HuobiAPICrossMargin huobiAPICrossMargin;
    private final HuobiInfo huobiInfo;
    private final HuobiUtil huobiUtil;
    private final LeverageMarginType leverageMarginType;
    private final String path;
    private CollateralMode collateralMode = CollateralMode.UNKNOWN;

    /**
     * The path is kept raw for URL building and is also folded into huobiInfo, so the legacy
     * helpers work against the root plus the path.
     */
    public HuobiAPI(String api, String secret, LeverageMarginType leverageMarginType, String path) {
        this.huobiInfo = new HuobiInfo(HUOBI_BASE_URL + path, api, secret);
        this.huobiUtil = new HuobiUtil(leverageMarginType);
        this.huobiAPIIsolated = new HuobiAPIIsolated(huobiInfo, huobiUtil);
        this.huobiAPICrossMargin = new HuobiAPICrossMargin(huobiInfo, huobiUtil);
        this.leverageMarginType = leverageMarginType;
        this.path = path;
    }

    /**
     * Only ISOLATED maps to the isolated exchange constant; CROSSED and any other margin type
     * report the plain futures exchange.
     */
    @Override
    public Exchanges getExchange() {
        if (this.leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            return Exchanges.HUOBIFUTURESISOLATED;
        }
        return Exchanges.HUOBIFUTURES;
    }

    /**
     * Unsigned GET with no parameters; getContract below builds the identical URL and request.
     */
    public JsonNode getContractInfo() throws Exception {
        String newURL = HUOBI_BASE_URL + this.path + "-api/v1/swap_contract_info";
        List<NameValuePair> parameters = new ArrayList<>();
        return getAndLog(newURL, parameters);
    }

    public JsonNode getContract() throws Exception {
        String url = HUOBI_BASE_URL + this.path + "-api/v1/swap_contract_info";
        List<NameValuePair> headers = new ArrayList<>();
        return getAndLog(url, headers);
    }

    /**
     * The symbol is concatenated into the query as given. With path "/linear-swap" and symbol
     * "BTC-USDT" the URL ends in "/linear-swap-ex/market/detail/merged?contract_code=BTC-USDT".
     */
    public JsonNode getTicker(String symbol) throws Exception {
        String url = HUOBI_BASE_URL + this.path + "-ex/market/detail/merged" + "?contract_code=" + symbol;
        List<NameValuePair> headers = new ArrayList<>();
        return getAndLog(url, headers);
    }

    /**
     * Depth is always requested at aggregation type step6; callers cannot choose another type.
     */
    public JsonNode getOrderBook(String currencyPair) throws Exception {
        String url = HUOBI_BASE_URL + this.path + "-ex/market/depth" + "?contract_code=" + currencyPair + "&type=step6";
        List<NameValuePair> headers = new ArrayList<>();
        return getAndLog(url, headers);
    }

    /**
     * period and totalCandle go straight into the query string; from and to are added only as a
     * pair.
     */
    public JsonNode getChartData(String currencyPair, String period, int totalCandle, long start, long to) throws Exception {
        String url = HUOBI_BASE_URL + this.path + "-ex/market/history/kline" + "?period=" + period + "&size=" + totalCandle + "&contract_code=" + currencyPair;

        // Both bounds must be positive. With start 100 and to 0 the range is omitted and only
        // period, size and contract_code are sent.
        if (start > 0 & to > 0) {
            url += "&from=" + start + "&to=" + to;
        }

        List<NameValuePair> headers = new ArrayList<>();
        return getAndLog(url, headers);
    }

    /**
     * Account-type switching and lookup always go through the isolated helper, regardless of this
     * instance's margin type, and never try V5.
     */
    public JsonNode switchAccountType() throws Exception {
        return this.huobiAPIIsolated.switchAccountType();
    }

    public JsonNode getAccountType() throws Exception {
        return this.huobiAPIIsolated.getAccountType();
    }

    /**
     * On the V5 route the symbol is ignored because the balance call takes no parameters; the
     * symbol reaches only the legacy helper.
     */
    public JsonNode getAccountInformation(String symbol) throws Exception {
        return useV5OrLegacy(() -> getV5AccountBalance(), () -> this.huobiAPIIsolated.getAccountInformation(symbol));
    }

    /**
     * Always legacy, with no V5 attempt. Fixed arguments are type 2, status "0", create_date 0 and
     * page_index 0. Because these are Integers checked only for null, the zeros are still sent.
     */
    public JsonNode getIsolatedTradeHistory(String contractCode, int pageSize) throws Exception {
        return huobiAPIIsolated.getTradeHistory(createTradeHistoryRequest(contractCode, HuobiTradingService.TradeType.ALL, 2, "0", 0, 0, pageSize, "create_date"));
    }

    /**
     * Same request shape as the isolated variant, except create_date 50 and page_index 1.
     */
    public JsonNode getCrossMarginTradeHistory(String contractCode, int pageSize) throws Exception {
        return huobiAPICrossMargin.getTradeHistory(createTradeHistoryRequest(contractCode, HuobiTradingService.TradeType.ALL, 2, "0", 50, 1, pageSize, "create_date"));
    }

    /**
     * On the legacy route pageSize is not passed on. The match-result builder receives nulls for
     * date, index and size, so it carries only contract and trade_type. On the V5 route pageSize
     * becomes the limit.
     */
    public JsonNode getIsolatedTradeHistoryMatchResult(String contractCode, int pageSize) throws Exception {
        return useV5OrLegacy(() -> getV5OrderDetails(contractCode, pageSize),
                () -> huobiAPIIsolated.getTradeHistoryMatchResult(createTradeHistoryMatchResult(contractCode, HuobiTradingService.TradeType.ALL, null, null, null)));
    }

    public JsonNode getCrossMarginTradeHistoryMatchResult(String contractCode, int pageSize) throws Exception {
        return useV5OrLegacy(() -> getV5OrderDetails(contractCode, pageSize),
                () -> huobiAPICrossMargin.getTradeHistoryMatchResult(createTradeHistoryMatchResult(contractCode, HuobiTradingService.TradeType.ALL, null, null, null)));
    }

    public JsonNode getCrossMarginAccountInformation(String symbol) throws Exception {
        return useV5OrLegacy(() -> getV5AccountBalance(), () -> this.huobiAPICrossMargin.getAccountInformation(symbol));
    }

    public JsonNode getIsolatedPostionInfo(String contractCode) throws Exception {
        return useV5OrLegacy(() -> getV5OpenPositions(contractCode),
                () -> this.huobiAPIIsolated.getPositionInformation(contractCode));
    }

    public JsonNode getCrossMarginPostionInfo(String contractCode) throws Exception {
        return useV5OrLegacy(() -> getV5OpenPositions(contractCode),
                () -> this.huobiAPICrossMargin.getPositionInformation(contractCode));
    }

    /**
     * The V5 route keeps only contractCode and pageSize (as limit); pageIndex, sort_by and
     * tradeType apply to the legacy request only.
     */
    public JsonNode getIsolatedOpenOrder(String contractCode, int pageIndex, int pageSize, String sort_by, HuobiTradingService.TradeType tradeType) throws Exception {
        return useV5OrLegacy(() -> getV5OpenOrders(contractCode, pageSize),
                () -> this.huobiAPIIsolated.getOpenOrderInfo(createOpenOrderInfo(contractCode, pageIndex, pageSize, sort_by, tradeType.getValue())));
    }

    public JsonNode getCrossMarginOpenOrder(String contractCode, int pageIndex, int pageSize, String sort_by, HuobiTradingService.TradeType tradeType) throws Exception {
        return useV5OrLegacy(() -> getV5OpenOrders(contractCode, pageSize),
                () -> this.huobiAPICrossMargin.getOpenOrderInfo(createOpenOrderInfo(contractCode, pageIndex, pageSize, sort_by, tradeType.getValue())));
    }

    /**
     * Places an order despite the get prefix. leverRate is sent only on the legacy route. The V5
     * order body has no leverage field; V5 leverage is set separately through getV5PositionLever.
     */
    public JsonNode getIsolatedTrade(String contractCode, BigDecimal price, BigDecimal volume, String direction, String offset, Integer leverRate, String orderPriceType) throws Exception {
        return useV5OrLegacy(() -> getV5Trade(contractCode, price, volume, direction, offset, orderPriceType),
                () -> this.huobiAPIIsolated.putplaceOrder(createTradeRequest(new HuobiTradeBuySellReq(contractCode, null, price, volume, direction, offset, leverRate, orderPriceType, null, null, null, null, null, null))));
    }

    public JsonNode getCrossTrade(String contractCode, BigDecimal price, BigDecimal volume, String direction, String offset, Integer leverRate, String orderPriceType) throws Exception {
        return useV5OrLegacy(() -> getV5Trade(contractCode, price, volume, direction, offset, orderPriceType),
                () -> this.huobiAPICrossMargin.putplaceOrder(createTradeRequest(new HuobiTradeBuySellReq(contractCode, null, price, volume, direction, offset, leverRate, orderPriceType, null, null, null, null, null, null))));
    }

    /**
     * No client order id is passed here, so lookups go by orderId alone on both routes.
     */
    public JsonNode getIsolatedOrderInfo(String contractCode, String orderId) throws Exception {
        return useV5OrLegacy(() -> getV5Order(contractCode, orderId, null),
                () -> this.huobiAPIIsolated.getOrderInfo(contractCode, orderId, null));
    }

    public JsonNode getCrossMarginOrderInfo(String contractCode, String orderId) throws Exception {
        return useV5OrLegacy(() -> getV5Order(contractCode, orderId, null),
                () -> this.huobiAPICrossMargin.getOrderInfo(contractCode, orderId, null));
    }

    /**
     * Either id may be null. The V5 builder drops null and empty ids, while the legacy builder
     * drops only nulls and still sends an empty string.
     */
    public JsonNode getIsolatedCancelOrder(String contractCode, String orderId, String clientOrderId) throws Exception {
        return useV5OrLegacy(() -> getV5CancelOrder(contractCode, orderId, clientOrderId),
                () -> this.huobiAPIIsolated.cancelOrder(createCancelOrder(contractCode, orderId, clientOrderId)));
    }

    public JsonNode getCrossCancelOrder(String contractCode, String orderId, String clientOrderId) throws Exception {
        return useV5OrLegacy(() -> getV5CancelOrder(contractCode, orderId, clientOrderId),
                () -> this.huobiAPICrossMargin.cancelOrder(createCancelOrder(contractCode, orderId, clientOrderId)));
    }

    /**
     * On the V5 route this posts contract, lever_rate and margin mode to the lever endpoint. The
     * legacy route hands the same contract and leverage to the helper.
     */
    public JsonNode getIsolatedSwitchLeverage(String contractCode, int leverage) throws Exception {
        return useV5OrLegacy(() -> getV5PositionLever(contractCode, leverage),
                () -> this.huobiAPIIsolated.getLeverageRate(contractCode, leverage));
    }

    public JsonNode getCrossSwitchLeverage(String contractCode, int leverage) throws Exception {
        return useV5OrLegacy(() -> getV5PositionLever(contractCode, leverage),
                () -> this.huobiAPICrossMargin.getLeverageRate(contractCode, leverage));
    }

    /**
     * Always legacy; no V5 routing for maximum leverage.
     */
    public JsonNode getIsolatedMaxLeverageRate() throws Exception {
        return this.huobiAPIIsolated.getMaxLeverageRate();
    }

    public JsonNode getCrossMaxLeverageRate() throws Exception {
        return this.huobiAPICrossMargin.getMaxLeverageRate();
    }

    /**
     * Unsigned GET; the endpoint depends on the margin type as chosen below.
     */
    public JsonNode getLeverageAdjustmentFactors() throws Exception {
        return getAndLog(getLeverageAdjustmentFactorsEndpoint(), new ArrayList<>());
    }

    /**
     * CROSSED selects the cross adjust-factor endpoint; ISOLATED and any other value select the
     * isolated one.
     */
    public String getLeverageAdjustmentFactorsEndpoint() {
        String newURL = this.leverageMarginType.equals(LeverageMarginType.CROSSED) ? "-api/v1/swap_cross_adjustfactor" : "-api/v1/swap_adjustfactor";
        return HUOBI_BASE_URL + this.path + newURL;
    }

    /**
     * Reports "UNKNOWN" until a routed V5 call has succeeded or been rejected with 6001. On paths
     * without "linear-swap" it stays UNKNOWN, because useV5OrLegacy returns before touching the
     * mode.
     */
    public String getCollateralMode() {
        return collateralMode.name();
    }

    /**
     * Both UNKNOWN and MULTI_ASSET keep V5 enabled. SINGLE_ASSET is terminal, because once V5 is
     * skipped nothing can set the mode back.
     */
    public boolean usesV5LinearSwap() {
        // Single-Asset accounts stay on the compatible legacy private API once detected.
        return path.contains("linear-swap") && collateralMode != CollateralMode.SINGLE_ASSET;
    }

    /**
     * Lets the lambdas passed to useV5OrLegacy throw checked exceptions, which
     * java.util.function.Supplier cannot.
     */
    @FunctionalInterface
    private interface ApiCall {
        JsonNode call() throws Exception;
    }

    /**
     * Returns whichever response the chosen route produced. Callers receive V5 or legacy response
     * shapes depending on the current mode, and the mode can change between calls.
     */
    private JsonNode useV5OrLegacy(ApiCall v5Call, ApiCall legacyCall) throws Exception {
        // Short-circuits for non-linear-swap paths and for accounts already marked Single-Asset.
        if (!usesV5LinearSwap()) {
            return legacyCall.call();
        }
        try {
            JsonNode response = v5Call.call();
            // Set on every V5 success, not only the first.
            collateralMode = CollateralMode.MULTI_ASSET;
            return response;
        } catch (PTHandledException exception) {
            // Any other PTHandledException is rethrown, and other exception types are not caught
            // at all. Both leave collateralMode unchanged.
            if (!isSingleAssetUnavailable(exception)) {
                throw exception;
            }
            // Recorded before the retry, so even if the legacy call below fails, later calls skip
            // V5.
            collateralMode = CollateralMode.SINGLE_ASSET;
            log.warn("HTX V5 private API is unavailable for Single-Asset Collateral; using the compatible legacy private API");
            return legacyCall.call();
        }
    }

    /**
     * Matches the error code as a JSON fragment in the exception text. A message containing
     * {"code":6001 returns true, while a message lacking the quoted key, such as "code 6001", or a
     * null message returns false.
     */
    private boolean isSingleAssetUnavailable(PTHandledException exception) {
        String message = exception.getMessage();
        return message != null && message.contains("\"code\":6001");
    }

    /**
     * Sends no parameters, so the same request serves both margin types.
     */
    public JsonNode getV5AccountBalance() throws Exception {
        return getV5("/v5/account/balance", new HashMap<>());
    }

    /**
     * Null, empty or "ALL" (any case) omits contract_code, so the query covers every contract.
     */
    public JsonNode getV5OpenPositions(String contractCode) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        if (contractCode != null && !contractCode.isEmpty() && !"ALL".equalsIgnoreCase(contractCode)) {
            parameters.put("contract_code", contractCode);
        }
        return getV5("/v5/trade/position/opens", parameters);
    }

    /**
     * limit is sent only when positive; 0 or a negative value leaves it off.
     */
    public JsonNode getV5OpenOrders(String contractCode, int limit) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        if (contractCode != null && !contractCode.isEmpty() && !"ALL".equalsIgnoreCase(contractCode)) {
            parameters.put("contract_code", contractCode);
        }
        if (limit > 0) {
            parameters.put("limit", String.valueOf(limit));
        }
        return getV5("/v5/trade/order/opens", parameters);
    }

    /**
     * Reached on every V5 order placement through usesV5HedgeMode, so each order costs an extra
     * signed GET.
     */
    public JsonNode getV5PositionMode(String contractCode) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("margin_mode", getV5MarginMode());
        // Cross margin queries the mode without a contract; isolated adds one when it is given.
        if (this.leverageMarginType.equals(LeverageMarginType.ISOLATED) && contractCode != null && !contractCode.isEmpty()) {
            parameters.put("contract_code", contractCode);
        }
        return getV5("/v5/position/mode", parameters);
    }

    /**
     * contract_code and margin_mode are always in the query map, even when contractCode is null.
     */
    public JsonNode getV5Order(String contractCode, String orderId, String clientOrderId) throws Exception {
        Map<String, String> parameters = createV5OrderQuery(contractCode, orderId, clientOrderId);
        return getV5("/v5/trade/order", parameters);
    }

    /**
     * Same filtering as getV5OpenOrders: "ALL" or blank means all contracts, and limit is sent
     * only if positive.
     */
    public JsonNode getV5OrderDetails(String contractCode, int limit) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        if (contractCode != null && !contractCode.isEmpty() && !"ALL".equalsIgnoreCase(contractCode)) {
            parameters.put("contract_code", contractCode);
        }
        if (limit > 0) {
            parameters.put("limit", String.valueOf(limit));
        }
        return getV5("/v5/trade/order/details", parameters);
    }

    /**
     * Building the body first queries the position mode. A 6001 from that query therefore also
     * sends useV5OrLegacy to the legacy route before any order is posted.
     */
    public JsonNode getV5Trade(String contractCode, BigDecimal price, BigDecimal volume, String direction, String offset, String orderPriceType) throws Exception {
        return postV5("/v5/trade/order", createV5TradeRequest(contractCode, price, volume, direction, offset, orderPriceType));
    }

    public JsonNode getV5CancelOrder(String contractCode, String orderId, String clientOrderId) throws Exception {
        return postV5("/v5/trade/cancel_order", createV5CancelRequest(contractCode, orderId, clientOrderId));
    }

    /**
     * lever_rate goes in as a JSON number, and margin_mode follows this instance's margin type.
     */
    public JsonNode getV5PositionLever(String contractCode, int leverage) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("contract_code", contractCode);
        params.addProperty("lever_rate", leverage);
        params.addProperty("margin_mode", getV5MarginMode());
        return postV5("/v5/position/lever", params);
    }

    /**
     * Builds the URL from the root without the path prefix. It uses the newURL entry the signer
     * returns as the request URL, and no headers are added.
     */
    private JsonNode getV5(String endpoint, Map<String, String> parameters) throws Exception {
        String url = HUOBI_BASE_URL + endpoint;
        Map<String, String> requestData = huobiUtil.getSignaturePairs(url, HTTPMETHODS.GET.name(), "", parameters, huobiInfo);
        return getAndLog(requestData.get("newURL"), new ArrayList<>());
    }

    /**
     * The signed string and the posted body come from the same JsonObject, so the body must not be
     * altered between the two steps. The query map is empty when signing a POST.
     */
    private JsonNode postV5(String endpoint, JsonObject requestBody) throws Exception {
        String url = HUOBI_BASE_URL + endpoint;
        Map<String, String> requestData = huobiUtil.getSignaturePairs(url, HTTPMETHODS.POST.name(), requestBody.toString(), new HashMap<>(), huobiInfo);
        return postAndLog(requestData.get("newURL"), requestBody, new ArrayList<>());
    }

    private Map<String, String> createV5OrderQuery(String contractCode, String orderId, String clientOrderId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("contract_code", contractCode);
        parameters.put("margin_mode", getV5MarginMode());
        if (orderId != null && !orderId.isEmpty()) {
            parameters.put("order_id", orderId);
        }
        if (clientOrderId != null && !clientOrderId.isEmpty()) {
            parameters.put("client_order_id", clientOrderId);
        }
        return parameters;
    }

    /**
     * direction and volume are dereferenced unconditionally, so both must be non-null.
     */
    private JsonObject createV5TradeRequest(String contractCode, BigDecimal price, BigDecimal volume, String direction, String offset, String orderPriceType) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("contract_code", contractCode);
        // Fractional volumes are truncated toward zero: 2.9 becomes 2, and 0.5 becomes 0.
        request.addProperty("volume", volume.intValue());
        request.addProperty("margin_mode", getV5MarginMode());
        request.addProperty("side", direction.toLowerCase());
        // position_side is sent only when the account reports hedge_mode or dual_side; otherwise
        // it is left out.
        if (usesV5HedgeMode(contractCode)) {
            request.addProperty("position_side", getV5PositionSide(direction, offset));
        }
        request.addProperty("type", getV5OrderType(orderPriceType));
        request.addProperty("time_in_force", getV5TimeInForce(orderPriceType));
        // Same channel constant as the legacy builder uses.
        request.addProperty("channel_code", "CHANNEL_CODE_PLACEHOLDER");
        // Any close, buy or sell, is marked reduce-only.
        if (isV5ReduceOnly(direction, offset)) {
            request.addProperty("reduce_only", 1);
        }
        // Market orders never carry a price, even if one is supplied. toPlainString avoids
        // exponent form, so 1E+3 is sent as "1000".
        if (!"market".equalsIgnoreCase(orderPriceType) && price != null) {
            request.addProperty("price", price.toPlainString());
        }
        return request;
    }

    /**
     * A missing data or position_mode node reads as empty text and counts as not hedged.
     */
    private boolean usesV5HedgeMode(String contractCode) throws Exception {
        JsonNode positionMode = getV5PositionMode(contractCode);
        String mode = positionMode.path("data").path("position_mode").asText();
        return "hedge_mode".equalsIgnoreCase(mode) || "dual_side".equalsIgnoreCase(mode);
    }

    /**
     * With neither id set, the body holds only contract_code.
     */
    private JsonObject createV5CancelRequest(String contractCode, String orderId, String clientOrderId) {
        JsonObject request = new JsonObject();
        request.addProperty("contract_code", contractCode);
        if (orderId != null && !orderId.isEmpty()) {
            request.addProperty("order_id", orderId);
        }
        if (clientOrderId != null && !clientOrderId.isEmpty()) {
            request.addProperty("client_order_id", clientOrderId);
        }
        return request;
    }

    /**
     * Anything other than CROSSED, including ISOLATED, maps to "isolated".
     */
    private String getV5MarginMode() {
        return this.leverageMarginType.equals(LeverageMarginType.CROSSED) ? "cross" : "isolated";
    }

    /**
     * Opening follows the direction: buy opens long and sell opens short. Closing inverts it,
     * since buying closes a short and selling closes a long.
     */
    private String getV5PositionSide(String direction, String offset) {
        if ("close".equalsIgnoreCase(offset)) {
            return "buy".equalsIgnoreCase(direction) ? "short" : "long";
        }
        return "buy".equalsIgnoreCase(direction) ? "long" : "short";
    }

    /**
     * direction is not consulted; only an offset of "close", in any case, yields true.
     */
    private boolean isV5ReduceOnly(String direction, String offset) {
        return "close".equalsIgnoreCase(offset);
    }

    /**
     * Traced: null gives "limit", "market" gives "market", "ioc" or "GTC" give "limit". Any other
     * value passes through lower-cased, so "Post_Only" becomes "post_only".
     */
    private String getV5OrderType(String orderPriceType) {
        if (orderPriceType == null) {
            return "limit";
        }
        switch (orderPriceType.toUpperCase()) {
            case "MARKET":
                return "market";
            case "IOC":
            case "GTC":
                return "limit";
            default:
                return orderPriceType.toLowerCase();
        }
    }

    /**
     * Only IOC maps to ioc; null, MARKET, GTC and every other value fall to gtc.
     */
    private String getV5TimeInForce(String orderPriceType) {
        if (orderPriceType == null) {
            return "gtc";
        }
        switch (orderPriceType.toUpperCase()) {
            case "IOC":
                return "ioc";
            case "MARKET":
            case "GTC":
            default:
                return "gtc";
        }
    }

    /**
     * Writes the same fields into a query map and a JSON body. The contract key here is
     * "contract", unlike the "contract_code" used by the other builders. create_date is a string
     * in the JSON while the page fields are numbers.
     */
    @NotNull
    private HuobiRequestURLParamJsonObjectParam createTradeHistoryMatchResult(String symbol, HuobiTradingService.TradeType type, Integer create_date, Integer page_index, Integer page_size) {
        Map<String, String> urlParam = new HashMap<>();
        JsonObject jsonObject = new JsonObject();

        if (symbol != null) {
            urlParam.put("contract", symbol);
            jsonObject.addProperty("contract", symbol);
        }

        if (create_date != null) {
            urlParam.put("create_date", create_date + "");
            jsonObject.addProperty("create_date", create_date + "");
        }

        if (page_index != null) {
            urlParam.put("page_index", page_index + "");
            jsonObject.addProperty("page_index", page_index);
        }

        if (page_size != null) {
            urlParam.put("page_size", page_size + "");
            jsonObject.addProperty("page_size", page_size);
        }

        if (type != null) {
            urlParam.put("trade_type", type.getValue() + "");
            jsonObject.addProperty("trade_type", type.getValue());
        }

        return new HuobiRequestURLParamJsonObjectParam(urlParam, jsonObject);
    }

    /**
     * Only null arguments are skipped; an empty string is still sent.
     */
    private HuobiRequestURLParamJsonObjectParam createCancelOrder(String symbol, String order_id, String client_order_id) {

        Map<String, String> urlParam = new HashMap<>();
        JsonObject jsonObject = new JsonObject();

        if (symbol != null) {
            urlParam.put("contract_code", symbol);
            jsonObject.addProperty("contract_code", symbol);
        }
        if (order_id != null) {
            urlParam.put("order_id", order_id);
            jsonObject.addProperty("order_id", order_id);
        }
        if (client_order_id != null) {
            urlParam.put("client_order_id", client_order_id);
            jsonObject.addProperty("client_order_id", client_order_id);
        }

        return new HuobiRequestURLParamJsonObjectParam(urlParam, jsonObject);
    }

    /**
     * Zero ints are treated as unset, so page_index 0, page_size 0 or trade_type 0 are left out of
     * both the map and the body.
     */
    private HuobiRequestURLParamJsonObjectParam createOpenOrderInfo(String symbol, int pageIndex, int pageSize, String sort, int tradeType) {
        Map<String, String> urlParam = new HashMap<>();
        JsonObject jsonObject = new JsonObject();

        if (symbol != null) {
            // "ALL" in any case drops the contract filter.
            if (!"ALL".equalsIgnoreCase(symbol)) {
                urlParam.put("contract_code", symbol);
                jsonObject.addProperty("contract_code", symbol);
            }
        }

        if (pageIndex != 0) {
            urlParam.put("page_index", pageIndex + "");
            jsonObject.addProperty("page_index", pageIndex);
        }

        if (pageSize != 0) {
            urlParam.put("page_size", pageSize + "");
            jsonObject.addProperty("page_size", pageSize);
        }

        if (sort != null) {
            urlParam.put("sort_by", sort);
            jsonObject.addProperty("sort_by", sort);
        }

        if (tradeType != 0) {
            urlParam.put("trade_type", tradeType + "");
            jsonObject.addProperty("trade_type", tradeType);
        }

        return new HuobiRequestURLParamJsonObjectParam(urlParam, jsonObject);
    }

    /**
     * The query map and JSON body are filled in parallel. The JSON carries volume and lever_rate
     * as numbers and the other fields as strings.
     */
    private HuobiRequestURLParamJsonObjectParam createTradeRequest(HuobiTradeBuySellReq huobiTradeBuySellReq) {
        Map<String, String> urlParam = new HashMap<>();
        JsonObject jsonObject = new JsonObject();

        if (huobiTradeBuySellReq.getContract_code() != null) {
            urlParam.put("contract_code", huobiTradeBuySellReq.getContract_code());
            jsonObject.addProperty("contract_code", huobiTradeBuySellReq.getContract_code());
        }

        if (huobiTradeBuySellReq.getClientOrderId() != null) {
            urlParam.put("client_order_id", huobiTradeBuySellReq.getClientOrderId().toString());
            jsonObject.addProperty("client_order_id", huobiTradeBuySellReq.getClientOrderId().toString());
        }

        // The channel code is sent on every legacy order.
        urlParam.put("channel_code", "CHANNEL_CODE_PLACEHOLDER");
        jsonObject.addProperty("channel_code", "CHANNEL_CODE_PLACEHOLDER");

        // Price is dropped for market orders, matching the V5 builder.
        if (huobiTradeBuySellReq.getPrice() != null && !"market".equalsIgnoreCase(huobiTradeBuySellReq.getOrderPriceType())) {
            urlParam.put("price", huobiTradeBuySellReq.getPrice().toString());
            jsonObject.addProperty("price", huobiTradeBuySellReq.getPrice().toString());
        }

        if (huobiTradeBuySellReq.getVolume() != null) {
            // Truncated to an int as on the V5 route: volume 3.99 becomes 3.
            urlParam.put("volume", String.valueOf(huobiTradeBuySellReq.getVolume().intValue()));
            jsonObject.addProperty("volume", huobiTradeBuySellReq.getVolume().intValue());
        }

        if (huobiTradeBuySellReq.getDirection() != null) {
            urlParam.put("direction", huobiTradeBuySellReq.getDirection());
            jsonObject.addProperty("direction", huobiTradeBuySellReq.getDirection());
        }

        if (huobiTradeBuySellReq.getOffset() != null) {
            urlParam.put("offset", huobiTradeBuySellReq.getOffset());
            jsonObject.addProperty("offset", huobiTradeBuySellReq.getOffset());
        }

        if (huobiTradeBuySellReq.getLeverRate() != null) {
            urlParam.put("lever_rate", huobiTradeBuySellReq.getLeverRate().toString());
            jsonObject.addProperty("lever_rate", huobiTradeBuySellReq.getLeverRate());
        }

        // "market" in any case is rewritten to optimal_10, and other types pass through unchanged.
        // The JSON copy reads back the map value, so both hold the rewritten type.
        if (huobiTradeBuySellReq.getOrderPriceType() != null) {
            if ("market".equalsIgnoreCase(huobiTradeBuySellReq.getOrderPriceType())) {
                urlParam.put("order_price_type", "optimal_10");
            } else {
                urlParam.put("order_price_type", huobiTradeBuySellReq.getOrderPriceType());
            }
            jsonObject.addProperty("order_price_type", urlParam.get("order_price_type"));
        }

        if (huobiTradeBuySellReq.getTpTriggerPrice() != null) {
            urlParam.put("tp_trigger_price", huobiTradeBuySellReq.getTpTriggerPrice().toString());
            jsonObject.addProperty("tp_trigger_price", huobiTradeBuySellReq.getTpTriggerPrice().toString());
        }

        if (huobiTradeBuySellReq.getTpOrderPrice() != null) {
            urlParam.put("tp_order_price", huobiTradeBuySellReq.getTpOrderPrice().toString());
            jsonObject.addProperty("tp_order_price", huobiTradeBuySellReq.getTpOrderPrice().toString());
        }

        if (huobiTradeBuySellReq.getTpOrderPriceType() != null) {
            urlParam.put("tp_order_price_type", huobiTradeBuySellReq.getTpOrderPriceType().toString());
            jsonObject.addProperty("tp_order_price_type", huobiTradeBuySellReq.getTpOrderPriceType().toString());
        }

        if (huobiTradeBuySellReq.getSlTriggerPrice() != null) {
            urlParam.put("sl_trigger_price", huobiTradeBuySellReq.getSlTriggerPrice().toString());
            jsonObject.addProperty("sl_trigger_price", huobiTradeBuySellReq.getSlTriggerPrice().toString());
        }

        if (huobiTradeBuySellReq.getSlOrderPrice() != null) {
            urlParam.put("sl_order_price", huobiTradeBuySellReq.getSlOrderPrice().toString());
            jsonObject.addProperty("sl_order_price", huobiTradeBuySellReq.getSlOrderPrice().toString());
        }

        if (huobiTradeBuySellReq.getSlOrderPriceType() != null) {
            urlParam.put("sl_order_price_type", huobiTradeBuySellReq.getSlOrderPriceType().toString());
            jsonObject.addProperty("sl_order_price_type", huobiTradeBuySellReq.getSlOrderPriceType().toString());
        }

        return new HuobiRequestURLParamJsonObjectParam(urlParam, jsonObject);
    }

    /**
     * type is the enum whose value is sent as trade_type, while trade_type is an Integer sent
     * under the key "type"; they are separate fields.
     */
    private HuobiRequestURLParamJsonObjectParam createTradeHistoryRequest(String symbol, HuobiTradingService.TradeType type, Integer trade_type, String status, Integer create_date, Integer page_index, Integer page_size, String sort_by) {

        Map<String, String> urlParam = new HashMap<>();
        JsonObject jsonObject = new JsonObject();

        if (symbol != null) {
            urlParam.put("contract_code", symbol);
            jsonObject.addProperty("contract_code", symbol);
        }

        if (trade_type != null) {
            urlParam.put("type", trade_type + "");
            jsonObject.addProperty("type", trade_type + "");
        }

        if (status != null) {
            urlParam.put("status", status);
            jsonObject.addProperty("status", status);
        }

        if (create_date != null) {
            urlParam.put("create_date", create_date + "");
            jsonObject.addProperty("create_date", create_date + "");
        }

        if (page_index != null) {
            urlParam.put("page_index", page_index + "");
            jsonObject.addProperty("page_index", page_index);
        }

        if (page_size != null) {
            urlParam.put("page_size", page_size + "");
            jsonObject.addProperty("page_size", page_size);
        }

        // A null sort_by still sends "create_date", so the field is always present.
        if (sort_by != null) {
            urlParam.put("sort_by", sort_by);
            jsonObject.addProperty("sort_by", sort_by);
        } else {
            urlParam.put("sort_by", "create_date");
            jsonObject.addProperty("sort_by", "create_date");
        }

        if (type != null) {
            urlParam.put("trade_type", type.getValue() + "");
            jsonObject.addProperty("trade_type", type.getValue());
        }

        return new HuobiRequestURLParamJsonObjectParam(urlParam, jsonObject);
    }
}
