/*
 * Adapts the Huobi trade and account services to the generic trading client interface. The
 * constructor builds both services from an exchange created with the given API and secret keys,
 * and setters can replace them. Balance, open-order and trade-history calls fetch Huobi data and
 * convert it into generic maps keyed by currency symbol or pair. Buy and sell both go through
 * trade, which picks a Huobi order type string from the side and the immediate-or-cancel flag,
 * places a limit order, and reports the request itself as a single trade.
 */
package com.evmero.exchange.huobi;

import com.google.common.collect.Lists;
import com.evmero.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.OrderDataUtil;
import com.evmero.exchange.core.Exchange;
import com.evmero.exchange.core.ExchangeFactory;
import com.evmero.exchange.core.ExchangeSpecification;
import com.evmero.exchange.core.currency.Currency;
import com.evmero.exchange.core.dto.Order;
import com.evmero.exchange.core.dto.account.Balance;
import com.evmero.exchange.core.dto.trade.LimitOrder;
import com.evmero.exchange.core.exceptions.ExchangeException;
import com.evmero.exchange.generic.GenericOrderType;
import com.evmero.exchange.huobi.dto.trade.HuobiOrder;
import com.evmero.exchange.huobi.dto.trade.params.HuobiOpenOrdersParams;
import com.evmero.exchange.huobi.service.HuobiAccountService;
import com.evmero.exchange.huobi.service.HuobiTradeService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/** Huobi implementation of the supported exchange trading API<br/> */
public class HuobiTradingAPIClient implements TradingDataAPIClient {

    private static final Logger log = LogManager.getLogger(HuobiTradingAPIClient.class);

