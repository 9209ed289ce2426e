/*
 * Declares the REST operations a Binance-style exchange client must supply: URL roots, market data
 * (order book depth, aggregated trades, candles, tickers, prices), account and order queries,
 * order placement and cancellation, leverage and margin changes, and the listen-key lifecycle of
 * the user data stream. The core calls are abstract and most of them declare ApiException.
 * Optional features have default bodies that return neutral values (null, false, 0L or an empty
 * collection), or throw NotImplementedException for positions, so an implementation overrides only
 * what its venue offers. Callers must therefore handle those sentinel results instead of assuming
 * every call reached the exchange.
 */
package com.evmero.exchange.oldstyle.binance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.TransferType;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.binancecore.datatype.BinanceAggregatedTrades;
import com.evmero.data.dto.binancecore.datatype.BinanceCandlestick;
import com.evmero.data.dto.binancecore.datatype.BinanceExchangeInfo;
import com.evmero.data.dto.binancecore.datatype.BinanceExchangeStats;
import com.evmero.data.dto.binancecore.datatype.BinanceLeverageUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceMarginTypeUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceMarginUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceOrder;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderPlacement;
import com.evmero.data.dto.binancecore.datatype.BinancePositionSide;
import com.evmero.data.dto.binancecore.datatype.BinanceSymbol;
import com.evmero.data.dto.binancecore.datatype.BinanceTicker;
import com.evmero.data.dto.binancecore.datatype.BinanceTrade;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CoinInformation;
import com.evmero.data.dto.generic.DepositAddress;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.Interval;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;

public interface BinanceInterface {
    /**
     * Callers append relative paths such as "v1/exchangeInfo" with no separator, so the returned
     * root must end with a slash.
     */
    String getBaseUrl();

    String getWSBaseUrl();

    String getWSStreamBaseUrl();

    /**
     * Defaults to the general stream root; override only when public streams are served from a
     * different host or path.
     */
    default String getWSPublicStreamBaseUrl() {
        return getWSStreamBaseUrl();
    }

    /**
     * Falls back to getWSStreamBaseUrl in the same way, so by default all three stream roots are
     * identical.
     */
    default String getWSMarketStreamBaseUrl() {
        return getWSStreamBaseUrl();
    }

    JsonObject ping() throws ApiException;

    JsonObject time() throws ApiException;

    /**
     * Same server time as time(), but as a primitive long rather than wrapped in a JsonObject.
     */
    long timeLong() throws ApiException;

    JsonObject depth(BinanceSymbol symbol) throws ApiException;

    /**
     * Same as the single-argument depth call, but with an explicit number of book levels.
     */
    JsonObject depth(BinanceSymbol symbol, int limit) throws ApiException;

