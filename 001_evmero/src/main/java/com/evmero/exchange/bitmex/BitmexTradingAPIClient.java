/*
 * Adapts a BitMEX margin account to the generic TradingDataAPIClient interface, sending every
 * exchange call through one BitmexApi built from the key pair and testnet flag. Incoming pair
 * strings are split on "/" and only the first segment reaches the exchange, while outgoing map
 * keys get "/XBT" appended. Balances merge margin-account figures with open positions keyed by
 * symbol. Order lookups pass raw BitMEX orders through BitmexAdapters into LimitOrder before
 * mapping to OpenOrder, TradeHistory or OrderResult. buy and sell both funnel into trade, which
 * places a limit order.
 */
package com.evmero.exchange.bitmex;

import com.evmero.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.Exchange;
import com.evmero.exchange.Util;
import com.evmero.exchange.bitmex.dto.account.BitmexMarginAccount;
import com.evmero.exchange.bitmex.dto.marketdata.BitmexPrivateOrder;
import com.evmero.exchange.bitmex.dto.trade.BitmexPosition;
import com.evmero.exchange.bitmex.dto.trade.BitmexSide;
import com.evmero.exchange.core.currency.Currency;
import com.evmero.exchange.core.dto.Order;
import com.evmero.exchange.core.dto.account.AccountInfo;
import com.evmero.exchange.core.dto.account.Balance;
import com.evmero.exchange.core.dto.account.Wallet;
import com.evmero.exchange.core.dto.trade.LimitOrder;
import com.evmero.exchange.core.exceptions.ExchangeException;
import com.evmero.exchange.generic.GenericOrderType;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BitmexTradingAPIClient implements TradingDataAPIClient {
    private static final Logger log = LogManager.getLogger(BitmexTradingAPIClient.class);

    /**
     * Eight significant digits with HALF_UP rounding, used for the balance divisions in
     * returnCompleteBalances and exposed through getMc.
     */
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);

    /**
     * Sentinel first segment that returnOpenOrders checks for; it is still passed unchanged to
     * getOpenOrders.
     */
    public static final String ALL = "ALL";
    /**
     * Order type string that trade sends to placeOrder for every buy and sell.
     */
    public static final String ORDER_TYPE_LIMIT = "Limit";
    public static final String ORDER_TYPE_STOP = "Stop";

    private final String apiKey;
    /**
     * Not final so setBitmexApi can swap it; each method reads the field at call time, so a swap
     * affects only later calls.
     */
    private BitmexApi bitmexApi;

    public BitmexTradingAPIClient(String apiKey, String secretKey, boolean testNet) {
        this.apiKey = apiKey;
        this.bitmexApi = new BitmexApi(apiKey, secretKey, testNet);
    }

    @Override
    public String getApiKey() {
        return this.apiKey;
    }

    @Override
    public String getExchange() {
        return String.valueOf(Exchange.BITMEX);
    }

    /**
     * Builds one entry per margin-account currency (upper-cased, value = available margin) and
     * then one per open position (keyed by symbol, value = current quantity); a position symbol
     * equal to a currency key overwrites that balance entry.
     */
    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        Map<String, CompleteBalance> result = new HashMap<>();

        Map<Currency, Balance> balances = new HashMap<>();
        List<Wallet> wallets = new ArrayList<>();
        List<BitmexMarginAccount> bitmexMarginAccountsStatus = this.bitmexApi.getMarginAccountsStatus();

        bitmexMarginAccountsStatus.forEach(bitmexMarginAccount -> {
            // Raw amounts are divided by 10^8 to eight significant digits, e.g. a wallet balance
            // of 150000000 becomes 1.5.
            BigDecimal total = bitmexMarginAccount.getWalletBalance().divide(BigDecimal.valueOf(100000000), mc);
            BigDecimal available = bitmexMarginAccount.getAvailableMargin().divide(BigDecimal.valueOf(100000000), mc);

            // Frozen is stored as total minus available, so the later total minus frozen gives
            // back the available amount.
            BigDecimal frozen = total.subtract(available);

            Currency currency = new Currency(bitmexMarginAccount.currency);

            Balance balance = new Balance(
                currency,
                total,
                available,
                frozen);

            wallets.add(new Wallet(bitmexMarginAccount.currency, balance));
        });

        AccountInfo accountInfo = new AccountInfo(wallets);

        // Flattens every wallet into one Currency-keyed map; if two wallets hold the same
        // currency, the later putAll replaces the earlier balance.
        accountInfo.getWallets()
            .forEach((s, wallet) -> balances.putAll(wallet.getBalances()));



        // The second CompleteBalance field is always zero here; only the available amount is
        // reported.
        balances.values().forEach(bitmexCoinBalance -> {
            String currency = bitmexCoinBalance.getCurrency().toString().toUpperCase();
            result.put(
                currency,
                new CompleteBalance(
                currency,
                bitmexCoinBalance.getTotal().subtract(bitmexCoinBalance.getFrozen()),
                    BigDecimal.ZERO
                )
            );
        });

        List<BitmexPosition> positions = this.bitmexApi.getPositions();

        // Closed positions are skipped, and currentQty is passed with its sign as the exchange
        // returned it.
        positions.stream()
                .filter(BitmexPosition::getIsOpen)
                .forEach(bitmexPosition -> {

                    result.put(
                            bitmexPosition.getSymbol(),
                            new CompleteBalance(
                                    bitmexPosition.getSymbol(),
                                    bitmexPosition.getCurrentQty(),
                                    BigDecimal.ZERO
                            )
                    );
                });

        return result;
    }







    @Override
    public String returnFeeInfo() {
        return null;
    }

    /**
     * A cPair without "/" is used whole, and a null cPair throws NullPointerException at the
     * split.
     */
    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String cPair) throws IOException {

        String currencyPair = cPair.split("/")[0];

        Map<String, List<OpenOrder>> result = new HashMap<>();

        // Both branches group orders by the same derived key and convert them identically; they
        // differ only in list type, ArrayList for ALL and LinkedList otherwise.
        if (currencyPair.equals(ALL)) {
            List<BitmexPrivateOrder> bitmexPrivateOrders = this.bitmexApi.getOpenOrders(currencyPair);
            List<LimitOrder> bitmexOpenOrders = BitmexAdapters.adaptPrivateOrdersToLimitOrders(bitmexPrivateOrders);
            bitmexOpenOrders.forEach(order -> {
                // The key joins base and counter and appends "/XBT", e.g. base XBT and counter USD
                // give "XBTUSD/XBT".
                String pair = order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString() + "/" + "XBT";

                result.computeIfAbsent(pair, k -> new ArrayList<>());

                // The last OpenOrder field is always zero; the type comes from
                // convertBitmexOrderTypeToString, so an unmapped side becomes an empty string.
                OpenOrder openOrder = new OpenOrder(
                        order.getId(),
                        convertBitmexOrderTypeToString(order.getType()),
                        order.getLimitPrice(),
                        order.getOriginalAmount(),
                        BigDecimal.ZERO
                );
                result.get(pair).add(openOrder);
            });
        } else {
            List<BitmexPrivateOrder> bitmexPrivateOrders = this.bitmexApi.getOpenOrders(currencyPair);
            List<LimitOrder> bitmexOpenOrders = BitmexAdapters.adaptPrivateOrdersToLimitOrders(bitmexPrivateOrders);
            bitmexOpenOrders.forEach(order -> {
                String pair = order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString() + "/" + "XBT";
                if (result.keySet().contains(pair)) {
                    result.get(pair).add(
                            new OpenOrder(
                                    order.getId(),
                                    convertBitmexOrderTypeToString(order.getType()),
                                    order.getLimitPrice(),
                                    order.getOriginalAmount(),
                                    BigDecimal.ZERO
                            )
                    );
                } else {
                    List<OpenOrder> open = new LinkedList<>();
                    open.add(
                            new OpenOrder(
                                    order.getId(),
                                    convertBitmexOrderTypeToString(order.getType()),
                                    order.getLimitPrice(),
                                    order.getOriginalAmount(),
                                    BigDecimal.ZERO
                            )
                    );
                    result.put(pair, open);
                }

            });
        }

        return result;
    }

    /**
     * Builds at most one entry from the first open position whose symbol matches ignoring case;
     * the returned map always holds the key, with an empty list when nothing matches.
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String cPair) throws IOException {
        String currencyPair = cPair.split("/")[0];
        Map<String, List<TradeHistory>> result = new HashMap<>();

        List<TradeHistory> tradeHistoryList = new LinkedList<>();

        List<BitmexPosition> positions = this.bitmexApi.getPositions();
        MathContext mc = new MathContext(6, RoundingMode.HALF_UP);
        positions.stream()
                .filter(BitmexPosition::getIsOpen)
                .filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair))
                .findFirst()
                .ifPresent(
            bitmexPosition -> {

            // Quantity is made positive with abs, the total is zero, the side is always "buy", and
            // the commission is doubled, e.g. 0.00075 becomes 0.0015.
            TradeHistory tradeHistory = new TradeHistory(
                    Util.getLocalDateTime(bitmexPosition.getOpeningTimestamp()),
                    bitmexPosition.getAvgEntryPrice(),
                    bitmexPosition.getCurrentQty().abs(),
                    BigDecimal.ZERO,
                    bitmexPosition.getCommission().multiply(BigDecimal.valueOf(2)),
                    currencyPair,
                    "buy"
            );
            // Leverage is not a constructor argument, so it is set afterwards on the same object.
            tradeHistory.setLeverage(bitmexPosition.getLeverage());

            tradeHistoryList.add(
                tradeHistory
            );
        });

        // The key keeps the caller's casing of the first segment, not the position's symbol.
        result.put(currencyPair + "/" + "XBT", tradeHistoryList);

        return result;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws IOException {
        // The limit is ignored; the result matches the single-argument overload.
        return returnTradeHistory(currencyPair);
    }

    /**
     * Maps BID to "buy" and ASK to "sell"; any other constant yields an empty string, and a null
     * argument throws NullPointerException at the switch.
     */
    private String convertBitmexOrderTypeToString(Order.OrderType order) {
        String result = "";

        switch (order) {
            case BID: result = "buy"; break;
            case ASK: result = "sell"; break;
        }

        return result;
    }

    @Override
    public CancelOrderResult cancelOrder(String cPair, String orderNumber, GenericOrderType orderType) throws Exception {
        // cPair and orderType are not used; only the order number reaches the exchange, and the
        // boolean becomes 1 or 0.
        boolean isCancelled = this.bitmexApi.cancelOrder(orderNumber);

        return new CancelOrderResult(
                isCancelled ? 1 : 0
        );
    }

    /**
     * Every returned entry with a positive cumulative amount becomes a fill, and remaining amounts
     * are summed across all entries. E.g. entries (cumulative 5, remaining 3) and (cumulative 0,
     * remaining 2) give one fill and 5 unfilled. With no fills, the result has an empty id and
     * zero unfilled, whatever the remaining amounts.
     */
    @Override
    public OrderResult getOrder(String cPair, String orderNumber, GenericOrderType orderType) throws Exception {
        String currencyPair = cPair.split("/")[0];
        List<TradeHistory> result = new LinkedList<>();

        List<BitmexPrivateOrder> bitmexPrivateOrders = this.bitmexApi.getOrder(currencyPair, orderNumber);
        List<LimitOrder> tradeDetails = BitmexAdapters.adaptPrivateOrdersToLimitOrders(bitmexPrivateOrders);

        // A one-element array lets the lambda accumulate, since captured locals must be
        // effectively final.
        final BigDecimal[] amountUnfilled = {BigDecimal.ZERO};

        tradeDetails.forEach(limitOrder -> {

            if (limitOrder.getCumulativeAmount() != null && limitOrder.getCumulativeAmount().compareTo(BigDecimal.ZERO) > 0) {
                result.add(convertBitmexOrderDetailsToTradeHistory(limitOrder));
            }

            if (limitOrder.getRemainingAmount() != null)
            amountUnfilled[0] = amountUnfilled[0].add(limitOrder.getRemainingAmount());
        });

        if (result.size() > 0) {

            return new OrderResult(
                    orderNumber,
                    result,
                    amountUnfilled[0],
                    "",
                    true);
        } else {
            return new OrderResult(
                    "",
                    result,
                    BigDecimal.ZERO,
                    "",
                    true);
        }
    }

    /**
     * Anything other than BID counts as "sell"; the timestamp is read as UTC, and a null timestamp
     * throws NullPointerException. Price is the order's limit price, and total is price times
     * filled amount, e.g. 100 × 3 = 300. The order id fills the slot where returnTradeHistory puts
     * the pair.
     */
    private TradeHistory convertBitmexOrderDetailsToTradeHistory(LimitOrder bitmexDealtOrder) {
        String orderType = bitmexDealtOrder.getType().equals(Order.OrderType.BID) ? "buy" : "sell";

        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(bitmexDealtOrder.getTimestamp().getTime()), ZoneId.of("UTC"));
        BigDecimal price = bitmexDealtOrder.getLimitPrice();

        BigDecimal fee = bitmexDealtOrder.getFee();
        BigDecimal filledAmount = bitmexDealtOrder.getCumulativeAmount();

        return new TradeHistory(
                time,
                price,
                filledAmount,
                price.multiply(filledAmount),
                fee,
                bitmexDealtOrder.getId(),
                orderType);
    }

    @Override
    public OrderResult sell(String cPair, BigDecimal sellPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        // fillOrKill and postOnly are dropped; only immediateOrCancel reaches trade, as in buy.
        return trade(cPair, BitmexSide.SELL, sellPrice, amount, immediateOrCancel);
    }

    @Override
    public OrderResult buy(String cPair, BigDecimal buyPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        return trade(cPair, BitmexSide.BUY, buyPrice, amount, immediateOrCancel);
    }

    @Override
    public boolean updateLeverage(String cPair, BigDecimal leverage) throws Exception {
        String currencyPair = cPair.split("/")[0];

        // the update succeeded only if the returned position carries the requested leverage
        BitmexPosition bitmexPosition = this.bitmexApi.updateLeveragePosition(currencyPair, leverage);

        // compareTo ignores scale, so a requested 10 matches a returned 10.00, which equals would
        // not.
        return leverage.compareTo(bitmexPosition.getLeverage()) == 0;
    }

    /**
     * Always places a limit order: ImmediateOrCancel when the flag is true, otherwise
     * GoodTillCancel. A non-empty id returns a result with no fills and zero unfilled; an empty id
     * throws ExchangeException, and a null id throws NullPointerException at isEmpty.
     */
    public OrderResult trade(String cPair, BitmexSide buyOrSell, BigDecimal price, BigDecimal amount, boolean immediateOrCancel) throws Exception {
        String currencyPair = cPair.split("/")[0];
        String timeInForce = "ImmediateOrCancel";

        if (!immediateOrCancel) {
            timeInForce = "GoodTillCancel";
        }

        BitmexPrivateOrder bitmexPrivateOrder = this.bitmexApi.placeOrder(
                currencyPair, buyOrSell.getCapitalized(), amount, price, ORDER_TYPE_LIMIT, timeInForce);

        String orderId = bitmexPrivateOrder.getId();

        if (!orderId.isEmpty()) {
            return new OrderResult(
                    orderId,
                    Collections.emptyList(),
                    BigDecimal.ZERO,
                    "",
                    false);
        } else {
            throw new ExchangeException("There was a problem placing the order. Nothing returned.");
        }
    }

    /**
     * Returns the shared eight-digit context, not the six-digit local one in returnTradeHistory.
     */
    public static MathContext getMc() {
        return mc;
    }

    /**
     * Replaces the client every later call uses; the stored apiKey is not updated with it.
     */
    public void setBitmexApi(BitmexApi bitmexApi) {
        this.bitmexApi = bitmexApi;
    }

    public BitmexApi getBitmexApi() {
        return bitmexApi;
    }
}
