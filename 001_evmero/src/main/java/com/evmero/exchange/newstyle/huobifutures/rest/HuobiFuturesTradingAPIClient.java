/*
 * Adapts an exchange futures REST client (HuobiAPI) to the TradingDataAPIClient interface, and the
 * margin type given at construction picks the isolated or the cross-margin endpoint on each call.
 * Raw JSON responses become balances, open orders, trade history, order results and leverage
 * brackets. Positions from positionInfo are put in a Table keyed by contract code and direction,
 * which the balance, trade-history and leverage paths all read. USDT quantities are converted
 * between contracts and base units with the amount multiple of the ticker in
 * PublicAPIClient.tickers, and PublicAPIClient.shorting decides whether "buy" or "sell" is the
 * side that opens a position. Leverage that updateLeverage finds or sets is cached and sent with
 * later buy and sell orders, so it should run first for a pair; otherwise 0 is sent.
 */
package com.evmero.exchange.newstyle.huobifutures.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.huobifutures.HuobiAPI;
import com.evmero.exchange.newstyle.huobifutures.HuobiTradingService;
import com.evmero.exchange.newstyle.huobifutures.dto.HuobiTrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class HuobiFuturesTradingAPIClient implements TradingDataAPIClient {

    /**
     * Highest lever rate per contract code, filled only by getLeverageBracket; entries are added
     * or replaced but never removed, and the map itself is returned to callers.
     */
    private final Map<String, BracketHolder> bracketHolderMap = new ConcurrentHashMap<>();
    /**
     * Lever rate per currency pair, written by updateLeverage and read by buy and sell, which fall
     * back to 0 when a pair has no entry.
     */
    private final Map<String, Integer> leveragesMap = new ConcurrentHashMap<>();
    private HuobiAPI client;
    /**
     * Assigned only in the constructor; every request method compares it with ISOLATED and CROSSED
     * to choose the endpoint, and a value matching neither leaves responses null.
     */
    private LeverageMarginType leverageMarginType;
    /**
     * Handed to HuobiAPI and also checked for "linear" in returnCompleteBalances to choose which
     * JSON field names the balance currency.
     */
    private final String path;

    public HuobiFuturesTradingAPIClient(String apiKey, String apiSecret, LeverageMarginType leverageMarginType, String path) {
        this.leverageMarginType = leverageMarginType;
        this.path = path;
        // The client gets the same margin type and path, so its endpoint selection and this
        // class's branch selection stay in step.
        client = new HuobiAPI(apiKey, apiSecret, leverageMarginType, this.path);
    }

    /**
     * Returns the complete account information for the account connecting to the current api Key
     *
     * @return Returns a map of CurrencyBalance, each key represents the currency.
     */
    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        // Keyed by currency for account balances and by contract code for position entries, which
        // are merged into the same map.
        Map<String, CompleteBalance> completeBalanceMap = new ConcurrentHashMap<>();

        JsonNode accountBalance = null;
        // In v5 linear swap mode one account call is chosen by margin type, and the method returns
        // from inside this block after reading data.details, so the isolated and cross branches
        // below only run outside v5 mode.
        if (client.usesV5LinearSwap()) {
            accountBalance = leverageMarginType.equals(LeverageMarginType.CROSSED) ?
                    client.getCrossMarginAccountInformation("") :
                    client.getAccountInformation("");

            if (client.usesV5LinearSwap()) {
                JsonNode details = accountBalance.path("data").path("details");
                Table<String, String, JsonNode> positionTable = positionInfo();
                for (JsonNode detail : details) {
                    String currency = detail.path("currency").asText();
                    // Uses withdraw_available as the second argument and equity as the fourth,
                    // whereas the older branches below pass margin_balance in that position.
                    CompleteBalance completeBalance = new CompleteBalance(
                            currency,
                            detail.path("withdraw_available").asDouble(),
                            0.0,
                            detail.path("equity").asDouble());
                    completeBalanceMap.put(currency, completeBalance);
                }

                // Positions are merged after the currency balances, so a contract code equal to a
                // currency key would replace that balance.
                mapCompleteBalanceFromJson(completeBalanceMap, positionTable);
                return completeBalanceMap;
            }
        }

        // Outside v5 mode accountBalance is still null here, so the isolated account endpoint is
        // called.
        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            JsonNode isoloatedAccountInfo = accountBalance == null ? client.getAccountInformation("") : accountBalance;
            Table<String, String, JsonNode> postionTable = positionInfo();

            // Reads the currency from "symbol" by default and from "margin_asset" when the
            // configured path contains "linear".
            String asset = "symbol";
            if(path.contains("linear")) {
                asset = "margin_asset";
            }
            for (JsonNode dNode : isoloatedAccountInfo.get("data")) {
                CompleteBalance completeBalance = new CompleteBalance
                        (dNode.get(asset).asText(),
                                dNode.get("withdraw_available").doubleValue(), 0.0,
                                dNode.get("margin_balance").asDouble());
                completeBalanceMap.put(dNode.get(asset).asText(), completeBalance);
                // Runs once per account entry; each run puts the same position entries again, so
                // the map ends up the same as after a single run.
                mapCompleteBalanceFromJson(completeBalanceMap, postionTable);
            }
        }
        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            JsonNode crossMargingAccountInfo = accountBalance == null ? client.getCrossMarginAccountInformation("") : accountBalance;
            Table<String, String, JsonNode> positionTable  = positionInfo();
            // Only the first cross margin account entry is used
            JsonNode dNode = crossMargingAccountInfo.path("data").get(0);
            CompleteBalance completeBalance = new CompleteBalance
                    (dNode.get("margin_asset").asText(),
                            dNode.get("withdraw_available").doubleValue(), 0.0,
                            dNode.get("margin_balance").asDouble());
            completeBalanceMap.put(dNode.get("margin_asset").asText(), completeBalance);
            // Cross-margin positions are merged after the single account balance, as in the other
            // branches.
            mapCompleteBalanceFromJson(completeBalanceMap, positionTable);
        }
        return completeBalanceMap;
    }

    /**
     * Looks each cell up again by its contract_code and direction; since positionTableFromResponse
     * keys rows by the normalized contract_code and columns by direction, the lookup returns that
     * same cell.
     */
    private void mapCompleteBalanceFromJson(Map<String, CompleteBalance> completeBalanceMap,
                                            Table<String, String, JsonNode> postionInfoTable) throws Exception {
        for (JsonNode contractNode : postionInfoTable.values()) {
            String contractCode = contractNode.get("contract_code").asText();
            String positionSide = contractNode.get("direction").asText();

            JsonNode positionNode = postionInfoTable.get(contractCode, positionSide);
            mapPositionInfo(completeBalanceMap, positionSide, contractCode, positionNode);
        }
    }

    /**
     * The position request is passed null as its argument; if the margin type matches neither
     * value, the response stays null and an empty table comes back.
     */
    private Table<String, String, JsonNode> positionInfo() throws Exception {
        JsonNode positionInfoNode = null;
        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            positionInfoNode = client.getIsolatedPostionInfo(null);
        }
        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            positionInfoNode = client.getCrossMarginPostionInfo(null);
        }

        return positionTableFromResponse(positionInfoNode);
    }

    /**
     * Builds an immutable table with contract code as row, direction as column and the position
     * JSON as value; a null response, or a missing or non-array data field, yields an empty table.
     */
    static Table<String, String, JsonNode> positionTableFromResponse(JsonNode positionInfoNode) {
        Table<String, String, JsonNode> table = HashBasedTable.create();
        if (positionInfoNode == null || !positionInfoNode.hasNonNull("data") || !positionInfoNode.get("data").isArray()) {
            return ImmutableTable.copyOf(table);
        }

        // When two entries share a contract code and direction, the later one replaces the earlier
        // in the table.
        for (JsonNode position : positionInfoNode.get("data")) {
            if (!position.isObject()) {
                log.debug("Skipping HTX futures position with unexpected non-object shape: {}", position);
                continue;
            }

            String contractCode = normalizedContractCode(position);
            if (contractCode == null) {
                log.debug("Skipping HTX futures position without contract_code or symbol: {}", position);
                continue;
            }

            // Copies each entry before writing contract_code, so the caller's response is left
            // unchanged, and readers that call get("contract_code") also find it on entries that
            // only carried symbol.
            ObjectNode normalizedPosition = ((ObjectNode) position).deepCopy();
            normalizedPosition.put("contract_code", contractCode);
            // An entry with no direction lands in the "" column, which the "buy"/"sell" lookups
            // elsewhere never read.
            table.put(contractCode, normalizedPosition.path("direction").asText(), normalizedPosition);
        }

        return ImmutableTable.copyOf(table);
    }

    /**
     * Returns the trimmed contract_code, otherwise the trimmed symbol, otherwise null; for example
     * a blank contract_code with symbol "BTC" gives "BTC".
     */
    private static String normalizedContractCode(JsonNode position) {
        String contractCode = position.path("contract_code").asText().trim();
        if (!contractCode.isEmpty()) {
            return contractCode;
        }

        String symbol = position.path("symbol").asText().trim();
        return symbol.isEmpty() ? null : symbol;
    }

    /**
     * Keeps only positions on the side that PublicAPIClient.shorting selects: buy positions are
     * dropped while shorting and sell positions while not shorting, and any other direction is
     * stored without a position side.
     */
    private void mapPositionInfo(Map<String, CompleteBalance> completeBalanceMap, String positionSide, String contractCode, JsonNode postionNodeInfo) {
        if (postionNodeInfo != null) {
            String symbol = postionNodeInfo.get("contract_code").asText();
            // available is read as a double and then wrapped in a BigDecimal.
            BigDecimal available = BigDecimal.valueOf(postionNodeInfo.get("available").asDouble());
            CompleteBalance completeBalance = new CompleteBalance(contractCode, available, BigDecimal.ZERO, BigDecimal.ZERO, "");
            if (positionSide.equalsIgnoreCase("buy")) {
                if(PublicAPIClient.shorting) {
                    return;
                }
                completeBalance.setPTPositionSide(PositionSide.LONG);

            }
            if (positionSide.equalsIgnoreCase("sell")) {
                if(!PublicAPIClient.shorting) {
                    return;
                }
                completeBalance.setPTPositionSide(PositionSide.SHORT);
            }
            // Keyed by the node's contract_code, replacing any balance already stored under that
            // code.
            completeBalanceMap.put(symbol, completeBalance);
        }
    }

    /**
     * @param currencyPair The currency pair
     * @return A map of open orders per contract code
     */
    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        Map<String, List<OpenOrder>> openOrderMap = new ConcurrentHashMap<>();
        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            // Passes 0, 100 and "created_at" to the client in a single request, so only the orders
            // that one response holds are returned.
            JsonNode isolatedOpenOrder = client.getIsolatedOpenOrder(currencyPair, 0, 100, "created_at", HuobiTradingService.TradeType.ALL);
            transformOpenOrderJsontoMap(openOrderMap, isolatedOpenOrder, currencyPair);
        }

        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            JsonNode crossMarginOpenOrder = client.getCrossMarginOpenOrder(currencyPair, 0, 100, "created_at", HuobiTradingService.TradeType.ALL);
            transformOpenOrderJsontoMap(openOrderMap, crossMarginOpenOrder, currencyPair);
        }
        return openOrderMap;
    }

    /**
     * Accepts data either as the order array itself or as an object holding it under "orders";
     * data with no "orders" field returns without adding anything.
     */
    private void transformOpenOrderJsontoMap(Map<String, List<OpenOrder>> openOrderMap, JsonNode jsonNode, String currencyPair) {
        if (jsonNode != null) {
            JsonNode dataNode = jsonNode.get("data");
            if (dataNode != null) {
                ArrayNode orderNode = dataNode.isArray()
                        ? (ArrayNode) dataNode
                        : (ArrayNode) dataNode.get("orders");
                if (orderNode == null) {
                    return;
                }
                // One list is created per response and every contract code is mapped to it, so
                // each key holds all orders in the response, not only its own.
                List<OpenOrder> openOrderList = new ArrayList<>();
                for (JsonNode oNode : orderNode) {
                    String contractCode = oNode.get("contract_code").asText();
                    // Volume is read with asLong, so a fractional value loses its fraction before
                    // any scaling.
                    double volume = oNode.get("volume").asLong();
                    // USDT contract counts are scaled with the ticker of the requested pair, not
                    // of the order's contract code; for example 5 contracts with a multiple of
                    // 0.001 give 0.005.
                    if (contractCode.contains("USDT")) {
                        Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
                        if (ticker != null) {
                            volume = BigDecimal.valueOf(volume).multiply(ticker.getAmountMultiples()).doubleValue();
                        }
                    }
                    double price = oNode.get("price").asDouble();
                    // Jackson's asText(default) returns the default only when the field is missing
                    // or null, so order_price_type wins over type whenever it is present.
                    String orderPriceType = oNode.path("order_price_type").asText(oNode.path("type").asText());
                    String direction = oNode.path("direction").asText(oNode.path("side").asText());
                    // Falls back to order_id when order_id_str is missing
                    String orderIdStr = oNode.path("order_id_str").asText(oNode.path("order_id").asText());
                    // Computed after any USDT scaling, so it is price times base units.
                    double total = price * volume;
                    OpenOrder openOrder = new OpenOrder(orderIdStr, direction,
                            BigDecimal.valueOf(price), BigDecimal.valueOf(volume), BigDecimal.valueOf(total));
                    openOrder.setExchangeType(orderPriceType);
                    openOrderList.add(openOrder);
                    openOrderMap.put(contractCode, openOrderList);
                }
            }
        }
    }

    /**
     * @param currencyPair The currency pair
     * @param limit        Number of trades to return
     * @return A List of TradeHistory
     * @see TradeHistory
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        return returnTradeHistoryMatchResult(currencyPair, limit);
    }

    /**
     * @param currencyPair The currency pair
     * @return A List of TradeHistory
     * @see TradeHistory
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        // Uses a page size of 50 when the caller gives no limit.
        return returnTradeHistoryMatchResult(currencyPair, 50);
    }

    /**
     * Produces at most one TradeHistory per open position on the configured side, dated by the
     * newest opening fill for that contract, or by the current time when there is none.
     */
    private Map<String, List<TradeHistory>> returnTradeHistoryMatchResult(String currencyPair, int pageSize) throws Exception {
        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        String positionSide = getPositionSide();
        Table<String, String, JsonNode> positionTable = positionInfo();
        Map<String, JsonNode> contractMap = getContractDetails();

        // "ALL" walks every contract in the position table; any other value is treated as a single
        // contract code.
        if (currencyPair.equalsIgnoreCase("ALL")) {
            Set<String> rowSetKey = positionTable.rowKeySet();
            for (String s : rowSetKey) {
                // Only the column for the configured side is read, so a contract held only on the
                // other side gives null and is skipped.
                JsonNode posNode = positionTable.get(s, positionSide);
                String contractNode = posNode == null ? null : normalizedContractCode(posNode);
                if (contractNode == null) {
                    log.debug("Skipping HTX futures trade-history position without contract identifier: rowKey={}, position={}", s, posNode);
                    continue;
                }
                List<HuobiTrade> tradeList = getTradeHistoryMatchResult(contractNode, pageSize);
                // Keeps only fills in the position's direction whose offset is "open", so fills
                // that reduce or close a position do not move the timestamp.
                tradeList = tradeList.stream()
                        .filter(e -> e.getDirection().equalsIgnoreCase(positionSide))
                        .filter(e -> e.getOffset().equalsIgnoreCase("open"))
                        .collect(Collectors.toList());
                processTradeHistory(posNode, tradeList, positionSide, tradeHistoryMap, contractMap);
            }

        } else {
            // Trades are fetched even when there is no position for the pair; processTradeHistory
            // then adds nothing because posNode is null.
            List<HuobiTrade> tradeList = getTradeHistoryMatchResult(currencyPair, pageSize);
            tradeList = tradeList.stream()
                    .filter(e -> e.getDirection().equalsIgnoreCase(positionSide))
                    .filter(e -> e.getOffset().equalsIgnoreCase("open"))
                    .collect(Collectors.toList());
            JsonNode posNode = positionTable.get(currencyPair, positionSide);
            processTradeHistory(posNode, tradeList, positionSide, tradeHistoryMap, contractMap);
        }

        return tradeHistoryMap;

    }

    /**
     * Returns null when neither margin type matches or the client returns no response.
     */
    private List<HuobiTrade> getTradeHistoryMatchResult(String currencyPair, Integer PageSize) throws Exception {
        JsonNode tradeHistory = null;
        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            tradeHistory = client.getIsolatedTradeHistoryMatchResult(currencyPair, PageSize);
        }
        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            tradeHistory = client.getCrossMarginTradeHistoryMatchResult(currencyPair, PageSize);
        }
        return transformTradeFromJsontoList(tradeHistory);
    }

    private List<HuobiTrade> transformTradeFromJsontoList(JsonNode jsonNode) {
        List<HuobiTrade> tradeList = null;
        if (jsonNode != null) {

            // Responses with a "code" field are mapped by hand from side, position_side and
            // created_time; other shapes are bound directly to HuobiTrade.
            if (jsonNode.has("code")) {
                tradeList = new ArrayList<>();
                for(JsonNode order : jsonNode.path("data")) {
                    HuobiTrade trade = new HuobiTrade();
                    String side = order.path("side").asText();
                    // A buy against a short position or a sell against a long one reduces the
                    // position and is marked "close"; every other pairing, including an empty
                    // position_side, is marked "open".
                    String positionSide = order.path("position_side").asText();
                    trade.setDirection(side);
                    // Offset is derived from side and position_side
                    trade.setOffset(("buy".equalsIgnoreCase(side) && "short".equalsIgnoreCase(positionSide))
                            || ("sell".equalsIgnoreCase(side) && "long".equalsIgnoreCase(positionSide))
                            ? "close" : "open");
                    // Stored as received, possibly in milliseconds; processTradeHistory converts
                    // 13-digit values.
                    trade.setCreateDate(order.path("created_time").asLong());
                    tradeList.add(trade);
                }
                return tradeList;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            // A bind failure is printed and yields an empty list. A null response yields null.
            ArrayNode tradeArrayNode = (ArrayNode) jsonNode.path("data");
            try {
                tradeList = Arrays.asList(objectMapper.readValue(tradeArrayNode.toString(), HuobiTrade[].class));
            } catch (Exception e) {
                e.printStackTrace();
                tradeList = new ArrayList<>();
            }
        }
        return tradeList;
    }

    private void processTradeHistory(JsonNode positionNode, List<HuobiTrade> tradeList, String positionSide,
                                     Map<String, List<TradeHistory>> tradeHistoryListRes, Map<String, JsonNode> contractMap) {
        List<TradeHistory> tradeHistoryList = new LinkedList<>();
        // Default timestamp, the current time as epoch seconds in UTC, used when no opening trade
        // is available.
        LocalDateTime time = Util.getDateTime();
        Long currentTime = time.toEpochSecond(ZoneOffset.UTC);
        if (positionNode != null) {
            String contractCode = positionNode.get("contract_code").asText();
            // open_avg_price is used when cost_open is absent.
            double price = positionNode.path("cost_open").asDouble(positionNode.path("open_avg_price").asDouble());
            double qty = positionNode.get("available").asDouble();
            int leverage = positionNode.get("lever_rate").asInt();
            double liqPrice = 0D;
            if (positionNode.has("liquidation_price")) {
                liqPrice = positionNode.get("liquidation_price").asDouble();
            }
            double total = price * qty;
            // For USDT contracts the quantity is scaled from contracts to base units by the
            // ticker's amount multiple, so 20 contracts at 0.01 give 0.2. The total is then
            // recomputed from the scaled quantity.
            if (contractCode.contains("USDT")) {
                Ticker ticker = PublicAPIClient.tickers.get(contractCode);
                if (ticker != null) {
                    qty = qty * ticker.getAmountMultiples().doubleValue();
                    total = price * qty;
                }
            }
            // Sorting newest first makes element 0 the latest opening fill; a 13-digit millisecond
            // value is divided by 1000, dropping its last three digits.
            if (tradeList.size() > 0) {
                tradeList.sort(Comparator.comparing(HuobiTrade::getCreateDate, Comparator.reverseOrder()));
                currentTime = tradeList.get(0).getCreateDate();
                if (("" + currentTime).length() == 13) {
                    currentTime = currentTime / 1000;
                }
            }
            // A zero price adds no entry, but the contract is still mapped to an empty list below.
            if (price > 0) {
                TradeHistory tradeHistory = createTradeHistory(contractCode, price, total, qty, leverage, liqPrice, currentTime);
                tradeHistoryList.add(tradeHistory);
            }
            tradeHistoryListRes.put(contractCode, tradeHistoryList);
        }
    }

    /**
     * Builds a position snapshot rather than a single fill: fee is zero, the side is always "buy"
     * whatever the position direction, and the contract code is used as the identifier.
     */
    private TradeHistory createTradeHistory(String contractCode, Double price, Double total, Double qty, int leverage,
                                            Double liquationPrice, Long time) {
        long convertedSeconds = time;
        // Times of 13 or more digits are treated as milliseconds; values already converted in
        // processTradeHistory pass through unchanged.
        if (time > 0 && ("" + time).length() >= 13) {
            log.info("Fixing the time to be in seconds: {}", time);
            convertedSeconds = time / 1000;
        }
        LocalDateTime localDateTime = LocalDateTime.ofEpochSecond(convertedSeconds, 0, ZoneOffset.UTC);
        TradeHistory tradeHistory = new TradeHistory(localDateTime, BigDecimal.valueOf(price), BigDecimal.valueOf(qty), BigDecimal.valueOf(total),
                BigDecimal.ZERO, contractCode, "buy");
        // The cross-margin flag follows the configured margin type, not anything in the position
        // JSON.
        tradeHistory.setCrossMargin(leverageMarginType.equals(LeverageMarginType.CROSSED));
        tradeHistory.setLeverage(BigDecimal.valueOf(leverage));
        tradeHistory.setLiqPrice(BigDecimal.valueOf(liquationPrice));
        return tradeHistory;
    }

    /**
     * The same value filters trade directions and selects the position table column, so both
     * always refer to the same side.
     */
    private String getPositionSide() {
        return PublicAPIClient.shorting ? "sell" : "buy";
    }

    /**
     * Returns null when the margin type matches neither endpoint.
     */
    public JsonNode getOrderInfo(String currencyPair, String orderId) throws Exception {
        JsonNode jsonNode = null;
        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            jsonNode = client.getIsolatedOrderInfo(currencyPair, orderId);
        }

        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            jsonNode = client.getCrossMarginOrderInfo(currencyPair, orderId);
        }
        return jsonNode;
    }

    /**
     * @param orderNumber The ID of the order to cancel
     */
    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        JsonNode jsonNode = null;
        CancelOrderResult cancelOrderResult = null;
        try {
            if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
                jsonNode = client.getIsolatedCancelOrder(currencyPair, orderNumber, null);
            }
            if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
                jsonNode = client.getCrossCancelOrder(currencyPair, orderNumber, null);
            }
        } catch (PTHandledException e) {
            // Only in v5 mode and only when the exception message contains the exact text
            // "code":1071; every other PTHandledException, and all of them outside v5 mode, is
            // rethrown.
            if (client.usesV5LinearSwap() && e.getMessage().contains("\"code\":1071")) {
                // Error code 1071 is treated as a successful cancel
                return new CancelOrderResult(1);
            }
            throw e;
        }

        // Counts as success when data.successes has non-empty text or code is 200; asText on an
        // array or object gives "", so only a scalar successes value passes the first test.
        if (jsonNode != null && (!jsonNode.path("data").path("successes").asText().isEmpty() || jsonNode.path("code").asInt() == 200)) {
            cancelOrderResult = new CancelOrderResult(1);
        } else {
            cancelOrderResult = new CancelOrderResult(0);
        }

        return cancelOrderResult;
    }

    /**
     * @param orderNumber The ID of the order/transaction you wish to return
     * @return An OrderResult with the order/transaction details
     */
    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        // Returns null when there is no response or no data field.
        JsonNode jsonNode = getOrderInfo(currencyPair, orderNumber);
        return transformOrderJson(jsonNode, orderNumber);
    }

    /**
     * A data object is wrapped in a one-element array so single and list responses share the loop
     * below.
     */
    private OrderResult transformOrderJson(JsonNode jsonNode, String orderNumber) {
        List<TradeHistory> tradeHistoryList = new ArrayList<>();
        if (jsonNode != null) {
            Object o = jsonNode.get("data");
            if (o != null) {
                if (((JsonNode) o).isObject()) {
                    o = new ObjectMapper().createArrayNode().add((JsonNode) o);
                }
                ArrayNode orderArray = (ArrayNode) o;
                double totalUnfilledSize = 0;
                for (JsonNode dNode : orderArray) {
                    String contractCode = dNode.get("contract_code").asText();
                    double volume = dNode.get("volume").asLong();
                    double trade_Volume = dNode.get("trade_volume").asLong();
                    // Here the ticker is looked up by the order's own contract code, and both
                    // ordered and traded volume are scaled by the same multiple.
                    if (contractCode.contains("USDT")) {
                        Ticker ticker = PublicAPIClient.tickers.get(contractCode);
                        if (ticker != null) {
                            volume = BigDecimal.valueOf(volume).multiply(ticker.getAmountMultiples()).doubleValue();
                            trade_Volume = BigDecimal.valueOf(trade_Volume).multiply(ticker.getAmountMultiples()).doubleValue();
                        }
                    }
                    // Falls back to the limit price when no average fill price is reported, for
                    // example on an unfilled order.
                    double price = dNode.get("trade_avg_price").asDouble();
                    if (price == 0) {
                        price = dNode.get("price").asDouble();
                    }
                    double total = price * trade_Volume;
                    double fee = dNode.path("fee").asDouble();
                    // created_at is preferred, otherwise created_time; a 13-digit millisecond
                    // value is reduced to seconds.
                    long createAt = dNode.path("created_at").asLong(dNode.path("created_time").asLong());
                    if (("" + createAt).length() >= 13) {
                        log.info("Fixing the time to be in seconds too: {}", createAt);
                        createAt = createAt / 1000;
                    }
                    // The id comes from order_id_str, then order_id, then the order number the
                    // caller passed in.
                    String orderIdStr = dNode.path("order_id_str").asText(dNode.path("order_id").asText(orderNumber));
                    String direction = dNode.path("direction").asText(dNode.path("side").asText());
                    // Summed over all entries; for example volume 10 with trade_volume 4 adds 6.
                    double unfilledSize = volume - trade_Volume;
                    totalUnfilledSize += unfilledSize;
                    // Only entries with some fill produce a TradeHistory, so an untouched order
                    // gives an empty list with its full size unfilled.
                    if (trade_Volume > 0) {
                        TradeHistory trade = new TradeHistory(Util.getLocalDateTime(createAt),
                                BigDecimal.valueOf(price), BigDecimal.valueOf(trade_Volume),
                                BigDecimal.valueOf(total), BigDecimal.valueOf(fee), orderIdStr, direction);
                        tradeHistoryList.add(trade);
                    }
                }

                return new OrderResult(orderNumber, tradeHistoryList, BigDecimal.valueOf(totalUnfilledSize), "", true);
            }
        }
        return null;

    }

    /**
     * "open" when the side matches the configured position side, otherwise "close"; when not
     * shorting, buy opens and sell closes, and when shorting the reverse holds.
     */
    private String getOffset(String side) {
        String positionSide = getPositionSide();
        String offset = "close";
        if (positionSide.equalsIgnoreCase(side)) {
            offset = "open";
        }
        return offset;
    }

    /**
     * @param currencyPair The currency pair
     * @param sellPrice    The price of the sell
     * @param amount       The amount to sell
     */
    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        JsonNode jsonNode = null;
        String direction = "sell";
        String offset = getOffset(direction);

        // Converts base units to whole contracts: divide keeps the amount's scale, then HALF_UP
        // rounds to zero decimals, so 0.25 with a multiple of 0.1 gives 2.50 and then 3 contracts.
        if (currencyPair.contains("USDT")) {
            Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
            if (ticker != null) {
                amount = amount.divide(ticker.getAmountMultiples(), RoundingMode.HALF_UP).setScale(0, RoundingMode.HALF_UP);
            }
        }

        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            // Sends the cached leverage or 0, and calls name() on orderTypeOrTime, so it must not
            // be null.
            jsonNode = client.getIsolatedTrade(currencyPair, sellPrice, amount, direction, offset, leveragesMap.getOrDefault(currencyPair, 0),orderTypeOrTime.name());
        }
        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            jsonNode = client.getCrossTrade(currencyPair, sellPrice, amount, direction, offset, leveragesMap.getOrDefault(currencyPair, 0),orderTypeOrTime.name());
        }

        // The amount passed back is the contract count when a USDT conversion took place.
        return mapJsonNodeTrade(jsonNode, currencyPair, amount, direction);
    }

    /**
     * @param currencyPair The currency pair
     * @param buyPrice     The price of the buy
     * @param amount       The amount to buy
     */
    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        JsonNode jsonNode = null;
        String direction = "buy";
        // Buying opens a long when not shorting and closes a short when shorting.
        String offset = getOffset(direction);

        if (currencyPair.contains("USDT")) {
            Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
            if (ticker != null) {
                // This is the same conversion as in sell, rounding half up to whole
                // contracts.
                amount = amount.divide(ticker.getAmountMultiples(), RoundingMode.HALF_UP).setScale(0, RoundingMode.HALF_UP);
            }
        }

        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            jsonNode = client.getIsolatedTrade(currencyPair, buyPrice, amount, direction, offset, leveragesMap.getOrDefault(currencyPair, 0),orderTypeOrTime.name());
        }
        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            jsonNode = client.getCrossTrade(currencyPair, buyPrice, amount, direction, offset, leveragesMap.getOrDefault(currencyPair, 0),orderTypeOrTime.name());
        }

        return mapJsonNodeTrade(jsonNode, currencyPair, amount, direction);
    }

    /**
     * The order is reported with the requested amount and no fills; the id comes from
     * data.order_id_str, else data.order_id, and a null response gives a default OrderResult.
     */
    public OrderResult mapJsonNodeTrade(JsonNode jsonNode, String currencyPair, BigDecimal amount, String direction) {
        if(jsonNode != null) {
            JsonNode dataNode = jsonNode.get("data");
            String orderIdStr = dataNode.path("order_id_str").asText(dataNode.path("order_id").asText());
            return new OrderResult(orderIdStr, Collections.emptyList(), amount, "", false);
        }
        return new OrderResult();
    }

    /**
     * Sends the leverage switch and returns the raw response text, or "" when there is none;
     * unlike updateLeverage it does not update leveragesMap.
     */
    public String checkLeverageRate(String currencyPair, int leverRate) throws Exception {
        JsonNode jsonNode = null;
        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            jsonNode = client.getIsolatedSwitchLeverage(currencyPair, leverRate);
        }
        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            jsonNode = client.getCrossSwitchLeverage(currencyPair, leverRate);
        }
        if(jsonNode != null){
            return jsonNode.toString();
        }
        return "";
    }

    /**
     * Maps each contract_code to a copy of its contract_detail entry; outside v5 mode this costs
     * an extra account request for each trade-history call.
     */
    private Map<String, JsonNode> getContractDetails() throws Exception {
        Map<String, JsonNode> contactDetailMap = new HashMap<>();
        if (client.usesV5LinearSwap()) {
            // No contract details are loaded for the v5 linear swap API
            return contactDetailMap;
        }
        JsonNode accountInfoNode = null;
        if (leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
            accountInfoNode = client.getAccountInformation("");
        }
        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            accountInfoNode = client.getCrossMarginAccountInformation("");
        }
        // get returns null when contract_detail is absent, and the loop is then skipped.
        ArrayNode contractDetailNode = (ArrayNode) accountInfoNode.path("data").get("contract_detail");
        if (contractDetailNode != null) {
            for (JsonNode jNode : contractDetailNode) {
                String contractCode = jNode.get("contract_code").asText();
                contactDetailMap.put(contractCode, jNode.deepCopy());
            }
        }

        return contactDetailMap;
    }

    /**
     * @param currencyPair The currency pair
     */
    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) throws Exception {
        Table<String, String, JsonNode> postionInfo;
        postionInfo = positionInfo();
        String positionSide = getPositionSide();
        JsonNode positionNode = postionInfo.get(currencyPair, positionSide);
        if (positionNode != null) {
            Integer val = positionNode.get("lever_rate").asInt();
            leveragesMap.put(currencyPair, val);
        } else {
            JsonNode jsonNode = null;
            if (this.leverageMarginType.equals(LeverageMarginType.ISOLATED)) {
                // leverage.intValue() truncates, so 12.7 is sent as 12.
                jsonNode = client.getIsolatedSwitchLeverage(currencyPair, leverage.intValue());
            }
            if (this.leverageMarginType.equals(LeverageMarginType.CROSSED)) {
                jsonNode = client.getCrossSwitchLeverage(currencyPair, leverage.intValue());
            }
            // A response carrying neither status nor code caches nothing, yet the method still
            // returns true.
            if (jsonNode != null && (jsonNode.hasNonNull("status") || jsonNode.hasNonNull("code"))) {
                // Fails only when status is not "ok" and code is not 200, so either signal alone
                // is enough to accept.
                if (!(jsonNode.path("status").asText().equalsIgnoreCase("ok"))
                        && jsonNode.path("code").asInt() != 200) {
                    throw new PTHandledException("Provided Leverage value can't set");
                }
                leveragesMap.put(currencyPair, leverage.intValue());
            }
        }

        return true;
    }

    @Override
    public Map<String, BracketHolder> getLeverageBracket() {
        // The brackets are refreshed only when LogUtil.cachedDelay("brackets", 300) returns true;
        // otherwise the cached map is returned unchanged.
        if (LogUtil.cachedDelay("brackets",300)) {

            try {
                JsonNode accountInfo = client.getLeverageAdjustmentFactors();
                if(accountInfo != null) {
                    accountInfo = accountInfo.get("data");
                    Map<String, BracketHolder> tempBracketHolderMap = new HashMap<>();
                    for (JsonNode info : accountInfo) {
                        BracketHolder bracketHolder = new BracketHolder();
                        int maxLeverage = 0;
                        // Takes the highest lever_rate across a contract's tiers; tiers of 5, 20
                        // and 10 give 20, and contracts whose highest rate is 0 are left out.
                        for (JsonNode leverageTier : info.path("list")) {
                            maxLeverage = Math.max(maxLeverage, leverageTier.path("lever_rate").asInt());
                        }
                        if (maxLeverage > 0) {
                            bracketHolder.setMaxLeverage(maxLeverage);
                            tempBracketHolderMap.put(info.path("contract_code").asText(), bracketHolder);
                        }
                    }
                    // Merges into the shared map, so contracts missing from a newer response keep
                    // their older values.
                    bracketHolderMap.putAll(tempBracketHolderMap);
                }
            } catch (Exception e) {
                // Any failure is logged and the existing map is returned, so callers see the last
                // successful values.
                log.error("HTX leverage bracket request failed: endpoint={}, collateralMode={}, error={}",
                        client.getLeverageAdjustmentFactorsEndpoint(), client.getCollateralMode(), e.getMessage());
            }
        }
        return bracketHolderMap;
    }

    /**
     * Makes no request and always returns an empty string.
     */
    @Override
    public String changeAccountTypeToNonUnified() throws Exception {
        // Not Required
        return "";
    }
}
