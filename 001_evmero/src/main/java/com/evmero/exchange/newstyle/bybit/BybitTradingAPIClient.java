/*
 * Wraps the exchange's v5 REST API behind the generic TradingDataAPIClient contract: balances,
 * positions, open orders, fills, leverage, funding income and liquidations are fetched and mapped
 * into the shared DTOs. Every REST call goes through getAndLogResult (signed GET) or
 * postAndLogResultJson (signed JSON POST); both first fix the clock offset and then return only
 * the response's "result" member. Account info read once into unifiedAccountType and
 * accountMarginMode decides the wallet account type and the cross-margin flags used later. A
 * private websocket, re-authenticated after each balance read and before each order, fills
 * tradeHistoryCache and orderHistoryCache, which getOrder reads before falling back to REST.
 * PublicAPIClient.shorting decides which sides, position indexes and trigger directions count
 * throughout.
 */
package com.evmero.exchange.newstyle.bybit;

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
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.bybit.dto.BybitBalance;
import com.evmero.exchange.newstyle.bybit.dto.BybitClosedHistory;
import com.evmero.exchange.newstyle.bybit.dto.BybitOrder;
import com.evmero.exchange.newstyle.bybit.dto.BybitPosition;
import com.evmero.exchange.newstyle.bybit.dto.BybitTradeHistory;
import com.evmero.exchange.newstyle.bybit.dto.BybitWalletBalanceInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

@Log4j2
public class BybitTradingAPIClient implements TradingDataAPIClient {

    /**
     * Base for every REST path below; each method appends its endpoint to it.
     */
    private String TRADING_URL = "https://api.bybit.com/v5";
    private final String apiKey;
    /**
     * Used as the HMAC key both for REST request headers and for the websocket auth payload.
     */
    private final String apiSecret;
    /**
     * Static headers sent with every POST; postAndLogResultJson adds the signed headers to a copy,
     * so this list keeps only the two entries set in the constructor, and GET requests do not use
     * it.
     */
    private List<NameValuePair> secretHeader = new ArrayList<>();
    /**
     * Replaced as a whole by each getPositions call rather than edited; getLeverage and
     * refreshLeveragePosition read it without making a request, so they see whatever the last
     * getPositions call stored.
     */
    private List<BybitPosition> positionListCache = new CopyOnWriteArrayList<>();
    /**
     * Fills appended by addWSTradeHistory and capped at 500; the copy-on-write list lets getOrder
     * stream over it while new fills are added.
     */
    @Getter
    private List<BybitTradeHistory> tradeHistoryCache = new CopyOnWriteArrayList<>();
    /**
     * Orders keyed by order id in insertion order, so the first entry is the oldest; every access
     * in this class locks on the map itself because LinkedHashMap is not thread-safe.
     */
    @Getter
    private LinkedHashMap<String, BybitOrder> orderHistoryCache = new LinkedHashMap<>();
    /**
     * Category string sent as "category" on most requests; compared case-insensitively with spot,
     * linear and inverse, it picks the branch taken in nearly every method.
     */
    @Getter
    private final String type;
    private final BybitPrivateWS privateWS;
    /**
     * A value of -1 means account info has not been loaded yet; getAccountInfo queries the server
     * only while it is -1, so a failed load in the constructor is retried on the next
     * getWalletInfo.
     */
    private int unifiedAccountType = -1;
    /**
     * Read alongside the status; processTradeHistory consults it only when the status is above 4.
     */
    private String accountMarginMode = "";
    private boolean balancePrinted;

    /**
     * Sets the POST headers first, then creates the websocket handler with this client, then loads
     * account info; a failed load is only logged, so construction still succeeds with the status
     * left at -1.
     */
    public BybitTradingAPIClient(String type, String apiKey, String apiSecret) {
        this.type = type;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        secretHeader.add(new BasicNameValuePair("content-type", "application/json"));
        secretHeader.add(new BasicNameValuePair("Referer", "YOUR_REFERER_ID"));
        privateWS = new BybitPrivateWS(this);
        try {
            getAccountInfo();
        } catch (Exception e) {
            log.error("Error checking account type!", e);
        }
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return "Bybit";
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    /**
     * Posts a REGULAR_MARGIN switch only when the account status is above 4 and reports whether
     * the result came back as a JSON array; for any other status it returns false without a
     * request.
     */
    private boolean setMarginMode() throws Exception {
        if (unifiedAccountType > 4) {
            String url = TRADING_URL + "/account/set-margin-mode";
            JsonObject params = new JsonObject();
            params.addProperty("setMarginMode", "REGULAR_MARGIN");

            JsonElement accountInfo = postAndLogResultJson(url, params, secretHeader);
            return accountInfo.isJsonArray();
        }
        return false;
    }

    /**
     * Loads account info only once, because the early return skips the request as soon as the
     * status has been set. A result without unifiedMarginStatus or marginMode throws a
     * NullPointerException, which leaves the status at -1.
     */
    private void getAccountInfo() throws Exception {
        if (unifiedAccountType != -1) {
            return;
        }
        String accType = type.equalsIgnoreCase("spot") ? "SPOT" : "CONTRACT";

        String url = TRADING_URL + "/account/info";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("accountType", accType));

        JsonElement accountInfo = getAndLogResult(url, params);
        unifiedAccountType = accountInfo.getAsJsonObject().get("unifiedMarginStatus").getAsInt();
        accountMarginMode = accountInfo.getAsJsonObject().get("marginMode").getAsString();
    }

    /**
     * Tries to load account info first, only logging a failure, then picks the wallet type. Spot
     * starts as SPOT and the others as CONTRACT; the type becomes UNIFIED when the status is above
     * 1 and the category is not inverse, or when the status is above 4 in any case. For example,
     * status 3 gives UNIFIED for linear but CONTRACT for inverse, while status 5 gives UNIFIED for
     * both. Only the first wallet entry is parsed, and an empty list throws.
     */
    private BybitWalletBalanceInfo getWalletInfo() throws Exception {
        try {
            getAccountInfo();
        } catch (Exception e) {
            log.error("Error checking account type!", e);
        }
        String accType = type.equalsIgnoreCase("spot") ? "SPOT" : "CONTRACT";
        if ((unifiedAccountType > 1 &&  !type.equalsIgnoreCase("inverse")) || unifiedAccountType > 4) {
            accType = "UNIFIED";
        }

        String url = TRADING_URL + "/account/wallet-balance";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("accountType", accType));

