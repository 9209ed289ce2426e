/*
 * Adapts an exchange REST client to the TradingDataAPIClient interface by turning the JSON it
 * returns into the program's generic order, balance, trade and income objects. Every call goes
 * through the single client built in the constructor. The futures flag chosen there decides which
 * endpoints are read and what the results look like: spot mode reports fills and wallet coins,
 * while futures mode adds conditional orders and reports each open position as one synthetic
 * trade. Several methods read the static hedging and shorting switches on PublicAPIClient to keep
 * only buy or sell records for the configured direction. Some methods call others first:
 * cancelOrder reads returnOpenOrders, and the futures trade history and balances fetch account
 * information for leverage.
 */
package com.evmero.exchange.newstyle.ftx.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.binancecore.datatype.BinancePositionSide;
import com.evmero.data.dto.generic.AccountInformation;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.ftx.FtxAPI;
import com.evmero.exchange.newstyle.ftx.dto.FtxFills;
import com.evmero.exchange.newstyle.ftx.dto.FtxPosition;

import java.math.BigDecimal;
import java.time.Instant;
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
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FtxTradingAPIClient implements TradingDataAPIClient{

    private static final Logger log = LogManager.getLogger(FtxTradingAPIClient.class);
    /**
     * Issues every REST request this class makes; it is built once from the credentials, the
     * account and the same futures flag.
     */
    private final FtxAPI client;
    /**
     * Shared mapper that binds the "result" arrays of fills and positions to FtxFills and
     * FtxPosition arrays.
     */
    private final ObjectMapper objectMapper;
    /**
     * Selects the spot or futures path in open orders, trade history, account information and
     * balances, and is fixed for the life of the object.
     */
    private final boolean futures;

    public FtxTradingAPIClient(String apiKey, String apiSecret, String account, boolean futures) {
        this.client = new FtxAPI(apiKey, apiSecret, account, futures);
        this.objectMapper = new ObjectMapper();
        this.futures = futures;
    }

    @Override
    public String getApiKey() {
        return null;
    }

    @Override
    public String getExchange() {
        return null;
    }

    /**
     * Groups open orders by market name. Plain orders are tagged LIMIT with their remaining size.
     * In futures mode conditional orders go into the same lists, tagged STOP_MARKET, with the
     * trigger price used as the price. cancelOrder relies on these tags to choose the cancel
     * endpoint.
     */
    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();

        JsonNode activeOrderNode = client.getActiveOrder(currencyPair);
        ArrayNode arrayNode = (ArrayNode) activeOrderNode.get("result");
        for (JsonNode jNode : arrayNode) {

            String market = jNode.get("market").asText();
            // getOrDefault hands back a fresh list for a market not seen yet, so the put below is
            // what stores it; an existing list is simply appended to.
            List<OpenOrder> openOrderList = orderMap.getOrDefault(market, new ArrayList<>());

            Long id = jNode.get("id").asLong();
            double price = jNode.get("price").asDouble();
            double remainingSize = jNode.get("remainingSize").asDouble();
            String side = jNode.get("side").asText();
            // Total is remaining quantity times price, e.g. 0.5 left at 40000 gives 20000.
            double total = (remainingSize * price);
            OpenOrder openOrder = new OpenOrder(id + "", side, BigDecimal.valueOf(price), BigDecimal.valueOf(remainingSize), BigDecimal.valueOf(total));
            openOrder.setExchangeType("LIMIT");
            openOrderList.add(openOrder);

            orderMap.put(market, openOrderList);
        }
        if(futures){
            JsonNode activeConditionalOrderNode = client.getActiveConditionalOrder(currencyPair);
            ArrayNode condArrayNode = (ArrayNode) activeConditionalOrderNode.get("result");

            for (JsonNode jNode : condArrayNode) {

                String market = jNode.get("market").asText();
                List<OpenOrder> openOrderList = orderMap.getOrDefault(market, new ArrayList<>());

                Long id = jNode.get("id").asLong();
                double price = jNode.get("triggerPrice").asDouble();
                // Remaining size is derived as size minus filledSize: size 2 with 0.5 filled gives
                // 1.5, and at a trigger of 30000 the total is 45000.
                double remainingSize = jNode.get("size").asDouble() - jNode.get("filledSize").asDouble();
                String side = jNode.get("side").asText();
                double total = (remainingSize * price);
                OpenOrder openOrder = new OpenOrder(id + "", side, BigDecimal.valueOf(price), BigDecimal.valueOf(remainingSize), BigDecimal.valueOf(total));
                openOrder.setExchangeType("STOP_MARKET");
                openOrderList.add(openOrder);
                orderMap.put(market, openOrderList);
            }
        }
        return orderMap;
    }

    /**
     * Delegates to the two-argument form with a limit of 500.
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        return returnTradeHistory(currencyPair, 500);
    }

    /**
     * In futures mode the map holds one entry per open position rather than individual fills, each
     * built by processTradeHistory. In spot mode it lists every fill per market in response order.
     * Failures while reading fills are caught and the map built so far is returned; failures while
     * reading positions or account leverage propagate to the caller.
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        Map<String, List<TradeHistory>> tradeHistoryMap = new HashMap<>();
        if(futures){

            JsonNode positionJsonNode = client.getPositions();
            List<FtxPosition> ftxPositionsList = Arrays.asList(objectMapper.readValue(positionJsonNode.get("result").toString(), FtxPosition[].class));
            BigDecimal accountLeverage = getAccountInformation().getGlobalLeverage();
            // Without hedging only the configured direction is kept: "sell" when shorting,
            // otherwise "buy". With hedging pSide stays null and nothing is filtered.
            String positionSide = null;
            if(!PublicAPIClient.hedging){
                positionSide = PublicAPIClient.shorting ? "sell" : "buy";
            }
            // Copied into an effectively final variable so the lambdas below can capture it.
            String pSide = positionSide;
            ftxPositionsList = ftxPositionsList.stream().filter(e->pSide == null || e.getSide().equalsIgnoreCase(pSide)).collect(Collectors.toList());
            // ALL fetches fills for each position separately; a market whose fetch or parse fails
            // is printed and skipped without stopping the others.
            if(currencyPair.equalsIgnoreCase("ALL")){
                ftxPositionsList.forEach(e->{
                    try {
                        JsonNode fillsJsonNode = client.getFills(e.getFuture());
                        List<FtxFills> ftxFillsList = Arrays.asList(objectMapper.readValue(fillsJsonNode.get("result").toString(), FtxFills[].class));
                        // Epoch times must be filled in before processTradeHistory sorts on them.
                        setCovertedTime(ftxFillsList);

                        ftxFillsList = ftxFillsList.stream().filter(fill->pSide == null || fill.getSide().equalsIgnoreCase(pSide)).collect(Collectors.toList());

                        processTradeHistory(e, tradeHistoryMap, ftxFillsList,accountLeverage);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                });
            }
            else{
                try{
                    JsonNode fillsJsonNode = client.getFills(currencyPair);
                    List<FtxFills> ftxFillsList = Arrays.asList(objectMapper.readValue(fillsJsonNode.get("result").toString(), FtxFills[].class));
                    setCovertedTime(ftxFillsList);
                    ftxFillsList = ftxFillsList.stream().filter(fill->pSide == null || fill.getSide().equalsIgnoreCase(pSide)).collect(Collectors.toList());
                    List<FtxFills> finalizedFtxList = ftxFillsList;
                    // Only a position whose future name equals the requested pair produces an
                    // entry; with no such position the map stays empty even if fills exist.
                    ftxPositionsList.stream().filter(position->position.getFuture().equalsIgnoreCase(currencyPair)).findFirst().ifPresent(matchedPosition->{
                        processTradeHistory(matchedPosition, tradeHistoryMap, finalizedFtxList,accountLeverage);
                    });
                }
                catch (Exception exception){
                    exception.printStackTrace();
                }

            }
        }
        else {
            try{
                JsonNode fillsJsonNode = client.getFills(currencyPair);
                List<FtxFills> ftxFillsList = Arrays.asList(objectMapper.readValue(fillsJsonNode.get("result").toString(), FtxFills[].class));
                setCovertedTime(ftxFillsList);

                for (FtxFills fill : ftxFillsList) {
                    // convertTime already holds epoch millis in UTC from setCovertedTime, so this
                    // only turns it back into a UTC LocalDateTime.
                    LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(fill.getConvertTime()), TimeZone.getTimeZone("UTC").toZoneId());
                    // new market
                    if (!tradeHistoryMap.containsKey(fill.getMarket())) {
                        List<TradeHistory> tradeHistories = new LinkedList<>();
                        // Total is price times size, the fee is taken as reported and the fill's
                        // order id becomes the trade id.
                        tradeHistories.add(new TradeHistory(localDateTime,
                                BigDecimal.valueOf(fill.getPrice()), BigDecimal.valueOf(fill.getSize()), BigDecimal.valueOf(fill.getPrice() * fill.getSize()),
                                BigDecimal.valueOf(fill.getFee()), String.valueOf(fill.getOrderId()), fill.getSide()));

                        tradeHistoryMap.put(fill.getMarket(), tradeHistories);
                    }
                    // existing market
                    else {
                        List<TradeHistory> tradeHistories = tradeHistoryMap.get(fill.getMarket());
                        tradeHistories.add(new TradeHistory(localDateTime,
                                BigDecimal.valueOf(fill.getPrice()), BigDecimal.valueOf(fill.getSize()), BigDecimal.valueOf(fill.getPrice() * fill.getSize()),
                                BigDecimal.valueOf(fill.getFee()), String.valueOf(fill.getOrderId()), fill.getSide()));
                    }
                }
            }
            catch (Exception exception){
                log.error("Tradehistory: {}",exception.getMessage() );
            }
        }

        return tradeHistoryMap;
    }

    /**
     * Builds a single TradeHistory for an open position and stores it under the position's future,
     * replacing any earlier entry for that key. The timestamp is the newest fill on the configured
     * side: buy fills at 10:00 and 12:00 give 12:00. With no such fill it falls back to the
     * current time from Util.getDateTime, read as UTC.
     */
    private void processTradeHistory(FtxPosition ftxPosition, Map<String, List<TradeHistory>> tradeHistoryListRes, List<FtxFills> ftxFills, BigDecimal accountLeverage) {
        List<TradeHistory> tradeHistoryList = new LinkedList<>();
        LocalDateTime time = Util.getDateTime();
        Long currentTime = time.toInstant(ZoneOffset.UTC).toEpochMilli();
        if(ftxFills.size()> 0){
            // Unlike the caller's filter, this one applies in hedging mode as well and keeps only
            // the side chosen by the shorting switch.
            String side = PublicAPIClient.shorting ? "sell" : "buy";
            ftxFills = ftxFills.stream().filter(e->e.getSide().equalsIgnoreCase(side)).collect(Collectors.toList());
            // Sorts newest first, so index 0 holds the latest convertTime.
            ftxFills.sort(Comparator.comparing(FtxFills::getConvertTime, Comparator.reverseOrder()));
            if(ftxFills.size() > 0)
                currentTime = ftxFills.get(0).getConvertTime();
        }
        // Without a recent average open price no trade is added, yet an empty list is still
        // stored, so the market key still appears in the result.
        if (ftxPosition.getRecentAverageOpenPrice() != null){
            TradeHistory tradeHistory = createTradeHistory(ftxPosition, currentTime);
            tradeHistory.setLeverage(accountLeverage);
            tradeHistoryList.add(tradeHistory);
        }
        tradeHistoryListRes.put(ftxPosition.getFuture(), tradeHistoryList);
    }

    /**
     * Parses each fill's time text with CommonUtil.formatter and stores it as epoch millis,
     * reading the parsed local time as UTC. The fills are changed in place, so callers run this
     * before filtering or sorting on getConvertTime.
     */
    private void setCovertedTime(List<FtxFills> ftxFillsList) {
        for(FtxFills ftxFills : ftxFillsList){
            String fillTime = ftxFills.getTime();
            LocalDateTime convertFillTime = convertDateTime(fillTime);
            Long convTime = convertFillTime.toInstant(ZoneOffset.UTC).toEpochMilli();
            ftxFills.setConvertTime(convTime);
        }
    }

    /**
     * Maps a position to a trade: price is recentAverageOpenPrice, amount is size, total is cost
     * and fee is zero. The future name fills the id slot and the side is the literal "buy". Cross
     * margin is set to true and the estimated liquidation price is copied.
     */
    private TradeHistory createTradeHistory(FtxPosition ftxPosition, Long time) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), TimeZone.getTimeZone("UTC").toZoneId());
        TradeHistory tradeHistory = new TradeHistory(localDateTime,BigDecimal.valueOf(ftxPosition.getRecentAverageOpenPrice())
                ,BigDecimal.valueOf(ftxPosition.getSize()),BigDecimal.valueOf(ftxPosition.getCost()),BigDecimal.ZERO,ftxPosition.getFuture(),"buy");
        tradeHistory.setCrossMargin(true);
        tradeHistory.setLiqPrice(BigDecimal.valueOf(ftxPosition.getEstimatedLiquidationPrice()));
        return tradeHistory;
    }

    /**
     * Text that does not match CommonUtil.formatter throws DateTimeParseException, which callers
     * catch together with their other errors.
     */
    private LocalDateTime convertDateTime(String text) {
        return LocalDateTime.parse(text, CommonUtil.formatter);
    }

    /**
     * Reads the account object under "result" and uses its username as the account id. Leverage
     * and a USD global market are set only in futures mode; the futures trade history and balances
     * call this just to get that leverage.
     */
    @Override
    public AccountInformation getAccountInformation() throws Exception {

        JsonNode resultJsonNode = client.getAccount();
        JsonNode accountNode = resultJsonNode.path("result");
        AccountInformation accountInformation = new AccountInformation();
        accountInformation.setAccountId(accountNode.get("username").asText());
        if(futures){
            accountInformation.setGlobalLeverage(BigDecimal.valueOf(accountNode.get("leverage").asDouble()));
            accountInformation.setGlobalMarket("USD");
        }
        return accountInformation;
    }

    /**
     * For conditional order types the given number is first treated as a conditional order and
     * replaced by the id of the order it spawned, read from the first history entry. The real
     * order is then fetched and its price chosen. One TradeHistory is added when anything has
     * filled, and the unfilled amount is size minus filledSize.
     */
    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        if(orderType.equals(GenericOrderType.BID_CONDITIONAL) || orderType.equals(GenericOrderType.SELL_CONDITIONAL)){
            JsonNode historyConditionalOrderNode = client.getHistoryConditionalOrder(orderNumber);
            ArrayNode condArrayNode = (ArrayNode) historyConditionalOrderNode.get("result");
            // only the first conditional order entry is relevant
            for (JsonNode jNode : condArrayNode) {
                orderNumber = jNode.get("orderId").asText();
                // A JSON null orderId reads as the text "null" through asText. In that case there
                // is no spawned order to fetch, so the conditional order's size is returned as
                // unfilled with no trades.
                if(orderNumber.equalsIgnoreCase("null")){
                    double size = 0;
                    if(jNode.has("size")){
                        size = jNode.get("size").asDouble();
                    }
                    return new OrderResult(orderNumber + "", Collections.emptyList(), BigDecimal.valueOf(size), "", true);
                }
                // Stops after the first entry; with an empty array the original number is fetched
                // as a normal order.
                break;
            }
        }

        JsonNode jsonNode = client.getOrder(orderNumber);
        JsonNode resultNode = jsonNode.get("result");
        String time = resultNode.get("createdAt").asText();
        double orgSize = resultNode.get("size").asDouble();
        double filledSize = resultNode.get("filledSize").asDouble();
        double unfilled = orgSize - filledSize;
        // Later sources win: price, then triggerPrice, then avgFillPrice if it is positive. E.g.
        // price 100, trigger 95 and average fill 96.5 give 96.5, while an average fill of 0 gives
        // 95.
        double price = 0;
        if(resultNode.has("price")){
            price = resultNode.get("price").asDouble();
        }
        if(resultNode.has("triggerPrice")){
            price = resultNode.get("triggerPrice").asDouble();
        }
        double avgFilPrice = resultNode.get("avgFillPrice").asDouble();
        if(avgFilPrice > 0){
            price = avgFilPrice;
        }

        String side = resultNode.get("side").asText();
        List<TradeHistory> tradeHistoryList = new ArrayList<>();
        // The fill time replaces the creation time, and the last fill in the response wins. If the
        // fills request or parse fails, the creation time is kept.
        if(filledSize>0){
            try {
                JsonNode fills = client.getFillsByOrderId(currencyPair, orderNumber);
                FtxFills[] ftxFillsList = objectMapper.readValue(fills.get("result").toString(), FtxFills[].class);
                for(FtxFills filledOrders : ftxFillsList){
                    time = filledOrders.getTime();
                }
            }catch (Exception e){
                log.error("Unable to read order filled information {}", e.getMessage());
            }

            LocalDateTime ldt = LocalDateTime.parse(time, CommonUtil.formatter);
            // All filled quantity becomes one trade at the chosen price with zero fee, e.g. 1.5
            // filled at 96.5 gives a total of 144.75.
            tradeHistoryList.add(new TradeHistory(ldt, BigDecimal.valueOf(price),
                    BigDecimal.valueOf(filledSize), BigDecimal.valueOf(filledSize * price), BigDecimal.ZERO, orderNumber, side));

        }
        return new OrderResult(orderNumber + "", tradeHistoryList, BigDecimal.valueOf(unfilled), "", true);
    }

    /**
     * Futures mode returns one entry per position keyed by future, with net size as the available
     * amount, plus a USD entry with free collateral as available and total account value. Spot
     * mode returns one entry per wallet coin.
     */
    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {

        Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();
        if(futures){
            BigDecimal globalLeverage = getAccountInformation().getGlobalLeverage();
            JsonNode positionJsonNode = client.getPositions();
            FtxPosition[] ftxPositionsList = objectMapper.readValue(positionJsonNode.get("result").toString(), FtxPosition[].class);
            for(FtxPosition position : ftxPositionsList){
                CompleteBalance completeBalance = new CompleteBalance(position.getFuture(), position.getNetSize(), 0, position.getCost());
                // The position side is set only when netSize is non-zero and is left unset
                // otherwise.
                if(position.getNetSize() != 0){
                    completeBalance.setPTPositionSide(position.getSide().equalsIgnoreCase("buy") ? PositionSide.LONG : PositionSide.SHORT );
                }
                completeBalanceMap.put(position.getFuture(), completeBalance);
            }
            JsonNode resultJsonNode = client.getAccount();
            JsonNode accountNode = resultJsonNode.path("result");
            // USD is put after the positions, so it is always present in futures mode and replaces
            // any position stored under the same key.
            CompleteBalance balance = new CompleteBalance("USD", accountNode.get("freeCollateral").doubleValue(), 0, accountNode.get("totalAccountValue").doubleValue());
            balance.setAccountLeverage(globalLeverage);
            completeBalanceMap.put("USD", balance);
        }else{

            JsonNode blanceJsonNode = client.getWalletBalance();
            ArrayNode arrayNode = (ArrayNode) blanceJsonNode.get("result");
            for (JsonNode jNode : arrayNode) {
                // The held amount is total minus availableWithoutBorrow: a total of 10 with 7
                // available gives 3 on hold.
                CompleteBalance balance = new CompleteBalance(jNode.get("coin").asText(), jNode.get("availableWithoutBorrow").doubleValue(), jNode.get("total").doubleValue() - jNode.get("availableWithoutBorrow").doubleValue(), 0);
                // The coin's USD value is stored through setBtcValue.
                balance.setBtcValue(BigDecimal.valueOf(jNode.get("usdValue").doubleValue()));

                completeBalanceMap.put(jNode.get("coin").asText(), balance);
            }
        }
        return completeBalanceMap;
    }

    /**
     * Looks the order up among the open orders of the same pair so the right endpoint is used:
     * STOP_MARKET orders are cancelled as conditional trades and all others as normal trades. An
     * order not found under the exact key currencyPair is never sent to the exchange and yields 0.
     */
    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        Map<String, List<OpenOrder>> openOrdersMap = returnOpenOrders(currencyPair);
        OpenOrder matchingOrder = null;
        if(openOrdersMap.get(currencyPair)!=null){
            matchingOrder = openOrdersMap.get(currencyPair).stream().filter(e->e.getOrderNumber().equalsIgnoreCase(orderNumber)).findFirst().orElse(null);
        }
        JsonNode jsonNode;
        boolean success = false;
        if(matchingOrder!=null){
            if("STOP_MARKET".equalsIgnoreCase(matchingOrder.getExchangeType())){
                jsonNode = client.cancelConditionalTrade(orderNumber);
                success = jsonNode.get("success").asBoolean();
            }
            else{
                jsonNode = client.cancelTrade(orderNumber);
                success = jsonNode.get("success").asBoolean();
            }
        }
        // 1 means the exchange reported success; 0 means it reported failure or no matching order
        // was found.
        return new CancelOrderResult(success ? 1 : 0);
    }

    /**
     * Places a sell order and returns the new order id with the requested amount as unfilled and
     * no trades. A response without "result" raises PTHandledException carrying the raw JSON.
     */
    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        JsonNode jsonNode = client.trade("sell", currencyPair, sellPrice, amount, reduceOnly, orderTypeOrTime);
        JsonNode resultNode = jsonNode.get("result");
        if (resultNode != null) {
            String orderId = resultNode.get("id").asText();
            return new OrderResult(orderId, Collections.emptyList(), amount, "", false);
        }
        throw new PTHandledException(jsonNode.toString());
    }

    /**
     * Works the same way as sell but with the side "buy".
     */
    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        JsonNode jsonNode = client.trade("buy", currencyPair, buyPrice, amount, reduceOnly, orderTypeOrTime);
        JsonNode resultNode = jsonNode.get("result");
        if (resultNode != null) {
            String orderId = resultNode.get("id").asText();
            return new OrderResult(orderId, Collections.emptyList(), amount, "", false);
        }
        throw new PTHandledException(jsonNode.toString());
    }

    @Override
    public boolean getUserQualifies() {
        return true;
    }

    /**
     * Only funding fees are read; any other income type returns an empty list, and so does any
     * failure, after the error is logged.
     */
    @Override
    public List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
        try{
            List<IncomeInfo> incomeInfoList = new ArrayList<>();
            if (incomeType.equals(IncomeType.FUNDING_FEE)){
                JsonNode resultJsonNode = client.getFunding();
                ArrayNode condArrayNode = (ArrayNode) resultJsonNode.get("result");

                for (JsonNode jNode : condArrayNode) {

                    IncomeInfo incomeInfo = new IncomeInfo();
                    incomeInfo.setSymbol(jNode.get("future").asText());
                    // The payment sign is flipped, so a payment of 0.12 is recorded as an income
                    // of -0.12.
                    incomeInfo.setIncome(BigDecimal.valueOf(-1 * jNode.get("payment").asDouble()));
                    incomeInfo.setTranId(jNode.get("id").asText());
                    // The client normalises the time text before Util parses it, and the result is
                    // stored as epoch seconds in UTC.
                    String time = client.fixTime(jNode.get("time").asText());
                    LocalDateTime ldt = Util.getLocalDateTime(time);
                    incomeInfo.setTime(ldt.toEpochSecond(ZoneOffset.UTC));
                    incomeInfoList.add(incomeInfo);

                }
                return incomeInfoList;
            }
        }catch (Exception exception){
            log.error(exception);
        }
        return Collections.emptyList();
    }

    /**
     * Scans the order history for liquidation orders on the side that closes the configured
     * direction: buys when shorting, sells otherwise. Any exception is swallowed and the map built
     * so far is returned.
     */
    @Override
    public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        BinancePositionSide positionSide = BinancePositionSide.BOTH;
        if (PublicAPIClient.hedging) {
            positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
        }
        try{
            JsonNode resultJsonNode = client.getOrderHistory();
            ArrayNode ordersArrayNode = (ArrayNode) resultJsonNode.get("result");
            String side = PublicAPIClient.shorting ? "buy" : "sell";
            for (JsonNode jNode : ordersArrayNode) {
                if(jNode.get("liquidation").asBoolean() && jNode.get("side").asText().equals(side)){
                    processLiquidationHistory(jNode, result);
                }
            }
        }catch (Exception e){
        }
        return result;
    }

    /**
     * Records one liquidation per filled order under its market. The average fill price is stored
     * as liqPrice, while price, total, fee, leverage and mark price are zero.
     */
    private void processLiquidationHistory(JsonNode jNode, Map<String, List<TradeHistory>> result) {
            String id = jNode.get("id").asText();
            String side = jNode.get("side").asText();
            String time = client.fixTime(jNode.get("createdAt").asText());
            LocalDateTime ldt = Util.getLocalDateTime(time);
            // Going through epoch seconds drops fractions of a second, e.g. 12:00:05.750 becomes
            // 12:00:05.
            long convertTsSeconds = ldt.toEpochSecond(ZoneOffset.UTC);

            String symbol = jNode.get("market").asText();
            double price = jNode.get("avgFillPrice").asDouble();
            double size = jNode.get("size").asDouble();
            BigDecimal totalCost = BigDecimal.valueOf(price * size);
            // Orders with a zero average fill price or zero size are skipped, e.g. price 0 times
            // size 2 gives 0.
            if (totalCost.doubleValue() == 0.0) return;
            List<TradeHistory> tradeHistoryList = result.getOrDefault(symbol, new ArrayList<>());

            TradeHistory tradeHistory = new TradeHistory(LocalDateTime.ofEpochSecond(convertTsSeconds, 0, ZoneOffset.UTC), BigDecimal.ZERO, BigDecimal.valueOf(size), BigDecimal.ZERO, BigDecimal.ZERO, id, side);
            tradeHistory.setLeverage(BigDecimal.ZERO);
            tradeHistory.setCrossMargin(false);
            tradeHistory.setLiqPrice(BigDecimal.valueOf(price));
            tradeHistory.setMarkPrice(BigDecimal.ZERO);
            tradeHistoryList.add(tradeHistory);
            result.put(symbol, tradeHistoryList);
    }
}
