/*
 * Adapts an exchange's spot or futures REST backend to the generic trading interface. The
 * constructor picks the backend stored in `client`, and each public method forwards to it,
 * converting the replies into generic balance, order, trade-history, liquidation and income
 * objects. Raw JSON from balances() and positions() is read into typed lists through Util's shared
 * mapper. Two static flags on PublicAPIClient steer the futures paths: with hedging off, data for
 * the BOTH side is used; with it on, only the SHORT side (when shorting) or the LONG side is kept
 * or sent. The constructor writes hedging, so it runs before any method that reads it.
 */
package com.evmero.exchange.oldstyle.binance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.TransferType;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.binancecore.datatype.BinanceLeverageUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceMarginUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceOrder;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderPlacement;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderSide;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderType;
import com.evmero.data.dto.binancecore.datatype.BinancePosition;
import com.evmero.data.dto.binancecore.datatype.BinancePositionSide;
import com.evmero.data.dto.binancecore.datatype.BinanceSymbol;
import com.evmero.data.dto.binancecore.datatype.BinanceTimeInForce;
import com.evmero.data.dto.binancecore.datatype.BinanceTrade;
import com.evmero.data.dto.generic.AccountInformation;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CoinInformation;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.DepositAddress;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no mutable state of its own beyond the backend and two mode flags; the hedging and
 * shorting flags it reads are static and shared with the rest of the program, so changing them
 * alters which side every later call filters on.
 */
@Log4j2
public class BinanceTradingAPIClient implements TradingDataAPIClient {

