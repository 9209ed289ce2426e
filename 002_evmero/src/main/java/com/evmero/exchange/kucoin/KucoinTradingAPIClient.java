/*
 * Adapts an exchange library's KuCoin services to the application's generic TradingDataAPIClient
 * contract, turning library DTOs into generic balance, open order, trade history and order result
 * objects. The constructor builds one exchange from the API key pair and keeps its trade, account
 * and market data services, which the setters can later replace. Balances are read page by page,
 * and a failure is signalled to callers with PTUseCacheException. Order placement goes through
 * trade(), which builds a limit order and then asks market metadata for the pair's trading fee.
 * Trade history and order detail conversion share the buy/sell mapping and the MathContext.
 */
package com.evmero.exchange.kucoin;

import com.google.common.collect.Lists;
import com.evmero.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.kucoin.KucoinOrderType;
import com.evmero.data.dto.kucoin.KucoinResponse;
import com.evmero.data.dto.kucoin.account.KucoinCoinBalance;
import com.evmero.data.dto.kucoin.account.KucoinCoinBalances;
import com.evmero.data.dto.kucoin.trading.KucoinOrder;
import com.evmero.data.dto.kucoin.trading.KucoinOrderDetails;
import com.evmero.exchange.Util;
import com.evmero.exchange.core.Exchange;
import com.evmero.exchange.core.ExchangeFactory;
import com.evmero.exchange.core.ExchangeSpecification;
import com.evmero.exchange.core.currency.CurrencyPair;
import com.evmero.exchange.core.dto.Order;
import com.evmero.exchange.core.dto.trade.LimitOrder;
import com.evmero.exchange.core.dto.trade.OpenOrders;
import com.evmero.exchange.core.dto.trade.UserTrades;
import com.evmero.exchange.core.exceptions.ExchangeException;
import com.evmero.exchange.core.service.trade.params.CancelOrderParams;
import com.evmero.exchange.core.service.trade.params.orders.DefaultOpenOrdersParamCurrencyPair;
import com.evmero.exchange.generic.GenericOrderType;
import com.evmero.exchange.generic.exceptions.PTUseCacheException;
import com.evmero.exchange.kucoin.service.KucoinAccountServiceRaw;
import com.evmero.exchange.kucoin.service.KucoinCancelOrderParams;
import com.evmero.exchange.kucoin.service.KucoinMarketDataService;
import com.evmero.exchange.kucoin.service.KucoinTradeHistoryParams;
import com.evmero.exchange.kucoin.service.KucoinTradeService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * All state lives in the three service fields and the key, so one instance serves one account and
 * every call goes straight to the exchange with no local caching.
 */
public class KucoinTradingAPIClient implements TradingDataAPIClient {

