package com.evmero.exchange.oldstyle.bitmex;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import org.knowm.xchange.currency.Currency;
import org.knowm.xchange.dto.Order;
import com.evmero.data.core.dto.account.AccountInfo;
import org.knowm.xchange.dto.account.Balance;
import com.evmero.data.core.dto.account.Wallet;
import org.knowm.xchange.dto.trade.LimitOrder;
import org.knowm.xchange.exceptions.ExchangeException;
import com.evmero.data.dto.generic.AccountInformation;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.Util;
import org.knowm.xchange.bitmex.dto.account.BitmexMarginAccount;
import org.knowm.xchange.bitmex.dto.marketdata.BitmexPrivateOrder;
import com.evmero.exchange.oldstyle.bitmex.dto.trade.BitmexPosition;
import org.knowm.xchange.bitmex.dto.trade.BitmexSide;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

@SuppressWarnings("unused")
@Log4j2
public class BitmexTradingAPIClient implements TradingDataAPIClient {
    /**
     * This gives 8 significant digits, not 8 decimal places, rounded HALF_UP.
     */
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);
    private static final MathContext mcPerc = new MathContext(2, RoundingMode.HALF_UP);

    public static final String ALL = "ALL";
    public static final String ORDER_TYPE_LIMIT = "Limit";
    public static final String ORDER_TYPE_MARKET = "Market";
    public static final String ORDER_TYPE_STOP = "Stop";

    @Getter
    private final String apiKey;
    @Setter
    @Getter
    private BitmexApi bitmexApi;

    public static MathContext getMc() {
        return mc;
    }

    /**
     * Starting one minute in the past makes the first returnCompleteBalances call fetch from the
     * exchange.
     */
    private LocalDateTime nextBalanceUpdate = Util.getDateTime().minusMinutes(1);

    //last known positions by symbol and margin accounts by currency
    public static Map<String, BitmexPosition> bitmexPositions = new ConcurrentHashMap<>();
    public static Map<String, BitmexMarginAccount> bitmexMarginAccountMap = new ConcurrentHashMap<>();

    /**
     * @param apiKey:    the public api key
     * @param secretKey: the secret api key
     */
    public BitmexTradingAPIClient(String apiKey, String secretKey, boolean testNet) {
        this.apiKey = apiKey;
        bitmexApi = new BitmexApi(apiKey, secretKey, testNet);
    }

    @Override
    public String getExchange() {
        return String.valueOf(Exchanges.BITMEX);
    }


    /**
     * Returns the balances held on Bitmex. The data is refreshed from the exchange at most every 30 seconds,
     * otherwise the last known balances are returned.
     *
     * @return returns all available balances
     */
    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        Map<Currency, Balance> balances = new HashMap<>();
        // This acts as a throttle. The exchange is queried only once nextBalanceUpdate has passed;
        // otherwise only the copy of balancesMap below is returned.
        if (nextBalanceUpdate.isBefore(Util.getDateTime())) {
            List<Wallet> wallets = new ArrayList<>();
            List<BitmexMarginAccount> bitmexMarginAccountsStatus = bitmexApi.getMarginAccountsStatus();
            AtomicReference<BigDecimal> total = new AtomicReference<>(BigDecimal.ZERO);

            //store the margin account in a map so that it can be used every time we place a new order
            bitmexMarginAccountsStatus.forEach(bitmexMarginAccount -> {
                //divide by 100000000 to convert satoshi to XBT
                total.set(bitmexMarginAccount.getWalletBalance().divide(BigDecimal.valueOf(100000000)));
                // Both amounts come from the exchange in satoshi. Dividing by 100000000 is exact,
                // so for example 12345678901 satoshi becomes 123.45678901.
                BigDecimal available = bitmexMarginAccount.getAvailableMargin().divide(BigDecimal.valueOf(100000000));

                //subtract available from total to find frozen (amount in orders)
                BigDecimal frozen = total.get().subtract(available);
                Currency currency = new Currency(bitmexMarginAccount.currency);
                Balance balance = new Balance(currency, total.get(), available, frozen);
                wallets.add(new Wallet(bitmexMarginAccount.currency, balance));
                bitmexMarginAccountMap.put(bitmexMarginAccount.getCurrency(), bitmexMarginAccount);
            });
            AccountInfo accountInfo = new AccountInfo(wallets);
            accountInfo.getWallets().forEach((s, wallet) -> balances.putAll(wallet.getBalances()));

            //fill global balances map, convert from MarginAccount object to CompleteBalance object
            balances.values().forEach((bitmexCoinBalance) -> {
                String currency = bitmexCoinBalance.getCurrency().toString().toUpperCase();
                PublicAPIClient.balancesMap.put(
                        currency,
                        new CompleteBalance(
                                currency,
                                bitmexCoinBalance.getTotal().subtract(bitmexCoinBalance.getFrozen()),
                                BigDecimal.ZERO,
                                bitmexCoinBalance.getTotal(),
                                null
                        ));
            });

            List<BitmexPosition> positions = bitmexApi.getPositions();
            // Only open positions get an entry in balancesMap, keyed by symbol, with currentQty as
            // the amount. A closed position's earlier entry is removed.
            positions.stream()
                    .filter(p -> !p.getIsOpen()).forEach(p -> PublicAPIClient.balancesMap.remove(p.getSymbol()));
            positions.stream()
                    .filter(BitmexPosition::getIsOpen).forEach(bitmexPosition ->
                    PublicAPIClient.balancesMap.put(bitmexPosition.getSymbol(), new CompleteBalance(
                            bitmexPosition.getSymbol(),
                            bitmexPosition.getCurrentQty(),
                            BigDecimal.ZERO,
                            total.get(),
                            null
                    )));

            // Every returned position is cached here, open or not. returnTradeHistory reads only
            // from this cache.
            positions.forEach(e -> bitmexPositions.put(e.getSymbol(), e));

            // Thirty seconds after this refresh, the next call queries the exchange again.
            nextBalanceUpdate = Util.getDateTime().plusSeconds(30);
        }

        //return a copy so callers can't change the global map
        Map<String, CompleteBalance> copy = new ConcurrentHashMap<>();
        PublicAPIClient.balancesMap.forEach((e, y) -> {
            CompleteBalance copyBalance = new CompleteBalance();
            Util.mergeObjects(y, copyBalance);
            copy.put(e, copyBalance);
        });
        return copy;
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String cPair) throws IOException {
        // Only the part before the first slash is used. For example, "XBTUSD/XBT" becomes
        // "XBTUSD", and "ALL" stays "ALL".
        String currencyPair = cPair.split("/")[0];
        Map<String, List<OpenOrder>> result = new HashMap<>();

        if(currencyPair.equals(ALL)) {
            List<BitmexPrivateOrder> bitmexPrivateOrders = bitmexApi.getOpenOrders(currencyPair);
            List<LimitOrder> bitmexOpenOrders = BitmexAdapters.adaptPrivateOrdersToLimitOrders(bitmexPrivateOrders);

            bitmexOpenOrders.forEach(order -> {
                //pairs are keyed with a "/XBT" suffix
                String pair = order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString() + "/XBT";
                result.computeIfAbsent(pair, k -> new ArrayList<>());
                OpenOrder openOrder = new OpenOrder(order.getId(), convertBitmexOrderTypeToString(order.getType()), order.getLimitPrice(), order.getOriginalAmount(), BigDecimal.ZERO);
                result.get(pair).add(openOrder);
            });
        } else {
            List<BitmexPrivateOrder> bitmexPrivateOrders = bitmexApi.getOpenOrders(currencyPair);
            List<LimitOrder> bitmexOpenOrders = BitmexAdapters.adaptPrivateOrdersToLimitOrders(bitmexPrivateOrders);

            bitmexOpenOrders.forEach(order -> {
                // This uses the same key format as the ALL branch, so both branches group orders
                // the same way.
                String pair = order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString() + "/XBT";
                if (result.keySet().contains(pair)) {
                    result.get(pair).add(
                            new OpenOrder(order.getId(), convertBitmexOrderTypeToString(order.getType()), order.getLimitPrice(), order.getOriginalAmount(), BigDecimal.ZERO));
                } else {
                    List<OpenOrder> open = new LinkedList<>();
                    open.add(new OpenOrder(order.getId(), convertBitmexOrderTypeToString(order.getType()), order.getLimitPrice(), order.getOriginalAmount(), BigDecimal.ZERO));
                    result.put(pair, open);
                }
            });
        }

        return result;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String cPair) throws IOException {
        String currencyPair = cPair.split("/")[0];

        //trade history is built from the open positions
        if (cPair.equalsIgnoreCase(ALL)) {
            bitmexPositions.values().stream()
                    .filter(BitmexPosition::getIsOpen)
                    .forEach(bitmexPosition -> BitmexApi.processTradeHistory(bitmexPosition, PublicAPIClient.tradeHistoryMap));
        } else {
            bitmexPositions.values().stream()
                    .filter(BitmexPosition::getIsOpen)
                    .filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair))
                    .findFirst()
                    .ifPresent(bitmexPosition -> BitmexApi.processTradeHistory(bitmexPosition, PublicAPIClient.tradeHistoryMap));
        }
        // This returns the shared tradeHistoryMap itself, not a copy, so it may also hold entries
        // for other symbols.
        return PublicAPIClient.tradeHistoryMap;
    }

    /**
     * The limit is ignored; the trade history of the given market is returned.
     *
     * @param currencyPair: currency pair we want the data for
     * @param limit: not used
     * @return the trade history for the given market
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws IOException {
        return returnTradeHistory(currencyPair);
    }

    private String convertBitmexOrderTypeToString(Order.OrderType order) {
        // Any order type other than BID or ASK maps to an empty string.
        switch (order) {
            case BID:
                return "buy";
            case ASK:
                return "sell";
            default:
                return "";
        }
    }

    /**
     * Cancels the given order.
     *
     * @param currencyPair: the market
     * @param order:        the id of the order to cancel
     * @param orderTypeOrTime: generic order type
     * @return a CancelOrderResult that contains whether the cancel was successful or not
     */
    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String order, GenericOrderType orderTypeOrTime) throws Exception {
        //the order type and currency pair are not needed for the request
        boolean isCancelled = bitmexApi.cancelOrder(order);
        return new CancelOrderResult(isCancelled ? 1 : 0);
    }

    /**
     * Gets an order update on the given order.
     *
     * @param currencyPair: i.e. XBT/USD or ETH/USD
     * @param id:           the id of the order
     * @return a generic result that contains a list of all filled trade details. An empty list means nothing of the order was filled
     */
    @Override
    public OrderResult getOrder(String currencyPair, String id, GenericOrderType orderTypeOrTime) throws Exception {
        String currencyPairBitmex = currencyPair.split("/")[0];
        List<TradeHistory> result = new LinkedList<>();

        List<BitmexPrivateOrder> bitmexPrivateOrders = bitmexApi.getOrder(currencyPairBitmex, id);
        List<LimitOrder> tradeDetails = BitmexAdapters.adaptPrivateOrdersToLimitOrders(bitmexPrivateOrders);

        BigDecimal[] amountUnfilled = {BigDecimal.ZERO};
        tradeDetails.forEach(limitOrder -> {
            if (limitOrder.getCumulativeAmount() != null && limitOrder.getCumulativeAmount().compareTo(BigDecimal.ZERO) > 0) {
                result.add(convertBitmexOrderDetailsToTradeHistory(limitOrder));
            }
            if (limitOrder.getRemainingAmount() != null) {
                // Remaining amounts are added across all orders returned for the id. Null values
                // are skipped.
                amountUnfilled[0] = amountUnfilled[0].add(limitOrder.getRemainingAmount());
            }
        });

        // The id and the summed remaining amount are returned only if at least one returned order
        // has a positive cumulative amount. Otherwise the result has an empty id and zero
        // unfilled.
        if (result.size() > 0) {
            return new OrderResult(id, result, amountUnfilled[0], "", true);
        } else {
            return new OrderResult("", result, BigDecimal.ZERO, "", true);
        }
    }

    private TradeHistory convertBitmexOrderDetailsToTradeHistory(LimitOrder bitmexDealtOrder) {
        String orderType = bitmexDealtOrder.getType().equals(Order.OrderType.BID) ? "buy" : "sell";
        // The timestamp is read as epoch milliseconds and converted to UTC local time.
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(bitmexDealtOrder.getTimestamp().getTime()), ZoneId.of("UTC"));
        BigDecimal price = bitmexDealtOrder.getLimitPrice();
        BigDecimal fee = bitmexDealtOrder.getFee();
        BigDecimal filledAmount = bitmexDealtOrder.getCumulativeAmount();
        // The total is the limit price times the filled amount. For example, a price of 100 with 3
        // filled gives 300.
        return new TradeHistory(time, price,
                filledAmount,
                price.multiply(filledAmount),
                fee,
                bitmexDealtOrder.getId(),
                orderType);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade(currencyPair, BitmexSide.SELL, sellPrice, amount, reduceOnly, orderTypeOrTime);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade(currencyPair, BitmexSide.BUY, buyPrice, amount, reduceOnly, orderTypeOrTime);
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) throws Exception {
        currencyPair = currencyPair.split("/")[0];
        //crossedMargin for updateLeverage is 0
        if (leverageMarginType.equals(LeverageMarginType.CROSSED)) {
            // The leverage sent for CROSSED is 0, whatever value was passed in.
            leverage = BigDecimal.ZERO;
        }
        BitmexPosition bitmexPosition = bitmexApi.updateLeveragePosition(currencyPair, leverage);
        // A cross-margin position is reported as leverage 0, matching the 0 sent for CROSSED
        // above. For example, requesting 10 on an isolated position succeeds only if the exchange
        // reports exactly 10; compareTo ignores scale, so 10 equals 10.00.
        BigDecimal updatedLeverage = bitmexPosition.getCrossMargin() ? BigDecimal.ZERO : bitmexPosition.getLeverage();
        return leverage.compareTo(updatedLeverage) == 0;
    }

    @Override
    public boolean updateMarginAmount(String cPair, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
        String currencyPair = cPair.split("/")[0];
        BitmexPosition bitmexPosition = bitmexApi.getPositions().stream().filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair)).findFirst().orElse(null);
        if (bitmexPosition != null) {
            //amount comes in as whole units of XBT, convert to satoshi
            amount = amount.multiply(BigDecimal.valueOf(100000000)).setScale(0, 3);
            if(updateMarginType.equals(UpdateMarginType.REDUCE)){
                // The sign is flipped so that REDUCE sends a negative satoshi amount.
                amount = amount.multiply(BigDecimal.valueOf(-1));
            }
            BitmexPosition updatedBitmexPosition = bitmexApi.updateMarginAmount(currencyPair, amount);
            // This returns true only when the position margin moved in the requested direction
            // after the call. Returns false when no position matches the symbol.
            return updateMarginType.equals(UpdateMarginType.REDUCE)
                    ? updatedBitmexPosition.getPosMargin().doubleValue() < bitmexPosition.getPosMargin().doubleValue()
                    : updatedBitmexPosition.getPosMargin().doubleValue() > bitmexPosition.getPosMargin().doubleValue();
        }
        return false;
    }

    /**
     * Places an order on Bitmex. Leverage and margin amount are expected to be set beforehand with the
     * updateLeverage and updateMarginAmount methods.
     *
     * PT order types map to Bitmex as follows:
     * GTC            Limit, GoodTillCancel
     * MARKET         Market, GoodTillCancel
     * STOP_MARKET    not supported
     * anything else  Limit, ImmediateOrCancel
     *
     * @return an OrderResult with the orderID set
     * @throws Exception when the order type is not supported or nothing was returned for the order
     */
    public OrderResult trade(String currencyPair, BitmexSide orderType, BigDecimal buyPrice, BigDecimal amounts, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        currencyPair = currencyPair.split("/")[0];
        String timeInForce = "ImmediateOrCancel";
        String orderType1 = ORDER_TYPE_LIMIT;
        // Without a matching case, the order is a Limit with ImmediateOrCancel. GTC keeps the
        // Limit and switches to GoodTillCancel, while MARKET switches both the type and the time
        // in force.
        switch (orderTypeOrTime) {
            case GTC: timeInForce = "GoodTillCancel";
                    break;
            case MARKET:
                orderType1 = ORDER_TYPE_MARKET;
                timeInForce = "GoodTillCancel";
                break;
            case STOP_MARKET:
                throw new Exception("Exchange order not yet supported");
            default:
                break;
        }

        BitmexPrivateOrder bitmexPrivateOrder = bitmexApi.placeOrder(currencyPair, orderType.getCapitalized(), amounts, buyPrice, orderType1, reduceOnly, timeInForce);

        String orderId = bitmexPrivateOrder.getId();

        // An empty id is treated as a failed placement and raises ExchangeException instead of
        // returning a result.
        if (!orderId.isEmpty()) {
            return new OrderResult(orderId, Collections.emptyList(), BigDecimal.ZERO, "", false);
        } else {
            throw new ExchangeException("There was a problem placing the order. Nothing returned.");
        }
    }

    @Override
    public void forceBalanceUpdate() {
        // Moving the time two minutes back puts it in the past, so the next returnCompleteBalances
        // call refreshes from the exchange.
        nextBalanceUpdate = Util.getDateTime().minusMinutes(2);
    }

    /**
     * For bitmex the account number of the first margin account is used as the account id.
     *
     * @return: the account id associated with this api key, or null when there is no margin account
     */
    @Override
    public AccountInformation getAccountInformation() throws Exception {
        List<BitmexMarginAccount> bitmexMarginAccountsStatus = bitmexApi.getMarginAccountsStatus();
        // The loop returns on its first element, so only the first margin account's number is
        // used.
        for (BitmexMarginAccount account : bitmexMarginAccountsStatus) {
            AccountInformation accountInformation = new AccountInformation();
            accountInformation.setAccountId(String.valueOf(account.getAccount()));
            return accountInformation;
        }
        return null;
    }
}