    List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol, int fromId, Map<String, Long> params) throws ApiException;

    List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol, Map<String, Long> params) throws ApiException;

    List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol) throws ApiException;

    List<BinanceCandlestick> klines(BinanceSymbol symbol, Interval interval, int limit, Map<String, Long> params) throws ApiException;

    List<BinanceCandlestick> klines(BinanceSymbol symbol, Interval interval) throws ApiException;

    BinanceExchangeStats publicStats() throws ApiException;

    BinanceExchangeInfo exchangeInfo() throws ApiException;

    JsonObject ticker24hr(BinanceSymbol symbol) throws ApiException;

    JsonArray ticker24hr() throws ApiException;

    JsonArray allPrices() throws ApiException;

    Map<String, BigDecimal> pricesMap() throws ApiException;

    JsonArray allBookTickers() throws ApiException;

    Map<String, BinanceTicker> allBookTickersMap() throws ApiException;

    Set<String> getCoinsOf(String coin);

    JsonObject account() throws ApiException;

    /**
     * Returns null by default, unlike the abstract balances(), so callers must null-check before
     * using it.
     */
    default JsonArray balanceInfo() throws ApiException {
        return null;
    }

    JsonArray balances() throws ApiException;

    /**
     * Unlike the other optional defaults, this one fails loudly with an unchecked exception
     * instead of returning an empty value.
     */
    default JsonArray positions() throws ApiException {
        throw new NotImplementedException("Not implemented");
    }

    List<BinanceOrder> openOrders() throws ApiException;

    List<BinanceOrder> openOrders(BinanceSymbol symbol) throws ApiException;

    List<BinanceOrder> allOrders(BinanceSymbol symbol, Long orderId, int limit) throws ApiException;

    List<BinanceOrder> allOrders(BinanceSymbol symbol) throws ApiException;

    List<BinanceTrade> myTrades(BinanceSymbol symbol, Long orderId, int limit) throws ApiException;

    List<BinanceTrade> myTrades(BinanceSymbol symbol) throws ApiException;

    BinanceOrder getOrderById(BinanceSymbol symbol, Long orderId) throws ApiException;

    BinanceOrder getOrderByOrigClientId(BinanceSymbol symbol, String origClientOrderId) throws ApiException;

    BinanceOrder getOrder(BinanceOrder order) throws ApiException;

    BinanceOrder createOrder(BinanceOrderPlacement orderPlacement) throws ApiException;

    BinanceLeverageUpdate updateLeverage(BinanceSymbol symbol, int leverage) throws ApiException;

    BinanceMarginTypeUpdate updateMarginType(BinanceSymbol symbol, String marginType) throws ApiException;

    BinanceMarginUpdate updateMargin(BinanceSymbol symbol, BigDecimal amount, int type, BinancePositionSide binancePositionSide) throws ApiException;

    JsonObject testOrder(BinanceOrderPlacement orderPlacement) throws ApiException;

    JsonObject deleteOrderById(BinanceSymbol symbol, Long orderId) throws ApiException;

    JsonObject deleteOrderByOrigClientId(BinanceSymbol symbol, String origClientOrderId) throws ApiException;

    JsonObject deleteOrderByNewClientId(BinanceSymbol symbol, String newClientOrderId) throws ApiException;

    JsonObject deleteOrder(BinanceOrder order) throws ApiException;

    /**
     * Returns the listen key that keepUserDataStream and deleteUserDataStream take, so a stream
     * must be started before either of those calls.
     */
    String startUserDataStream() throws ApiException;

    JsonObject keepUserDataStream(String listenKey) throws ApiException;

    JsonObject deleteUserDataStream(String listenKey) throws ApiException;

    /**
     * Returns null, not an empty list, when the implementation does not override it.
     */
    default List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
        return null;
    }

    // Sub Accounts
    default long createSubAccount() {
        // Default 0L means no sub-account was created, so callers should not treat 0 as a real id.
        return 0L;
    }

    default boolean enableFuturesSubAccount(long subAccountId) {
        return false;
    }

    default JsonArray getSubAccounts() {
        return null;
    }

    default JsonObject createSubAccountApiKey(long subAccountId) {
        return null;
    }

    /**
     * False by default, which callers cannot tell apart from a transfer the exchange refused.
     */
    default boolean transferToFromFutures(String asset, BigDecimal amount, TransferType transferType) {
        return false;
    }

    default DepositAddress getDepositAddress(String coin, String networkIdentifier) {
        return null;
    }

    /**
     * Returns an empty list rather than null, so the result can be iterated without a null check,
     * unlike getSubAccounts or getDepositAddress.
     */
    default List<CoinInformation> getCoinInformation() {
        return Collections.emptyList();
    }

    default boolean getUserQualifies() {
        return false;
    }

    default JsonArray getRecentReferralRecords() {
        return null;
    }

    default JsonObject getAccountSnapShot(String accountType, long startTime, long endTime) {
        return null;
    }

    /**
     * False by default, so an implementation without an override always reports single-side
     * position mode.
     */
    default boolean getPositionSideDual() {
        return false;
    }

    default boolean updatePositionSideDual(boolean methodPost) {
        return false;
    }

    /**
     * Empty list by default, so a missing override looks the same as an account with no
     * liquidations.
     */
    default List<BinanceOrder> allLiquidations() {
        return Collections.emptyList();
    }

    /**
     * Empty map by default, so lookups by symbol return null rather than failing.
     */
    default Map<String, BracketHolder> getLeverageBracket() {
        return Collections.emptyMap();
    }
}
