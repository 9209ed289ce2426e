/*
 * Adapts a KuCoin Futures account to the generic trading interface by calling the REST wrapper and
 * reshaping its JSON replies into the shared balance, order, trade-history and bracket objects.
 * For contracts whose symbol contains "USDT", sizes are multiplied by the shared ticker's amount
 * multiple so callers see the scaled quantity rather than the raw contract count; if no ticker is
 * cached, the raw size passes through. Order lookups try the private websocket's cached matches
 * first and fall back to REST. Leverage chosen through updateLeverage is remembered per pair and
 * sent with later buy and sell calls, so it should be set before trading that pair.
 */
package com.evmero.exchange.newstyle.kucoinfutures.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.Lists;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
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
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.kucoinfutures.KuCoinFuturesAPI;
import com.evmero.exchange.newstyle.kucoinfutures.dto.ActiveContract;
import com.evmero.exchange.newstyle.kucoinfutures.ws.KucoinFuturesPrivateWS;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSOrder;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class KuCoinFuturesTradingAPIClient implements TradingDataAPIClient {
    /**
     * REST wrapper built from the credentials; it also serves as the source of the cached
     * websocket matches that getOrder reads.
     */
    private final KuCoinFuturesAPI client;
    /**
     * Leverage per pair as last given to updateLeverage, truncated to an int; pairs never set are
     * traded with 0.
     */
    private final Map<String, Integer> leveragesMap = new ConcurrentHashMap<>();
    /**
     * Shared bracket map refreshed by getLeverageBracket and handed out directly, so callers see
     * later refreshes through the same reference.
     */
    private final Map<String, BracketHolder> bracketHolderMap = new ConcurrentHashMap<>();
    /**
     * Private websocket bound to the same REST client; refreshPrivateConnection only delegates to
     * it.
     */
    private final KucoinFuturesPrivateWS kucoinFuturesPrivateWS;

    /**
     * Both collaborators are created here, and the websocket is given the REST client so the two
     * share one authenticated connection setup.
     */
    public KuCoinFuturesTradingAPIClient(String apiKey, String apiSecret, String passPhrase, boolean testNet) {
        this.client = new KuCoinFuturesAPI(apiKey, apiSecret, passPhrase, testNet);
        this.kucoinFuturesPrivateWS = new KucoinFuturesPrivateWS(client);
    }

    /**
     * Builds one map with two kinds of key: margin currencies from the trading-balance call, and
     * contract symbols from the position list. Each distinct root symbol of the active contracts
     * gets one balance request. "USDT" gets an "M" suffix, so a USDT margin account is stored
     * under "USDTM". Position entries come after the balances, so a position whose symbol matched
     * a balance key would replace it.
     */
    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        Map<String, CompleteBalance> completeBalanceMap = new ConcurrentHashMap<>();
        Map<String, ActiveContract> activeContractMap = client.getContractActive();
        JsonNode positionNode = client.getPositionList();
        Set<String> activeCurrency = activeContractMap.values().stream().map(ActiveContract::getRootSymbol).collect(Collectors.toSet());

        for (String symbol : activeCurrency) {
            JsonNode tradingBalJNode = client.getTradingBalance(symbol);
            JsonNode data = tradingBalJNode.get("data");
            if (data != null) {
                String currency = data.get("currency").asText();
                if (data.get("currency").asText().equalsIgnoreCase("USDT")) {
                    currency = currency + "M";
                }
                // Available balance fills the free slot, 0 goes to the on-orders slot and account
                // equity to the last one.
                CompleteBalance completeBalance = new CompleteBalance(currency, data.get("availableBalance").doubleValue(), 0d, data.get("accountEquity").asDouble());
                completeBalanceMap.put(currency, completeBalance);
            }
        }
        ArrayNode posData = (ArrayNode) positionNode.get("data");
        for (int i = 0, size = posData.size(); i < size; i++) {
            JsonNode jNode = posData.get(i);
            String symbol = jNode.get("symbol").asText();
            BigDecimal posSize = jNode.get("currentQty").decimalValue();
            // A position's signed currentQty is reported as its balance, so a short of 5 contracts
            // appears as -5 and is not scaled by the ticker multiple.
            completeBalanceMap.put(symbol, new CompleteBalance(symbol, posSize, BigDecimal.ZERO, BigDecimal.ZERO, null));
        }
        return completeBalanceMap;
    }

    /**
     * The currencyPair argument is not used to filter anything: every active order and every
     * untriggered stop order of the account is returned, grouped by symbol.
     */
    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        JsonNode activeOrderNode = client.getActiveOrder();

        // Only an explicit JSON null for items skips the block; an empty array just runs zero
        // iterations.
        if(!activeOrderNode.path("data").get("items").isNull()) {
            ArrayNode arrayNode = (ArrayNode) activeOrderNode.path("data").get("items");
            for (int i = 0, arrayNodeSize = arrayNode.size(); i < arrayNodeSize; i++) {
                JsonNode jNode = arrayNode.get(i);
                String symbol = jNode.get("symbol").asText();
                // A missing symbol gets a fresh list, and the put below stores it, so later orders
                // for the same symbol append to that list.
                List<OpenOrder> openOrderList = orderMap.getOrDefault(symbol, new ArrayList<>());

                String orderId = jNode.get("id").asText();
                String side = jNode.get("side").asText().toLowerCase();
                BigDecimal price = jNode.get("price").decimalValue();
                BigDecimal qty = jNode.get("size").decimalValue();
                // The order's "value" field fills the remaining-value slot of OpenOrder.
                BigDecimal leavesVal = jNode.get("value").decimalValue();

                OpenOrder openOrder = new OpenOrder(orderId, side, price, qty, leavesVal);
                // Regular orders are tagged LIMIT and stop orders below are tagged STOP_MARKET, so
                // callers can tell the two apart inside one list.
                openOrder.setExchangeType("LIMIT");
                openOrderList.add(openOrder);
                orderMap.put(symbol, openOrderList);
            }
        }
        // Stop orders are appended after the regular orders for the same symbol, so within each
        // list limit orders come first.
        JsonNode stopOrderNode = client.getStopOrder();
        if(!stopOrderNode.path("data").get("items").isNull()) {
            ArrayNode arrayNode = (ArrayNode) stopOrderNode.path("data").get("items");
            for (int i = 0, arrayNodeSize = arrayNode.size(); i < arrayNodeSize; i++) {
                JsonNode jNode = arrayNode.get(i);
                String symbol = jNode.get("symbol").asText();
                List<OpenOrder> openOrderList = orderMap.getOrDefault(symbol, new ArrayList<>());

                String orderId = jNode.get("id").asText();
                String side = jNode.get("side").asText().toLowerCase();
                BigDecimal price = jNode.get("price").decimalValue();
                BigDecimal qty = jNode.get("size").decimalValue();
                BigDecimal leavesVal = jNode.get("value").decimalValue();

                OpenOrder openOrder = new OpenOrder(orderId, side, price, qty, leavesVal);
                openOrder.setExchangeType("STOP_MARKET");
                openOrderList.add(openOrder);
                orderMap.put(symbol, openOrderList);
            }
        }
        return orderMap;
    }

    /**
     * Delegates with a default limit of 100.
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        return returnTradeHistory(currencyPair, 100);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        Map<String, List<TradeHistory>> tradeHistoryMap = new HashMap<>();
        // Position and fill data are fetched together, and the same fill list is searched for
        // every position.
        JsonNode positionListNode = client.getPostition(currencyPair);
        JsonNode tradeHistoryNode = client.getTradingHistory(currencyPair);
        // For "ALL" the position reply is iterated as an array of positions; otherwise it is
        // treated as the single position node.
        if (currencyPair.equalsIgnoreCase("ALL")) {
            for (JsonNode item : positionListNode) {
                processTradeHistory(tradeHistoryMap, item, tradeHistoryNode);
            }
        } else {
            processTradeHistory(tradeHistoryMap, positionListNode, tradeHistoryNode);
        }
        return tradeHistoryMap;
    }

    /**
     * Turns one position into a single synthetic TradeHistory and stores it under the symbol,
     * replacing any earlier list for that symbol. Closed positions (currentQty 0) add nothing. A
     * null fill node, as passed by refreshLeveragePosition, keeps the opening timestamp as the
     * trade time.
     */
    private void processTradeHistory(Map<String, List<TradeHistory>> tradeHistoryMap, JsonNode psNode, JsonNode tradeHistoryNode) {
        if (psNode == null || !psNode.has("currentQty")) {
            return; // Safety guard against null nodes
        }

        ArrayNode items = null;
        if (tradeHistoryNode != null) {
            items = (ArrayNode) tradeHistoryNode.get("items");
        }
        // The amount is made positive, so it never carries the position's direction.
        long currentQty = psNode.get("currentQty").asLong();
        BigDecimal amount = BigDecimal.valueOf(currentQty).abs();
        if (currentQty != 0) {
            // openingTimestamp is in milliseconds; dividing by 1000 gives the epoch seconds that
            // Util.getLocalDateTime is given here.
            long time = psNode.get("openingTimestamp").asLong() / 1000;
            String symbol = psNode.get("symbol").asText();

            if (symbol.contains("USDT")) {
                Ticker ticker = PublicAPIClient.tickers.get(symbol);
                if (ticker != null) {
                    // Example: currentQty -5 with a multiple of 0.01 gives 5 × 0.01 = 0.05.
                    amount = amount.multiply(ticker.getAmountMultiples());
                }
            }
            if (items != null) {
                if (items.size() > 0) {
                    // A long position (qty > 0) is matched against "buy" fills and a short against
                    // "sell" fills.
                    boolean isBuyer = (currentQty > 0);
                    for (JsonNode item : items) {
                        String hSymbol = item.get("symbol").asText();
                        String side = item.get("side").asText();
                        if (symbol.equalsIgnoreCase(hSymbol)) {
                            if (side.equalsIgnoreCase(isBuyer ? "buy" : "sell")) {
                                // The first matching fill in list order replaces the opening time;
                                // its createdAt is also converted from milliseconds to seconds.
                                time = item.get("createdAt").asLong() / 1000;
                                break;
                            }
                        }
                    }
                }
            }

            List<TradeHistory> tradeHisList = new LinkedList<>();
            double avgEntryPrice = psNode.get("avgEntryPrice").asDouble();
            double calculatedLeverage = psNode.get("realLeverage").asDouble();
            boolean crossMode = psNode.get("autoDeposit").asBoolean();
            double liqPrice = psNode.get("liquidationPrice").asDouble();
            double markPrice = psNode.get("markPrice").asDouble();
            // The entry is always labelled "buy" with zero total and fee; direction is only
            // recoverable from the position itself, since the amount is made positive.
            TradeHistory tradeHistory = new TradeHistory(Util.getLocalDateTime(time), BigDecimal.valueOf(avgEntryPrice), amount, BigDecimal.ZERO, BigDecimal.ZERO, symbol, "buy");
            tradeHistory.setLeverage(BigDecimal.valueOf(calculatedLeverage));
            tradeHistory.setCrossMargin(crossMode);
            tradeHistory.setLiqPrice(BigDecimal.valueOf(liqPrice));
            tradeHistory.setMarkPrice(BigDecimal.valueOf(markPrice));
            tradeHisList.add(tradeHistory);

            tradeHistoryMap.put(symbol, tradeHisList);
        }
    }

    /**
     * The currencyPair and orderType arguments are not used; success means the first cancelled id
     * echoed by the exchange equals the requested id, ignoring case. An empty id list yields ""
     * from path(0), so the result is 0.
     */
    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        JsonNode jsonNode = client.cancelTrade(orderNumber);
        String orderid = jsonNode.path("data").get("cancelledOrderIds").path(0).asText();
        if (orderNumber.equalsIgnoreCase(orderid)) {
            return new CancelOrderResult(1);
        } else {
            return new CancelOrderResult(0);
        }
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        // Websocket matches for this symbol and order id, in the cache's own order.
        List<KucoinWSOrder> wsOrders = client.getTradeHistoryCache().stream()
                .filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair))
                .filter(e -> e.getOrderId().equalsIgnoreCase(orderNumber))
                .collect(Collectors.toList());

        if (wsOrders.size() == 0) {
            // cachedDelay gates only this log line, keyed per order id, so repeated polling of one
            // order does not flood the log.
            if (LogUtil.cachedDelay("server-order" + orderNumber, 30)){
                log.info("Getting order {} data from the server using API", orderNumber);
            }
            // The REST path builds at most one aggregated trade from the order's totals.
            JsonNode jsonNode = client.getOrder(orderNumber);
            List<TradeHistory> tradeHistoryList = new ArrayList<>();
            String orderId = jsonNode.get("id").asText();
            BigDecimal amount = jsonNode.get("size").decimalValue();
            BigDecimal filled = jsonNode.get("filledSize").decimalValue();

            if (currencyPair.contains("USDT")) {
                Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
                if (ticker != null) {
                    amount = amount.multiply(ticker.getAmountMultiples());
                    filled = filled.multiply(ticker.getAmountMultiples());
                }
            }

            // Example: size 10 and filledSize 4 with a multiple of 0.001 give amount 0.01, filled
            // 0.004 and unfilled 0.006.
            BigDecimal unfilled = amount.subtract(filled);
            BigDecimal price = jsonNode.get("price").decimalValue();
            BigDecimal fee = BigDecimal.ZERO;
            // Total is price times the scaled filled size, and the fee is always reported as zero.
            BigDecimal total = price.multiply(filled);
            String type = jsonNode.get("side").asText();
            long time = jsonNode.get("createdAt").asLong();
            // The end time is preferred when present and positive; otherwise the creation time
            // stands. Both are milliseconds, divided by 1000 below.
            if (jsonNode.has("endAt")) {
                if (jsonNode.get("endAt").asLong() > 0) {
                    time = jsonNode.get("endAt").asLong();
                }
            }
            // An unfilled order returns an empty trade list but still reports its unfilled size.
            if(filled.doubleValue() > 0) {
                TradeHistory trade = new TradeHistory(Util.getLocalDateTime(time / 1000), price, filled, total, fee, orderId, type);
                tradeHistoryList.add(trade);
            }
            return new OrderResult(orderId, tradeHistoryList, unfilled, "", true);
        }else{
            // Each cached match becomes its own trade, unlike the single aggregated trade of the
            // REST path.
            List<TradeHistory> resultingTrades = Lists.newArrayList(convertKucoinWSOrderDetailsToTradeHistory(wsOrders));
            // The newest cached match carries the order's remainder, scaled like the REST path.
            BigDecimal unfilled = wsOrders.get(wsOrders.size() - 1).getRemainSize();
            if (currencyPair.contains("USDT")) {
                Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
                if (ticker != null) {
                    unfilled = unfilled.multiply(ticker.getAmountMultiples());
                }
            }
            return new OrderResult(orderNumber, resultingTrades, unfilled, "", true);
        }
    }

    /**
     * Sends the leverage stored for the pair, or 0 if updateLeverage was never called for it.
     */
    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        JsonNode jsonNode = client.trade("sell", currencyPair, sellPrice, amount, reduceOnly, leveragesMap.getOrDefault(currencyPair, 0), orderTypeOrTime);
        return mapJsonNodeTrade(jsonNode, currencyPair, amount);
    }

    /**
     * Same as sell with the side set to "buy".
     */
    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        JsonNode jsonNode = client.trade("buy", currencyPair, buyPrice, amount, reduceOnly, leveragesMap.getOrDefault(currencyPair, 0), orderTypeOrTime);
        return mapJsonNodeTrade(jsonNode, currencyPair, amount);

    }

    /**
     * Success needs both an orderId under data and code "200000". The requested amount, scaled for
     * USDT contracts, is reported as still unfilled with no trades. Any other reply, including
     * null, gives an empty OrderResult.
     */
    public OrderResult mapJsonNodeTrade(JsonNode jsonNode, String currencyPair, BigDecimal amount){
        if(jsonNode != null) {
            String code = jsonNode.get("code").asText();
            // path() yields a missing node for an absent data field, and get on that returns null
            // instead of throwing.
            JsonNode orderIdNode = jsonNode.path("data").get("orderId");
            String orderId = orderIdNode != null ? orderIdNode.asText() : null;
            if (orderId != null && code.equals("200000")) {
                if (currencyPair.contains("USDT")) {
                    Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
                    if(ticker != null){
                        amount = amount.multiply(ticker.getAmountMultiples());
                    }
                }
                return new OrderResult(orderId, Collections.emptyList(), amount, "", false);
            }
        }
        return new OrderResult();
    }

    /**
     * Only the cross-margin flag reaches the exchange here; the leverage value is kept locally and
     * applied on each later order. The call returns true unless the client throws.
     */
    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) throws Exception {
        client.updateLeverage(currencyPair, leverageMarginType.equals(LeverageMarginType.CROSSED));
        // intValue truncates, so a leverage of 12.7 is stored and sent as 12.
        leveragesMap.put(currencyPair, leverage.intValue());
        return true;
    }

    @Override
    public boolean getUserQualifies() {
        return true;
    }

    /**
     * Rebuilds position entries without fill data, so each time comes from openingTimestamp. Any
     * exception is logged, and the entries built before it are returned.
     */
    @Override
    public Map<String, List<TradeHistory>> refreshLeveragePosition() {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        try {
            JsonNode positionListNode = client.getPostition("ALL");
            for (JsonNode item : positionListNode) {
                processTradeHistory(result, item, null);
            }
        } catch (Exception e) {
            log.error("Error refreshing leverage: {}", e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, BracketHolder> getLeverageBracket() {
        // The exchange is queried only when cachedDelay lets the "brackets" key through; otherwise
        // the last known map is returned as is.
        if (LogUtil.cachedDelay("brackets",300)) {
            try {
                // Entries are collected in a temporary map first, so a failure partway leaves the
                // shared map unchanged. Symbols that drop out of the active list keep their old
                // entries.
                Map<String , BracketHolder> tempBracketHolderMap = new HashMap<>();
                Map<String, ActiveContract> activeContractMap = client.getContractActive();
                for (ActiveContract activeContract : activeContractMap.values()) {
                    BracketHolder bracketHolder = new BracketHolder();
                    bracketHolder.setMaxLeverage(activeContract.getMaxLeverage().intValue());
                    bracketHolder.setMaxQuantity(activeContract.getMaxOrderQty().intValue());
                    tempBracketHolderMap.put(activeContract.getSymbol(), bracketHolder);
                }
                bracketHolderMap.putAll(tempBracketHolderMap);
            } catch (Exception ignore) {
                log.error(ignore);
            }
        }
        return bracketHolderMap;
    }

    /**
     * Covers a fixed window of the last 7 days, whatever pair is passed. Failures are logged and
     * give an empty map.
     */
    @Override
    public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        try {
            LocalDateTime time = Util.getDateTime();
            // The local date-time is read as UTC, converted to epoch seconds and then to the
            // milliseconds the fills call takes.
            long startat = time.minusDays(7).toEpochSecond(ZoneOffset.UTC) * 1000 ;
            long endat = time.toEpochSecond(ZoneOffset.UTC) * 1000 ;
            JsonNode fillsnode = client.getFills(startat ,endat);
            result = processLiquidationHistory(fillsnode);
        } catch (Exception e) {
            log.error("Error processing liquidations {}", e.getMessage());
        }
        return result;
    }

    /**
     * Keeps only liquidation fills on the side that matches the global shorting flag and groups
     * them by symbol. Each kept fill records its price both as trade price and as liquidation
     * price.
     */
    private Map<String, List<TradeHistory>> processLiquidationHistory(JsonNode tradeHistoryNode) {
        Map<String, List<TradeHistory>> liquidationsMap = new HashMap<>();
        ArrayNode items = null;
        if (tradeHistoryNode != null) {
            items = (ArrayNode) tradeHistoryNode.get("items");
        }

        if (items != null) {
            if (items.size() > 0) {
                for (JsonNode item : items) {
                    String symbol = item.get("symbol").asText();
                    String tradeType = item.get("tradeType").asText();
                    String side = item.get("side").asText();
                    String tradeId = item.get("tradeId").asText();
                    long time = item.get("createdAt").asLong() / 1000;
                    double price = item.get("price").asDouble();
                    BigDecimal amount = BigDecimal.valueOf(item.get("size").asDouble());

                    if (!tradeType.equalsIgnoreCase("LIQUID")) {
                        continue;
                    }

                    // && binds tighter than ||, so BUY fills are skipped when shorting is off and
                    // SELL fills when it is on.
                    if (!PublicAPIClient.shorting && side.equalsIgnoreCase("BUY") || PublicAPIClient.shorting && side.equalsIgnoreCase("SELL")) {
                        continue;
                    }

                    if (symbol.contains("USDT")) {
                        Ticker ticker = PublicAPIClient.tickers.get(symbol);
                        if (ticker != null) {
                            amount = amount.multiply(ticker.getAmountMultiples());
                        }
                    }

                    // The trade id, not the order id, fills the id slot, and the side is
                    // lower-cased with Locale.ROOT so the result does not depend on the default
                    // locale.
                    TradeHistory tradeHistory = new TradeHistory(Util.getLocalDateTime(time), BigDecimal.valueOf(price), amount, BigDecimal.ZERO, BigDecimal.ZERO, tradeId, side.toLowerCase(Locale.ROOT));
                    tradeHistory.setLiqPrice(BigDecimal.valueOf(price));
                    List<TradeHistory> tradeHisList = liquidationsMap.getOrDefault(symbol, new LinkedList<>());
                    tradeHisList.add(tradeHistory);
                    liquidationsMap.put(symbol, tradeHisList);
                }
            }
        }

        return liquidationsMap;
    }

    @Override
    public void refreshPrivateConnection() {
        kucoinFuturesPrivateWS.returnPrivateData();
    }


    /**
     * Converts each cached websocket match into a trade, dropping matches whose size is zero or
     * negative after scaling.
     */
    private List<TradeHistory> convertKucoinWSOrderDetailsToTradeHistory(List<KucoinWSOrder> orders){
        List<TradeHistory> result = new LinkedList<>();
        for (KucoinWSOrder order : orders) {
            String orderType = order.getSide();
            // orderTime divided by 1,000,000 is passed to ofEpochMilli, so it is read as
            // nanoseconds; the result is expressed in UTC.
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(order.getOrderTime() / 1000000), ZoneId.of("UTC"));
            BigDecimal price = order.getMatchPrice();
            BigDecimal fee = BigDecimal.ZERO;
            BigDecimal filledAmount = order.getMatchSize();

            if (order.getSymbol().contains("USDT")) {
                Ticker ticker = PublicAPIClient.tickers.get(order.getSymbol());
                if (ticker != null) {
                    filledAmount = filledAmount.multiply(ticker.getAmountMultiples());
                }
            }


            if(filledAmount.doubleValue() > 0) {
                // Total is the scaled match size times the match price, with zero fee, and the
                // order id is kept so trades of one order can be linked back to it.
                TradeHistory tradeHistory = new TradeHistory(time, price, filledAmount, filledAmount.multiply(price), fee, order.getOrderId(), orderType);
                result.add(tradeHistory);
            }

        }
        return result;
    }

}
