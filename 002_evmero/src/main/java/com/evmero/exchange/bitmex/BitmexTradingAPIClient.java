/*
 * Adapts the Bitmex trade and account services to the generic TradingDataAPIClient contract. The
 * constructor builds a BitmexExchange from the key pair with remote metadata loading turned off,
 * then keeps its trade and account services, which the setters can later replace. Every query and
 * order method calls those services and maps exchange balances, positions and limit orders into
 * generic DTOs. Most methods key their results by the base code followed by the counter code, such
 * as "XBTUSD". Orders are always placed as plain limit orders.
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
import com.evmero.exchange.bitmex.dto.BitmexOrderParams;
import com.evmero.exchange.bitmex.dto.trade.BitmexPosition;
import com.evmero.exchange.bitmex.service.BitmexAccountService;
import com.evmero.exchange.bitmex.service.BitmexTradeService;
import com.evmero.exchange.core.ExchangeFactory;
import com.evmero.exchange.core.ExchangeSpecification;
import com.evmero.exchange.core.currency.Currency;
import com.evmero.exchange.core.currency.CurrencyPair;
import com.evmero.exchange.core.dto.Order;
import com.evmero.exchange.core.dto.account.Balance;
import com.evmero.exchange.core.dto.meta.CurrencyPairMetaData;
import com.evmero.exchange.core.dto.trade.LimitOrder;
import com.evmero.exchange.core.exceptions.ExchangeException;
import com.evmero.exchange.generic.GenericOrderType;
import com.evmero.exchange.generic.ResultAnalyzer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BitmexTradingAPIClient implements TradingDataAPIClient {
    private static final Logger log = LogManager.getLogger(BitmexTradingAPIClient.class);
    /**
     * Eight significant digits with half-up rounding, shared through getMc.
     */
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);
    /**
     * Exact, case-sensitive sentinel that selects every pair in returnOpenOrders and
     * returnTradeHistories instead of one filtered pair.
     */
    public static final String ALL = "ALL";
    private final String apiKey;
    private BitmexTradeService bitmexTradeService;
    private BitmexAccountService bitmexAccountService;
    private BitmexExchange bitmexExchange;

    public BitmexTradingAPIClient(String apiKey, String secretKey) {
        ExchangeSpecification exSpec = new ExchangeSpecification(BitmexExchange.class);
        this.apiKey = apiKey;
        exSpec.setApiKey(apiKey);
        exSpec.setSecretKey(secretKey);
        exSpec.setShouldLoadRemoteMetaData(false);

        // The three casts need the factory to return a BitmexExchange whose services are the
        // Bitmex subclasses, otherwise construction fails with a ClassCastException.
        bitmexExchange = (BitmexExchange) ExchangeFactory.INSTANCE.createExchange(exSpec);
        bitmexTradeService = (BitmexTradeService) bitmexExchange.getTradeService();
        bitmexAccountService = (BitmexAccountService) bitmexExchange.getAccountService();
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return String.valueOf(Exchange.BITMEX);
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        // Wallet balances go first, then open positions are written into the same map, so a
        // position whose key matches a wallet currency replaces that wallet entry.
        Map<String, CompleteBalance> result = new HashMap<>();
        Map<Currency, Balance> balances = new HashMap<>();

        // getAccountInfo is called twice here, once for the null check and once for the wallets. A
        // null result skips the wallets, but positions are still processed.
        if (bitmexAccountService.getAccountInfo() != null) {
            // putAll overwrites by currency, so a currency held in several wallets keeps the
            // balance from whichever wallet is merged last.
            bitmexAccountService.getAccountInfo().getWallets().forEach((s, wallet) -> balances.putAll(wallet.getBalances()));

            balances.values().forEach(bitmexCoinBalance -> {
                String currency = bitmexCoinBalance.getCurrency().toString().toUpperCase();
                result.put(currency, new CompleteBalance(currency, bitmexCoinBalance.getTotal(),
                        bitmexCoinBalance.getFrozen()));
            });
        }

        //additionally we need to process positions balances info (unrealized)
        List<BitmexPosition> positions = bitmexTradeService.getBitmexPositions();
        // Only open positions count. Each one records its current quantity as the total and zero
        // as the frozen part. A later position with the same key replaces an earlier one.
        positions.stream().filter(BitmexPosition::getIsOpen).forEach(bitmexPosition -> {
            String currency = bitmexPosition.getSymbol().toUpperCase();
            // The symbol is split on '-' or '_'. When its second part is "U105" or "D95", that
            // part becomes the key instead of the symbol, so "XBT_U105" is keyed "U105".
            if (bitmexPosition.getSymbol().split("[-_]").length > 1 && (bitmexPosition.getSymbol().split("[-_]")[1].equals("U105") ||
                    bitmexPosition.getSymbol().split("[-_]")[1].equals("D95"))) {
                currency = bitmexPosition.getSymbol().split("[-_]")[1];
            }
            result.put(currency, new CompleteBalance(currency, bitmexPosition.getCurrentQty(),
                    BigDecimal.ZERO));
        });

        return result;
    }

    @Override
    public String returnFeeInfo() {
        // Always null, so callers must handle a missing fee description.
        return null;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws IOException {
        Map<String, List<OpenOrder>> result = new HashMap<>();
        List<LimitOrder> bitmexOpenOrders;
        new LinkedList<>();

        // A null currencyPair throws a NullPointerException here. Any value other than "ALL" is
        // passed to BitmexOrderParams as a server-side filter.
        if (currencyPair.equals(ALL)) {
            bitmexOpenOrders = bitmexTradeService.getOpenOrders().getOpenOrders();

            bitmexOpenOrders.forEach(order -> {
                String pair = order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString();
                result.computeIfAbsent(pair, k -> new ArrayList<>());
                OpenOrder openOrder = new OpenOrder(order.getId(), convertBitmexOrderTypeToString(order.getType()),
                        order.getLimitPrice(), order.getOriginalAmount(), order.getLimitPrice().
                        multiply(order.getOriginalAmount()));
                result.get(pair).add(openOrder);
            });
        } else {
            // Even for a single requested pair, results are still grouped by the pair string built
            // from each returned order.
            BitmexOrderParams openOrdersParamCurrencyPair = new BitmexOrderParams(currencyPair);
            bitmexOpenOrders = bitmexTradeService.getOpenOrders(openOrdersParamCurrencyPair).getOpenOrders();

            bitmexOpenOrders.forEach(order -> {
                String pair = order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString();
                if (result.keySet().contains(pair)) {
                    result.get(pair).add(new OpenOrder(order.getId(), convertBitmexOrderTypeToString(order.getType()),
                            order.getLimitPrice(), order.getOriginalAmount(), order.getLimitPrice().
                            multiply(order.getOriginalAmount())));
                } else {
                    List<OpenOrder> open = new LinkedList<>();
                    open.add(new OpenOrder(order.getId(), convertBitmexOrderTypeToString(order.getType()),
                            order.getLimitPrice(), order.getOriginalAmount(), order.getLimitPrice().
                            multiply(order.getOriginalAmount())));
                    result.put(pair, open);
                }
            });
        }
        return result;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws IOException {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        List<TradeHistory> tradeHistoryList = new LinkedList<>();
        List<BitmexPosition> positions = bitmexTradeService.getBitmexPositions();

        //Find only current position from bitmex
        positions.stream().filter(BitmexPosition::getIsOpen).filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair)).
                findFirst().ifPresent(bitmexPosition -> {
            // Uses the opening time, average entry price, current quantity and simple cost, with a
            // zero fee. The requested pair string fills the id slot, and the side is always "buy".
            TradeHistory tradeHistory = new TradeHistory(Util.getLocalDateTime(bitmexPosition.
                    getOpeningTimestamp()), bitmexPosition.getAvgEntryPrice(), bitmexPosition.
                    getCurrentQty(), bitmexPosition.getSimpleCost(), BigDecimal.ZERO, currencyPair, "buy");
            tradeHistory.setLeverage(bitmexPosition.getLeverage());
            tradeHistoryList.add(tradeHistory);
        });

        result.put(currencyPair, tradeHistoryList);
        return result;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws IOException {
        // The limit is ignored; this returns exactly what the one-argument overload returns.
        return returnTradeHistory(currencyPair);
    }

    /**
     * Appends into the caller's map and returns that same map. For a specific pair, only orders
     * matching the translated pair are kept, keyed by the requested string as given. For "ALL",
     * every order is kept and keyed by base plus counter.
     */
    private Map<String, List<TradeHistory>> returnTradeHistories(String currencyPair, Map<String, List<TradeHistory>> result,
                                                                 List<LimitOrder> bitmexOrders) {
        if (!currencyPair.equals(ALL)) {
            bitmexOrders.forEach(order -> {
                try {
                    // The requested pair is translated again for every order, so a translation
                    // failure affects each order separately.
                    if (order.getCurrencyPair().equals(BitmexAdapters.translateBitmexCurrencyPair(currencyPair))) {
                        LocalDateTime date = order.getTimestamp().toInstant().atZone(ZoneId.of("UTC")).toLocalDateTime();
                        if (result.keySet().contains(currencyPair)) {
                            result.get(currencyPair).add(new TradeHistory(date, order.getLimitPrice(),
                                    order.getOriginalAmount(), order.getLimitPrice().multiply(order.getOriginalAmount()),
                                    order.getFee(), order.getId(), convertBitmexOrderTypeToString(order.getType())));
                        } else {
                            List<TradeHistory> tradeHistory = new LinkedList<>();
                            tradeHistory.add(new TradeHistory(date, order.getLimitPrice(), order.getOriginalAmount(),
                                    order.getLimitPrice().multiply(order.getOriginalAmount()), order.getFee(),
                                    order.getId(), convertBitmexOrderTypeToString(order.getType())));
                            result.put(currencyPair, tradeHistory);
                        }
                    }
                } catch (IOException e) {
                    // The lambda cannot throw the checked IOException, so the failure message is
                    // handed to ResultAnalyzer here.
                    ResultAnalyzer.analyzeBitmexResult(e.getMessage());
                }
            });

        } else {
            bitmexOrders.forEach(order -> {
                // Order timestamps are read as UTC wall-clock times, so every order needs a
                // non-null timestamp.
                LocalDateTime date = order.getTimestamp().toInstant().atZone(ZoneId.of("UTC")).toLocalDateTime();
                if (result.keySet().
                        contains(order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString())) {
                    result.get(order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString()).add(new TradeHistory
                            (date, order.getLimitPrice(), order.getOriginalAmount(), order.getLimitPrice().multiply(order.getOriginalAmount()),
                                    order.getFee(), order.getId(), convertBitmexOrderTypeToString(order.getType())));
                } else {
                    List<TradeHistory> tradeHistory = new LinkedList<>();
                    tradeHistory.add(new TradeHistory
                            (date, order.getLimitPrice(), order.getOriginalAmount(), order.getLimitPrice().multiply(order.getOriginalAmount()),
                                    order.getFee(), order.getId(), convertBitmexOrderTypeToString(order.getType())));
                    result.put(order.getCurrencyPair().base.toString() + order.getCurrencyPair().counter.toString(), tradeHistory);
                }
            });
        }
        return result;
    }

    /**
     * ASK maps to "sell" and BID to "buy". Any other type yields an empty string, and a null type
     * throws when switched on.
     */
    private String convertBitmexOrderTypeToString(Order.OrderType order) {
        switch (order) {
            case ASK:
                return "sell";
            case BID:
                return "buy";
        }

        return "";
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType)
            throws Exception {
        // Converts the boolean to a count of 1 or 0. The pair and order type arguments are not
        // used.
        boolean isCancelled = bitmexTradeService.cancelOrder(orderNumber);
        return new CancelOrderResult(isCancelled ? 1 : 0);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        List<TradeHistory> result = new LinkedList<>();

        // Each order found for the id is reported as one trade history entry
        List<LimitOrder> tradeDetails = bitmexTradeService.getLimitOrder(orderNumber);
        BigDecimal amountUnfilled = BigDecimal.ZERO;

        for (LimitOrder limitOrder : tradeDetails) {
            result.add(convertBitmexOrderDetailsToTradeHistory(limitOrder));
            if (limitOrder.getRemainingAmount() != null) {
                amountUnfilled = amountUnfilled.add(limitOrder.getRemainingAmount());
            }
        }
        if (result.size() > 0) {
            return new OrderResult(orderNumber, result, amountUnfilled, "");
        }
        return new OrderResult("", result, BigDecimal.ZERO, "");
    }

    private TradeHistory convertBitmexOrderDetailsToTradeHistory(LimitOrder bitmexDealtOrder) {
        // Anything other than BID is treated as a sell here, unlike
        // convertBitmexOrderTypeToString.
        String orderType = bitmexDealtOrder.getType().equals(Order.OrderType.BID) ? "buy" : "sell";
        LocalDateTime time = LocalDateTime.ofInstant
                (Instant.ofEpochMilli(bitmexDealtOrder.getTimestamp().getTime()),
                        ZoneId.of("UTC"));
        BigDecimal price = (bitmexDealtOrder.getLimitPrice());
        BigDecimal fee = (bitmexDealtOrder.getFee());
        // Uses the cumulative filled amount, so the total is price times filled. For example, 100
        // × 0.5 = 50.
        BigDecimal filledAmount = (bitmexDealtOrder.getCumulativeAmount());
        BigDecimal priceWithFee;

        // The fee is added to the price for buys and subtracted for sells. With price 100 and fee
        // 0.1, a buy gives 100.1 and a sell gives 99.9. A null fee throws here.
        if (orderType.equals("buy")) {
            priceWithFee = price.add(fee);
        } else {
            priceWithFee = price.subtract(fee);
        }

        return new TradeHistory(time, priceWithFee, filledAmount,
                price.multiply(filledAmount), fee, bitmexDealtOrder.getId(), orderType);
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean fillOrKill,
                            boolean immediateOrCancel, boolean postOnly) throws Exception {
        // The fillOrKill, immediateOrCancel and postOnly flags are ignored. buy below does the
        // same.
        return trade(currencyPair, Order.OrderType.ASK, sellPrice, amount);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean fillOrKill,
                           boolean immediateOrCancel, boolean postOnly) throws Exception {
        return trade(currencyPair, Order.OrderType.BID, buyPrice, amount);
    }

    @Override
    public boolean updateLeverage(String currencyPair, BigDecimal leverage) {
        return bitmexTradeService.updateLeverage(currencyPair, leverage);
    }

    /**
     * The order is stamped with the local current time. An empty id from the service raises
     * ExchangeException.
     */
    public OrderResult trade(String currencyPair, Order.OrderType buyOrSell, BigDecimal price, BigDecimal amount) throws IOException {
        LimitOrder limitOrder = new LimitOrder.Builder(buyOrSell, BitmexAdapters.
                translateBitmexCurrencyPair(currencyPair)).limitPrice(price).
                originalAmount(amount).
                timestamp(new Date()).build();
        try {
            String orderId = bitmexTradeService.placeLimitOrder(limitOrder);
            if (orderId.isEmpty()) {
                throw new ExchangeException("Bitmex - there is a problem with place Bitmex Limit Order");
            }
            // The unfilled amount is reported as zero. The history describes the submitted order,
            // not actual fills.
            return new OrderResult(orderId, getTradeHistories(limitOrder, orderId), BigDecimal.ZERO, "");
        } catch (IOException e) {
            // The original exception is kept only as text in the new message, not attached as a
            // cause.
            throw new IOException("Bitmex - there is a problem with placeBitmexLimitOrder " + e);
        }
    }

    @NotNull
    private List<TradeHistory> getTradeHistories(LimitOrder bitmexOrder, String orderOid) {
        List<TradeHistory> resultingTrades = new LinkedList<>();
        Optional<Map.Entry<CurrencyPair, CurrencyPairMetaData>> metaDataEntry = bitmexExchange.getExchangeMetaData().getCurrencyPairs().
                entrySet().stream().filter(currencyPairCurrencyPairMetaDataEntry -> currencyPairCurrencyPairMetaDataEntry.getKey().
                equals(bitmexOrder.getCurrencyPair())).findAny();
        BigDecimal fee = metaDataEntry.get().getValue().getTradingFee();
        String orderType = bitmexOrder.getType().equals(Order.OrderType.BID) ? "buy" : "sell";
        BigDecimal price = (bitmexOrder.getLimitPrice());
        resultingTrades.add(new TradeHistory
                (LocalDateTime.ofInstant(bitmexOrder.getTimestamp().toInstant(), ZoneId.of("UTC")), price,
                        bitmexOrder.getOriginalAmount(), price.multiply(bitmexOrder.getOriginalAmount()),
                        fee, orderOid, orderType));
        return resultingTrades;
    }

    public static MathContext getMc() {
        return mc;
    }

    /**
     * Calls made after this use the replacement trade service instead of the one obtained in the
     * constructor.
     */
    public void setTradeService(BitmexTradeService tradeService) {
        this.bitmexTradeService = tradeService;
    }

    /**
     * Calls made after this use the replacement account service instead of the one obtained in the
     * constructor.
     */
    public void setAccountService(BitmexAccountService accountService) {
        this.bitmexAccountService = accountService;
    }

}
