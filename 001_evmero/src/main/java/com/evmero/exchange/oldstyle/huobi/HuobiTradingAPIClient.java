/*
 * Adapts the Huobi trade and account services to the generic TradingDataAPIClient interface used
 * by the rest of the program. The constructor builds an Exchange through ExchangeFactory and takes
 * its trade and account services; every later query and order goes through those two fields.
 * Balance, open-order and history queries turn Huobi DTOs into generic DTOs in maps keyed by pair
 * or currency symbol. Buy and sell both go through trade, which turns the order type or
 * time-in-force into a Huobi order type string and then places either a market or a limit order.
 * The shared MathContext sets the precision of per-unit fees.
 */
package com.evmero.exchange.oldstyle.huobi;

import com.google.common.collect.Lists;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import org.knowm.xchange.Exchange;
import com.evmero.data.core.ExchangeFactory;
import org.knowm.xchange.ExchangeSpecification;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.TradingDataAPIClient;
import org.knowm.xchange.currency.Currency;
import org.knowm.xchange.dto.Order;
import org.knowm.xchange.dto.account.Balance;
import org.knowm.xchange.dto.trade.LimitOrder;
import org.knowm.xchange.dto.trade.MarketOrder;
import org.knowm.xchange.exceptions.ExchangeException;
import org.knowm.xchange.huobi.HuobiUtils;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.exchange.oldstyle.huobi.dto.trade.HuobiOrder;
import com.evmero.exchange.oldstyle.huobi.dto.trade.params.HuobiOpenOrdersParams;
import com.evmero.exchange.oldstyle.huobi.service.HuobiAccountService;
import com.evmero.exchange.oldstyle.huobi.service.HuobiTradeService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;