    /**
     * Eight significant digits rounded half-up; returnTradeHistories uses it to divide filled fees
     * by filled amount, and getMc exposes it.
     */
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);

    /**
     * Sentinel pair value: returnOpenOrders treats it as a request for every market, and both
     * returnTradeHistory overloads reject it with an IOException.
     */
    public static final String ALL = "ALL";
    private final String apiKey;

    private HuobiTradeService tradeService;
    private HuobiAccountService accountService;

    /**
     * Builds a HuobiExchange specification with the key pair and creates the exchange through the
     * shared factory. Its services are cast to the Huobi types, so a factory returning other
     * service types fails here with ClassCastException.
     */
    public HuobiTradingAPIClient(final String apiKey, final String secretKey) {
        ExchangeSpecification exSpec = new ExchangeSpecification(HuobiExchange.class);
        this.apiKey = apiKey;
        exSpec.setApiKey(apiKey);
        exSpec.setSecretKey(secretKey);
        final Exchange exchange = ExchangeFactory.INSTANCE.createExchange(exSpec);
        this.tradeService = (HuobiTradeService) exchange.getTradeService();
        this.accountService = (HuobiAccountService) exchange.getAccountService();
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return String.valueOf(com.evmero.data.map.generic.Exchange.HUOBI);
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {

        Map<String, CompleteBalance> result = new HashMap<>();
        Map<Currency, Balance> balances = new HashMap<>();
        // Balances from all wallets are merged into one Currency-keyed map with putAll. When two
        // wallets hold the same currency, the later wallet's balance replaces the earlier one
        // instead of being added to it.
        this.accountService.getAccountInfo().getWallets().forEach((s, wallet) -> balances.putAll(wallet.getBalances()));
        balances.values().forEach(huobiCoinBalance -> {
            // Each entry is keyed by the currency symbol and carries the available and frozen
            // amounts as reported.
            CompleteBalance balance = result.put(huobiCoinBalance.getCurrency().getSymbol(),
                    new CompleteBalance(huobiCoinBalance.getCurrency().getSymbol(), huobiCoinBalance.getAvailable(),
                            huobiCoinBalance.getFrozen() ));
        });
        return result;
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(final String symbol) throws IOException {

        Map<String, List<OpenOrder>> result = new HashMap<>();
        // For a single pair, up to 500 open orders are requested using the lower-cased pair. They
        // are then filtered to those whose upper-cased symbol equals the pair with slashes
        // removed, e.g. pair BTC/USDT keeps an order with symbol btcusdt.
        if (!symbol.equals(ALL)) {
            List<OpenOrder> openOrdersResult = new LinkedList<>();
            List<HuobiOrder> huobiOpenOrders = this.tradeService.getHuobiOpenOrders(
                    new HuobiOpenOrdersParams(symbol.toLowerCase(), "", 500));

            huobiOpenOrders.forEach(order -> {
                if (order.getSymbol().toUpperCase().equals(symbol.replace("/", ""))) {
                    // A Huobi type containing BUY in any case maps to buy, and every other type
                    // maps to sell. The total is price times amount, e.g. 0.5 times 10 gives 5.0.
                    openOrdersResult.add(
                            new OpenOrder(String.valueOf(order.getId()),
                                    order.getType().toUpperCase().contains("BUY") ? "buy" : "sell",
                                    order.getPrice(), order.getAmount(), order.getPrice().multiply(order.getAmount())));
                }
            });
            // The list is stored under the caller's pair string exactly as given, so a pair with
            // no matching orders still yields an empty list.
            result.put(symbol, openOrdersResult);
        } else {
            // An empty symbol with the same 500 limit asks the service for open orders across all
            // markets.
            List<HuobiOrder> huobiOpenOrders = this.tradeService.getAllHuobiOpenOrders(
                    new HuobiOpenOrdersParams("","", 500));

            huobiOpenOrders.forEach(order -> {
                // In the ALL branch orders are grouped under the upper-cased exchange symbol, not
                // the caller's pair string; the order type is mapped to "buy"/"sell" as for a
                // single pair.
                if (result.keySet().contains(order.getSymbol().toUpperCase())) {
                    result.get(order.getSymbol().toUpperCase()).add(
                            new OpenOrder(String.valueOf(order.getId()),
                                    order.getType().toUpperCase().contains("BUY") ? "buy" : "sell", order.getPrice(),
                                    order.getAmount(), order.getPrice().multiply(order.getAmount())));
                } else {
                    // The first order seen for a symbol starts its list; later orders with that
                    // symbol are appended in the branch above.
                    List<OpenOrder> openOrdersResult = new LinkedList<>();
                    openOrdersResult.add(
                            new OpenOrder(String.valueOf(order.getId()),
                                    order.getType().toUpperCase().contains("BUY") ? "buy" : "sell", order.getPrice(),
                                    order.getAmount(), order.getPrice().multiply(order.getAmount())));
                    result.put(order.getSymbol().toUpperCase(), openOrdersResult);
                }
            });
        }
        return result;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(final String currencyPair) throws IOException {

        Map<String, List<TradeHistory>> result = new HashMap<>();
        List<TradeHistory> tradeHistories = new LinkedList<>();

        if (!currencyPair.equals(ALL)) {
            // Orders for one pair are fetched with the pair lower-cased, and conversion is
            // delegated to returnTradeHistories, which fills and returns the fresh map.
            List<HuobiOrder> huobiOrders = this.tradeService.getHuobiOrders(
                    currencyPair.toLowerCase());

            return returnTradeHistories(currencyPair, result, tradeHistories, huobiOrders);
        } else {
            throw new IOException("Not Implemented yet");
        }
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(final String currencyPair, final int limit) throws IOException {

        Map<String, List<TradeHistory>> result = new HashMap<>();
        List<TradeHistory> tradeHistories = new LinkedList<>();

        if (!currencyPair.equals(ALL)) {
            // Same as the one-argument overload, but the caller's limit is passed through to the
            // service to cap the number of orders fetched.
            List<HuobiOrder> huobiOpenOrders = this.tradeService.getHuobiOrdersWithLimit(
                    currencyPair.toLowerCase(), limit);

            return returnTradeHistories(currencyPair, result, tradeHistories, huobiOpenOrders);
        } else {
            throw new IOException("Huobi Not Implemented yet returnTradeHistory for ALL currencies");
        }
    }

    /**
     * Converts Huobi orders into TradeHistory entries and fills the supplied result map, which is
     * also the return value. The caller supplies the empty map and list, and the list becomes the
     * value stored under the pair.
     */
    private Map<String, List<TradeHistory>> returnTradeHistories(final String currencyPair,
            Map<String, List<TradeHistory>> result, List<TradeHistory> tradeHistories, List<HuobiOrder> huobiOrders) {
        if (!currencyPair.equals(ALL)) {
            huobiOrders.forEach(order -> {
                // Orders are kept only when the upper-cased symbol equals the pair without
                // slashes, using the same matching as returnOpenOrders.
                if (order.getSymbol().toUpperCase().equals(currencyPair.replace("/", ""))) {
                    LocalDateTime date;
                    // The finish time is used when non-zero; otherwise the creation time is used.
                    // Both are epoch milliseconds, converted to UTC local time.
                    if (order.getFinishedAt() != 0) {
                        date = LocalDateTime.ofInstant(Instant.ofEpochMilli(order.getFinishedAt()), ZoneId.of("UTC"));
                    } else {
                        date = LocalDateTime.ofInstant(Instant.ofEpochMilli(order.getCreatedAt()), ZoneId.of("UTC"));
                    }

                    BigDecimal rate = order.getPrice();
                    // Fee is reported per filled unit, rounded to 8 significant digits HALF_UP;
                    // e.g. fees 0.002 over 2 filled gives 0.001. A zero filled amount gives a zero
                    // fee.
                    BigDecimal fee = order.getFilledAmount().signum() == 0 ? BigDecimal.ZERO
                            : order.getFilledFees().divide(order.getFilledAmount(), mc);

                    // The side is stored as the raw Huobi type string, unlike open orders, which
                    // are mapped to buy or sell. The total is price times filled amount.
                    tradeHistories.add(
                            new TradeHistory(date, rate, order.getFilledAmount(), rate.multiply(order.getFilledAmount()),
                                    fee, String.valueOf(order.getId()), order.getType()));
                }
            });
            // The result is keyed by the caller's pair, and holds an empty list when nothing
            // matched.
            result.put(currencyPair, tradeHistories);
        } else {
            huobiOrders.forEach(order -> {
                LocalDateTime date;
                if (order.getFinishedAt() != 0) {
                    date = LocalDateTime.ofInstant(Instant.ofEpochMilli(order.getFinishedAt()), ZoneId.of("UTC"));
                } else {
                    date = LocalDateTime.ofInstant(Instant.ofEpochMilli(order.getCreatedAt()), ZoneId.of("UTC"));
                }

                BigDecimal rate = order.getPrice();
                // OrderDataUtil may adjust the rate depending on the order type; an order for
                // which it returns null is skipped entirely.
                rate = OrderDataUtil.fixBuyRateLowSatoshiCoins(order.getType(), rate);

                if (rate == null) {
                    return;
                }
                if (result.keySet().contains(order.getSymbol().toUpperCase())) {
                    result.get(order.getSymbol().toUpperCase()).add(
                            new TradeHistory(date, rate, order.getFilledAmount(),
                                    rate.multiply(order.getFilledAmount()), order.getFilledFees(),
                                    String.valueOf(order.getId()), order.getType()));
                } else {
                    tradeHistories.add(
                            new TradeHistory(date, rate, order.getFilledAmount(),
                                    rate.multiply(order.getFilledAmount()), order.getFilledFees(),
                                    String.valueOf(order.getId()), order.getType()));
                }
            });
        }
        return result;
    }

    @Override
    public CancelOrderResult cancelOrder(final String currencyPair, final String orderNumber, final GenericOrderType orderType) throws Exception {

        // Only the order id is sent to the trade service. The boolean outcome becomes 1 for
        // cancelled and 0 otherwise.
        boolean isCancelled = this.tradeService.cancelOrder(orderNumber);

        return new CancelOrderResult(isCancelled ? 1 : 0);
    }

    @Override
    public OrderResult getOrder(final String currencyPair, final String orderNumber, final GenericOrderType orderType) throws Exception {

        // Only the first order in the returned collection is used. When the collection is empty,
        // the result has an empty id, no trades and zero remaining amount.
        Collection<Order> tradeDetails = this.tradeService.getOrder(orderNumber);
        Optional<Order> order = tradeDetails.stream().findFirst();

        List<TradeHistory> resultingTrades = new LinkedList<>();

        if (order.isPresent()) {
            resultingTrades = Lists.newArrayList(convertHuobiOrderDetailsToTradeHistory(order.get()));

            return new OrderResult(order.get().getId(), resultingTrades,
                    order.get().getRemainingAmount(), "", true);
        }

        return new OrderResult("", resultingTrades,
                BigDecimal.ZERO, "",true);

    }

    /**
     * Builds a single TradeHistory from the order's aggregate fill. The price is the average
     * price, the amount is the cumulative filled amount, the total is their product, and the fee
     * is taken from the order. BID maps to buy and every other side to sell.
     */
    private List<TradeHistory> convertHuobiOrderDetailsToTradeHistory(final Order huobiDealtOrder) {

        List<TradeHistory> result = new LinkedList<>();
        String orderType = huobiDealtOrder.getType().equals(Order.OrderType.BID) ?
                "buy" : "sell";

        // The order timestamp is a Date, converted through epoch milliseconds to UTC local time.
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(
                huobiDealtOrder.getTimestamp().getTime()), ZoneId.of("UTC"));

        BigDecimal price = huobiDealtOrder.getAveragePrice();
        BigDecimal fee = huobiDealtOrder.getFee();
        BigDecimal filledAmount = huobiDealtOrder.getCumulativeAmount();

        TradeHistory tradeHistory = new TradeHistory(time, price, filledAmount,
                price.multiply(filledAmount), fee, huobiDealtOrder.getId(), orderType);

        result.add(tradeHistory);

        return result;
    }

    @Override
    public OrderResult sell(final String currencyPair, final BigDecimal sellPrice, final BigDecimal amount, final boolean fillOrKill,
                                final boolean immediateOrCancel, final boolean postOnly) throws Exception {

        // Only immediateOrCancel shapes the order; fillOrKill and postOnly are not passed on. Buy
        // does the same with the BID side.
        return trade(
            currencyPair, Order.OrderType.ASK, sellPrice, amount, immediateOrCancel);
    }

    @Override
    public OrderResult buy(final String currencyPair, final BigDecimal buyPrice, final BigDecimal amount, final boolean fillOrKill,
                               final boolean immediateOrCancel, final boolean postOnly) throws Exception {

        return trade(
            currencyPair, Order.OrderType.BID, buyPrice, amount, immediateOrCancel);
    }

    @Override
    public boolean updateLeverage(final String currencyPair, final BigDecimal leverage) {

        // Returns true without contacting the exchange.
        return true;
    }

    public OrderResult trade(final String currencyPair, final Order.OrderType buyOrSell, final BigDecimal price, final BigDecimal amount,
                             final boolean immediateOrCancel) throws IOException {

        String timeInForce;

        // Side and IOC flag select the Huobi order type: BID without IOC gives buy-limit, and ASK
        // with IOC gives sell-ioc. A side other than BID or ASK reaches the final branch and
        // throws ExchangeException.
        if (!immediateOrCancel && buyOrSell == Order.OrderType.BID) {
            timeInForce = "buy-limit";
        } else if (!immediateOrCancel && buyOrSell == Order.OrderType.ASK) {
            timeInForce = "sell-limit";
        } else if (immediateOrCancel && buyOrSell == Order.OrderType.BID) {
            timeInForce = "buy-ioc";
        } else if (immediateOrCancel && buyOrSell == Order.OrderType.ASK) {
            timeInForce = "sell-ioc";
        } else {
            throw new ExchangeException("Unsupported order type.");
        }

        // The pair is translated to Huobi's form by HuobiUtils. Price, amount and the current time
        // are set on the generic limit order that the service places.
        LimitOrder limitOrder = new LimitOrder.Builder(buyOrSell, HuobiUtils.translateHuobiCurrencyPair(currencyPair))
                .limitPrice(price)
                .originalAmount(amount)
                .timestamp(new Date()).build();

        try {
            String orderId = this.tradeService.placeLimitOrder(limitOrder, timeInForce);

            // An empty order id from the service is treated as a failed placement.
            if (orderId.isEmpty()) {
                throw new ExchangeException("Huobi - there is a problem with place Huobi Limit Order");
            }

            // The remaining amount is reported as zero, and the trades list holds one entry built
            // from the request rather than from fills.
            return new OrderResult(orderId,
                    getTradeHistories(limitOrder, orderId),
                    BigDecimal.ZERO, "", false);
        } catch (IOException e) {
            // The IOException is rethrown as a new IOException whose message embeds the original
            // exception's string form.
            throw new IOException("Huobi - there is a problem with placeHuobiLimitOrder " + e);
        }
    }

    @NotNull
    private List<TradeHistory> getTradeHistories(final LimitOrder huobiOrder, final String orderOid) {

        List<TradeHistory> resultingTrades = new LinkedList<>();
        String orderType = huobiOrder.getType().equals(Order.OrderType.BID) ?
                "buy" : "sell";

        BigDecimal price = huobiOrder.getLimitPrice();

        resultingTrades.add(
                new TradeHistory(LocalDateTime.ofInstant(Instant.ofEpochMilli(new Date().getTime()), ZoneId.of("UTC")),
                        price, huobiOrder.getOriginalAmount(), price.multiply(huobiOrder.getOriginalAmount()),
                        BigDecimal.ZERO, orderOid, orderType));
        return resultingTrades;
    }

    public static MathContext getMc() {
        return mc;
    }

    /**
     * Replaces the trade service created in the constructor; all later calls go through the new
     * instance.
     */
    public void setTradeService(final HuobiTradeService tradeService) {
        this.tradeService = tradeService;
    }

    /**
     * Replaces the account service created in the constructor; returnCompleteBalances uses
     * whichever instance is set.
     */
    public void setAccountService(final HuobiAccountService accountService) {
        this.accountService = accountService;
    }
}