    /**
     * Eight significant digits with HALF_UP rounding, used for the spot fee ratios in
     * returnTradeHistory; for example, 1 divided by 3 gives 0.33333333.
     */
    @Getter
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);
    private final String apiKey;
    /**
     * Replacing the backend through this setter leaves futuresTrading and dapi as the constructor
     * set them, so the replacement has to match those modes.
     */
    @Setter
    private BinanceInterface client;
    private boolean futuresTrading;
    /**
     * Only assigned when futuresTrading is true; for spot clients it stays false, which matters
     * for the BNB handling in returnCompleteBalances.
     */
    private boolean dapi;

    /**
     * testNet and dapi reach only the futures backend, and marginTrading reaches only the spot
     * backend, so each is ignored in the other mode.
     */
    public BinanceTradingAPIClient(String apiKey, String apiSecret, boolean testNet, boolean marginTrading, boolean futuresTrading, boolean dapi) throws ApiException {
        this.apiKey = apiKey;
        this.futuresTrading = futuresTrading;
        if (futuresTrading) {
            this.dapi = dapi;
            client = new BinanceFuturesApi(apiKey, apiSecret, testNet, dapi);
            try {
                // Copies the account's dual-position setting into the shared static hedging flag;
                // if the call throws, the flag keeps whatever value it already had and
                // construction still succeeds.
                PublicAPIClient.hedging = client.getPositionSideDual();
            } catch (Exception ignore) {
            }
        } else {
            client = new BinanceApi(apiKey, apiSecret, marginTrading);
        }
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return "BINANCE";
    }

    @Override
    public String returnFeeInfo() {
        // Callers always get null here; no fee information is fetched.
        return null;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws IOException {
        Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();

        if (futuresTrading) {
            // Side selection used throughout: BOTH when hedging is off; with hedging on, SHORT if
            // shorting is set, otherwise LONG.
            BinancePositionSide positionSide = BinancePositionSide.BOTH;
            if (PublicAPIClient.hedging) {
                positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
            }

            String value = client.balances().toString();
            List<CompleteBalance> converted = Util.getMapper().readerFor(Util.getCompleteBalanceListType()).readValue(value);
            converted.forEach(e -> {
                e.setFuturesBalance(true);
                balanceMap.put(e.getCurrencyPair(), e);
            });

            // For non-dapi futures the BNB entry is moved under the key "BNBFEE"; if there is no
            // BNB balance, a new futures-flagged CompleteBalance with default fields is stored
            // instead. Removing "BNB" afterwards keeps it from appearing under both keys.
            if (!dapi) {
                CompleteBalance bnbBalance = new CompleteBalance();
                bnbBalance.setFuturesBalance(true);
                balanceMap.put("BNBFEE", balanceMap.getOrDefault("BNB", bnbBalance));
                balanceMap.remove("BNB");
            }

            // Positions are parsed into the same CompleteBalance type as wallet balances; only
            // those whose positionSide matches the selected side are kept. With hedging on and
            // shorting off, for example, a symbol's LONG entry is stored and its SHORT entry is
            // dropped.
            value = client.positions().toString();
            converted = Util.getMapper().readerFor(Util.getCompleteBalanceListType()).readValue(value);

            // The lambda below needs an effectively final copy of the side chosen above.
            BinancePositionSide finalPositionSide = positionSide;
            converted.forEach(e -> {
                if (e.getPositionSide().equals(finalPositionSide)) {
                    if (dapi) {
                        balanceMap.put(e.getCurrencyPair(), e);
                    } else {
                        balanceMap.put(e.getCurrencyPair(), e);
                    }
                }
            });
        } else {
            String value = client.balances().toString();
            List<CompleteBalance> converted = Util.getMapper().readerFor(Util.getCompleteBalanceListType()).readValue(value);
            converted.forEach(e -> balanceMap.put(e.getCurrencyPair(), e));
        }

        return balanceMap;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) {
        List<BinanceOrder> orders;
        if (currencyPair.equalsIgnoreCase("ALL")) {
            orders = client.openOrders();
        } else {
            orders = client.openOrders(BinanceSymbol.valueOf(currencyPair));
        }

        BinancePositionSide positionSide = BinancePositionSide.BOTH;
        if (PublicAPIClient.hedging) {
            positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
        }

        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();

        for (BinanceOrder order : orders) {
            // Because && binds tighter than ||, orders with no type are skipped in every mode,
            // while the position-side filter applies only to futures; spot orders are kept
            // whatever their side.
            if (futuresTrading && !positionSide.equals(order.getPositionSide()) || order.getType() == null) {
                continue;
            }

            // Groups orders by symbol: the existing list or a new one is fetched, the order is
            // added, and the list is put back. Filled amount is always reported as zero.
            List<OpenOrder> openOrderList = orderMap.getOrDefault(order.symbol, new ArrayList<>());
            OpenOrder openOrder = new OpenOrder(String.valueOf(order.getOrderId()), order.getSide().name(), order.getPrice(), order.getOrigQty(), BigDecimal.ZERO);
            openOrder.setExchangeType(order.getType().name());

            openOrderList.add(openOrder);
            orderMap.put(order.symbol, openOrderList);

        }
        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws IOException {
        // Defaults to the 1000 most recent records; the futures path ignores this limit.
        return returnTradeHistory(currencyPair, 1000);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws IOException {
        if (futuresTrading) {
            Map<String, List<TradeHistory>> result = new HashMap<>();

            BinancePositionSide positionSide = BinancePositionSide.BOTH;

            if (PublicAPIClient.hedging) {
                positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
            }

            String value = client.positions().toString();
            List<BinancePosition> positions = Util.getMapper().readerFor(Util.getBinancePositionListType()).readValue(value);
            BinancePositionSide finalPositionSide = positionSide;
            positions = positions.stream().filter(e -> e.getPositionSide().equals(finalPositionSide)).collect(Collectors.toList());

            // For "ALL", each position on the selected side fetches its symbol's trades, filters
            // them to the same side, and passes them to processTradeHistory, which writes one
            // entry per symbol into result.
            if (currencyPair.equalsIgnoreCase("ALL")) {
                HashMap<String, List<BinanceTrade>> tradesBySymbol = new HashMap<>();
                positions.forEach(binancePosition -> {
                    List<BinanceTrade> symbolTrades = tradesBySymbol.getOrDefault(binancePosition.getSymbol(), client.myTrades(BinanceSymbol.valueOf(binancePosition.getSymbol())));
                    symbolTrades = symbolTrades.stream().filter(e -> e.getPositionSide().equals(finalPositionSide)).collect(Collectors.toList());
                    tradesBySymbol.put(binancePosition.getSymbol(), symbolTrades);
                    processTradeHistory(binancePosition, result, symbolTrades);
                });
            } else {
                List<BinanceTrade> myTrades = client.myTrades(BinanceSymbol.valueOf(currencyPair));
                myTrades = myTrades.stream().filter(e -> e.getPositionSide().equals(finalPositionSide)).collect(Collectors.toList());

                List<BinanceTrade> finalMyTrades = myTrades;
                // Only the first position whose symbol matches without regard to case is used; if
                // none matches, the returned map is empty.
                positions.stream().filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair)).findFirst().ifPresent(binancePosition -> processTradeHistory(binancePosition, result, finalMyTrades));
            }

            return result;
        }

        // The same limit bounds both trades and orders, so a trade whose order falls outside the
        // order window is not found in myOrdersMap and is never marked pending.
        List<BinanceTrade> myTrades = client.myTrades(BinanceSymbol.valueOf(currencyPair), null, limit);
        List<BinanceOrder> myOrders = client.allOrders(BinanceSymbol.valueOf(currencyPair), null, limit);
        // Collectors.toMap throws IllegalStateException if two orders share an id.
        Map<String, BinanceOrder> myOrdersMap = myOrders.stream()
                .collect(Collectors.toMap(e -> String.valueOf(e.getOrderId()), e -> e));

        List<TradeHistory> tradeHistoryList = new ArrayList<>();
        myTrades.forEach(e -> {
            // Milliseconds are truncated to whole seconds, so 1500 ms becomes epoch second 1.
            long myDate = e.getTime() / 1000L;
            LocalDateTime time = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
            String orderType = e.isBuyer() ? "buy" : "sell";
            // True for sells when not shorting and for buys when shorting, i.e. trades that reduce
            // a position in the current direction.
            boolean isSelling = orderType.equalsIgnoreCase("sell") && !PublicAPIClient.shorting
                    || orderType.equalsIgnoreCase("buy") && PublicAPIClient.shorting;
            BigDecimal filled = e.getQty();
            BigDecimal total = e.getPrice().multiply(filled);
            BigDecimal fee = BigDecimal.ZERO;
            // Fee becomes a ratio: on buys, commission divided by quantity (0.002 over 2 gives
            // 0.001); on sells, commission divided by price times quantity (0.02 over 10×2=20
            // gives 0.001). Zero quantity or total leaves the fee at zero.
            if (e.getCommissionAsset().equals("BNB") && !currencyPair.startsWith(e.getCommissionAsset())) {
                // Ignore fees paid in BNB
            } else if (orderType.equals("buy") && filled.doubleValue() > 0) {
                fee = e.getCommission().divide(filled, mc);
            } else if (total.doubleValue() > 0) {
                fee = e.getCommission().divide(total, mc);
            }

            TradeHistory th = new TradeHistory(time, e.getPrice(), e.getQty(), total, fee, String.valueOf(e.getOrderId()), orderType);
            th.setTradeId(String.valueOf(e.getId()));
            boolean pendingSell = false;

            // pendingSell is set only for reducing trades whose order is LIMIT with GTC time in
            // force.
            if (myOrdersMap.containsKey(String.valueOf(e.getOrderId())) && isSelling) {
                BinanceOrder order = myOrdersMap.get(String.valueOf(e.getOrderId()));
                if (order.getType() == null) {
                    // Returning from the lambda skips this trade only; the loop continues and
                    // nothing is added for it.
                    return;
                }
                boolean isLimit = order.getType().equals(BinanceOrderType.LIMIT);
                pendingSell = isLimit && order.getTimeInForce().equals(BinanceTimeInForce.GTC);
            }
            th.setPendingOrder(pendingSell);
            // Inserting at index 0 reverses the list relative to the order the backend returned
            // the trades.
            tradeHistoryList.add(0, th);
        });

        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        tradeHistoryMap.put(currencyPair, tradeHistoryList);
        return tradeHistoryMap;
    }

    /**
     * Builds a single-entry list for the position's symbol, timed at the newest relevant trade. A
     * positive amount means buyer trades are relevant; zero or negative means seller trades.
     * Without hedging, trades with a nonzero realized PnL are dropped so only opening trades
     * count. If no trade survives, the current time from Util is used.
     */
    private void processTradeHistory(BinancePosition binancePosition, Map<String, List<TradeHistory>> result, List<BinanceTrade> myTradesForaDate) {
        List<TradeHistory> tradeHistoryList = new LinkedList<>();

        LocalDateTime time = Util.getDateTime();
        if (myTradesForaDate.size() > 0) {
            boolean isBuyer = binancePosition.getPositionAmt().doubleValue() > 0;
            Stream<BinanceTrade> binanceTradeStream = myTradesForaDate.stream().filter(e -> e.isBuyer() == isBuyer);
            if (!PublicAPIClient.hedging) {
                binanceTradeStream = binanceTradeStream.filter(e -> e.getRealizedPnl() == null || e.getRealizedPnl().doubleValue() == 0);
            }
            myTradesForaDate = binanceTradeStream.collect(Collectors.toList());

            // Sorting newest first makes index 0 the latest; trades at 1000, 3000 and 2000 ms give
            // epoch second 3.
            myTradesForaDate.sort(Comparator.comparing(BinanceTrade::getTime, Comparator.reverseOrder()));
            if (myTradesForaDate.size() > 0)
                time = LocalDateTime.ofEpochSecond(myTradesForaDate.get(0).getTime() / 1000L, 0, ZoneOffset.UTC);
        }
        tradeHistoryList.add(createTradeHistoryObject(binancePosition, time));
        result.put(binancePosition.getSymbol(), tradeHistoryList);
    }

    /**
     * Copies the position into a TradeHistory: entry price, absolute amount, zero total and fee,
     * the symbol in the order-id slot and type always "buy". The margin type is upper-cased before
     * mapping, and crossMargin is true only for CROSSED.
     */
    private TradeHistory createTradeHistoryObject(BinancePosition binancePosition, LocalDateTime time) {
        TradeHistory tradeHistory = new TradeHistory(time, binancePosition.getEntryPrice(), binancePosition.getPositionAmt().abs(), BigDecimal.ZERO, BigDecimal.ZERO, binancePosition.getSymbol(), "buy");
        BigDecimal calculatedLeverage = binancePosition.getLeverage();
        LeverageMarginType leverageMarginType = LeverageMarginType.getEnum(StringUtils.upperCase(binancePosition.getMarginType()));

        tradeHistory.setLeverage(calculatedLeverage);
        tradeHistory.setCrossMargin(leverageMarginType.equals(LeverageMarginType.CROSSED));
        tradeHistory.setLiqPrice(binancePosition.getLiquidationPrice());
        tradeHistory.setMarkPrice(binancePosition.getMarkPrice());
        return tradeHistory;
    }

    @Override
    public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {
        Map<String, List<TradeHistory>> result = new HashMap<>();

        BinancePositionSide positionSide = BinancePositionSide.BOTH;
        if (PublicAPIClient.hedging) {
            positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
        }

        List<BinanceOrder> allOrders = client.allLiquidations();
        for (BinanceOrder binanceOrder : allOrders) {
            if (!binanceOrder.getPositionSide().equals(positionSide)) {
                continue;
            }
            processLiquidationHistory(binanceOrder, result);
        }
        return result;
    }

    private void processLiquidationHistory(BinanceOrder binanceOrder, Map<String, List<TradeHistory>> result) {
        // Only orders whose client order id starts with "autoclose-" are counted; others are
        // ignored.
        if (!binanceOrder.getClientOrderId().startsWith("autoclose-")) {
            return;
        }

        // Entries with zero price or quantity are dropped. Kept entries carry the order price as
        // liqPrice and zero as their rate.
        BigDecimal totalCost = binanceOrder.getPrice().multiply(binanceOrder.getOrigQty());
        if (totalCost.doubleValue() == 0) {
            return;
        }
        List<TradeHistory> tradeHistoryList = result.getOrDefault(binanceOrder.getSymbol(), new ArrayList<>());
        TradeHistory tradeHistory = new TradeHistory(LocalDateTime.ofEpochSecond(binanceOrder.getTime() / 1000L, 0, ZoneOffset.UTC), BigDecimal.ZERO, binanceOrder.getOrigQty().abs(), BigDecimal.ZERO, BigDecimal.ZERO, "" + binanceOrder.getOrderId(), binanceOrder.getSide().name().toLowerCase());
        tradeHistory.setLeverage(BigDecimal.ZERO);
        tradeHistory.setCrossMargin(false);
        tradeHistory.setLiqPrice(binanceOrder.getPrice());
        tradeHistory.setMarkPrice(BigDecimal.ZERO);
        tradeHistoryList.add(tradeHistory);
        result.put(binanceOrder.getSymbol(), tradeHistoryList);
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
        // orderNumber must parse as a long, otherwise NumberFormatException is thrown; the result
        // always reports one cancelled order without inspecting the reply.
        client.deleteOrderById(BinanceSymbol.valueOf(currencyPair), Long.valueOf(orderNumber));
        return new CancelOrderResult(1);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) {
        BinanceOrder order = client.getOrderById(BinanceSymbol.valueOf(currencyPair), Long.valueOf(orderNumber));
        String orderId = "" + order.getOrderId();
        List<TradeHistory> resultingTrades = new ArrayList<>();

        long myDate = order.getTime() != null ? order.getTime() / 1000L : 0L;
        myDate = order.getUpdateTime() == null ? myDate : order.getUpdateTime() / 1000L;
        LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        BigDecimal amount = order.getOrigQty();
        BigDecimal filled = order.getExecutedQty();
        BigDecimal unfilled = amount.subtract(filled);

        BigDecimal price = order.getPrice();
        BigDecimal fee = BigDecimal.ZERO;
        String type = order.getSide().name().toLowerCase();

        // If order has calculated price to 0, try to get myTrades and calculate open price.
        if (price.doubleValue() == 0) {
            List<BinanceTrade> myTrades = client.myTrades(BinanceSymbol.valueOf(currencyPair));
            myTrades = myTrades.stream().filter(e -> orderNumber.equalsIgnoreCase("" + e.getOrderId())).collect(Collectors.toList());

            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal weightedPrice = BigDecimal.ZERO;
            for (BinanceTrade trade : myTrades) {
                weightedPrice = weightedPrice.add(trade.getPrice().multiply(trade.getQty()));
                totalAmount = totalAmount.add(trade.getQty());
            }
            if (weightedPrice.doubleValue() > 0 ) {
                price = weightedPrice.divide(totalAmount, Util.getMc());
            }
        }
        BigDecimal total = price.multiply(filled);

        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }

        return new OrderResult(orderId, resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal sellAmount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) {
        BinancePositionSide positionSide = BinancePositionSide.BOTH;

        if (futuresTrading && PublicAPIClient.hedging) {
            positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
        }

        BinanceOrder order = trade(BinanceOrderSide.SELL, positionSide, currencyPair, sellPrice, sellAmount, reduceOnly, orderTypeOrTime);
        String orderId = "" + order.getOrderId();
        List<TradeHistory> resultingTrades = new ArrayList<>();

        long myDate = order.getTransactTime() != null ? order.getTransactTime() / 1000L : order.getUpdateTime() / 1000L;
        LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        BigDecimal amount = order.getOrigQty();
        BigDecimal filled = order.getExecutedQty();
        BigDecimal unfilled = amount.subtract(filled);

        BigDecimal price = order.getPrice();
        BigDecimal fee = BigDecimal.ZERO;

        BigDecimal total = price.multiply(filled);
        String type = order.getSide().name().toLowerCase();
        // The fee is always zero here; only the immediately filled part of the order is reported
        // as a trade.
        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }
        return new OrderResult(orderId, resultingTrades, unfilled, "", false);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal buyAmount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) {
        BinancePositionSide positionSide = BinancePositionSide.BOTH;

        if (futuresTrading && PublicAPIClient.hedging) {
            positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
        }

        BinanceOrder order = trade(BinanceOrderSide.BUY, positionSide, currencyPair, buyPrice, buyAmount, reduceOnly, orderTypeOrTime);
        String orderId = "" + order.getOrderId();
        List<TradeHistory> resultingTrades = new ArrayList<>();

        long myDate = order.getTransactTime() != null ? order.getTransactTime() / 1000L : order.getUpdateTime() / 1000L;
        LocalDateTime opened = LocalDateTime.ofEpochSecond(myDate, 0, ZoneOffset.UTC);
        BigDecimal amount = order.getOrigQty();
        BigDecimal filled = order.getExecutedQty();
        BigDecimal unfilled = amount.subtract(filled);

        BigDecimal price = order.getPrice();
        BigDecimal fee = BigDecimal.ZERO;

        BigDecimal total = price.multiply(filled);
        String type = order.getSide().name().toLowerCase();
        if (filled.compareTo(BigDecimal.ZERO) > 0) {
            TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderId, type);
            resultingTrades.add(trade);
        }
        return new OrderResult(orderId, resultingTrades, unfilled, "", false);
    }

    /**
     * Maps the generic type onto the placement: GTC and IOC change only time in force, MARKET and
     * STOP_MARKET change only the order type, and any other value keeps LIMIT with GTC. MARKET
     * orders therefore still carry GTC.
     */
    private BinanceOrder trade(BinanceOrderSide tradeType, BinancePositionSide positionSide, String currencyPair, BigDecimal rate, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) {
        BinanceOrderType orderType = BinanceOrderType.LIMIT;
        BinanceTimeInForce timeInEffect = BinanceTimeInForce.GOOD_TILL_CANCELLED;

        switch (orderTypeOrTime) {
            case GTC -> timeInEffect = BinanceTimeInForce.GOOD_TILL_CANCELLED;
            case IOC -> timeInEffect = BinanceTimeInForce.IMMEDIATE_OR_CANCEL;
            case MARKET -> orderType = BinanceOrderType.MARKET;
            case STOP_MARKET -> orderType = BinanceOrderType.STOP_MARKET;
            default -> {
            }
        }

        BinanceOrderPlacement orderPlacement = new BinanceOrderPlacement(BinanceSymbol.valueOf(currencyPair), tradeType);
        orderPlacement.setTimeInForce(timeInEffect);
        orderPlacement.setType(orderType);

        // STOP_MARKET uses rate as the stop price and sets closePosition with no quantity, so the
        // amount argument is ignored for it; every other type sends rate as price and amount as
        // quantity.
        if (orderTypeOrTime.equals(PTOrderTypeOrTime.STOP_MARKET)) {
            orderPlacement.setStopPrice(rate);
            orderPlacement.setClosePosition(true);
        } else {
            orderPlacement.setPrice(rate);
            orderPlacement.setQuantity(amount);
        }

        // The client order id is a mode-specific prefix, Util.getDateTimeSeconds() and three
        // random letters, so two orders placed in the same second still differ with high
        // probability.
        String randomNumber = RandomStringUtils.randomAlphabetic(3);
        if (futuresTrading) {
            // reduceOnly is sent only in one-way mode (BOTH) and only when closePosition is not
            // set, so STOP_MARKET orders never carry it.
            if (!BooleanUtils.toBoolean(orderPlacement.closePosition) && positionSide.equals(BinancePositionSide.BOTH)) {
                orderPlacement.setReduceOnly(reduceOnly);
            }
            orderPlacement.setPositionSide(positionSide);
            orderPlacement.setNewClientOrderId(String.format("x-K0X7lAfm%s%s", Util.getDateTimeSeconds(), randomNumber));
        } else {
            orderPlacement.setNewClientOrderId(String.format("x-JYKPIEM0%s%s", Util.getDateTimeSeconds(), randomNumber));
        }

        return client.createOrder(orderPlacement);
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) {
        if (!leverageMarginType.equals(LeverageMarginType.UNKNOWN)) {
            client.updateMarginType(BinanceSymbol.valueOf(currencyPair), leverageMarginType.name());
        }
        BinanceLeverageUpdate leverageUpdate = client.updateLeverage(BinanceSymbol.valueOf(currencyPair), leverage.intValue());
        return leverage.intValue() == leverageUpdate.getLeverage();
    }

    @Override
    public boolean updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType updateMarginType) {
        if (updateMarginType.equals(UpdateMarginType.UNKNOWN)) {
            return false;
        }

        BinancePositionSide positionSide = BinancePositionSide.BOTH;
        if (futuresTrading && PublicAPIClient.hedging) {
            positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
        }

        BinanceMarginUpdate marginUpdate = client.updateMargin(BinanceSymbol.valueOf(currencyPair), amount, updateMarginType.getType(), positionSide);
        return marginUpdate.getCode() == 200;
    }

    @Override
    public List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
        Map<String, Double> positionsMap = new HashMap<>();
        if (incomeType.equals(IncomeType.FUNDING_FEE) && PublicAPIClient.hedging) {
            String value = client.positions().toString();
            try {
                List<CompleteBalance> balances = Util.getMapper().readerFor(Util.getCompleteBalanceListType()).readValue(value);
                for (CompleteBalance balance : balances) {
                    if (balance.getPositionSide().equals(BinancePositionSide.BOTH)) {
                        continue;
                    }
                    // Keys join symbol and side name, such as a symbol followed by "LONG",
                    // matching the lookups below.
                    positionsMap.put(balance.getCurrencyPair()+balance.getPositionSide().name(), balance.getAvailable().abs().doubleValue());
                }
            } catch (IOException ignored) { }
        }

        List<IncomeInfo> incomeInfos = client.getIncome(startTime, endTime, incomeType);
        for (IncomeInfo incomeInfo : incomeInfos) {
            double longAvailable = positionsMap.getOrDefault(incomeInfo.getSymbol()+BinancePositionSide.LONG.name(), 0d);
            double shortAvailable = positionsMap.getOrDefault(incomeInfo.getSymbol()+BinancePositionSide.SHORT.name(), 0d);

            if ((longAvailable > shortAvailable && PublicAPIClient.shorting) || (shortAvailable > longAvailable && !PublicAPIClient.shorting)) {
                incomeInfo.setIncome(BigDecimal.ZERO);
            }
        }
        return incomeInfos;
    }


    /**
     * This and the following account and sub-account methods pass the backend's results through
     * unchanged.
     */
    @Override
    public long createSubAccount() {
        return client.createSubAccount();
    }

    @Override
    public boolean enableFuturesSubAccount(long accountId) {
        return client.enableFuturesSubAccount(accountId);
    }

    @Override
    public JsonArray getSubAccounts() {
        return client.getSubAccounts();
    }

    @Override
    public JsonObject createSubAccountApiKey(long accountId) {
        return client.createSubAccountApiKey(accountId);
    }

    @Override
    public boolean transferToFromFutures(String symbol, BigDecimal amount, TransferType type) {
        return client.transferToFromFutures(symbol, amount, type);
    }

    @Override
    public DepositAddress getDepositAddress(String coin, String network) {
        return client.getDepositAddress(coin, network);
    }

    @Override
    public List<CoinInformation> getCoinInformation() {
        return client.getCoinInformation();
    }

    @Override
    public boolean getUserQualifies() {
      try {
          return client.getUserQualifies();
      } catch (Exception ignore){}
      return false;
    }

    @Override
    public boolean getPositionSideDual() {
        return client.getPositionSideDual();
    }

    @Override
    public boolean updatePositionSideDual(boolean toggle) {
        return client.updatePositionSideDual(toggle);
    }

    @Override
    public Map<String, List<TradeHistory>> refreshLeveragePosition() throws IOException {
        Map<String, List<TradeHistory>> result = new HashMap<>();

        if (futuresTrading) {
            BinancePositionSide positionSide = BinancePositionSide.BOTH;

            if (PublicAPIClient.hedging) {
                positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
            }

            String value = client.positions().toString();
            List<BinancePosition> positions = Util.getMapper().readerFor(Util.getBinancePositionListType()).readValue(value);
            BinancePositionSide finalPositionSide = positionSide;
            positions = positions.stream().filter(e -> e.getPositionSide().equals(finalPositionSide))
                    .filter(e -> e.getPositionAmt().doubleValue() != 0).collect(Collectors.toList());

            positions.forEach(binancePosition -> {
                TradeHistory tradeHistory = createTradeHistoryObject(binancePosition, Util.getDateTime());
                result.put(binancePosition.getSymbol(), Collections.singletonList(tradeHistory));
            });

            return result;
        }

        // Not applicable for Spot API.
        return result;
    }

    @Override
    public AccountInformation getAccountInformation() {
        JsonArray jsonArray = client.balanceInfo();

        // Return the first item on the list.
        if (jsonArray != null) {
            for (JsonElement element : jsonArray) {
                JsonObject jsonObject = element.getAsJsonObject();
                AccountInformation accountInformation = new AccountInformation();
                accountInformation.setAccountId(jsonObject.get("accountAlias").getAsString());
                return accountInformation;
            }
        }
        return null;
    }

    @Override
    public JsonArray getRecentReferralRecords() {
        return client.getRecentReferralRecords();
    }

    @Override
    public JsonObject getAccountSnapShot(String type, long startTime, long endTime) {
        return client.getAccountSnapShot(type, startTime, endTime);
    }

    @Override
    public Map<String, BracketHolder> getLeverageBracket() {
        return client.getLeverageBracket();
    }

    @Override
    public List<TradeHistory> getTrades(String currencyPair, GenericOrderType orderType) throws Exception {
        Map<String, List<TradeHistory>> result = new HashMap<>();

        List<BinanceTrade> myTrades = client.myTrades(BinanceSymbol.valueOf(currencyPair), null, 50);

        BinancePositionSide positionSide = BinancePositionSide.BOTH;

        if (PublicAPIClient.hedging) {
            positionSide = PublicAPIClient.shorting ? BinancePositionSide.SHORT : BinancePositionSide.LONG;
        }

        BinancePositionSide finalPositionSide = positionSide;
        myTrades = myTrades.stream().filter(e -> e.getPositionSide().equals(finalPositionSide)).collect(Collectors.toList());
        result.put(currencyPair, processTradeHistory(myTrades));
        return result.get(currencyPair);
    }

    /**
     * Turns trades into entries whose rate is the trade price and whose price, total and fee are
     * zero; the side is the direction relative to the current long or short mode.
     */
    private List<TradeHistory> processTradeHistory(List<BinanceTrade> myTrades) {
        List<TradeHistory> tradeHistoryList = new CopyOnWriteArrayList<>();

        for (BinanceTrade myTrade : myTrades) {
            // Ignore orders that did not run with amount or price.
            BigDecimal totalCost = myTrade.getPrice().multiply(myTrade.getQty());
            if (totalCost.doubleValue() == 0) {
                continue;
            }

            String side = "";
            // BOTH: zero realized PnL means an opening trade, recorded as "BUY", and nonzero means
            // "SELL". When shorting, the trade is kept only if that label differs from the
            // exchange side, so an exchange SELL with zero PnL is kept as "buy" while an exchange
            // BUY with zero PnL is skipped.
            switch (myTrade.getPositionSide()) {
                case BOTH -> {
                    side = "BUY";
                    if (myTrade.getRealizedPnl().doubleValue() != 0) {
                        side = "SELL";
                    }
                    if (!PublicAPIClient.shorting || !side.equalsIgnoreCase(myTrade.getSide())) {
                        // Inside the arrow block, break leaves only the switch, so the entry is
                        // built; continue below skips to the next trade.
                        break;
                    }
                    else continue;
                }
                // LONG trades are skipped while shorting and otherwise keep the exchange side.
                case LONG -> {
                    if (PublicAPIClient.shorting) {
                        continue;
                    }
                    side = myTrade.getSide();
                }
                // SHORT trades are skipped unless shorting, and their side is inverted: an
                // exchange SELL opens the short and is recorded as "buy", an exchange BUY becomes
                // "sell".
                case SHORT -> {
                    if (!PublicAPIClient.shorting) {
                        continue;
                    }
                    side = "BUY";
                    if (myTrade.getSide().equalsIgnoreCase("BUY")) {
                        side = "SELL";
                    }
                }
                // Any other side leaves side empty, so the entry's type is an empty string.
                default -> {
                }
            }

            // Quantity is made absolute and the order id goes in the id slot; the timestamp is
            // truncated to whole seconds.
            TradeHistory tradeHistory = new TradeHistory(LocalDateTime.ofEpochSecond(myTrade.getTime() / 1000L, 0, ZoneOffset.UTC), BigDecimal.ZERO, myTrade.getQty().abs(), BigDecimal.ZERO, BigDecimal.ZERO, "" + myTrade.getOrderId(), side.toLowerCase());
            tradeHistory.setLeverage(BigDecimal.ZERO);
            tradeHistory.setCrossMargin(false);
            tradeHistory.setRate(myTrade.getPrice());
            tradeHistory.setMarkPrice(BigDecimal.ZERO);
            tradeHistoryList.add(tradeHistory);
        }
        return tradeHistoryList;
    }
}