    private static final Logger log = LogManager.getLogger(KucoinTradingAPIClient.class);
    /**
     * Eight significant digits with half-up rounding, used for the fee ratios in
     * callKucoinTradeHistory and exposed through getMc().
     */
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);
    private final String apiKey;
    private KucoinTradeService tradeService;
    private KucoinAccountServiceRaw accountService;
    /**
     * Start of every trade history window, handed to Date as milliseconds since the epoch, so each
     * query reaches back as far as the exchange allows.
     */
    private static final Long LONG_LONG_AGO = Long.valueOf(1439000000L);
    private KucoinMarketDataService marketDataService;

    /**
     * The casts assume the factory returns the KuCoin service types; any other service type fails
     * here with ClassCastException rather than on first use.
     */
    public KucoinTradingAPIClient(String api_key, String secret_key) {
        ExchangeSpecification exSpec = new ExchangeSpecification(KucoinExchange.class);
        apiKey = api_key;
        exSpec.setApiKey(api_key);
        exSpec.setSecretKey(secret_key);
        Exchange exchange = ExchangeFactory.INSTANCE.createExchange(exSpec);
        this.tradeService = (KucoinTradeService) exchange.getTradeService();
        this.accountService = (KucoinAccountServiceRaw) exchange.getAccountService();
        this.marketDataService = (KucoinMarketDataService) exchange.getMarketDataService();
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        // The name comes from the application's own exchange enum, not from the library's exchange
        // class.
        return String.valueOf(com.evmero.data.map.generic.Exchange.KUCOIN);
    }    

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        // The retry counter is declared once, outside the page loop, so the three retries are a
        // budget for all pages together, not three per page.
        final int maxRetries = 3;
        int currentRetry = 0;
        Map<String, CompleteBalance> result = new HashMap<>();
        List<KucoinCoinBalance> balances = new LinkedList<>();
        try {
            KucoinCoinBalances balancesInfo;
            // Page 1 is fetched with page size 20 and tells how many pages exist, so it runs
            // outside the retry loop; a null there falls to the outer catch and goes straight to
            // the cache exception.
            balancesInfo = (KucoinCoinBalances) accountService.getKucoinBalances(20, 1).getData();
            balances.addAll(balancesInfo.getBalances());
            // Starts at page 2 because page 1 is already in the list; when there is only one page
            // the loop body never runs.
            for (int i = 2; i <= balancesInfo.getPageNos(); i++) {
                while (true) {
                    try {
                        // A null response or null data shows up as NullPointerException, which is
                        // the only failure retried here; it is retried immediately, with no pause.
                        final KucoinCoinBalances kucoinBalances = (KucoinCoinBalances) accountService.getKucoinBalances(20, i).getData();

                        balances.addAll(kucoinBalances.getBalances());
                        break; // Success, so exit the retry loop
                    } catch (NullPointerException e) {

                        currentRetry++;
                        if (currentRetry > maxRetries) {
                            // Thrown inside the outer try but it is not a NullPointerException, so
                            // it passes through to the caller unchanged.
                            throw new PTUseCacheException("Use the balance cache");
                        }
                        continue; // Retry
                    }
                }
            }
        } catch (NullPointerException e) {

            throw new PTUseCacheException("Use the balance cache");
        }
        // Keyed by coin type; if two pages carry the same coin, the later entry overwrites the
        // earlier one. The frozen amount goes into CompleteBalance next to the total balance.
        balances.forEach(kucoinCoinBalance -> {
            final CompleteBalance balance = result.put(kucoinCoinBalance.getCoinType(),
                    new CompleteBalance(kucoinCoinBalance.getCoinType(),
                            kucoinCoinBalance.getBalance(),
                            kucoinCoinBalance.getFreezeBalance()));
        });
        return result;
    }

    @Override
    public String returnFeeInfo() {
        // No fee information is fetched; callers always get null.
        return null;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws IOException {
        Map<String, List<OpenOrder>> result = new HashMap<>();
        final List<OpenOrder> openOrdersResult = returnOpenOrderForPair(currencyPair);
        // An empty order list leaves the map empty instead of mapping the pair to an empty list,
        // so callers can test emptiness of the map alone.
        if (!openOrdersResult.isEmpty()) {
            result.put(currencyPair, openOrdersResult);
        }

        return result;
    }

    private List<OpenOrder> returnOpenOrderForPair(String currencyPair) throws IOException {
        final List<OpenOrder> openOrdersResult = new LinkedList<>();
        // The cast assumes the trade service creates pair-based open order params.
        final DefaultOpenOrdersParamCurrencyPair openOrdersParams = (DefaultOpenOrdersParamCurrencyPair) tradeService.createOpenOrdersParams();
        openOrdersParams.setCurrencyPair(new CurrencyPair(currencyPair));
        final OpenOrders openOrders = tradeService.getOpenOrders(openOrdersParams);
        openOrders.getAllOpenOrders().forEach(order -> {
            String genericStringCurrencyPair = currencyPair;
            // Callers pass pairs with a dash, for example "ETH-BTC", which becomes "ETH/BTC" so it
            // can be compared against the string form of each returned order's pair; orders for
            // other pairs are dropped.
            if (currencyPair.contains("-")) {
                genericStringCurrencyPair = currencyPair.replace("-", "/");
            }

            if (order.getCurrencyPair().toString().equals(genericStringCurrencyPair)) {
                final String orderType = convertKucoinOrderTypeToString(order.getType());
                // Order types that map to the blank string are skipped, so only buy and sell
                // orders are reported.
                if (StringUtils.isNotBlank(orderType)) {
                    // Every open order is treated as a LimitOrder; the total is limit price times
                    // original amount, so a price of 0.05 and amount of 3 gives 0.15.
                    openOrdersResult.add(new OpenOrder(order.getId(),
                            orderType,
                            ((LimitOrder) order).getLimitPrice(),
                            order.getOriginalAmount(),
                            ((LimitOrder) order).getLimitPrice().multiply(order.getOriginalAmount())));

                }
            }
        });
        return openOrdersResult;
    }

    /**
     * Entry and exit variants of each side collapse to the same word, and every other type yields
     * an empty string that callers use as a skip signal.
     */
    private String convertKucoinOrderTypeToString(Order.OrderType order) {
        switch (order) {
            case BID:
            case EXIT_BID:
                return "buy";
            case ASK:
            case EXIT_ASK:
                return "sell";
            default:
                return "";
        }

    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws IOException {

        final KucoinTradeHistoryParams tradeHistoryParams = (KucoinTradeHistoryParams) tradeService.createTradeHistoryParams();
        tradeHistoryParams.setStartTime(new Date(LONG_LONG_AGO));
        // The end time is the current time from Util, read as UTC, truncated to whole seconds and
        // then scaled to milliseconds.
        tradeHistoryParams.setEndTime(new Date(Util.getDateTime().toEpochSecond(ZoneOffset.UTC) * 1000));
        tradeHistoryParams.setPageLength(20);
        // The literal "ALL" clears the pair filter so the query covers every pair; any other value
        // must parse as a CurrencyPair.
        if (!currencyPair.equals("ALL")) {
            tradeHistoryParams.setCurrencyPair(new CurrencyPair(currencyPair));
        }
        else {
            tradeHistoryParams.setCurrencyPair(null);
        }
        return callKucoinTradeHistory(tradeHistoryParams);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws IOException {
        final KucoinTradeHistoryParams tradeHistoryParams = (KucoinTradeHistoryParams) tradeService.createTradeHistoryParams();
        tradeHistoryParams.setCurrencyPair(new CurrencyPair(currencyPair));
        // The page length is clamped to 1..20: a limit of 0 or below asks for 1 trade, and 50 asks
        // for 20.
        tradeHistoryParams.setPageLength(Math.min(20, Math.max(1, limit)));
        tradeHistoryParams.setStartTime(new Date(LONG_LONG_AGO));
        tradeHistoryParams.setEndTime(new Date(Util.getDateTime().toEpochSecond(ZoneOffset.UTC) * 1000));

        return callKucoinTradeHistory(tradeHistoryParams);
    }

    @NotNull
    private Map<String, List<TradeHistory>> callKucoinTradeHistory(KucoinTradeHistoryParams tradeHistoryParams) throws IOException {
        final Map<String, List<TradeHistory>> result = new HashMap<>();
        final UserTrades tradeHistory = tradeService.getTradeHistory(tradeHistoryParams);
        // Reverses the list held by UserTrades in place, so entries reach the result map in the
        // opposite order from the service.
        Collections.reverse(tradeHistory.getUserTrades());
        tradeHistory.getUserTrades().forEach(userTrade -> {
            // A missing fee counts as zero so the divisions below still produce a value.
            BigDecimal feeAmount = userTrade.getFeeAmount() == null ? BigDecimal.ZERO : userTrade.getFeeAmount();
            BigDecimal total = userTrade.getPrice().multiply(userTrade.getOriginalAmount());
            BigDecimal fee;
            // For buys the fee is taken per unit of amount, for sells per unit of total value;
            // buying 2 with a fee of 0.004 gives 0.002, selling 2 at 0.5 (total 1.0) with a fee of
            // 0.001 gives 0.001. A zero amount or total makes divide throw ArithmeticException.
            if (convertKucoinOrderTypeToString(userTrade.getType()).equals("buy")) {
                fee = feeAmount.divide(userTrade.getOriginalAmount(), mc);
            }
            else {
                fee = feeAmount.divide(total, mc);
            }
            BigDecimal rate = userTrade.getPrice();	            
            if (convertKucoinOrderTypeToString(userTrade.getType()).equals("buy")) {
                // Buy prices below 0.001 are raised by 0.00000001, so 0.0005 is reported as
                // 0.00050001; sell prices and larger buy prices stay as they are.
                if (null != rate && rate.compareTo(BigDecimal.valueOf(0.001)) < 0) {
                    rate = rate.add(BigDecimal.valueOf(0.00000001));
                }
            }
            if (null == rate) {
                // Inside forEach this return only skips the current trade; the remaining trades
                // are still processed.
                return;
            }	            
            // Trades are grouped into one list per pair, keyed by the pair's string form, and each
            // list keeps the reversed order from above.
            if (!result.containsKey(userTrade.getCurrencyPair().toString())) {
                List<TradeHistory> tradeHistories = new LinkedList<>();
                tradeHistories.add(new TradeHistory(
                        userTrade.getTimestamp(),
                        rate,
                        userTrade.getOriginalAmount(),
                        total,
                        fee,
                        userTrade.getOrderId(),
                        convertKucoinOrderTypeToString(userTrade.getType())
                ));
                result.put(userTrade.getCurrencyPair().toString(), tradeHistories);
            }
            else {
                List<TradeHistory> tradeHistories = result.get(userTrade.getCurrencyPair().toString());
                tradeHistories.add(new TradeHistory(userTrade.getTimestamp(),
                        rate,
                        userTrade.getOriginalAmount(),
                        total,
                        fee,
                        userTrade.getOrderId(),
                        convertKucoinOrderTypeToString(userTrade.getType())
                ));
            }
        });
        return result;
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        CancelOrderParams cancelOrderParams;
        // Only ASK and BID are sent to the exchange; any other generic type returns a result of 0
        // without a network call.
        switch (orderType) {
            case ASK:
                cancelOrderParams = new KucoinCancelOrderParams(new CurrencyPair(currencyPair), orderNumber, Order.OrderType.ASK);
                break;
            case BID:
                cancelOrderParams = new KucoinCancelOrderParams(new CurrencyPair(currencyPair), orderNumber, Order.OrderType.BID);
                break;
            default:
                return new CancelOrderResult(0);
        }
        final boolean isCancelled = tradeService.cancelOrder(cancelOrderParams);
        // The result carries 1 for a cancelled order and 0 otherwise.
        return new CancelOrderResult(isCancelled ? 1 : 0);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        // Anything that is not BID is looked up as ASK, so the caller must pass the side the order
        // was placed on.
        final KucoinOrderDetails tradeDetails = tradeService.getTradeDetails(new CurrencyPair(currencyPair), orderNumber, orderType.equals(GenericOrderType.BID) ? Order.OrderType.BID : Order.OrderType.ASK);
        if (tradeDetails != null) {
            final List<TradeHistory> resultingTrades = Lists.newArrayList(convertKucoinOrderDetailsToTradeHistory(tradeDetails));
            return new OrderResult(tradeDetails.getOrderOid(), resultingTrades, tradeDetails.getPendingAmount(), "");
        }
        else {
            // A null detail response is turned into an IOException rather than an empty result.
            throw new IOException("Kucoin - there is a problem with get Order result is empty");
        }
    }

    private List<TradeHistory> convertKucoinOrderDetailsToTradeHistory(KucoinOrderDetails order) {
        final List<TradeHistory> result = new LinkedList<>();
        // Only an exact BUY is reported as "buy"; every other KuCoin type is reported as "sell".
        final String orderType = order.getType().equals(KucoinOrderType.BUY) ? "buy" : "sell";
        // All entries share the order's creation time, not the time of each fill.
        LocalDateTime time = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(order.getCreatedAt()), ZoneId.of("UTC"));
        if (!order.getKucoinDealtOrdersInfo().getDealtOrders().isEmpty()) {
            order.getKucoinDealtOrdersInfo().getDealtOrders().forEach(kucoinDealtOrder -> {
                final BigDecimal price = kucoinDealtOrder.getDealPrice();
                final BigDecimal fee = kucoinDealtOrder.getFee();
                final BigDecimal filledAmount = kucoinDealtOrder.getAmount();

                BigDecimal priceWithFee;
                // The fee is folded into the price: added for buys, subtracted for sells, so a
                // fill at 10 with a fee of 0.02 is reported at 10.02 on a buy and 9.98 on a sell.
                if (orderType.equals("buy")) {
                    priceWithFee = price.add(fee);
                }
                else {
                    priceWithFee = price.subtract(fee);
                }
                TradeHistory tradeHistory1 = new TradeHistory(time,
                        priceWithFee,
                        filledAmount,
                        kucoinDealtOrder.getDealValue(),
                        fee,
                        order.getOrderOid(),
                        orderType);
                result.add(tradeHistory1);

            });
        }
        else {
            /* No dealt orders yet: report zero values */
            TradeHistory tradeHistory = new TradeHistory(time,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    order.getOrderOid(),
                    orderType);
            result.add(tradeHistory);
        }

        return result;
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {

        // The fill-or-kill, immediate-or-cancel and post-only flags are not forwarded; every sell
        // becomes a plain limit ask.
        return trade(currencyPair, Order.OrderType.ASK, sellPrice, amount);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {

        // As with sell, the extra flags are dropped and a plain limit bid is placed.
        return trade(currencyPair, Order.OrderType.BID, buyPrice, amount);
    }

    public OrderResult trade(String currencyPair,
            Order.OrderType buyOrSell,
            BigDecimal price, BigDecimal amount) throws IOException {

        // The order timestamp is the local clock at build time; the timestamp used for the
        // reported trade comes from the exchange response instead.
        final LimitOrder limitOrder = new LimitOrder.Builder(buyOrSell, new CurrencyPair(currencyPair))
                .limitPrice(price).originalAmount(amount).timestamp(new Date()).build();

        try {
            final KucoinResponse<KucoinOrder> limitOrderResponse = tradeService.placeKucoinLimitOrder(limitOrder);

            // On success the result pairs the new order id with a single estimated trade entry and
            // the order's remaining amount, and passes the exchange message through.
            if (limitOrderResponse.isSuccess()) {

                return new OrderResult(limitOrderResponse.getData().getOrderOid(),
                        getTradeHistories(limitOrder, limitOrderResponse.getData().getOrderOid(),
                                limitOrderResponse.getTimestamp()),
                        limitOrder.getRemainingAmount(),
                        limitOrderResponse.getMsg());

            }
            else {
                // ExchangeException is not an IOException, so it skips the catch below and reaches
                // the caller as it is.
                throw new ExchangeException("Kucoin - there is a problem with place Kucoin Limit Order " + limitOrderResponse.getMsg());
            }
        } catch (IOException e) {
            // The rethrow keeps only the original exception's string form in the message, not its
            // stack trace as a cause.
            throw new IOException("Kucoin - there is a problem with placeKucoinLimitOrder " + e);

        }
    }

    @NotNull
    private List<TradeHistory> getTradeHistories(LimitOrder kucoinOrder, String orderOid, Long timestamp) throws IOException {
        final List<TradeHistory> resultingTrades = new LinkedList<>();

        final BigDecimal tradingFee;
        try {
            // A pair missing from the metadata map yields a null and a NullPointerException,
            // handled the same way as a failed metadata request.
            tradingFee = marketDataService.getMetadata().getCurrencyPairs().get(kucoinOrder.getCurrencyPair()).getTradingFee();
        } catch (IOException | NullPointerException e) {
            // The order is already placed, so its id is kept and no trade entry is reported.
            log.warn("Kucoin - there is a problem with getting trading fee " + e.getMessage() + " of currncy pair : " + kucoinOrder.getCurrencyPair(), e);
            return resultingTrades;
        }

        // The response timestamp is read as epoch milliseconds and converted to a UTC
        // LocalDateTime.
        resultingTrades.add(new TradeHistory(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp), ZoneId.of("UTC")),
                kucoinOrder.getLimitPrice(),
                kucoinOrder.getOriginalAmount(),
                kucoinOrder.getLimitPrice().multiply(kucoinOrder.getOriginalAmount()),
                tradingFee,
                orderOid,
                convertKucoinOrderTypeToString(kucoinOrder.getType())
        ));
        return resultingTrades;
    }

    @Override
    public boolean updateLeverage(String currencyPair, BigDecimal leverage) {

        // Leverage is not sent anywhere; the method always reports success.
        return true;
    }

    public static MathContext getMc() {
        return mc;
    }

    /**
     * These setters replace the services built in the constructor, which lets other service
     * instances be used without a real exchange connection.
     */
    public void setTradeService(KucoinTradeService tradeService) {
        this.tradeService = tradeService;
    }

    public void setAccountService(KucoinAccountServiceRaw accountService) {
        this.accountService = accountService;
    }

    public void setMarketDataService(KucoinMarketDataService marketDataService) {
        this.marketDataService = marketDataService;
    }


}
