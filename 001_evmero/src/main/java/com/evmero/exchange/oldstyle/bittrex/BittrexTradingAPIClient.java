/*
 * Adapts Bittrex account operations to the generic trading interface. Each method delegates to a
 * BittrexExchange and turns its balance and order DTOs into generic results. Open orders and trade
 * history are grouped by each order's exchange (market) field. Buy and sell return only the new
 * order id with no trades. getOrder is where fills are built from the exchange's order state.
 * Leverage updates report success and margin updates report failure, and neither calls the
 * exchange.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.bittrex.websocketapidto.Balance;
import com.evmero.data.dto.bittrex.websocketapidto.BittrexOrderResult;
import com.evmero.data.dto.bittrex.websocketapidto.Order;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.Util;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

import static com.evmero.data.utils.OrderDataUtil.fixBuyRateLowSatoshiCoins;
import static com.evmero.data.utils.OrderDataUtil.fixSellRateLowSatoshiCoins;
import static com.evmero.data.utils.Util.getLocalDateTime;
import static com.evmero.data.utils.Util.getMc;

@Log4j2
@NoArgsConstructor
public class BittrexTradingAPIClient implements TradingDataAPIClient {
    private static final String BITTREX = "BITTREX";

    /**
     * Null after the no-args constructor until the setter is called, and every exchange call
     * dereferences it.
     */
    @Getter
    @Setter
    private BittrexExchange bittrexExchange;

    /**
     * Lets checked exceptions from getInstance escape without a throws clause.
     */
    @SneakyThrows
    public BittrexTradingAPIClient( String apiKey, String apiSecret, boolean bittrexUS, boolean forceNew ) {
            bittrexExchange = BittrexExchange.getInstance(apiKey, apiSecret, bittrexUS, forceNew);
    }

    @Override
    public String getApiKey() {
        return bittrexExchange.getApiKeySecret().getKey();
    }

    @Override
    public String getExchange() {
        return BITTREX;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();

        List<Balance> balances = bittrexExchange.getBalances();

        balances.forEach(bittrexBalance -> {
            BigDecimal available = bittrexBalance.getAvailable();
            // The amount on orders is total minus available. For example, a balance of 10 with 7
            // available gives 3.
            BigDecimal onOrders = bittrexBalance.getBalance().subtract(bittrexBalance.getAvailable());
            // Keyed by currency code, so a repeated currency keeps only its last entry.
            completeBalanceMap.put(bittrexBalance.getCurrency(),new CompleteBalance(
                    bittrexBalance.getCurrency(), available, onOrders, BigDecimal.ZERO, null)
            );

        });
        return completeBalanceMap;
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        Map<String, List<OpenOrder>> result = new HashMap<>();

        List<Order> openOrders = bittrexExchange.getOpenOrders();
        openOrders.forEach(order -> {
            // Creates the market's list on first sight, so the get below always finds one.
            result.computeIfAbsent( order.getExchange(), k -> new ArrayList<>());
            OpenOrder openOrder = getOpenOrder(order);
            result.get(order.getExchange()).add(openOrder);
        });

        return result;
    }

    private OpenOrder getOpenOrder(Order order) {
        BigDecimal rate = order.getLimit();
        // Remaining amount is quantity minus filled, and total is limit times remaining. For
        // example, quantity 5, filled 2 and limit 0.1 give amount 3 and total 0.3. Any order type
        // containing "BUY" counts as a buy, and everything else as a sell.
        BigDecimal amount = order.getQuantity().subtract(order.getFilledQuantity());
        return new OpenOrder(order.getOrderUuid(),
                order.getOrderType().contains("BUY") ? "buy" : "sell",
                rate, amount, rate.multiply(amount));
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        Map<String, List<TradeHistory>> tradeHistoryMap = new HashMap<>();

        List<Order> orderHistory = bittrexExchange.getOrderHistory(currencyPair);

        // A failing order stops conversion; the error is logged and rethrown. Otherwise each list
        // is returned sorted newest first.
        try {
            orderHistory.forEach(order -> {
                tradeHistoryMap.computeIfAbsent( order.getExchange(), k -> new ArrayList<>());
                TradeHistory tradeHistory = convertOrderToTradeHistory(order);
                tradeHistoryMap.get(order.getExchange()).add(tradeHistory);
            });
            tradeHistoryMap.keySet().forEach((e1) -> {
                tradeHistoryMap.get(e1).sort(Comparator.comparing(TradeHistory::getDate, Comparator.reverseOrder()));
            });

        } catch (Exception e) {
            log.error(e);
            throw e;
        }

        return tradeHistoryMap;
    }

    private TradeHistory convertOrderToTradeHistory(Order order) {
        // Cuts the closed time at the first '.' and drops any 'Z' before parsing, so fractional
        // seconds are discarded.
        LocalDateTime localDateTime = getLocalDateTime(order.getClosed().split("\\.")[0].replace("Z", ""));
        String orderType = order.getOrderType().contains("BUY") ? "buy" : "sell";

        BigDecimal totalCost = order.getPrice();
        BigDecimal fee = order.getCommissionPaid();
        // The commission is folded into the total: added for buys, subtracted for sells. For
        // example, price 100 with commission 0.25 gives 100.25 for a buy and 99.75 for a sell, so
        // the fee field below stays zero.
        if( orderType.equals("buy") ) totalCost = totalCost.add(fee);
        else totalCost = totalCost.subtract(fee);

        BigDecimal rate = order.getLimit();
        // Without a usable limit, the rate is derived from the total. For example, 100.25 over 2
        // filled gives 50.125. A zero filled quantity would throw ArithmeticException.
        if( rate == null || rate.doubleValue() == 0.0 )
            rate = totalCost.divide(order.getFilledQuantity(), getMc());

        rate = fixBuyRateLowSatoshiCoins(orderType, rate);

        TradeHistory tradeHistory =  new TradeHistory(localDateTime,
                rate, order.getFilledQuantity(),
                totalCost,
                BigDecimal.ZERO, order.getOrderUuid(), orderType);
        return tradeHistory;
    }


    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        // Returns the same full history as the single-argument form.
        return returnTradeHistory(currencyPair);
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        // Cancels by order id only.
        return bittrexExchange.cancel(orderNumber);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        Order order = bittrexExchange.getOrder(orderNumber);
        return convertOrderToOrderResult(order);
    }

    private OrderResult convertOrderToOrderResult(Order order) {
        String orderId = order.getOrderUuid();
        List<TradeHistory> resultingTrades = new ArrayList<>();

        String orderDate = order.getClosed();
        // Falls back to the opened time when the order has no closed time yet.
        if(StringUtils.isBlank(orderDate)){
            orderDate = order.getOpened();
        }
        LocalDateTime closed = Util.getLocalDateTime(orderDate.split("\\.")[0].replace("Z", ""));
        BigDecimal amount = order.getQuantity();
        BigDecimal unfilled = order.getQuantity().subtract(order.getFilledQuantity());
        BigDecimal filledAmount = order.getFilledQuantity();
        BigDecimal price = order.getPrice();
        BigDecimal fee = BigDecimal.ZERO;
        String type = order.getOrderType();
        BigDecimal pricePerUnit = order.getLimit();
        // Prefers a nonzero pricePerUnit from the exchange over the order's limit.
        if (order.getPricePerUnit() != null && order.getPricePerUnit().doubleValue() != 0){
            pricePerUnit = order.getPricePerUnit();
        }

        pricePerUnit = fixSellRateLowSatoshiCoins(type, pricePerUnit);

        // A trade entry is added only when something has filled. For example, quantity 5 with 5
        // unfilled gives an empty trade list. Its fee is zero and its type is the raw exchange
        // order type.
        if (unfilled.doubleValue() < amount.doubleValue()){
            TradeHistory trade = new TradeHistory(closed,pricePerUnit,filledAmount,price,fee,orderId,type);
            resultingTrades.add(trade);
        }

        return new OrderResult(orderId, resultingTrades, unfilled, "", true);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        // Immediate-or-cancel unless the caller asks for GTC. The original orderTypeOrTime is also
        // passed through to the exchange.
        String timeInForce = "IMMEDIATE_OR_CANCEL";
        if( orderTypeOrTime == PTOrderTypeOrTime.GTC ) timeInForce = "GOOD_TIL_CANCELLED";
        BittrexOrderResult response = bittrexExchange.sell(currencyPair, amount, sellPrice, orderTypeOrTime, timeInForce);
        return new OrderResult(response.getUuid(), Collections.emptyList(), BigDecimal.ZERO, "", false);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        // Same time-in-force rule as sell, and the result likewise carries no trades and zero
        // remaining.
        String timeInForce = "IMMEDIATE_OR_CANCEL";
        if( orderTypeOrTime == PTOrderTypeOrTime.GTC ) timeInForce = "GOOD_TIL_CANCELLED";
        BittrexOrderResult response = bittrexExchange.buy(currencyPair, amount, buyPrice, orderTypeOrTime, timeInForce);
        return new OrderResult(response.getUuid(), Collections.emptyList(), BigDecimal.ZERO, "", false);
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) {
        return true;
    }

    @Override
    public boolean updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
        return false;
    }
}
