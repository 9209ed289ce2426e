/*
 * Adapts the exchange's private REST API to the TradingDataAPIClient interface, covering balances,
 * open orders, fills, order lookups, order placement, leverage and margin-mode setup, and
 * funding-fee income. Every request goes through BlofinApi with the stored key, secret and
 * passphrase. When the account type contains "copy", paths gain a copy-trading segment or switch
 * to copy-trading endpoints. The exchange reports quantities in contracts, so they are multiplied
 * by each instrument's contractValue from BlofinApi.getAssetMap(), and trade() divides by it
 * before sending. getPositions() replaces positionListCache, which getLeverage() and
 * refreshLeveragePosition() read without a request, so they reflect only the last fetch.
 */
package com.evmero.exchange.newstyle.blofin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.BigDecimalUtil;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.blofin.dto.BlofinOrder;
import com.evmero.exchange.newstyle.blofin.dto.BlofinPosition;
import com.evmero.exchange.newstyle.blofin.dto.BlofinTradeHistory;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;

@Log4j2
public class BlofinTradingAPIClient implements TradingDataAPIClient {

    /**
     * Passed unchanged to every BlofinApi private request along with apiSecret and passphrase;
     * getApiKey also returns it.
     */
    private final String apiKey;
    private final String apiSecret;
    private final String passphrase;
    /**
     * Replaced as a whole by getPositions() rather than edited. It holds only positions on the
     * side that PublicAPIClient.shorting selects, with sizes already converted from contracts to
     * asset units.
     */
    private List<BlofinPosition> positionListCache = new CopyOnWriteArrayList<>();
    /**
     * Chosen by substring and equality checks: containing "copy" turns on copy trading, containing
     * "futures" enables balance and position reporting, and equal to "spot" (any case) skips
     * leverage and position logic.
     */
    @Getter
    private final String type;
    private boolean copyTrading;
    /**
     * Inserted right after "/api/v1/", so "account/balance" becomes
     * "/api/v1/copytrading/account/balance" in copy trading and "/api/v1/account/balance"
     * otherwise.
     */
    private String copyTradingPath;
    /**
     * Used only in copy trading. There getMarginMode and setMarginMode never call the exchange;
     * this map keeps the last mode requested per instrument, and an instrument with no entry reads
     * as "cross".
     */
    private Map<String, String> marginModeMap = new HashMap<>();

    public BlofinTradingAPIClient(String type, String apiKey, String apiSecret, String passphrase) {
        this.type = type;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.passphrase = passphrase;
        this.copyTrading = type.contains("copy");
        this.copyTradingPath = copyTrading ? "copytrading/" : "";
        // The constructor makes a network call, and any failure becomes a RuntimeException, so no
        // client exists without a known position mode. PublicAPIClient.hedging is static, so the
        // last client constructed sets it for every reader: true only for "long_short_mode", false
        // for any other answer.
        try {
            JsonObject mode = BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, "/api/v1/" + copyTradingPath + "account/position-mode").getAsJsonObject();
            String positionMode = mode.get("positionMode").getAsString();
            PublicAPIClient.hedging = "long_short_mode".equalsIgnoreCase(positionMode);
        } catch (Exception e) {
            log.error("we got an error retrieving the instruments. A restart might be needed");
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getApiKey() {
        return this.apiKey;
    }

    @Override
    public String getExchange() {
        return "Blofin";
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();
        if (type.contains("futures")) {
            JsonObject futuresBalance = BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, "/api/v1/" + copyTradingPath + "account/balance").getAsJsonObject();
            JsonArray futuresBalanceDetails = futuresBalance.getAsJsonArray("details");
            for (JsonElement detail : futuresBalanceDetails) {
                String name = detail.getAsJsonObject().get("currency").getAsString();
                BigDecimal available = detail.getAsJsonObject().get("available").getAsBigDecimal();
                balanceMap.put(name, new CompleteBalance(name, available, BigDecimal.ZERO, BigDecimal.ZERO, null));
            }
            List<BlofinPosition> positionList = getPositions();
            positionList.forEach(e -> {
                CompleteBalance balance = new CompleteBalance(e.getInstId(), e.getPositions().abs(), BigDecimal.ZERO, BigDecimal.ZERO, null);
                // Side rule: "long", or "net" with a positive size, gives LONG. Everything else,
                // including "net" at zero, gives SHORT. Example: net size -0.5 gives amount 0.5
                // and SHORT.
                balance.setPTPositionSide(e.getPositionSide().equalsIgnoreCase("long") || (e.getPositionSide().equalsIgnoreCase("net") && e.getPositions().doubleValue() > 0) ? PositionSide.LONG : PositionSide.SHORT);
                balanceMap.put(e.getInstId(), balance);
            });
        }

        return balanceMap;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        JsonArray pendingOrders = BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, "/api/v1/" + copyTradingPath + "trade/orders-pending?limit=100").getAsJsonArray();
        if (pendingOrders.size() > 0) {
            for (JsonElement element : pendingOrders) {
                BlofinOrder order = GsonHolder.gson().fromJson(element.toString(), BlofinOrder.class);
                String symbol = order.getInstId();
                if (currencyPair.equalsIgnoreCase("ALL") || symbol.equalsIgnoreCase(currencyPair)) {
                    // Entries are grouped by instrument ID. The list is fetched or created, then
                    // put back, so orders on the same instrument build one list.
                    List<OpenOrder> openOrderList = orderMap.getOrDefault(symbol, new ArrayList<>());
                    JsonObject symbolData = BlofinApi.getAssetMap().get(order.getInstId());
                    // An instrument missing from the asset map has no contractValue to scale by,
                    // so its order is logged and left out rather than reported in contracts.
                    if (symbolData == null) {
                        log.error("Symbol not found to calculate order size");
                        continue;
                    }
                    // Example: 3 contracts with contractValue 0.01 give size 0.03, and at price
                    // 200 the total is 6.
                    BigDecimal size = order.getSize().multiply(symbolData.get("contractValue").getAsBigDecimal());
                    openOrderList.add(new OpenOrder(order.getOrderId(), order.getSide().toLowerCase(Locale.ROOT), order.getPrice(), size, order.getPrice().multiply(size)));
                    orderMap.put(symbol, openOrderList);
                }
            }
        }
        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(@NotNull String currencyPair) throws Exception {
        // Delegates with a default limit of 1000.
        return this.returnTradeHistory(currencyPair, 1000);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        if (type.equalsIgnoreCase("spot")) {
            result.put(currencyPair, getTrades(currencyPair, GenericOrderType.BID));
        } else {
            List<BlofinPosition> positionList = this.getPositions();
            positionList.stream()
                    .filter(e -> e.getPositions().doubleValue() != 0)
                    .filter(e -> e.getInstId().equalsIgnoreCase(currencyPair) || e.getInstId().endsWith(currencyPair))
                    .findFirst()
                    .ifPresent(blofinPosition -> processTradeHistory(blofinPosition, getTradeRecords(currencyPair, null, 50), result));
        }
        return result;
    }

