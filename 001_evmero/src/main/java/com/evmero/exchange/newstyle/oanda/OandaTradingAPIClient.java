/*
 * Adapts one Oanda account to the generic trading client interface: every public call except the
 * two constant getters first resolves and caches the account id through getAccountId, then calls
 * OandaApi and maps the Oanda objects into generic balances, open orders, trade history, order
 * results and account details. The static PublicAPIClient.shorting flag picks the side that is
 * reported: long positions and positive unit counts when false, short positions and negative unit
 * counts when true. Leverage is derived in three places as the integer part of 1 / marginRate. Buy
 * and sell share one trade call and differ only in the sign of the units.
 */
package com.evmero.exchange.newstyle.oanda;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.AccountInformation;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.oanda.dto.OandaAccount;
import com.evmero.exchange.newstyle.oanda.dto.OandaOrder;
import com.evmero.exchange.newstyle.oanda.dto.OandaPositionHolder;
import com.evmero.exchange.newstyle.oanda.dto.OandaTrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public class OandaTradingAPIClient implements TradingDataAPIClient {

    /**
     * Every account-scoped call to OandaApi goes through this client, which is built once in the
     * constructor.
     */
    private OandaApi oandaApi;
    /**
     * Filled lazily by getAccountId from the account fetched by accountNumber, and never refreshed
     * afterwards.
     */
    private String accountId;
    private String accountNumber;

    /**
     * No network call happens here; the first account lookup waits until the first trading call.
     */
    public OandaTradingAPIClient(boolean testnet, String accountNumber, String token) {
        this.accountNumber = accountNumber;
        oandaApi = new OandaApi(testnet, token);
    }

    @Override
    public String getApiKey() {
        return "";
    }

    @Override
    public String getExchange() {
        return String.valueOf(Exchanges.OANDA);
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        // The id is needed before getAccount can be called with it.
        getAccountId();

        Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();
        OandaAccount oandaAccount = oandaApi.getAccount(accountId);

        // The cash entry is keyed by the account currency, so an instrument with the same key in
        // the loops below would replace it.
        CompleteBalance balance = new CompleteBalance(oandaAccount.getCurrency(), BigDecimal.valueOf(oandaAccount.getBalance()), BigDecimal.ZERO, BigDecimal.ZERO, null);
        balance.setPortfolio(BigDecimal.valueOf(oandaAccount.getNetAssetValue()));
        // For example, a marginRate of 0.02 gives 1 / 0.02 = 50, so leverage is 50; a rate of 0.03
        // gives 33.33, which rounds down to 33.
        balance.setAccountLeverage(BigDecimal.valueOf(1 / oandaAccount.getMarginRate()).setScale(0, RoundingMode.DOWN));
        balance.setMarginAvailable(String.valueOf(oandaAccount.getMarginAvailable()));
        balance.setMarginUsed(BigDecimal.valueOf(oandaAccount.getMarginUsed()));

        completeBalanceMap.put(oandaAccount.getCurrency(), balance);

        // Each position adds an entry keyed by instrument, with units taken from the long or the
        // short side according to the shorting flag.
        for (OandaPositionHolder positionHolder : oandaAccount.getPositions()) {
            PositionSide positionSide = PositionSide.LONG;
            OandaPositionHolder.OandaPosition position = positionHolder.getLongPosition();
            if (PublicAPIClient.shorting) {
                position = positionHolder.getShortPosition();
                positionSide = PositionSide.SHORT;
            }
            CompleteBalance completeBalance = new CompleteBalance(positionHolder.getInstrument(), BigDecimal.valueOf(position.getUnits()), BigDecimal.ZERO, BigDecimal.ZERO, null);
            completeBalance.setPTPositionSide(positionSide);
            completeBalanceMap.put(positionHolder.getInstrument(), completeBalance);
        }

        /*
            Inconsistency: Oanda returns margin per order, not per market. Add up to get total used on market
         */
        for (OandaTrade oandaTrade : oandaAccount.getTrades()) {
            if ((PublicAPIClient.shorting && oandaTrade.getRawCurrentUnits() > 0) || !PublicAPIClient.shorting && oandaTrade.getRawCurrentUnits() < 0) continue; // Skip trades on the other side.
            CompleteBalance completeBalance = completeBalanceMap.get(oandaTrade.getInstrument());
            // Margins add onto the instrument's entry: two trades using 12.5 and 7.5 raise it by
            // 20.
            double totalMargin = completeBalance.getMarginUsed().doubleValue() + oandaTrade.getMarginUsed();
            completeBalance.setMarginUsed(BigDecimal.valueOf(totalMargin));
            completeBalanceMap.put(oandaTrade.getInstrument(), completeBalance);
        }

        return completeBalanceMap;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        getAccountId();

        // Open orders are fetched for the whole account; currencyPair is not used.
        List<OandaOrder> orders = oandaApi.getOpenOrders(accountId);

        // Orders are grouped by instrument; a list is created on the first order for an instrument
        // and stored by the put below.
        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
        for (OandaOrder order : orders) {
            if (order.getInstrument() == null) continue; // Orders attached to trades carry no instrument.

            List<OpenOrder> openOrderList = orderMap.getOrDefault(order.getInstrument(), new ArrayList<>());

            // The order's side depends on the shorting flag, and its units become the amount.
            openOrderList.add(new OpenOrder(String.valueOf(order.getId()), order.getSide(PublicAPIClient.shorting), order.getPrice(), BigDecimal.valueOf(order.getUnits()), BigDecimal.ZERO));
            orderMap.put(order.getInstrument(), openOrderList);
        }

        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        // Delegates with a limit of 100.
        return returnTradeHistory(currencyPair, 100);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        getAccountId();

        List<OandaTrade> oandaOrders = oandaApi.getTrades(accountId, currencyPair);
        List<OandaOrder> oandaCloseOrders = oandaApi.getCloseOrders(accountId, currencyPair);
        // The account is fetched only to derive the leverage set on each history entry.
        OandaAccount oandaAccount = oandaApi.getAccount(accountId);

        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        oandaOrders.forEach(e -> {

            // Actual trade history / open orders
            if (PublicAPIClient.shorting && e.getInitialUnits() > 0) return; // If shorting than getInitialUnits < 0, and shorting must not add longs to this map.
            if (!PublicAPIClient.shorting && e.getInitialUnits() < 0) return; // If not shorting (longing) than getInitialUnits > 0, and non-shorting must not add shorting amounts to this map.

            String orderType = e.getSide();

            BigDecimal filled = BigDecimal.valueOf(e.getInitialUnits()).abs(); // Abs needed if negative this is forced negative when shorting
            // For example, 1000 units opened at 1.25 give a total of 1250.
            BigDecimal total = BigDecimal.valueOf(e.getPrice()).multiply(filled);

            List<TradeHistory> tradeHistoryList = tradeHistoryMap.getOrDefault(e.getInstrument(), new ArrayList<>());

            TradeHistory history = new TradeHistory(Util.getLocalDateTime(e.getOpenTime()), BigDecimal.valueOf(e.getPrice()), BigDecimal.valueOf(e.getInitialUnits()).abs(), total, BigDecimal.ZERO, e.getId(), orderType);
            history.setLeverage(BigDecimal.valueOf(1 / oandaAccount.getMarginRate()).setScale(0, RoundingMode.DOWN));
            tradeHistoryList.add(0, history); // Prepend, reversing the returned order.
            tradeHistoryMap.put(e.getInstrument(), tradeHistoryList);
        });

        // Close amounts come from reduce-only orders on the side opposite to the current direction.
        oandaCloseOrders.forEach(e -> {
            if (!"REDUCE_ONLY".equalsIgnoreCase(e.getPositionFill())) return; // If not a close order then this is an order not a selling.
            if (PublicAPIClient.shorting && e.getRawUnits() < 0) return; // If shorting and raw units is negative then this is shorting, not a closing trade
            // When long, positive raw units are buy orders, so only the negative, selling
            // reduce-only orders count as closes.
            if (!PublicAPIClient.shorting && e.getRawUnits() > 0) return;

            try {
                // Price, units and time come from the order's filling transaction; if fetching it
                // fails, the error is logged and only this order is skipped.
                OandaOrder transactionOrder = oandaApi.getTransaction(accountId, e.getFillingTransactionID());

                BigDecimal filled = BigDecimal.valueOf(transactionOrder.getUnits());
                BigDecimal total = transactionOrder.getPrice().multiply(filled);

                List<TradeHistory> tradeHistoryList = tradeHistoryMap.getOrDefault(e.getInstrument(), new ArrayList<>());

                TradeHistory history = new TradeHistory(Util.getLocalDateTime(transactionOrder.getTime()), transactionOrder.getPrice(), filled, total, BigDecimal.ZERO, e.getId(), "sell");
                history.setLeverage(BigDecimal.valueOf(1 / oandaAccount.getMarginRate()).setScale(0, RoundingMode.DOWN));

                // Appended after the opening trades, so each instrument's list holds opens first
                // and closes after them.
                tradeHistoryList.add(history);
                tradeHistoryMap.put(e.getInstrument(), tradeHistoryList);
            } catch (Exception err) {
                log.error(err);
            }
        });

        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        getAccountId();

        // The order is cancelled by its number within the cached account.
        return oandaApi.cancelOrder(accountId, orderNumber);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        getAccountId();
        OandaOrder order = oandaApi.getOrder(accountId, orderNumber);
        OandaOrder transaction = null;
        // The transaction is fetched only when the order names a filling transaction.
        if (StringUtils.isNotBlank(order.getFillingTransactionID())) {
            transaction = oandaApi.getTransaction(accountId, order.getFillingTransactionID());
        }

        List<TradeHistory> resultingTrades = new ArrayList<>();
        BigDecimal unfilled = BigDecimal.ZERO;
        // Only orders in state FILLED that have a create time yield trades; any other order
        // returns no trades and an unfilled amount of zero.
        if (order.getCreateTime() != null && order.getState().equalsIgnoreCase("FILLED")) {
            LocalDateTime opened = Util.getLocalDateTime(order.getCreateTime());
            // Starts as the order's units and stays that way unless the transaction reports
            // non-zero units.
            unfilled = BigDecimal.valueOf(order.getUnits());
            BigDecimal filled = BigDecimal.ZERO;
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal price = order.getPrice();
            BigDecimal fee = BigDecimal.ZERO;
            String type = order.getSide(PublicAPIClient.shorting);

            if (transaction != null) {
                // The transaction's fill price is used when it is present and non-zero, otherwise
                // the order's price stays.
                if (transaction.getPrice() != null && transaction.getPrice().doubleValue() != 0) {
                    price = transaction.getPrice();
                }
                if (transaction.getUnits() != 0) {
                    BigDecimal amount = BigDecimal.valueOf(transaction.getRequestedUnits());
                    filled = BigDecimal.valueOf(transaction.getUnits());
                    // If 1000 units were requested and 600 filled, unfilled is 400. At price 1.2,
                    // total is 720, because it is based on the filled amount.
                    unfilled = amount.subtract(filled);
                    total = price.multiply(filled);
                }
            }
            // A trade is reported only when the transaction shows a positive filled amount.
            if (filled.compareTo(BigDecimal.ZERO) > 0) {
                TradeHistory trade = new TradeHistory(opened, price, filled, total, fee, orderNumber, type);
                resultingTrades.add(trade);
            }
        }
        OrderResult orderResult = new OrderResult(orderNumber, resultingTrades, unfilled, "", true);
        // The Oanda state is passed on, so callers can tell FILLED from other states.
        orderResult.setState(order.getState());
        return orderResult;
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        getAccountId();
        // Units are forced negative whatever the input sign: 5 and -5 both become -5.
        return oandaApi.trade(accountId, currencyPair, sellPrice, amount.abs().multiply(BigDecimal.valueOf(-1)), orderTypeOrTime, reduceOnly);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        getAccountId();
        // Units are forced positive, so -5 becomes 5.
        return oandaApi.trade(accountId, currencyPair, buyPrice, amount.abs(), orderTypeOrTime, reduceOnly);
    }

    @Override
    public AccountInformation getAccountInformation() throws Exception {
        getAccountId();

        OandaAccount oandaAccount = oandaApi.getAccount(accountId);

        AccountInformation accountInformation = new AccountInformation();
        accountInformation.setAccountId(accountId);
        // Same derivation as in returnCompleteBalances: integer part of 1 / marginRate.
        accountInformation.setGlobalLeverage(BigDecimal.valueOf(1 / oandaAccount.getMarginRate()).setScale(0, BigDecimal.ROUND_DOWN));
        accountInformation.setGlobalMarket(oandaAccount.getCurrency());

        return accountInformation;
    }

    /**
     * The first call costs one extra account request; later calls return at once.
     */
    private void getAccountId() throws Exception {
        if (accountId != null) return;
        accountId = oandaApi.getAccount(accountNumber).getId();
    }

}