        JsonElement walletElement = getAndLogResult(url, params);
        return GsonHolder.gson().fromJson(walletElement.getAsJsonObject().get("list").getAsJsonArray().get(0).toString(), BybitWalletBalanceInfo.class);
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();
        BybitWalletBalanceInfo walletInfo = getWalletInfo();

        if (!balancePrinted) {
            balancePrinted = true;
        }
        // Spot gets one balance per coin; derivatives get coin balances followed by one entry per
        // open position.
        if (type.equalsIgnoreCase("spot")) {
            // free balance, falling back to the withdrawable amount and then the wallet balance
            for (BybitBalance coin : walletInfo.getCoins()) {
                try {
                    // The BigDecimal constructor throws on a non-numeric string, so a bad value is
                    // logged with the whole coin record and rethrown, and the caller gets no map.
                    BigDecimal balance = new BigDecimal(getValidAmount(coin.getFree(), coin.getAvailableToWithdraw(), coin.getWalletBalance()));
                    balanceMap.put(coin.getCoin(), new CompleteBalance(
                            coin.getCoin(),
                            balance,
                            new BigDecimal(coin.getLocked()),
                            null,
                            null
                    ));
                } catch (Exception e) {
                    log.error("Error reading balance info: {}", GsonHolder.gson().toJson(coin));
                    throw e;
                }
            }
        } else {
            // Linear keeps only the USDT entry. Its available amount is the account-level total
            // wallet balance minus USDT's initial margin held by positions, for example 1000 minus
            // 250 gives 750, and its equity goes in the fourth slot.
            if (type.equalsIgnoreCase("linear")) {
                walletInfo.getCoins().forEach(e -> {
                    if (!e.getCoin().equalsIgnoreCase("USDT")) {
                        return;
                    }
                    balanceMap.put("USDT", new CompleteBalance(
                            "USDT",
                            new BigDecimal(walletInfo.getTotalWalletBalance()).subtract(new BigDecimal(e.getTotalPositionIM())),
                            BigDecimal.ZERO,
                            new BigDecimal(e.getEquity()),
                            null
                    ));

                });
            } else {
                walletInfo.getCoins().forEach(e -> {
                    double walletBalance = NumberUtils.toDouble(e.getWalletBalance());
                    double portfolio = NumberUtils.toDouble(e.getEquity());
                    balanceMap.put(e.getCoin(), new CompleteBalance(
                            e.getCoin(),
                            BigDecimal.valueOf(walletBalance),
                            BigDecimal.ZERO,
                            BigDecimal.valueOf(portfolio),
                            null
                    ));
                });
            }

            // positions
            List<BybitPosition> positionList = getPositions();
            // Each position is stored under its symbol with an absolute size and a side flag:
            // "buy" in any case gives LONG and anything else gives SHORT. Because coin and symbol
            // keys share one map, a later put overwrites an earlier entry with the same key.
            positionList.forEach(e -> {
                double size = NumberUtils.toDouble(e.getSize());
                CompleteBalance balance = new CompleteBalance(
                        e.getSymbol(),
                        BigDecimal.valueOf(size).abs(),
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        null
                );
                balance.setPTPositionSide(
                        e.getSide().equalsIgnoreCase("buy") ? PositionSide.LONG : PositionSide.SHORT
                );

                balanceMap.put(e.getSymbol(), balance);
            });

        }
        // Re-authenticates the private websocket after every balance read; if that throws, the
        // balances already built are lost and the exception reaches the caller.
        refreshPrivateConnection();
        return balanceMap;
    }

    /**
     * Returns the first argument that is not blank, trying them in order, and returns "0" when all
     * are blank or none are given.
     */
    private String getValidAmount(String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "0";
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        String url = TRADING_URL + "/order/realtime";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("category", type));
        if (!currencyPair.equalsIgnoreCase("ALL")) {
            params.add(new BasicNameValuePair("symbol", currencyPair));
        }

        JsonElement openOrdersResultElement = getAndLogResult(url, params);
        // Holds the calling thread for 300 ms after each open-orders request.
        Thread.sleep(300);

        if (!openOrdersResultElement.getAsJsonObject().has("list")) {
            return Collections.emptyMap();
        }

        List<BybitOrder> bybitOrders = Util.getMapper().readerFor(Util.getBybitOrderListType()).readValue(openOrdersResultElement.getAsJsonObject().get("list").getAsJsonArray().toString());

        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        for (BybitOrder order : bybitOrders) {
            // Groups orders by symbol by taking the existing list or a new one and putting it back
            // each time.
            List<OpenOrder> openOrderList = orderMap.getOrDefault(order.getSymbol(), new ArrayList<>());

            double qty = order.getLeavesQty();
            double value = order.getLeavesValue();
            if (type.equalsIgnoreCase("spot")) {
                qty = order.getQty();
                value = order.getPrice() * qty;
            } else if (order.getSide().equalsIgnoreCase("Sell")) {
                qty *= -1;
            }

            OpenOrder openOrder = new OpenOrder(
                    order.getOrderId(),
                    order.getSide().toLowerCase(Locale.ROOT),
                    BigDecimal.valueOf(order.getPrice()),
                    BigDecimal.valueOf(qty),
                    BigDecimal.valueOf(value)
            );
            // Orders whose stop order type is UNKNOWN keep no exchange type.
            if (!order.getStopOrderType().equalsIgnoreCase("UNKNOWN")) {
                openOrder.setExchangeType(order.getStopOrderType());
            }
            openOrderList.add(openOrder);
            orderMap.put(order.getSymbol(), openOrderList);
        }

        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(@NotNull String currencyPair) throws Exception {
        return returnTradeHistory(currencyPair, 1000);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        Map<String, List<TradeHistory>> result = new HashMap<>();

        if (type.equalsIgnoreCase("spot")) {
            result.put(currencyPair, getTrades(currencyPair, GenericOrderType.BID));
        } else {
            List<BybitPosition> positionList = getPositions();

            positionList.stream()
                    .filter(e -> NumberUtils.toDouble(e.getSize()) != 0) // not empty
                    .filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair) || e.getSymbol().endsWith(currencyPair))
                    .findFirst().ifPresent(bybitPosition -> {
                        processTradeHistory(bybitPosition, getTradeRecords(currencyPair, "Trade", 50), result);
                    });
        }

        return result;
    }

    /**
     * Builds one TradeHistory that sums up the position: average price, absolute size and a side
     * that is always "buy". The time is the newest execution on the position's side with a closed
     * size of 0, meaning a fill that opened rather than closed; without one it is the current
     * time.
     */
    private void processTradeHistory(BybitPosition bybitPosition, List<BybitTradeHistory> myTradesForaDate, Map<String, List<TradeHistory>> result) {
        List<TradeHistory> tradeHistoryList = new LinkedList<>();

        LocalDateTime time = Util.getDateTime();
        if (myTradesForaDate.size() > 0) {
            Stream<BybitTradeHistory> historyStream = myTradesForaDate.stream()
                    .filter(e -> e.getSide().equalsIgnoreCase(bybitPosition.getSide()))
                    .filter(e -> e.getClosedSize() == 0);

            myTradesForaDate = historyStream
                    .collect(Collectors.toList());

            myTradesForaDate.sort(Comparator.comparing(BybitTradeHistory::getExecTime, Comparator.reverseOrder()));
            if (myTradesForaDate.size() > 0) {
                // Execution times are in milliseconds and are divided down to whole seconds in
                // UTC.
                time = LocalDateTime.ofEpochSecond(myTradesForaDate.get(0).getExecTime() / 1000, 0, ZoneOffset.UTC);
            }
        }

        TradeHistory tradeHistory = new TradeHistory(
                time,
                BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getAvgPrice())),
                BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getSize())).abs(),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                bybitPosition.getSymbol(),
                "buy"
        );
        BigDecimal calculatedLeverage = BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getLeverage()));
        tradeHistory.setLeverage(calculatedLeverage);
        // Trade mode 0 counts as cross margin. For accounts with a status above 4, the
        // account-wide margin mode then replaces that per-position value, and an unknown mode
        // leaves it unchanged.
        tradeHistory.setCrossMargin(bybitPosition.getTradeMode() == 0);
        if (unifiedAccountType > 4) {
            switch(accountMarginMode) {
                case "ISOLATED_MARGIN":
                    tradeHistory.setCrossMargin(false);
                    break;
                case "REGULAR_MARGIN":
                case "PORTFOLIO_MARGIN":
                    tradeHistory.setCrossMargin(true);
                    break;
                default:
                    break;
            }
        }
        tradeHistory.setLiqPrice(BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getLiqPrice())));
        tradeHistory.setMarkPrice(BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getMarkPrice())));

        tradeHistoryList.add(tradeHistory);

        result.put(bybitPosition.getSymbol(), tradeHistoryList);
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair,
                                         String orderNumber,
                                         GenericOrderType orderType) throws Exception {
        String url = TRADING_URL + "/order/cancel";
        JsonObject params = new JsonObject();
        params.addProperty("category", type);
        params.addProperty("symbol", currencyPair);
        params.addProperty("orderId", orderNumber);

        JsonElement cancelData = postAndLogResultJson(url, params, secretHeader);
        JsonObject jsonObject = GsonHolder.gsonWithNulls().fromJson(cancelData, JsonObject.class);

        return new CancelOrderResult(jsonObject.has("orderId") ? 1 : 0);
    }

    @Override
    public OrderResult getOrder(String currencyPair,
                                String orderNumber,
                                GenericOrderType orderType) throws Exception {

        BybitOrder order;
        synchronized (orderHistoryCache) {
            order = orderHistoryCache.get(orderNumber);
        }
        List<BybitTradeHistory> tradeHistoryList = tradeHistoryCache.stream()
                .filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair))
                .filter(e -> e.getOrderId().equalsIgnoreCase(orderNumber))
                .collect(Collectors.toList());

        if (tradeHistoryList.size() == 0) {
            if (LogUtil.cachedDelay("server-order" + orderNumber, 30)) {
                log.info("Getting order {} data from the server using API", orderNumber);
            }
            tradeHistoryList = getTradeRecords(currencyPair, orderNumber, "Trade", 100);
        }
        if (tradeHistoryList.size() > 0) {
            Map<String, List<TradeHistory>> result = new HashMap<>();
            for (BybitTradeHistory tradeHistory : tradeHistoryList) {
                if (order != null && tradeHistory.getFeeRate() == 0.0 && order.getCumExecQty() != 0) {
                    // Fills without a fee rate inherit the order's average fee per unit. For
                    // example, 0.06 over 100 filled gives 0.0006. Orders with a zero cumExecQty
                    // are skipped.
                    double fee = order.getCumExecFee() / order.getCumExecQty();
                    tradeHistory.setFeeRate(fee);
                }
                processHistory(tradeHistory, result, false);
            }
            // processHistory keys results by the fill's own symbol, so this lookup finds trades
            // only when that symbol equals currencyPair exactly, including case.
            List<TradeHistory> resultingTrades = result.getOrDefault(currencyPair, Collections.emptyList());
            if (resultingTrades.size() > 0) {
                // Fill amounts are summed as doubles before being converted back to BigDecimal.
                BigDecimal filled = BigDecimal.valueOf(
                        resultingTrades.stream().mapToDouble(e -> e.getAmount().doubleValue()).sum()
                );
                BigDecimal unfilled = BigDecimal.ZERO;
                if (order != null) {
                    BigDecimal amount = BigDecimal.valueOf(order.getQty());
                    unfilled = amount.subtract(filled);
                }

                // orders are always successful, results can be unfilled
                return new OrderResult(orderNumber, resultingTrades, unfilled, "", true);
            }
        }

        // With no fills, or with every fill filtered out by processHistory, the result is an empty
        // trade list with zero unfilled.
        return new OrderResult(orderNumber, Collections.emptyList(), BigDecimal.ZERO, "", true);
    }

    @Override
    public List<TradeHistory> getTrades(String currencyPair,
                                        GenericOrderType orderType) throws Exception {

        Map<String, List<TradeHistory>> result = new HashMap<>();
        List<BybitTradeHistory> tradeHistoryList = getTradeRecords(currencyPair, "Trade", 100);
        for (BybitTradeHistory tradeHistory : tradeHistoryList) {
            processHistory(tradeHistory, result, false);
        }
        return result.getOrDefault(currencyPair, Collections.emptyList());
    }

    /**
     * Reads order history 50 at a time. It reads up to 4 pages, at most 200 orders, when neither a
     * pair nor an order id is given, and a single page otherwise. A blank cursor stops the loop
     * early.
     */
    public List<BybitOrder> getOrders(String currencyPair, String orderNumber) throws Exception {
        List<BybitOrder> ordersList = new ArrayList<>();
        String url = TRADING_URL + "/order/history";
        String nextPageCursor = null;

        int pages = currencyPair == null && orderNumber == null ? 4 : 1;
        for (int i = 0; i < pages; i++) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("category", type));
            if (orderNumber != null) {
                params.add(new BasicNameValuePair("orderId", orderNumber));
            }
            if (currencyPair != null) {
                params.add(new BasicNameValuePair("symbol", currencyPair));
            }
            if (nextPageCursor != null) {
                params.add(new BasicNameValuePair("cursor", nextPageCursor));
            }
            params.add(new BasicNameValuePair("limit", "50"));

           JsonElement orderResultElement = getAndLogResult(url, params);
            // A response without nextPageCursor leaves the cursor from the previous page in place.
            if (orderResultElement.getAsJsonObject().has("nextPageCursor")) {
                nextPageCursor = orderResultElement.getAsJsonObject().get("nextPageCursor").getAsString();
            }
            ordersList.addAll(
                    Util.getMapper().readerFor(Util.getBybitOrderListType()).readValue(orderResultElement.getAsJsonObject().get("list").toString())
            );
            if (StringUtils.isBlank(nextPageCursor)) {
                break;
            }
        }

        return ordersList;
    }

    @Override
    public OrderResult sell(String currencyPair,
                            BigDecimal sellPrice,
                            BigDecimal amount,
                            boolean reduceOnly,
                            PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade("Sell", currencyPair, sellPrice, amount, reduceOnly, orderTypeOrTime);
    }

    @Override
    public OrderResult buy(String currencyPair,
                           BigDecimal buyPrice,
                           BigDecimal amount,
                           boolean reduceOnly,
                           PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade("Buy", currencyPair, buyPrice, amount, reduceOnly, orderTypeOrTime);
    }

    @Override
    public boolean updateLeverage(String currencyPair,
                                  LeverageMarginType leverageMarginType,
                                  BigDecimal leverage) throws Exception {

        if (type.equalsIgnoreCase("SPOT")) {
            return true;
        }

        return reccurUpdateLeverage(currencyPair, leverageMarginType, leverage, 1);

    }

    /**
     * Reads the position, may switch its position mode and margin mode, and then sets buy and sell
     * leverage. A JSON-null result waits one second and tries again with the next pass. Passes 1
     * to 3 can retry, and pass 4 posts once more and then returns false, so at most four
     * set-leverage requests are made. Any exception is logged and gives false.
     */
    private boolean reccurUpdateLeverage(String currencyPair,
                                         LeverageMarginType leverageMarginType,
                                         BigDecimal leverage,
                                         int pass) {

        try {
            // get position
            BybitPosition position = getSinglePosition(currencyPair);

            // position index must be 1, but if the account is old, that might be 0
            if (position == null) {
                return false;
            }
            // Only an empty position with index 0 on linear gets the switch-mode request; the code
            // waits one second and reads the position again so that later steps use its new index.
            if (position.getPositionIdx() == 0 && NumberUtils.toDouble(position.getSize()) == 0) {
                if (type.equalsIgnoreCase("linear")) {
                    // POST /v5/position/switch-mode
                    String url = TRADING_URL + "/position/switch-mode";
                    JsonObject params = new JsonObject();
                    params.addProperty("category", type);
                    params.addProperty("symbol", currencyPair);
                    params.addProperty("mode", "3");

                    postAndLogResultJson(url, params, secretHeader);

                    Thread.sleep(1000);
                    position = getSinglePosition(currencyPair);
                    if (position == null) {
                        return false;
                    }
                }
            }

            // unified account type 1 only
            if (unifiedAccountType == 1) {
                LeverageMarginType positionMargin = position.getTradeMode() == 0 ? LeverageMarginType.CROSSED : LeverageMarginType.ISOLATED;
                if (!leverageMarginType.equals(LeverageMarginType.UNKNOWN) && !leverageMarginType.equals(positionMargin)) {
                    String url = TRADING_URL + "/position/switch-isolated";
                    JsonObject params = new JsonObject();
                    params.addProperty("category", type);
                    params.addProperty("symbol", currencyPair);
                    params.addProperty("tradeMode", leverageMarginType.equals(LeverageMarginType.ISOLATED) ? 1 : 0);
                    params.addProperty("buyLeverage", leverage.setScale(2, RoundingMode.HALF_UP).toPlainString());
                    params.addProperty("sellLeverage", leverage.setScale(2, RoundingMode.HALF_UP).toPlainString());

                    postAndLogResultJson(url, params, secretHeader);
                }
            }
            // verify leverage
            if (NumberUtils.toInt(position.getLeverage()) == leverage.intValue()) {
                return true;
            }

            String url = TRADING_URL + "/position/set-leverage";
            JsonObject params = new JsonObject();
            params.addProperty("category", type);
            params.addProperty("symbol", currencyPair);
            params.addProperty("buyLeverage", leverage.setScale(2, RoundingMode.HALF_UP).toPlainString());
            params.addProperty("sellLeverage", leverage.setScale(2, RoundingMode.HALF_UP).toPlainString());

            JsonElement updateLeverage = postAndLogResultJson(url, params, secretHeader);
            // The pass limit is checked only after the request has been sent, so the fourth pass
            // still posts before giving up.
            if (pass > 3) {
                return false;
            }
            // A result missing entirely makes isJsonNull throw a NullPointerException, which the
            // catch below turns into false.
            if (!updateLeverage.isJsonNull()) {
                return true;
            } else {
                Thread.sleep(1000);
                return reccurUpdateLeverage(currencyPair, leverageMarginType, leverage, pass+1);
            }
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    /**
     * Reads only the cached position list: it returns -1 when no position matches the symbol and 0
     * when the cached leverage is not an integer string.
     */
    public int getLeverage(String currencyPair) {
        return NumberUtils.toInt(positionListCache.stream().filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair)).findFirst().map(BybitPosition::getLeverage).orElse("-1"));
    }

    /**
     * Refreshes every position, which also replaces the cache, and returns the first one whose
     * symbol matches ignoring case, or null.
     */
    private BybitPosition getPosition(String currencyPair) throws Exception {
        List<BybitPosition> positions = getPositions();
        return positions.stream().filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair)).findFirst().orElse(null);
    }

    /**
     * Returns only the first entry of the symbol's position list, or null when the list is empty.
     */
    private BybitPosition getSinglePosition(String currencyPair) throws Exception {
        String url = TRADING_URL + "/position/list";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("category", type));
        params.add(new BasicNameValuePair("symbol", currencyPair));
        params.add(new BasicNameValuePair("limit", "200"));

        JsonElement positionsElement = getAndLogResult(url, params);

        for (JsonElement element : positionsElement.getAsJsonObject().get("list").getAsJsonArray()) {
            return GsonHolder.gsonWithNulls().fromJson(element.toString(), BybitPosition.class);
        }

        return null;
    }

    /**
     * Fetches positions once for each coin in the wallet, using that coin as settleCoin, so the
     * number of requests grows with the number of coins.
     */
    private List<BybitPosition> getPositions() throws Exception {
        List<BybitPosition> positionList = new ArrayList<>();

        // get complete balance
       BybitWalletBalanceInfo walletInfo = getWalletInfo();

        // for each coin
        for(BybitBalance balance : walletInfo.getCoins()) {
            // position list
            String url = TRADING_URL + "/position/list";
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("category", type));
            params.add(new BasicNameValuePair("settleCoin", balance.getCoin()));
            params.add(new BasicNameValuePair("limit", "200"));

            JsonElement positionsElement = getAndLogResult(url, params);
            for (JsonElement element : positionsElement.getAsJsonObject().get("list").getAsJsonArray()) {
                BybitPosition position = GsonHolder.gsonWithNulls().fromJson(element.toString(), BybitPosition.class);
                int pidx = position.getPositionIdx();
                // Keeps index 0 plus the one side index for the current mode: 2 when shorting and
                // 1 otherwise. For example, with shorting off, indexes 0 and 1 are kept and 2 is
                // dropped.
                if (pidx == 0 || pidx == (PublicAPIClient.shorting ? 2 : 1)) {
                    positionList.add(position);
                }
            }
        }

        // Swaps in the new list; code still holding the previous list keeps its old contents.
        positionListCache = positionList;
        return positionListCache;
    }

    private List<BybitTradeHistory> getTradeRecords(String currencyPair, String execType, int limit) {
        return getTradeRecords(currencyPair, null, execType, limit);
    }
    /**
     * Reads at most two pages. The cursor is taken only when the first page came back full, so
     * with limit 100 a page of 100 asks for more and a page of 60 stops. Errors are logged and
     * never thrown, so callers may get a partial or empty list.
     */
    private List<BybitTradeHistory> getTradeRecords(String currencyPair, String orderId, String execType, int limit) {
        String url = TRADING_URL + "/execution/list";
        String nextPageCursor = null;
        List<BybitTradeHistory> allRecords = new CopyOnWriteArrayList<>();

        for (int i = 0; i < 2; i++) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("category", type));
            params.add(new BasicNameValuePair("symbol", currencyPair));
            params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
            if (orderId != null) {
                params.add(new BasicNameValuePair("orderId", orderId));
            }
            if (execType != null) {
                params.add(new BasicNameValuePair("execType", execType));
            }
            if (nextPageCursor != null) {
                params.add(new BasicNameValuePair("cursor", nextPageCursor));
            }
            try {
                JsonElement tradesElement = getAndLogResult(url, params);

                List<BybitTradeHistory> tradeRecords = new ArrayList<>();
                if (tradesElement.getAsJsonObject().has("list") && tradesElement.getAsJsonObject().get("list").isJsonArray()) {
                    JsonArray tradesArray = tradesElement.getAsJsonObject().get("list").getAsJsonArray();
                    tradeRecords = Util.getMapper().readerFor(Util.getBybitTradeHistoryListType()).readValue(tradesArray.toString());
                    allRecords.addAll(tradeRecords);
                }
                // Check for next page
                if (tradesElement.getAsJsonObject().has("nextPageCursor")) {
                    if (tradeRecords.size() >= limit) {
                        nextPageCursor = tradesElement.getAsJsonObject().get("nextPageCursor").getAsString();
                    }
                }
            } catch (Exception exception) {
                log.error(exception);
            }

            if (org.apache.commons.lang3.StringUtils.isBlank(nextPageCursor)) {
                break;
            }
        }

        return allRecords;
    }

    /**
     * Fetches closed-PnL records for the last 30 days, with both bounds sent as epoch milliseconds
     * from Util's clock. Errors are logged and give an empty list.
     */
    private List<BybitClosedHistory> getClosedRecords(String currencyPair, int limit) {
        String url = TRADING_URL + "/position/closed-pnl";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("category", type));
        params.add(new BasicNameValuePair("symbol", currencyPair));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        params.add(new BasicNameValuePair("startTime", String.valueOf(Util.getDateTime().minusDays(30).toEpochSecond(ZoneOffset.UTC)*1000)));
        params.add(new BasicNameValuePair("endTime", String.valueOf(Util.getDateTime().toEpochSecond(ZoneOffset.UTC)*1000)));

        try {
            JsonElement tradesElement = getAndLogResult(url, params);
            if (tradesElement.getAsJsonObject().has("list") && tradesElement.getAsJsonObject().get("list").isJsonArray()) {
                JsonArray tradesArray = tradesElement.getAsJsonObject().get("list").getAsJsonArray();
                return Util.getMapper().readerFor(Util.getBybitClosedHistoryListType()).readValue(tradesArray.toString());
            }
        } catch (Exception exception) {
            log.error(exception);
        }

        return Collections.emptyList();
    }

    private OrderResult trade(String tradeType,
                              String currencyPair,
                              BigDecimal rate,
                              BigDecimal amount,
                              boolean reduceOnly,
                              PTOrderTypeOrTime orderTypeOrTime) throws Exception {

        // Re-authenticates the websocket before each order so that its fills and status reach the
        // caches.
        refreshPrivateConnection();
        BybitPosition position = null;
        // Derivatives need an existing position row to pick the position index; without one the
        // order is not sent and the whole amount comes back as unfilled with a failure message.
        if (!type.equalsIgnoreCase("spot")) {
            position = getSinglePosition(currencyPair);
            if (position == null) {
                return new OrderResult("", Collections.emptyList(), amount, "Position not found", false);
            }
        }

        String url = TRADING_URL + "/order/create";
        JsonObject params = new JsonObject();
        params.addProperty("category", type);
        params.addProperty("symbol", currencyPair);
        params.addProperty("side", tradeType);
        params.addProperty("qty", amount.toPlainString());

        // order type limit, market defines the GTC/IOC
        String timeInEffect = "";
        String orderType = "Limit";
        // GTC and IOC send limit orders, MARKET sends an IOC market order, and STOP_MARKET sends a
        // market order triggered at the given rate by last price. For STOP_MARKET and any other
        // value, timeInForce is sent as an empty string.
        switch (orderTypeOrTime) {
            case GTC:
                timeInEffect = "GTC";
                break;
            case IOC:
                timeInEffect = "IOC";
                break;
            case MARKET:
                timeInEffect = "IOC";
                orderType="Market";
                break;
            case STOP_MARKET:
                orderType = "Market";
                params.addProperty("triggerBy", "LastPrice");
                params.addProperty("triggerPrice", rate.toPlainString());
                params.addProperty("triggerDirection", 2); // default for sell (under 2 falls under this value and triggers the order)
                // Shorting flips the trigger to direction 1, the opposite of the sell default
                // described above.
                if (PublicAPIClient.shorting) {
                    params.addProperty("triggerDirection", 1);
                }
                break;
            default:
                break;
        }
        params.addProperty("timeInForce", timeInEffect);
        params.addProperty("orderType", orderType);
        params.addProperty("reduceOnly", reduceOnly);
        params.addProperty("closeOnTrigger", false);
        // In one-way mode index 0 is kept. In hedge mode, buys that open and sells that reduce use
        // index 1, while sells that open and buys that reduce use index 2, so the order lands on
        // the matching side.
        if (position != null) {
            int pidx = position.getPositionIdx(); // should be either one of the sides
            if (pidx != 0) {
                if (tradeType.equalsIgnoreCase("sell")) {
                    pidx = reduceOnly ? 1 : 2;
                } else {
                    pidx = reduceOnly ? 2 : 1;
                }
            }
            params.addProperty("positionIdx", pidx);
        }

        // Only limit orders carry a price; market and stop orders rely on the trigger or on market
        // execution.
        if (orderType.equalsIgnoreCase("Limit")) {
            params.addProperty("price", rate.toPlainString());
        }

        JsonElement value = postAndLogResultJson(url, params, secretHeader);
        BybitOrder order = Util.getMapper().readerFor(Util.getBybitOrderType()).readValue(value.toString());

        // Returns the new order id and the requested quantity with no trades; fills are read later
        // through getOrder.
        return new OrderResult(order.getOrderId(), Collections.emptyList(), BigDecimal.valueOf(order.getQty()), "", false);
    }

    /**
     * Builds the query from name=value pairs joined by "&" without URL encoding. It signs that
     * exact string and sends it as the URL query, for example "category=linear&symbol=BTCUSDT".
     * The server's rate-limit header value, when present, is recorded with the call. The response
     * string and the parsed object each go through ResultAnalyzer before the "result" member is
     * returned.
     */
    public JsonElement getAndLogResult(String url, List<NameValuePair> params) throws Exception {
        checkTimeDifference();

        String originalParams = "";
        for (NameValuePair param : params) {
            originalParams = String.format("%s&%s=%s", originalParams, param.getName(), param.getValue());
        }

        // Sorts the caller's list in place, so the caller sees its parameters reordered after the
        // call.
        params.sort(Comparator.comparing(NameValuePair::getName));
        String paramsConcat = "";
        for (NameValuePair param : params) {
            paramsConcat = String.format("%s&%s=%s", paramsConcat, param.getName(), param.getValue());
        }
        paramsConcat = StringUtils.removeFirst(paramsConcat, "&");

        Pair<String, HttpResponse> result = HTTPClientManager.getHttpTuple(String.format("%s?%s",url, paramsConcat), createHeaders(paramsConcat));
        Header[] headers = result.getValue().getHeaders("X-Bapi-Limit-Status");
        if (headers != null && headers.length > 0) {
            HTTPClientManager.addCall(String.format("%s?%s", url, paramsConcat), headers[0].getValue());
        } else {
            HTTPClientManager.addCall(String.format("%s?%s", url, paramsConcat));
        }

        ResultAnalyzer.analyzeBybitResultString(result.getKey());
        JsonObject o = GsonHolder.gsonWithNulls().fromJson(result.getKey(), JsonObject.class);
        ResultAnalyzer.analyzeBybitResult(o);
        return o.get("result");
    }

    /**
     * Signs the compact JSON text produced by params.toString(), adds the signed headers to a copy
     * of the given headers and posts the object. The log string calls getAsString on every value,
     * which needs each value to be a primitive; every caller in this class adds only strings,
     * numbers or booleans.
     */
    public JsonElement postAndLogResultJson(String url, JsonObject params, List<NameValuePair> headers) throws Exception {
        checkTimeDifference();

        String originalParams = "";
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            originalParams = String.format("%s&%s=%s", originalParams, entry.getKey(), entry.getValue().getAsString());
        }

        // work on a copy so the signed headers of one request do not pile up in the caller's list
        if (headers == null) {
            headers = new ArrayList<>();
        } else {
            headers = new ArrayList<>(headers);
        }
        headers.addAll(createHeaders(params.toString()));

        String result = HTTPClientManager.postHttpJson(
                url,
                params,
                headers
        );

        ResultAnalyzer.analyzeBybitResultString(result);
        HTTPClientManager.addCall(String.format("%s?%s", url, originalParams));

        JsonObject o = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);
        ResultAnalyzer.analyzeBybitResult(o);
        return o.get("result");
    }


    /**
     * Returns the lowercase hex HMAC-SHA256 of the UTF-8 data under the UTF-8 key, always 64
     * characters.
     */
    public String encode(String key, String data) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        return Hex.encodeHexString(sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Fetches server time only while the shared static offset is 0. Any offset other than 0 is
     * then reused by every client without another request. A failure sets 0, and so does a
     * measured offset of exactly 0, so in both cases the next call fetches the time again.
     */
    public long checkTimeDifference() {
        if (PublicAPIClient.timeDifference == 0) {
            try {
                String result = HTTPClientManager.getHttp("https://api.bybit.com/v3/public/time", null);
                BigDecimal serverTime = GsonHolder.gsonWithNulls()
                        .fromJson(result, JsonObject.class)
                        .get("result").getAsJsonObject().get("timeSecond").getAsBigDecimal();

                long time = Util.getDateTimeSeconds();
                // The offset is server seconds minus local seconds, so a server at 1000 and a
                // local clock at 997 give +3.
                PublicAPIClient.timeDifference = serverTime.longValue() - time;
            } catch (Exception e) {
                PublicAPIClient.timeDifference = 0;
            }
        }

        return PublicAPIClient.timeDifference;
    }

    @Override
    public boolean getUserQualifies() {
        return true;
    }

    @Override
    public Map<String, List<TradeHistory>> refreshLeveragePosition() {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        // Spot has no leveraged positions, so the result is empty.
        if (type.equalsIgnoreCase("spot")) {
            return result;
        }

        // Uses only the cached positions, stamped with the current time and with a signed size,
        // whereas processTradeHistory uses an absolute size; the data is as fresh as the last
        // getPositions call.
        positionListCache.forEach(position -> {
            TradeHistory tradeHistory = createTradeHistoryObject(position, Util.getDateTime());
            result.put(position.getSymbol(), Collections.singletonList(tradeHistory));
        });

        return result;
    }

    /**
     * The timestamp is (local seconds plus offset) times 1000, so it always ends in 000: a local
     * time of 100 with offset 3 gives "103000". The signed text is timestamp, API key, receive
     * window and parameter string joined with no separators, and the same four values are sent as
     * headers.
     */
    private List<NameValuePair> createHeaders(String paramsConcat) throws Exception {
        String timestamp = "" + (Util.getDateTimeSeconds() + PublicAPIClient.timeDifference) * 1000;
        String recWindow = "10000";
        String signature = encode(apiSecret, timestamp + apiKey + recWindow + paramsConcat);

        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("X-BAPI-API-KEY", apiKey));
        headers.add(new BasicNameValuePair("X-BAPI-TIMESTAMP", timestamp));
        headers.add(new BasicNameValuePair("X-BAPI-SIGN", signature));
        headers.add(new BasicNameValuePair("X-BAPI-RECV-WINDOW", recWindow));
        return headers;
    }

    /**
     * Same mapping as processTradeHistory but with the caller's time, the signed size, and cross
     * margin taken only from the position's trade mode.
     */
    private TradeHistory createTradeHistoryObject(BybitPosition bybitPosition, LocalDateTime time) {
        TradeHistory tradeHistory = new TradeHistory(
                time,
                BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getAvgPrice())),
                BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getSize())),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                bybitPosition.getSymbol(),
                "buy"
        );
        BigDecimal calculatedLeverage = BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getLeverage()));
        tradeHistory.setLeverage(calculatedLeverage);
        tradeHistory.setCrossMargin(bybitPosition.getTradeMode() == 0);
        tradeHistory.setLiqPrice(BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getLiqPrice())));
        tradeHistory.setMarkPrice(BigDecimal.valueOf(NumberUtils.toDouble(bybitPosition.getMarkPrice())));

        return tradeHistory;
    }

    @Override
    public List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
        try {
            if (incomeType.equals(IncomeType.FUNDING_FEE)) {
                List<BybitTradeHistory> result = new ArrayList<>();
                List<BybitPosition> positionList = getPositions();
                String side = PublicAPIClient.shorting ? "Sell" : "Buy";

                positionList.stream()
                        .filter(e -> NumberUtils.toDouble(e.getSize()) != 0) // not empty
                        .filter(e -> e.getSide().equalsIgnoreCase(side))
                        .forEach(bybitPosition -> {
                            result.addAll(getTradeRecords(bybitPosition.getSymbol(), "Funding", 5));
                        });

                result.sort(Comparator.comparing(BybitTradeHistory::getExecTime, Comparator.reverseOrder()));
                List<IncomeInfo> incomeInfoList = new ArrayList<>();
                for (BybitTradeHistory tradeHistory : result) {
                    // Executions are filtered again by side, because the request is made per
                    // symbol rather than per side.
                    if (!tradeHistory.getSide().equalsIgnoreCase(side)) {
                        continue;
                    }
                    IncomeInfo incomeInfo = new IncomeInfo();
                    incomeInfo.setSymbol(tradeHistory.getSymbol());
                    incomeInfo.setIncome(BigDecimal.valueOf(tradeHistory.getExecFee()).multiply(BigDecimal.valueOf(-1)));
                    incomeInfo.setTranId(tradeHistory.getOrderId());
                    incomeInfo.setTime(tradeHistory.getExecTime()/1000);
                    incomeInfoList.add(incomeInfo);
                }

                return incomeInfoList;
            }
        } catch (Exception exception) {
            log.error(exception);
        }

        return Collections.emptyList();
    }

    @Override
    public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        // get orders first
        try {
            List<BybitOrder> orders = getOrders(null, null);

            // get orders where FOK
            orders = orders.stream()
                    .filter(e -> e.getTimeInForce().equalsIgnoreCase("FOK"))
                    .filter(e -> e.getCreatedTime() > Util.getDateTime().minusDays(50).toEpochSecond(ZoneOffset.UTC))
                    .collect(Collectors.toList());

            for (BybitOrder order : orders) {
                // get trade data for order
                List<BybitTradeHistory> tradeHistoryList = getTradeRecords(order.getSymbol(), order.getOrderId(), "BustTrade", 5);
                tradeHistoryList = tradeHistoryList.stream()
                        .filter(f -> f.getExecType().equalsIgnoreCase("BustTrade"))
                        .collect(Collectors.toList());
                String side = PublicAPIClient.shorting ? "Buy" : "Sell";
                for (BybitTradeHistory tradeHistory : tradeHistoryList) {
                    if (!tradeHistory.getSide().equals(side)) {
                        continue;
                    }
                    processHistory(tradeHistory, result, true);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}
            }
        } catch (Exception e) {
            log.error("Error processing liquidations {}", e.getMessage());
        }

        return result;
    }

    /**
     * Turns one execution into a TradeHistory under its symbol and drops zero-value executions.
     * Only spot computes a fee: the fee rate, or else exec fee over exec quantity, for example
     * 0.02 over 10 gives 0.002. Derivative fills that are not liquidations get side SELL when they
     * closed size and BUY otherwise. With shorting off, a fill is kept only when that side equals
     * the raw side, so Buy opens and Sell closes pass while Sell opens are dropped. With shorting
     * on, it is kept only when they differ.
     */
    private void processHistory(BybitTradeHistory bybitTradeHistory, Map<String, List<TradeHistory>> result, boolean isLiquidation) {
        String id = bybitTradeHistory.getOrderId();
        long convertTsSeconds = bybitTradeHistory.getExecTime() / 1000;
        String symbol = bybitTradeHistory.getSymbol();
        double price = bybitTradeHistory.getExecPrice();
        double size = bybitTradeHistory.getExecQty();
        BigDecimal totalCost = BigDecimal.valueOf(price * size);
        // calculated fee from order
        double fee = 0;
        if (type.equalsIgnoreCase("spot")) {
            fee = bybitTradeHistory.getFeeRate();
            if (fee == 0 && bybitTradeHistory.getExecFee() != 0 && bybitTradeHistory.getExecQty() != 0) {
                fee = BigDecimal.valueOf(bybitTradeHistory.getExecFee()).divide(BigDecimal.valueOf(bybitTradeHistory.getExecQty()), Util.getMc()).doubleValue();
            }
        }
        if (totalCost.doubleValue() == 0) {
            return;
        }
        String tmpSide = bybitTradeHistory.getSide().toUpperCase(Locale.ROOT);
        String side = bybitTradeHistory.getSide();

        if (!type.equalsIgnoreCase("spot") && !isLiquidation) {
            side = bybitTradeHistory.getClosedSize() > 0 ? "SELL" : "BUY";
        }

        if (PublicAPIClient.shorting && side.equalsIgnoreCase(tmpSide)) {
            return;
        }
        if (!PublicAPIClient.shorting && !side.equalsIgnoreCase(tmpSide)) {
            return;
        }

        List<TradeHistory> tradeHistoryList = result.getOrDefault(symbol, new ArrayList<>());

        // The sixth constructor argument here is the order id, where the position summaries pass
        // the symbol.
        TradeHistory tradeHistory = new TradeHistory(
                LocalDateTime.ofEpochSecond(convertTsSeconds, 0, ZoneOffset.UTC),
                BigDecimal.ZERO,
                BigDecimal.valueOf(size),
                BigDecimal.ZERO,
                BigDecimal.valueOf(fee),
                id,
                side
        );
        tradeHistory.setLeverage(BigDecimal.ZERO);
        tradeHistory.setCrossMargin(false);
        // A liquidation price is stored as the liquidation price and leaves the rate at zero; the
        // total is price times size in both cases.
        if (isLiquidation) {
            tradeHistory.setLiqPrice(BigDecimal.valueOf(price));
        } else {
            tradeHistory.setRate(BigDecimal.valueOf(price));
        }
        tradeHistory.setTotal(BigDecimal.valueOf(price).multiply(tradeHistory.getAmount()));
        tradeHistory.setMarkPrice(BigDecimal.ZERO);

        tradeHistoryList.add(tradeHistory);
        result.put(symbol, tradeHistoryList);
    }

    @Override
    public Map<String, BracketHolder> getLeverageBracket() {

        Map<String, BracketHolder> bracketHolderMap = new HashMap<>();
        try {
            String symbolsUrl = TRADING_URL + "/market/instruments-info";
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("category", type));

            Map<String, JsonObject> symbolsMap = new HashMap<>();
            String nextCursor = null;
            do {
                // Replaces the previous cursor rather than adding a second one to the shared
                // parameter list.
                if (org.codehaus.plexus.util.StringUtils.isNotBlank(nextCursor)) {
                    params.removeIf(p -> p.getName().equals("cursor"));
                    params.add(new BasicNameValuePair("cursor", nextCursor));
                }
                JsonElement symbols = getAndLogResult(symbolsUrl, params);
                for (JsonElement element : symbols.getAsJsonObject().get("list").getAsJsonArray()) {
                    symbolsMap.put(element.getAsJsonObject().get("symbol").getAsString(), element.getAsJsonObject());
                }
                if (symbols.getAsJsonObject().has("nextPageCursor")) {
                    nextCursor = symbols.getAsJsonObject().get("nextPageCursor").getAsString();
                } else {
                    nextCursor = null;
                }
            } while (!org.codehaus.plexus.util.StringUtils.isBlank(nextCursor));

            for (JsonElement element : symbolsMap.values()) {
                if (element.getAsJsonObject().has("leverageFilter")) {
                    String name = element.getAsJsonObject().get("symbol").getAsString();
                    JsonObject filter = element.getAsJsonObject().get("leverageFilter").getAsJsonObject();
                    JsonObject lotFilter = element.getAsJsonObject().get("lotSizeFilter").getAsJsonObject();

                    BracketHolder bracketHolder = new BracketHolder();
                    bracketHolder.setMaxLeverage(filter.get("maxLeverage").getAsDouble());
                    bracketHolder.setMaxQuantity(lotFilter.get("maxOrderQty").getAsDouble());
                    bracketHolderMap.put(name, bracketHolder);
                }
            }
        } catch (Exception e) {
            log.error("Error reading leverage brackets", e);
        }

        return bracketHolderMap;
    }

    private JsonObject getPrivateEventSubscription() throws Exception {
        // The auth payload expires 10 s after the server-adjusted current time, in milliseconds.
        // It is signed as "GET/realtime" followed by that expiry.
        long time = (Util.getDateTimeSeconds() + checkTimeDifference() + 10) * 1000;
        String signature = encode(apiSecret, "GET/realtime" + time);

        // The auth arguments are sent in this order: API key, expiry, signature.
        JsonArray args = new JsonArray();
        args.add(apiKey);
        args.add(time);
        args.add(signature);

        JsonObject object = new JsonObject();
        object.addProperty("op", "auth");
        object.add("args" , args);

        return object;
    }

    @Override
    public void refreshPrivateConnection() throws Exception {
        privateWS.registerToPrivateSocket(getPrivateEventSubscription());
    }

    /**
     * When the list grows past 500 after an add, the oldest fill at index 0 is removed; each add
     * and remove copies the whole backing array.
     */
    public void addWSTradeHistory(BybitTradeHistory tradeHistory) {
        tradeHistoryCache.add(tradeHistory);
        if (tradeHistoryCache.size() > 500) {
            tradeHistoryCache.remove(0);
        }
    }

    /**
     * Putting an order id that is already present updates the value but keeps its original
     * insertion position, so updates do not protect an order from eviction. Past 500 entries, the
     * earliest-inserted order is removed.
     */
    public void addWSOrderHistory(BybitOrder bybitOrder) {
        synchronized (orderHistoryCache) {
            orderHistoryCache.put(bybitOrder.getOrderId(), bybitOrder);
            if (orderHistoryCache.size() > 500) {
                orderHistoryCache.remove(orderHistoryCache.entrySet().iterator().next().getKey());
            }
        }
    }

}