    /**
     * Collapses an open position into one TradeHistory. The price is the average price and the
     * amount is the absolute size. The time is that of the newest fill that opened on the
     * position's side, or the current Util.getDateTime() when no such fill exists.
     */
    private void processTradeHistory(BlofinPosition blofinPosition, List<BlofinTradeHistory> myTradesForaDate, Map<String, List<TradeHistory>> result) {
        List<TradeHistory> tradeHistoryList = new LinkedList<>();
        LocalDateTime time = Util.getDateTime();
        if (myTradesForaDate.size() > 0) {
            // Use the latest opening fill on the position's side as the position time
            final String side;
            if (blofinPosition.getPositionSide().equalsIgnoreCase("short") || (blofinPosition.getPositionSide().equalsIgnoreCase("net") && blofinPosition.getPositions().doubleValue() < 0)) {
                side = "sell";
            } else if (blofinPosition.getPositionSide().equalsIgnoreCase("long") || (blofinPosition.getPositionSide().equalsIgnoreCase("net") && blofinPosition.getPositions().doubleValue() > 0)) {
                side = "buy";
            } else {
                // A side that is neither short, long nor a signed net leaves this empty, so fills
                // with a non-empty side do not match and the current time is kept.
                side = "";
            }
            Stream<BlofinTradeHistory> historyStream = myTradesForaDate.stream()
                    .filter(e -> e.getSide().equalsIgnoreCase(side))
                    .filter(e -> !e.isClosingPosition());
            myTradesForaDate = historyStream.collect(Collectors.toList());
            myTradesForaDate.sort(Comparator.comparing(BlofinTradeHistory::getTs, Comparator.reverseOrder()));
            if (myTradesForaDate.size() > 0) {
                // Timestamps are milliseconds, and integer division drops the remainder. Example:
                // fills at 5000 and 9999 ms; the sort puts 9999 first, which gives 9 seconds UTC.
                time = LocalDateTime.ofEpochSecond(myTradesForaDate.get(0).getTs() / 1000L, 0, ZoneOffset.UTC);
            }
        }
        // The entry records side "buy" and zero total and fee for both long and short positions.
        // Leverage is parsed from the position's string with new BigDecimal.
        TradeHistory tradeHistory = new TradeHistory(time, blofinPosition.getAveragePrice(), blofinPosition.getPositions().abs(), BigDecimal.ZERO, BigDecimal.ZERO, blofinPosition.getInstId(), "buy");
        BigDecimal calculatedLeverage = new BigDecimal(blofinPosition.getLeverage());
        tradeHistory.setLeverage(calculatedLeverage);
        tradeHistory.setCrossMargin(blofinPosition.getMarginMode().equalsIgnoreCase("cross"));
        tradeHistory.setLiqPrice(BigDecimalUtil.createBigDecimal(blofinPosition.getLiquidationPrice()));
        tradeHistory.setMarkPrice(blofinPosition.getMarkPrice());
        tradeHistoryList.add(tradeHistory);
        result.put(blofinPosition.getInstId(), tradeHistoryList);
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        JsonObject params = new JsonObject();
        JsonArray result = null;
        params.addProperty("orderId", orderNumber);
        try {
            result = BlofinApi.postPrivateData(apiKey, apiSecret, passphrase, "/api/v1/" + copyTradingPath + "trade/cancel-order", params).getAsJsonArray();
            for (JsonElement element : result) {
                JsonObject jsonObject = element.getAsJsonObject();
                if (jsonObject.has("code") && jsonObject.get("code").getAsInt() == 0) {
                    return new CancelOrderResult(1);
                } else {
                    return new CancelOrderResult(0);
                }
            }
        } catch (Exception e) {
            // The exception message is matched without regard to case. An "EOrder:Unknown order"
            // message counts as a successful cancel, and every other failure is rethrown.
            if (StringUtils.containsIgnoreCase(e.getMessage(), "EOrder:Unknown order")) {
                return new CancelOrderResult(1);
            } else {
                throw e;
            }
        }
        return new CancelOrderResult(0);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        try {
            List<String> orderNumbers = decompress(orderNumber);
            List<BlofinOrder> records = getOrders(currencyPair, orderNumbers);
            List<TradeHistory> tradeHistoryList = new ArrayList<>();
            for (BlofinOrder order : records) {
                // Filled size is already in asset units because getOrders scales it. Example:
                // average price 50 and filled 0.2 give a total of 10.
                if (order.getFilledSize().doubleValue() > 0) {
                    BigDecimal qty = order.getFilledSize();
                    TradeHistory filled = new TradeHistory(
                            LocalDateTime.ofEpochSecond(order.getUpdateTime() / 1000L, 0, ZoneOffset.UTC),
                            order.getAveragePrice(),
                            order.getFilledSize(),
                            order.getAveragePrice().multiply(qty),
                            BigDecimal.ZERO,
                            orderNumber,
                            order.getSide().toLowerCase(Locale.ROOT)
                    );
                    filled.setTradeId(order.getOrderId());
                    tradeHistoryList.add(filled);
                }
            }
            return new OrderResult(orderNumber, tradeHistoryList, BigDecimal.ZERO, "", true);
        } catch (Exception e) {
            // An "EOrder:Invalid order" message, matched without regard to case, gives an empty
            // completed result instead of an error.
            if (StringUtils.containsIgnoreCase(e.getMessage(), "EOrder:Invalid order")) {
                return new OrderResult(orderNumber, Collections.emptyList(), BigDecimal.ZERO, "", true);
            } else {
                throw e;
            }
        }
    }