@Log4j2
public class HuobiTradingAPIClient implements TradingDataAPIClient {
    /**
     * Eight significant digits with HALF_UP rounding, used when total fees are divided by the
     * filled amount; Lombok's static getter exposes it.
     */
    @Getter
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);

    /**
     * A sentinel pair value that asks for every pair at once; it is compared with equals, so the
     * case must match exactly.
     */
    public static final String ALL = "ALL";
    private final String apiKey;
    /**
     * The setters let the services built in the constructor be replaced later, and every call
     * reads these fields.
     */
    @Setter
    private HuobiTradeService tradeService;
    @Setter
    private HuobiAccountService accountService;
    /**
     * Kept so that trade can read the configured host when it handles IOC orders.
     */
    private final Exchange exchange;

    /**
     * The factory receives the host, keys and margin flag; the services are cast to the Huobi
     * types, so a factory that returns other service types fails here with ClassCastException.
     */
    public HuobiTradingAPIClient(String hostName, String apiKey, String secretKey, boolean marginTrading) {
        ExchangeSpecification exSpec = new ExchangeSpecification(HuobiExchange.class);
        this.apiKey = apiKey;
        exSpec.setApiKey(apiKey);
        exSpec.setSecretKey(secretKey);
        exchange = ExchangeFactory.INSTANCE.createExchange(HuobiExchange.class.getName(), hostName, apiKey, secretKey, marginTrading);
        tradeService = (HuobiTradeService) exchange.getTradeService();
        accountService = (HuobiAccountService) exchange.getAccountService();
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return String.valueOf(Exchanges.HUOBI);
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        Map<String, CompleteBalance> result = new HashMap<>();
        Map<Currency, Balance> balances = new HashMap<>();
        // Balances from every wallet are merged by currency. When one currency appears in several
        // wallets, its amounts are summed.
        accountService.getAccountInfo().getWallets().forEach((s, wallet) -> wallet.getBalances().forEach((currency, balance) -> balances.merge(currency, balance,
                (a, b) -> new Balance(a.getCurrency(), a.getTotal().add(b.getTotal()), a.getAvailable().add(b.getAvailable()), a.getFrozen().add(b.getFrozen())))));

        // Each merged balance gives one entry, so a currency held in two wallets, with 1 available
        // in one and 0.5 in the other, shows 1.5 available.
        balances.values()
                .forEach(huobiCoinBalance -> result.put(huobiCoinBalance.getCurrency().getSymbol(),
                        new CompleteBalance(huobiCoinBalance.getCurrency().getSymbol(), huobiCoinBalance.getAvailable(), huobiCoinBalance.getFrozen(), BigDecimal.ZERO, null)));
        return result;
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws IOException {
        Map<String, List<OpenOrder>> result = new HashMap<>();
        if (!currencyPair.equals(ALL)) {
            List<OpenOrder> openOrdersResult = new LinkedList<>();
            HuobiOpenOrdersParams openOrdersParams = new HuobiOpenOrdersParams(currencyPair.toLowerCase(), "", 500);
            List<HuobiOrder> huobiOpenOrders = tradeService.getHuobiOpenOrders(openOrdersParams);
            huobiOpenOrders.forEach(
                    order -> {
                        // Orders are kept only when the uppercased symbol equals the pair without
                        // its slash, so "btcusdt" matches "BTC/USDT"; any type containing BUY
                        // becomes buy and any other type becomes sell, and the total is price
                        // times amount, for example 2 at 10 gives 20.
                        if (order.getSymbol().toUpperCase().equals(currencyPair.replace("/", ""))) {
                            openOrdersResult.add(
                                    new OpenOrder(String.valueOf(order.getId()),
                                            order.getType().toUpperCase().contains("BUY") ? "buy" : "sell",
                                            order.getPrice(),
                                            order.getAmount(),
                                            order.getPrice().multiply(order.getAmount())));
                        }
                    }
            );
            result.put(currencyPair, openOrdersResult);
        } else {
            // Empty symbol and the same 500 as the third argument; the results are grouped by
            // uppercased symbol with no slash, such as "BTCUSDT", and the first order seen for a
            // symbol creates its list.
            HuobiOpenOrdersParams openOrdersParams = new HuobiOpenOrdersParams("", "", 500);
            List<HuobiOrder> huobiOpenOrders = tradeService.getAllHuobiOpenOrders(openOrdersParams);
            huobiOpenOrders.forEach(
                    order -> {
                        String type = order.getType().toUpperCase().contains("BUY") ? "buy" : "sell";
                        if (result.containsKey(order.getSymbol().toUpperCase())) {
                            result.get(order.getSymbol().toUpperCase()).add(
                                    new OpenOrder(String.valueOf(order.getId()),
                                            type,
                                            order.getPrice(),
                                            order.getAmount(),
                                            order.getPrice().multiply(order.getAmount())));
                        } else {
                            List<OpenOrder> openOrdersResult = new LinkedList<>();
                            openOrdersResult.add(
                                    new OpenOrder(String.valueOf(order.getId()),
                                            type,
                                            order.getPrice(),
                                            order.getAmount(),
                                            order.getPrice().multiply(order.getAmount())));
                            result.put(order.getSymbol().toUpperCase(), openOrdersResult);
                        }

                    }
            );
        }

        return result;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws IOException {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        List<TradeHistory> tradeHistories = new LinkedList<>();

        if (!currencyPair.equals(ALL)) {
            List<HuobiOrder> huobiOrders = tradeService.getHuobiOrders(currencyPair.toLowerCase());
            return returnTradeHistories(currencyPair, result, tradeHistories, huobiOrders);
        }

        throw new IOException("Not Implemented yet");
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws IOException {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        List<TradeHistory> tradeHistories = new LinkedList<>();
        if (!currencyPair.equals(ALL)) {
            List<HuobiOrder> huobiOpenOrders = tradeService.getHuobiOrdersWithLimit(currencyPair.toLowerCase(), limit);
            return returnTradeHistories(currencyPair, result, tradeHistories, huobiOpenOrders);
        } else {
            throw new IOException("Huobi Not Implemented yet returnTradeHistory for ALL currencies");
        }
    }


    /**
     * Fills and returns the map passed in as result; in the single-pair branch the list passed in
     * as tradeHistories is stored under currencyPair, so an empty list still appears when no order
     * matches.
     */
    private Map<String, List<TradeHistory>> returnTradeHistories(String currencyPair, Map<String, List<TradeHistory>> result, List<TradeHistory> tradeHistories, List<HuobiOrder> huobiOrders) {
        if (!currencyPair.equals(ALL)) {
            huobiOrders.forEach(
                    order -> {
                        if (order.getSymbol().toUpperCase().equals(currencyPair.replace("/", ""))) {
                            LocalDateTime date;
                            // The time comes from finishedAt when it is nonzero and from createdAt
                            // otherwise, read as epoch milliseconds in UTC; an order that is still
                            // open reports 0 and so takes its creation time.
                            if (order.getFinishedAt() != 0) {
                                date = LocalDateTime.ofInstant(Instant.ofEpochMilli((order.getFinishedAt())), ZoneId.of("UTC"));
                            } else {
                                date = LocalDateTime.ofInstant(Instant.ofEpochMilli((order.getCreatedAt())), ZoneId.of("UTC"));
                            }
                            BigDecimal rate = order.getPrice();
                            // The fee is stored per filled unit, rounded to 8 significant digits
                            // (HALF_UP). Example: fees 0.002 over 4 filled give 0.0005. A zero
                            // filled amount gives a zero fee.
                            BigDecimal fee = order.getFilledAmount().signum() == 0 ? BigDecimal.ZERO : order.getFilledFees().divide(order.getFilledAmount(), mc);
                            // Volume is price times filled amount, for example 3 filled at 2.5
                            // gives 7.5; the order type is passed as the raw Huobi string, not
                            // mapped to buy or sell as open orders are.
                            tradeHistories.add(
                                    new TradeHistory(date, rate, order.getFilledAmount(), rate.multiply(order.getFilledAmount()),
                                            fee, String.valueOf(order.getOrderID()), order.getType()));
                        }
                    }
            );
            result.put(currencyPair, tradeHistories);
        } else {
            // In this branch, orders with no price are skipped and the fee is the total of the
            // order's filled fees, not a per-unit value.
            huobiOrders.forEach(
                    order -> {
                        LocalDateTime date;
                        if (order.getFinishedAt() != 0) {
                            date = LocalDateTime.ofInstant(Instant.ofEpochMilli((order.getFinishedAt())), ZoneId.of("UTC"));
                        } else {
                            date = LocalDateTime.ofInstant(Instant.ofEpochMilli((order.getCreatedAt())), ZoneId.of("UTC"));
                        }
                        BigDecimal rate = order.getPrice();
                        if (rate == null) return;
                        if (result.containsKey(order.getSymbol().toUpperCase())) {
                            // Orders whose symbol is already a key are appended to that key's
                            // list; all others are added to the tradeHistories list.
                            result.get(order.getSymbol().toUpperCase()).add(
                                    new TradeHistory(date, rate, order.getFilledAmount(), rate.multiply(order.getFilledAmount()),
                                            order.getFilledFees(), String.valueOf(order.getOrderID()), order.getType()));
                        } else {
                            tradeHistories.add(
                                    new TradeHistory(date, rate, order.getFilledAmount(), rate.multiply(order.getFilledAmount()),
                                            order.getFilledFees(), String.valueOf(order.getOrderID()), order.getType()));

                        }
                    }
            );
        }
        return result;
    }


    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        boolean isCancelled = tradeService.cancelOrder(orderNumber);
        return new CancelOrderResult(isCancelled ? 1 : 0);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        Collection<Order> tradeDetails = tradeService.getOrder(orderNumber);
        Optional<Order> order = tradeDetails.stream().findFirst();
        List<TradeHistory> resultingTrades = new LinkedList<>();
        if (order.isPresent()) {
            // The single order becomes a one-element trade list that carries its remaining amount.
            resultingTrades = Lists.newArrayList(convertHuobiOrderDetailsToTradeHistory(order.get()));
            return new OrderResult(order.get().getId(), resultingTrades, order.get().getRemainingAmount(), "", true);
        } else {
            return new OrderResult("", resultingTrades, BigDecimal.ZERO, "", true);
        }
    }

    /**
     * Builds one summary trade from the order's average price and cumulative amount rather than
     * one per fill; BID maps to buy and any other type maps to sell, and the timestamp, price and
     * amount must be non-null or this throws NullPointerException.
     */
    private List<TradeHistory> convertHuobiOrderDetailsToTradeHistory(Order huobiDealtOrder) {
        List<TradeHistory> result = new LinkedList<>();
        String orderType = huobiDealtOrder.getType().equals(Order.OrderType.BID) ? "buy" : "sell";
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(huobiDealtOrder.getTimestamp().getTime()), ZoneId.of("UTC"));
        BigDecimal price = huobiDealtOrder.getAveragePrice();

        BigDecimal fee = huobiDealtOrder.getFee();
        BigDecimal filledAmount = huobiDealtOrder.getCumulativeAmount();
        TradeHistory tradeHistory = new TradeHistory(time, price, filledAmount, price.multiply(filledAmount), fee, huobiDealtOrder.getId(), orderType);
        result.add(tradeHistory);
        return result;
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        // Maps to an ASK in trade; buy below does the same with BID.
        return trade(currencyPair, Order.OrderType.ASK, sellPrice, amount, orderTypeOrTime);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade(currencyPair, Order.OrderType.BID, buyPrice, amount, orderTypeOrTime);
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) {
        return true;
    }

    @Override
    public boolean updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
        return false;
    }

    /**
     * GTC and IOC decide the Huobi type string used for limit orders; any other value leaves it
     * empty, and a null orderTypeOrTime makes the switch throw NullPointerException.
     */
    public OrderResult trade(String currencyPair, Order.OrderType buyOrSell, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime) throws IOException {
        String timeInForce = "";
        switch (orderTypeOrTime) {
            case GTC:
                if (buyOrSell == Order.OrderType.BID) {
                    timeInForce = "buy-limit";
                } else if (buyOrSell == Order.OrderType.ASK) {
                    timeInForce = "sell-limit";
                }
                break;
            case IOC:
                if (buyOrSell == Order.OrderType.BID) {
                    timeInForce = "buy-ioc";
                } else if (buyOrSell == Order.OrderType.ASK) {
                    timeInForce = "sell-ioc";
                }
                // this host gets IOC orders placed as market orders
                if (exchange.getExchangeSpecification().getHost().contains("api.huobi.com")){
                    // Changing the parameter here sends this IOC order down the market branch
                    // below, where the type string is not used.
                    orderTypeOrTime = PTOrderTypeOrTime.MARKET;
                }
                break;
            default:
                break;
        }

        // IOExceptions from placement are wrapped with a prefix; ExchangeException is unchecked
        // and passes through unchanged.
        try {
            if (orderTypeOrTime.equals(PTOrderTypeOrTime.MARKET)) {
                // market buys are sized in the quote currency, sells in the base currency
                if (buyOrSell.equals(Order.OrderType.BID)) {
                    // The quote amount keeps the base amount's scale when that is 4 or more and
                    // uses 8 otherwise, with HALF_DOWN rounding. Example: 0.5 at price 20000 gives
                    // 10000.00000000, and 0.12345 at 2.1 gives 0.259245, rounded to scale 5 as
                    // 0.25924.
                    int precision = amount.scale() < 4 ? 8 : amount.scale();
                    amount = amount.multiply(price).setScale(precision, RoundingMode.HALF_DOWN);
                }

                // The pair is lowercased before HuobiUtils turns it into a CurrencyPair; market
                // orders return no trades and zero remaining.
                final MarketOrder marketOrder = new MarketOrder.Builder(buyOrSell, HuobiUtils.translateHuobiCurrencyPair(currencyPair.toLowerCase())).originalAmount(amount).timestamp(new Date()).build();

                String orderId = tradeService.placeMarketOrder(marketOrder);
                // An empty id is treated as a failed placement.
                if (!orderId.isEmpty()) {
                    return new OrderResult(orderId, Collections.emptyList(), BigDecimal.ZERO, "", false);
                } else {
                    throw new ExchangeException("Huobi - there is a problem with place Huobi Market Order");
                }

            } else {
                // The limit order carries the type string chosen in the switch, so a GTC buy is
                // sent as buy-limit.
                final LimitOrder limitOrder = new LimitOrder.Builder(buyOrSell, HuobiUtils.translateHuobiCurrencyPair(currencyPair.toLowerCase())).limitPrice(price).originalAmount(amount).timestamp(new Date()).build();
                // huobi returns only order id without any trading data
                String orderId = tradeService.placeLimitOrder(limitOrder, timeInForce);
                if (orderId.isEmpty()) {
                    throw new ExchangeException("Huobi - there is a problem with place Huobi Limit Order");
                } else {
                    // The trade list does not come from the exchange; it is built locally by
                    // getTradeHistories from the order that was submitted.
                    return new OrderResult(orderId, getTradeHistories(limitOrder, orderId), BigDecimal.ZERO, "", false);
                }
            }

        } catch (IOException e) {
            throw new IOException("Huobi - there is a problem with placeHuobiLimitOrder " + e);
        }
    }

    @NotNull
    private List<TradeHistory> getTradeHistories(LimitOrder huobiOrder, String orderOid) {
        List<TradeHistory> resultingTrades = new LinkedList<>();
        String orderType = huobiOrder.getType().equals(Order.OrderType.BID) ? "buy" : "sell";
        BigDecimal price = huobiOrder.getLimitPrice();
        resultingTrades.add(new TradeHistory(LocalDateTime.ofInstant(Instant.ofEpochMilli(new Date().getTime()), ZoneId.of("UTC")), price, huobiOrder.getOriginalAmount(), price.multiply(huobiOrder.getOriginalAmount()), BigDecimal.ZERO, orderOid, orderType));
        return resultingTrades;
    }



}
