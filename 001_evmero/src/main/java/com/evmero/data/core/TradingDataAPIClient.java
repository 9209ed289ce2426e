/*
 * Declares the account, order and balance operations that each exchange client offers;
 * TradingAPIClient forwards these calls to a single implementation. Only the balance, open-order,
 * trade-history, cancel, get-order, buy and sell methods are abstract. Every other method has a
 * default body that contacts nothing and returns a fixed value. Collection defaults are empty,
 * reference defaults are null or an empty string, and boolean defaults are true for the leverage
 * and margin updates and false elsewhere. Callers therefore cannot tell an unsupported call from a
 * real answer by the returned value alone.
 */
package com.evmero.data.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.TransferType;
import com.evmero.data.constants.UpdateMarginType;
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

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface TradingDataAPIClient {

    default String getApiKey() {return "";}

    default String getExchange() {return "";}

    /**
     * Abstract, like the order methods below, so every implementation must supply it.
     */
    Map<String, CompleteBalance> returnCompleteBalances() throws Exception;

    default String returnFeeInfo() throws Exception { return null;}

    Map<String, List<OpenOrder>> returnOpenOrders(String marketName) throws Exception;

    Map<String, List<TradeHistory>> returnTradeHistory(String marketName) throws Exception;

    Map<String, List<TradeHistory>> returnTradeHistory(String marketName, int limit) throws Exception;

    CancelOrderResult cancelOrder(String marketName, String indexId, GenericOrderType type) throws Exception;

    OrderResult getOrder(String marketName, String indexId, GenericOrderType type) throws Exception;

    /**
     * The default returns an immutable empty list, so callers must not add to the result.
     */
    default List<TradeHistory> getTrades(String marketName, GenericOrderType type) throws Exception { return Collections.emptyList(); }

    OrderResult sell(String marketName, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception;

    OrderResult buy(String marketName, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception;

    /**
     * This default and the margin default below report success without doing anything, so a client
     * without leverage support still appears to succeed.
     */
    default boolean updateLeverage(String marketName, LeverageMarginType leverageMarginType, BigDecimal leverage) throws Exception{
        return true;
    }

    default boolean updateMarginAmount(String marketName, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
        return true;
    }

    /**
     * The default returns 0 instead of an account id, so a caller cannot tell it apart from a real
     * id of 0.
     */
    default long createSubAccount() {
        return 0L;
    }

    default boolean enableFuturesSubAccount(long accountId) {
        return false;
    }

    default JsonArray getSubAccounts() {
        return null;
    }

    default JsonObject createSubAccountApiKey(long accountId) {
        return null;
    }

    default boolean transferToFromFutures(String asset, BigDecimal amount, TransferType transferType) {
        return false;
    }

    default DepositAddress getDepositAddress(String coin, String network) {
        return null;
    }

    default List<CoinInformation> getCoinInformation() {
        return Collections.emptyList();
    }

    default boolean getUserQualifies() { return false; }

    default boolean getPositionSideDual() { return false; }

    default boolean updatePositionSideDual(boolean dual) {
        return false;
    }

    default void forceBalanceUpdate() {}

    /**
     * The default empty map is immutable. The IOException in the signature lets implementations
     * pass I/O failures through.
     */
    default Map<String, List<TradeHistory>> refreshLeveragePosition() throws IOException {
        return Collections.emptyMap();
    }

    default JsonArray getRecentReferralRecords() {
        return null;
    }


    default JsonObject getAccountSnapShot(String type, long startTime, long endTime) {
        return null;
    }

    default AccountInformation getAccountInformation() throws Exception {
        return null;
    }

    default Map<String, List<TradeHistory>> returnLiquidations(String marketName) throws Exception {
        return Collections.emptyMap();
    }

    default List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
        return Collections.emptyList();
    }

    default Map<String, BracketHolder> getLeverageBracket() {
        return Collections.emptyMap();
    }

    /**
     * The default does nothing, so the call has no effect unless an implementation overrides it.
     */
    default void refreshPrivateConnection() throws Exception {}

    default String changeAccountTypeToNonUnified() throws Exception {return "";}

}