    @Override
    public List<TradeHistory> getTrades(String currencyPair, GenericOrderType orderType) throws Exception {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        List<BlofinTradeHistory> tradeHistoryList = getTradeRecords(currencyPair, "Trade", 50);
        for (BlofinTradeHistory tradeHistory : tradeHistoryList) {
            processHistory(tradeHistory, result, false);
        }
        return result.getOrDefault(currencyPair, Collections.emptyList());
    }

    /**
     * Reads one page of up to 100 historic orders for the pair. A null orderNumbers keeps all of
     * them; otherwise only the listed IDs are kept. Size and filled size are scaled from contracts
     * to asset units for each kept order.
     */
    public List<BlofinOrder> getOrders(String currencyPair, List<String> orderNumbers) throws Exception {
        List<BlofinOrder> ordersList = new ArrayList<>();
        Map<String, JsonObject> symbolsMap = BlofinApi.getAssetMap();

        String path = "/api/v1/" + copyTradingPath + "trade/orders-history?limit=100&instId=" + currencyPair;
        JsonArray orderHistories = BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, path).getAsJsonArray();
        for (JsonElement element : orderHistories) {
            try {
                BlofinOrder orderHistory = GsonHolder.gson().fromJson(element.toString(), BlofinOrder.class);
                JsonObject symbolData = symbolsMap.get(orderHistory.getInstId());
                if (orderNumbers == null || orderNumbers.contains(orderHistory.getOrderId())) {
                    // An instrument missing from the asset map makes symbolData null, and the
                    // resulting exception is logged with the raw element and rethrown like a parse
                    // error.
                    orderHistory.setSize(orderHistory.getSize().multiply(symbolData.get("contractValue").getAsBigDecimal()));
                    orderHistory.setFilledSize(orderHistory.getFilledSize().multiply(symbolData.get("contractValue").getAsBigDecimal()));
                    ordersList.add(orderHistory);
                }
            } catch (Exception e) {
                log.info("Error processing order data: {}", element.toString());
                throw e;
            }
        }
        return ordersList;
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return tradeOrReturnServiceUnavailable("sell", currencyPair, sellPrice, amount, reduceOnly, orderTypeOrTime);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return tradeOrReturnServiceUnavailable("buy", currencyPair, buyPrice, amount, reduceOnly, orderTypeOrTime);
    }

    /**
     * Only a PTHandledException whose message has the "102093:" prefix becomes a non-throwing
     * OrderResult. Other PTHandledExceptions and every other exception type reach the caller
     * unchanged.
     */
    private OrderResult tradeOrReturnServiceUnavailable(String side, String currencyPair, BigDecimal price,
                                                        BigDecimal amount, boolean reduceOnly,
                                                        PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        try {
            return trade(side, currencyPair, price, amount, reduceOnly, orderTypeOrTime);
        } catch (PTHandledException exception) {
            if (!isServiceUnavailable(exception)) {
                throw exception;
            }
            return serviceUnavailableResult(side, exception.getMessage());
        }
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) throws Exception {
        if (type.equalsIgnoreCase("SPOT")) {
            return true;
        }
        return reccurUpdateLeverage(currencyPair, leverageMarginType, leverage, 1);
    }

    /**
     * Margin mode is settled first because the leverage lookup and update are both made per margin
     * mode. Leverage is compared as whole numbers, so requesting 10.7 compares and sends 10. Any
     * exception is logged and turned into false.
     */
    private boolean reccurUpdateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage, int pass) {
        try {
            String marginMode = leverageMarginType.equals(LeverageMarginType.ISOLATED) ? "isolated" : "cross";
            if (!copyTrading) {
                // Outside copy trading, the current mode is read and changed only when it differs.
                // A failed change stops before any leverage request.
                String currentMarginMode = getMarginMode(currencyPair);
                if (!marginMode.equalsIgnoreCase(currentMarginMode)) {
                    if (!setMarginMode(currencyPair, marginMode)) {
                        log.error("We were not able to set the margin mode");
                        return false;
                    }
                }
            } else {
                log.info("Trying to set margin mode for {}", currencyPair);
                // In copy trading the mode is only recorded in marginModeMap, and the boolean
                // result is not checked.
                setMarginMode(currencyPair, marginMode);
            }
            // Takes the first entry of the leverage info array. If it already shows the requested
            // integer leverage, no update is posted.
            JsonObject leverageData = getLeverageInfo(currencyPair, marginMode).getAsJsonArray().get(0).getAsJsonObject();
            int currentLeverage = leverageData.get("leverage").getAsInt();
            if (currentLeverage == leverage.intValue()) {
                return true;
            }
            JsonObject params = new JsonObject();
            params.addProperty("instId", currencyPair);
            params.addProperty("leverage", leverage.intValue());
            params.addProperty("marginMode", marginMode);
            // In hedge mode, isolated leverage is set for one side. PublicAPIClient.shorting picks
            // "short" or "long".
            if (marginMode.equalsIgnoreCase("isolated") && PublicAPIClient.hedging) {
                String positionSide = PublicAPIClient.shorting ? "short" : "long";
                params.addProperty("positionSide", positionSide);
            }
            String path = "/api/v1/" + copyTradingPath + "account/set-leverage";
            JsonObject resultObject = BlofinApi.postPrivateData(apiKey, apiSecret, passphrase, path, params).getAsJsonObject();
            // Success means the exchange echoes back the requested integer leverage.
            return resultObject.get("leverage").getAsInt() == leverage.intValue();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    /**
     * Reads only the cache from the last getPositions() call. Example: a cached leverage "12.5"
     * gives 12, and an instrument with no cached position gives -1 from the "-1.0" default.
     */
    public int getLeverage(String currencyPair) {
        return new BigDecimal(positionListCache.stream()
                .filter(e -> e.getInstId().equalsIgnoreCase(currencyPair))
                .findFirst()
                .map(BlofinPosition::getLeverage).orElse("-1.0")).intValue();
    }

    /**
     * Fetches every position, keeps the side selected by PublicAPIClient.shorting, scales sizes by
     * contractValue and replaces the cache.
     */
    private List<BlofinPosition> getPositions() throws Exception {
        List<BlofinPosition> positionList = new ArrayList<>();
        JsonArray positions = getPositionRequest(null);
        for (JsonElement element : positions) {
            BlofinPosition position = GsonHolder.gsonWithNulls().fromJson(element.toString(), BlofinPosition.class);
            // When shorting, long and positive net positions are dropped. Otherwise short and
            // negative net positions are dropped. A net position of zero is kept either way.
            if (!((PublicAPIClient.shorting && (position.getPositionSide().equalsIgnoreCase("long") || (position.getPositionSide().equalsIgnoreCase("net") && position.getPositions().doubleValue() > 0)))
                    || (!PublicAPIClient.shorting && (position.getPositionSide().equalsIgnoreCase("short") || (position.getPositionSide().equalsIgnoreCase("net") && position.getPositions().doubleValue() < 0))))) {
                JsonObject symbolData = BlofinApi.getAssetMap().get(position.getInstId());
                if (symbolData == null) {
                    log.error("Symbol {} not found for position", position.getInstId());
                    continue;
                }
                // Scaling passes through double before BigDecimal.valueOf. Example: 25 contracts
                // with contractValue 0.001 give 0.025. Available size is scaled the same way.
                double size = position.getPositions().multiply(symbolData.get("contractValue").getAsBigDecimal()).doubleValue();
                position.setPositions(BigDecimal.valueOf(size));
                double availableSize = position.getAvailablePositions().multiply(symbolData.get("contractValue").getAsBigDecimal()).doubleValue();
                position.setAvailablePositions(BigDecimal.valueOf(availableSize));
                positionList.add(position);
            }
        }
        positionListCache = positionList;
        return positionListCache;
    }

    /**
     * Returns only the first position in the response, unscaled, or null when the response is
     * empty.
     */
    private BlofinPosition getSinglePosition(String currencyPair) throws Exception {
        JsonArray positions = getPositionRequest(currencyPair);
        for (JsonElement element : positions) {
            return GsonHolder.gsonWithNulls().fromJson(element.toString(), BlofinPosition.class);
        }
        return null;
    }

    private JsonArray getPositionRequest(String currencyPair) throws Exception {
        String path = "/api/v1/account/positions";
        // Copy trading uses a different endpoint, not just copyTradingPath. An optional instId
        // narrows the query.
        if (copyTrading) {
            path = "/api/v1/copytrading/account/positions-by-contract";
        }
        if (StringUtils.isNotBlank(currencyPair)) {
            path += "?instId=" + currencyPair;
        }
        return BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, path).getAsJsonArray();
    }

    private JsonArray getLeverageInfo(String currencyPair, String marginMode) throws Exception {
        // Both endpoints take instId and marginMode. reccurUpdateLeverage reads element 0 of
        // whichever array comes back.
        String path = "/api/v1/account/batch-leverage-info?instId=" + currencyPair + "&marginMode=" + marginMode;
        if (copyTrading) {
            path = "/api/v1/copytrading/account/leverage-info?instId=" + currencyPair + "&marginMode=" + marginMode;
        }
        return BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, path).getAsJsonArray();
    }

    /**
     * In copy trading the answer comes from marginModeMap, defaulting to "cross". Otherwise the
     * request carries no instrument, so it returns the account-wide mode whatever currencyPair is.
     */
    private String getMarginMode(String currencyPair) throws Exception {
        if (copyTrading) {
            return marginModeMap.getOrDefault(currencyPair, "cross");
        }
        String path = "/api/v1/" + copyTradingPath + "account/margin-mode";

        return BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, path).getAsJsonObject().get("marginMode").getAsString();
    }

    /**
     * In copy trading the mode is only stored locally and true is returned. Otherwise the
     * account-wide mode is posted, and success means the response echoes the requested mode,
     * ignoring case.
     */
    private boolean setMarginMode(String currencyPair, String marginMode) throws Exception {
        if (copyTrading) {
            marginModeMap.put(currencyPair, marginMode);
            return true;
        }
        JsonObject params = new JsonObject();
        params.addProperty("marginMode", marginMode);
        JsonObject resultObject = BlofinApi.postPrivateData(apiKey, apiSecret, passphrase, "/api/v1/" + copyTradingPath + "account/set-margin-mode", params).getAsJsonObject();
        return resultObject.get("marginMode").getAsString().equalsIgnoreCase(marginMode);
    }

    /**
     * Rethrows checked exceptions as RuntimeException carrying only the message, so the method can
     * be called from lambdas such as the ifPresent in returnTradeHistory.
     */
    private List<BlofinTradeHistory> getTradeRecords(String currencyPair, String execType, int limit) {
        try {
            return getTradeRecords(currencyPair, null, execType, limit);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Reads one page of up to 100 fills for the instrument, optionally narrowed to one order ID.
     * Spot fills are returned as received. For other accounts, fill sizes are scaled to asset
     * units and fills from reduce-only orders are flagged as closing.
     */
    private List<BlofinTradeHistory> getTradeRecords(String currencyPair, String orderId, String execType, int limit) throws Exception {
        List<BlofinTradeHistory> tradeRecords = new CopyOnWriteArrayList<>();
        Map<String, JsonObject> symbolsMap = BlofinApi.getAssetMap();
        String path = "/api/v1/trade/fills-history?limit=100&instId=" + currencyPair;
        if (StringUtils.isNotBlank(orderId)) {
            path += "&orderId=" + orderId;
        }
        JsonArray tradeHistories = BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, path).getAsJsonArray();
        for (JsonElement element : tradeHistories) {
            BlofinTradeHistory tradeHistory = GsonHolder.gson().fromJson(element.toString(), BlofinTradeHistory.class);
            tradeRecords.add(tradeHistory);
        }
        if (!type.equalsIgnoreCase("spot")) {
            // Closing fills are found by matching against reduce-only orders in the latest
            // order-history page only. reduceOnly is a string, so only "true" in any case counts.
            List<BlofinOrder> orders = getOrders(currencyPair, null);
            List<String> closedOrderIds = orders.stream()
                    .filter(e -> Boolean.parseBoolean(e.getReduceOnly()))
                    .map(BlofinOrder::getOrderId)
                    .collect(Collectors.toList());
            tradeRecords.forEach(e -> {
                JsonObject symbolData = symbolsMap.get(e.getInstId());
                e.setFillSize(e.getFillSize().multiply(symbolData.get("contractValue").getAsBigDecimal()));
                if (closedOrderIds.contains(e.getOrderId())) {
                    e.setClosingPosition(true);
                }
            });
        }
        return tradeRecords;
    }

    /**
     * Maps the order type: GTC to "limit", IOC to "ioc", MARKET to "market" and STOP_MARKET to an
     * exception. Any other value keeps "limit". The instrument must be in the asset map, because
     * its contractValue turns the asset amount into contracts.
     */
    private OrderResult trade(String tradeType, String currencyPair, BigDecimal rate, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        String orderType = "limit";
        switch (orderTypeOrTime) {
            case GTC:
                orderType = "limit";
                break;
            case IOC:
                orderType = "ioc"; // Limit IOC
                break;
            case MARKET:
                orderType = "market";
                break;
            case STOP_MARKET:
                throw new Exception("Exchange order not yet supported");
            default:
                break;
        }
        Map<String, JsonObject> symbolsMap = BlofinApi.getAssetMap();
        JsonObject symbolData = symbolsMap.get(currencyPair);
        if (symbolData == null) {
            throw new Exception(currencyPair + ":Symbol not found to calculate balance");
        }
        // Margin mode follows getMarginMode, so outside copy trading the account-wide mode is sent
        // for every instrument.
        String marginMode = getMarginMode(currencyPair);
        // Without hedging, the one-way "net" side is used. With hedging, PublicAPIClient.shorting
        // picks "short" or "long".
        String positionSide = !PublicAPIClient.hedging ? "net" : PublicAPIClient.shorting ? "short" : "long";
        JsonObject params = new JsonObject();
        params.addProperty("instId", currencyPair);
        params.addProperty("marginMode", marginMode);
        params.addProperty("positionSide", positionSide);
        params.addProperty("side", tradeType);
        params.addProperty("orderType", orderType);
        params.addProperty("reduceOnly", String.valueOf(reduceOnly));
        BigDecimal contractValue = symbolData.get("contractValue").getAsBigDecimal();
        // Example: amount 0.05 with contractValue 0.001 gives 50 contracts. The result is sent
        // unrounded, and minSize and lotSize are read only for the rejection log, so the amount
        // must already meet the instrument's lot rules.
        BigDecimal contractSize = amount.divide(contractValue, Util.getMc());
        BigDecimal minContracts = symbolData.get("minSize").getAsBigDecimal();
        BigDecimal contractStep = symbolData.get("lotSize").getAsBigDecimal();
        params.addProperty("size", contractSize.toPlainString());
        // Market orders carry no price. Limit and IOC orders send the rate as a plain string
        // without exponent.
        if (!orderType.equalsIgnoreCase("market")) {
            params.addProperty("price", rate.toPlainString());
        }

        String path = "/api/v1/trade/order";
        if (copyTrading) {
            path = "/api/v1/copytrading/trade/place-order";
            // Before placing, existing order IDs are captured in a snapshot, so any orders that
            // appear afterwards can be told apart if the response lacks an ID.
            List<BlofinOrder> orders = getOrders(currencyPair, null);
            Set<String> oldOrderIds = orders.stream().map(BlofinOrder::getOrderId).collect(Collectors.toSet());
            String newOrder = null;
            String lastOrder = null;
            if (orders.size() > 0) {
                lastOrder = orders.get(0).getOrderId();
            }
            JsonObject resultObject = BlofinApi.postPrivateData(apiKey, apiSecret, passphrase, path, params).getAsJsonObject();
            String orderNumber = resultObject.get("orderId").getAsString();
            // With a blank ID, it waits two seconds, reloads history and joins the IDs not in the
            // snapshot with compress(). Example: new IDs "100011" and "100012" become
            // "1000|11,12", which getOrder later expands again.
            if (StringUtils.isBlank(orderNumber)) {
                log.info("No order was returned in the response");
                Thread.sleep(2000);
                List<BlofinOrder> ordersAfter = getOrders(currencyPair, null);
                List<String> newOrderNumbers = ordersAfter.stream().map(BlofinOrder::getOrderId).filter(id -> !oldOrderIds.contains(id)).collect(Collectors.toList());
                String compressOrderNumber = compress(newOrderNumbers);
                if (ordersAfter.size() > 0) {
                    newOrder = compressOrderNumber;
                }
                // The joined IDs are used only when they differ, ignoring case, from the first
                // order ID in the earlier snapshot.
                if (!StringUtils.equalsIgnoreCase(lastOrder, newOrder)) {
                    orderNumber = newOrder;
                }
            }
            return new OrderResult(orderNumber, Collections.emptyList(), BigDecimal.valueOf(0), "", false);

        } else {
            JsonArray resultArray;
            try {
                resultArray = BlofinApi.postPrivateData(apiKey, apiSecret, passphrase, path, params).getAsJsonArray();
            } catch (Exception exception) {
                // On rejection, every input and derived contract figure is logged before the
                // exception is rethrown, so size and lot problems can be seen in the log.
                log.warn(
                        "BloFin order rejected: instId={}, side={}, orderType={}, price={}, assetAmount={}, contractValue={}, size={}, minSize={}, lotSize={}, error={}",
                        currencyPair,
                        tradeType,
                        orderType,
                        rate,
                        amount,
                        contractValue,
                        contractSize,
                        minContracts,
                        contractStep,
                        exception.getMessage());
                throw exception;
            }
            // Only the first element of the response array is used. An empty array falls through
            // to the "0"/"error" result below.
            for (JsonElement element : resultArray) {
                JsonObject data = element.getAsJsonObject();
                return new OrderResult(data.get("orderId").getAsString(), Collections.emptyList(), BigDecimal.valueOf(0), "", false);
            }
        }
        return new OrderResult("0", Collections.emptyList(), BigDecimal.valueOf(0), "error", false);
    }

    /**
     * Matches only a non-null message that starts with exactly "102093:".
     */
    static boolean isServiceUnavailable(PTHandledException exception) {
        return exception.getMessage() != null
                && exception.getMessage().startsWith("102093:");
    }

    /**
     * The returned result has order ID "0" and no trades. Its message keeps the same prefix, adds
     * the side, and then adds the exchange's original text.
     */
    static OrderResult serviceUnavailableResult(String side, String exchangeError) {
        return new OrderResult(
                "0",
                Collections.emptyList(),
                BigDecimal.ZERO,
                "102093: Unable to complete " + side + " on BloFin. " + exchangeError,
                false);
    }

    @Override
    public boolean getUserQualifies() {
        return true;
    }

    @Override
    public Map<String, List<TradeHistory>> refreshLeveragePosition() {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        if (!type.equalsIgnoreCase("spot")) {
            positionListCache.forEach(position -> {
                TradeHistory tradeHistory = createTradeHistoryObject(position, Util.getDateTime());
                result.put(position.getInstId(), Collections.singletonList(tradeHistory));
            });
        } else {
            // If spot we ignore.
            return result;
        }
        return result;
    }

    private TradeHistory createTradeHistoryObject(BlofinPosition blofinPosition, LocalDateTime time) {
        TradeHistory tradeHistory = new TradeHistory(time, blofinPosition.getAveragePrice(), blofinPosition.getPositions(), BigDecimal.ZERO, BigDecimal.ZERO, blofinPosition.getInstId(), "buy");
        BigDecimal calculatedLeverage = BigDecimalUtil.createBigDecimal(blofinPosition.getLeverage());
        tradeHistory.setLeverage(calculatedLeverage);
        tradeHistory.setCrossMargin(blofinPosition.getMarginMode().equalsIgnoreCase("cross"));
        tradeHistory.setLiqPrice(BigDecimalUtil.createBigDecimal(blofinPosition.getLiquidationPrice()));
        tradeHistory.setMarkPrice(blofinPosition.getMarkPrice());
        return tradeHistory;
    }

    @Override
    public List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
        if (incomeType == IncomeType.FUNDING_FEE && type.equalsIgnoreCase("futures")) {
            try {
                return getFundingIncome(startTime, endTime, Util.getDateTimeMilli(),
                        path -> BlofinApi.getPrivateData(apiKey, apiSecret, passphrase, path).getAsJsonArray());
            } catch (Exception exception) {
                log.error("Error retrieving Blofin funding fees", exception);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Queries a window no more than seven days back, pages through bills with the "after" cursor,
     * removes duplicates by bill ID, and returns the results newest first with times in seconds.
     */
    static List<IncomeInfo> getFundingIncome(long startTime, long endTime, long now, FundingPageRequest request)
            throws Exception {
        long dayMillis = 24L * 60L * 60L * 1000L;
        // A missing or future endTime is capped at now. Example: with now at 1,000,000,000 ms and
        // both bounds at 0, end is 1,000,000,000 and begin is max(913,600,000, 395,200,000), which
        // is 913,600,000.
        long end = endTime > 0L ? Math.min(endTime, now) : now;
        long begin = Math.max(startTime > 0L ? startTime : end - dayMillis, now - 7L * dayMillis);
        // An inverted or empty window returns without any request.
        if (begin >= end) {
            return Collections.emptyList();
        }
        String path = "/api/v1/account/funding-fees?begin=" + begin + "&end=" + end + "&limit=1000";
        String after = "";
        Map<String, IncomeInfo> incomeById = new HashMap<>();
        while (true) {
            JsonArray page = request.get(path + (after.isEmpty() ? "" : "&after=" + after));
            for (JsonElement element : page) {
                JsonObject bill = element.getAsJsonObject();
                long fundingTime = bill.get("fundingTime").getAsLong();
                // Bills outside [begin, end] are skipped, so an endpoint that returns extra rows
                // cannot widen the window.
                if (fundingTime < begin || fundingTime > end) {
                    continue;
                }
                IncomeInfo income = new IncomeInfo();
                income.setSymbol(bill.get("instId").getAsString());
                income.setIncomeType(IncomeType.FUNDING_FEE);
                income.setIncome(bill.get("fundingFee").getAsBigDecimal());
                income.setAsset(bill.get("currency").getAsString());
                income.setTranId(bill.get("billId").getAsString());
                income.setTime(fundingTime / 1000L);
                // Keyed by billId, so a bill seen on two pages is kept once.
                incomeById.put(income.getTranId(), income);
            }
            // A page shorter than 1000 rows is the last page. Example: pages of 1000 and 300 rows
            // give two requests.
            if (page.size() < 1000) {
                List<IncomeInfo> result = new ArrayList<>(incomeById.values());
                result.sort(Comparator.comparing(IncomeInfo::getTime, Comparator.reverseOrder()));
                return result;
            }
            // The next cursor is the last bill's ID. If it repeats the previous cursor, the loop
            // would never end, so it fails instead.
            String next = page.get(page.size() - 1).getAsJsonObject().get("billId").getAsString();
            if (next.equals(after)) {
                throw new IllegalStateException("Blofin funding pagination did not advance");
            }
            after = next;
        }
    }

    @Override
    public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {
        // Liquidations are not retrieved for this exchange
        Map<String, List<TradeHistory>> result = new HashMap<>();
        return result;
    }

    /**
     * Turns one fill into a TradeHistory under its instrument ID: milliseconds become seconds,
     * side is upper-cased, and the total is price times size. Example: price 20 and size 0.5 give
     * 10.
     */
    private void processHistory(BlofinTradeHistory blofinTradeHistory, Map<String, List<TradeHistory>> result, boolean isLiquidation) {
        String id = blofinTradeHistory.getOrderId();
        long convertTsSeconds = blofinTradeHistory.getTs() / 1000L;
        String symbol = blofinTradeHistory.getInstId();
        BigDecimal price = blofinTradeHistory.getFillPrice();
        BigDecimal size = blofinTradeHistory.getFillSize();
        BigDecimal totalCost = price.multiply(size);
        // A fill with zero price or zero size is dropped.
        if (totalCost.doubleValue() == 0) {
            return;
        }
        String side = blofinTradeHistory.getSide().toUpperCase(Locale.ROOT);

        List<TradeHistory> tradeHistoryList = result.getOrDefault(symbol, new ArrayList<>());
        TradeHistory tradeHistory = new TradeHistory(LocalDateTime.ofEpochSecond(convertTsSeconds, 0, ZoneOffset.UTC), BigDecimal.ZERO, size, totalCost, BigDecimal.ZERO, id, side);
        tradeHistory.setLeverage(BigDecimal.ZERO);
        tradeHistory.setCrossMargin(false);
        // The fill price goes into liqPrice for liquidations and into rate otherwise. The
        // constructor's price argument stays zero.
        if (isLiquidation) {
            tradeHistory.setLiqPrice(price);
        } else {
            tradeHistory.setRate(price);
        }
        tradeHistory.setMarkPrice(BigDecimal.ZERO);
        tradeHistoryList.add(tradeHistory);
        result.put(symbol, tradeHistoryList);
    }

    @Override
    public Map<String, BracketHolder> getLeverageBracket() {
        Map<String, BracketHolder> bracketHolderMap = new HashMap<>();

        return bracketHolderMap;
    }

    /**
     * Groups consecutive IDs that share their first four characters into "prefix|suffix,suffix"
     * segments separated by ";". Only runs that are next to each other merge. Example:
     * ["1000a","1000b","2000c","1000d"] gives "1000|a,b;2000|c;1000|d". IDs shorter than four
     * characters are left out.
     */
    public String compress(List<String> orders) {
        if (orders.isEmpty()) return "";

        StringBuilder result = new StringBuilder();
        String currentPrefix = null;
        List<String> currentSuffixes = new ArrayList<>();

        for (String order : orders) {
            if (order.length() < 4) continue; // Skip invalid orders shorter than 4 chars

            String prefix = order.substring(0, 4);
            String suffix = order.substring(4);

            if (!prefix.equals(currentPrefix)) {
                if (currentPrefix != null) {
                    result.append(currentPrefix).append("|").append(String.join(",", currentSuffixes)).append(";");
                }
                currentPrefix = prefix;
                currentSuffixes = new ArrayList<>();
            }
            currentSuffixes.add(suffix);
        }

        if (currentPrefix != null) {
            result.append(currentPrefix).append("|").append(String.join(",", currentSuffixes));
        }

        return result.toString();
    }

    /**
     * Reverses compress(). A segment without exactly one "|" part pair is added as it stands, so a
     * plain exchange ID passes through unchanged. Example: "1234|56,78" gives ["123456","123478"],
     * and an empty string gives an empty list.
     */
    public List<String> decompress(String compressed) {
        List<String> orders = new ArrayList<>();
        if (compressed.isEmpty()) return orders;

        String[] segments = compressed.split(";");
        for (String segment : segments) {
            String[] parts = segment.split("\\|");
            if (parts.length != 2) {
                // If there's no | separator, treat the whole segment as a single order
                orders.add(segment);
            } else {
                String prefix = parts[0];
                String[] suffixes = parts[1].split(",");
                for (String suffix : suffixes) {
                    orders.add(prefix + suffix);
                }
            }
        }

        return orders;
    }

    /**
     * Fetches one page of funding bills for a full request path, which lets getFundingIncome page
     * through results without calling BlofinApi directly.
     */
    @FunctionalInterface
    interface FundingPageRequest {
        JsonArray get(String path) throws Exception;
    }

}
