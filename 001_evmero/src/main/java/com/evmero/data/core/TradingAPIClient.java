/*
 * Wraps one exchange-specific trading client behind the shared TradingDataAPIClient interface. The
 * constructor maps an Exchanges value, credentials and flags to a concrete client and stores it in
 * the tradingDataAPIClient field. Each public method then passes its arguments to that field and
 * returns its result or exception unchanged, so the wrapper keeps no other state. The setter can
 * swap the delegate later, and every call after that goes to the new one. Interface methods with
 * default bodies that are not redeclared here, such as the sub-account, referral and snapshot
 * methods, run their defaults on the wrapper and never reach the delegate.
 */
package com.evmero.data.core;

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
import com.evmero.exchange.newstyle.binanceus.BinanceUsTradingAPIClient;
import com.evmero.exchange.newstyle.bithumb.BithumbTradingAPIClient;
import com.evmero.exchange.newstyle.bitpanda.BitpandaTradingAPIClient;
import com.evmero.exchange.newstyle.blofin.BlofinTradingAPIClient;
import com.evmero.exchange.newstyle.bybit.BybitTradingAPIClient;
import com.evmero.exchange.newstyle.coinbase.CoinbaseTradingAPIClient;
import com.evmero.exchange.newstyle.huobifutures.rest.HuobiFuturesTradingAPIClient;
import com.evmero.exchange.newstyle.kraken.KrakenTradingAPIClient;
import com.evmero.exchange.newstyle.krakenfutures.KrakenFuturesTradingAPIClient;
import com.evmero.exchange.newstyle.kucoinfutures.rest.KuCoinFuturesTradingAPIClient;
import com.evmero.exchange.newstyle.oanda.OandaTradingAPIClient;
import com.evmero.exchange.oldstyle.binance.BinanceTradingAPIClient;
import com.evmero.exchange.oldstyle.bitmex.BitmexTradingAPIClient;
import com.evmero.exchange.oldstyle.bittrex.BittrexTradingAPIClient;
import com.evmero.exchange.oldstyle.huobi.HuobiTradingAPIClient;
import com.evmero.exchange.oldstyle.kucoin.KucoinTradingAPIClient;
import com.evmero.exchange.oldstyle.poloniex.PoloniexTradingAPIClient;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class TradingAPIClient implements TradingDataAPIClient {
    /**
     * The delegate that every forwarding method dereferences. The constructor sets it, and setting
     * it to null through the setter makes each later call throw NullPointerException.
     */
    @Setter
    @Getter
    private TradingDataAPIClient tradingDataAPIClient;

    /**
     * Picks the concrete client from the exchange value alone. Each credential and flag goes only
     * into the constructors that accept it; for example, the passphrase reaches only the clients
     * built with one. Any Exchanges constant without a case here falls to the default branch and
     * throws, so a new constant needs its own case.
     */
    public TradingAPIClient(Exchanges exchange, String apiKey, String apiSecret, String passphrase, String accountId, boolean marginTrading, boolean useTestNet, boolean generateNewInstance) {
        switch (exchange) {
            case BITTREX:
                // Both cases use this class and differ only in the third flag, which is false here
                // and true in the next case.
                tradingDataAPIClient = new BittrexTradingAPIClient(apiKey, apiSecret, false, generateNewInstance);
                break;
            case BITTREXUS:
                tradingDataAPIClient = new BittrexTradingAPIClient(apiKey, apiSecret, true, generateNewInstance);
                break;
            case BINANCE:
                // Three cases share this class. Here the margin flag comes from the argument. The
                // two futures cases below always pass false for it, set the fifth flag to true,
                // and differ from each other only in the sixth flag.
                tradingDataAPIClient = new BinanceTradingAPIClient(apiKey, apiSecret, useTestNet, marginTrading, false, false);
                break;
            case BINANCEUS:
                tradingDataAPIClient = new BinanceUsTradingAPIClient(apiKey, apiSecret, marginTrading);
                break;
            case BINANCEFUTURES:
                tradingDataAPIClient = new BinanceTradingAPIClient(apiKey, apiSecret, useTestNet, false, true, false);
                break;
            case BINANCEFUTURESCOIN:
                tradingDataAPIClient = new BinanceTradingAPIClient(apiKey, apiSecret, useTestNet, false, true, true);
                break;
            case KUCOIN:
                tradingDataAPIClient = new KucoinTradingAPIClient(apiKey, apiSecret, passphrase, useTestNet);
                break;
            case HUOBI:
                // Both cases use this class and differ only in the host string passed first.
                tradingDataAPIClient = new HuobiTradingAPIClient("api.huobi.pro", apiKey, apiSecret, marginTrading);
                break;
            case HUOBIUS:
                tradingDataAPIClient = new HuobiTradingAPIClient("api.huobi.com", apiKey, apiSecret, marginTrading);
                break;
            case POLONIEX:
                tradingDataAPIClient = new PoloniexTradingAPIClient(apiKey, apiSecret);
                break;
            case BITMEX:
                tradingDataAPIClient = new BitmexTradingAPIClient(apiKey, apiSecret, useTestNet);
                break;
            case BITPANDA:
                tradingDataAPIClient = new BitpandaTradingAPIClient(apiKey);
                break;
            case BYBIT:
                // One client class serves three cases, chosen by the mode string passed first;
                // neither the testnet flag nor the margin flag is passed.
                tradingDataAPIClient = new BybitTradingAPIClient("inverse", apiKey, apiSecret);
                break;
            case BYBITFUTURES:
                tradingDataAPIClient = new BybitTradingAPIClient("linear", apiKey, apiSecret);
                break;
            case BYBITSPOT:
                tradingDataAPIClient = new BybitTradingAPIClient("spot", apiKey, apiSecret);
                break;
            case COINBASEPRO:
                tradingDataAPIClient = new CoinbaseTradingAPIClient(useTestNet, apiKey, apiSecret, passphrase);
                break;
            case OANDA:
                tradingDataAPIClient = new OandaTradingAPIClient(useTestNet, apiKey, apiSecret);
                break;
            case KUCOINFUTURES:
                tradingDataAPIClient = new KuCoinFuturesTradingAPIClient(apiKey, apiSecret, passphrase, useTestNet);
                break;
            case HUOBIFUTURES:
                // Three cases share this class. The first two differ only in crossed versus
                // isolated margin, and the last two differ only in the path prefix.
                tradingDataAPIClient = new HuobiFuturesTradingAPIClient(apiKey, apiSecret, LeverageMarginType.CROSSED, "/linear-swap");
                break;
            case HUOBIFUTURESISOLATED:
                tradingDataAPIClient = new HuobiFuturesTradingAPIClient(apiKey, apiSecret, LeverageMarginType.ISOLATED, "/linear-swap");
                break;
            case HUOBIFUTURESCOIN:
                tradingDataAPIClient = new HuobiFuturesTradingAPIClient(apiKey, apiSecret, LeverageMarginType.ISOLATED, "/swap");
                break;
            case KRAKENSPOT:
                // Spot uses a different class from the two futures modes, and only the futures
                // class receives the testnet flag.
                tradingDataAPIClient = new KrakenTradingAPIClient("spot", apiKey, apiSecret);
                break;
            case KRAKENFUTURES:
                tradingDataAPIClient = new KrakenFuturesTradingAPIClient("futures", apiKey, apiSecret, useTestNet);
                break;
            case KRAKENFUTURESCOIN:
                tradingDataAPIClient = new KrakenFuturesTradingAPIClient("futures-coin", apiKey, apiSecret, useTestNet);
                break;
            case BITHUMB:
                tradingDataAPIClient = new BithumbTradingAPIClient(apiKey, apiSecret);
                break;
            case BLOFINSPOTCOPY:
                // The three cases use one class and differ only in the mode string; each of them
                // receives the passphrase.
                tradingDataAPIClient = new BlofinTradingAPIClient("spot-copy", apiKey, apiSecret, passphrase);
                break;
            case BLOFINFUTURES:
                tradingDataAPIClient = new BlofinTradingAPIClient("futures", apiKey, apiSecret, passphrase);
                break;
            case BLOFINFUTURESCOPY:
                tradingDataAPIClient = new BlofinTradingAPIClient("futures-copy", apiKey, apiSecret, passphrase);
                break;
            default:
                // Any constant not matched above lands here, so construction fails with an
                // unchecked exception and no client is built.
                throw new RuntimeException("Invalid exchange");
        }
    }

    /**
     * If the delegate keeps the interface default, the result is an empty string rather than a
     * key.
     */
    public String getApiKey() {
        return tradingDataAPIClient.getApiKey();
    }

    public String getExchange() {
        return tradingDataAPIClient.getExchange();
    }

    /**
     * Yields null when the delegate keeps the interface default, so callers must allow for a
     * missing fee description.
     */
    public String returnFeeInfo() throws Exception {
        return tradingDataAPIClient.returnFeeInfo();
    }

    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        return tradingDataAPIClient.returnCompleteBalances();
    }

    public Map<String, List<OpenOrder>> returnOpenOrders(String marketName) throws Exception {
        return tradingDataAPIClient.returnOpenOrders(marketName);
    }

    public Map<String, List<TradeHistory>> returnTradeHistory(String marketName) throws Exception {
        return tradingDataAPIClient.returnTradeHistory(marketName);
    }

    /**
     * Overload that also passes a limit; how the limit is applied is decided by the delegate.
     */
    public Map<String, List<TradeHistory>> returnTradeHistory(String marketName, int limit) throws Exception {
        return tradingDataAPIClient.returnTradeHistory(marketName, limit);
    }

    public CancelOrderResult cancelOrder(String marketName, String indexId, GenericOrderType type) throws Exception {
        return tradingDataAPIClient.cancelOrder(marketName, indexId, type);
    }

    public OrderResult getOrder(String marketName, String indexId, GenericOrderType type) throws Exception {
        return tradingDataAPIClient.getOrder(marketName, indexId, type);
    }

    public OrderResult sell(String marketName, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return tradingDataAPIClient.sell(marketName, sellPrice, amount, reduceOnly, orderTypeOrTime);
    }

    public OrderResult buy(String marketName, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return tradingDataAPIClient.buy(marketName, buyPrice, amount, reduceOnly, orderTypeOrTime);
    }

    /**
     * A delegate that keeps the interface default reports true without doing anything, so a true
     * result does not prove the exchange applied the change. The same holds for the margin update
     * below.
     */
    public boolean updateLeverage(String marketName, LeverageMarginType leverageMarginType, BigDecimal leverage) throws Exception {
        return tradingDataAPIClient.updateLeverage(marketName, leverageMarginType, leverage);
    }

    public boolean updateMarginAmount(String marketName, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
        return tradingDataAPIClient.updateMarginAmount(marketName, amount, updateMarginType);
    }

    /**
     * With interface defaults, this method returns false, and the next two return null and an
     * empty list.
     */
    @Override
    public boolean transferToFromFutures(String asset, BigDecimal amount, TransferType transferType) {
        return tradingDataAPIClient.transferToFromFutures(asset, amount, transferType);
    }

    @Override
    public DepositAddress getDepositAddress(String coin, String network) {
        return tradingDataAPIClient.getDepositAddress(coin, network);
    }

    @Override
    public List<CoinInformation> getCoinInformation() {
        return tradingDataAPIClient.getCoinInformation();
    }

    @Override
    public boolean getUserQualifies() {
        return tradingDataAPIClient.getUserQualifies();
    }

    /**
     * Both position-mode methods return false from the interface defaults, so a false result may
     * come from the default rather than from the exchange.
     */
    public boolean getPositionSideDual() {
        return tradingDataAPIClient.getPositionSideDual();
    }

    public boolean updatePositionSideDual(boolean dual) {
        return tradingDataAPIClient.updatePositionSideDual(dual);
    }

    /**
     * With the interface default this is an empty method and has no effect.
     */
    @Override
    public void forceBalanceUpdate() {
        tradingDataAPIClient.forceBalanceUpdate();
    }

    @Override
    public Map<String, List<TradeHistory>> refreshLeveragePosition() throws IOException {
        return tradingDataAPIClient.refreshLeveragePosition();
    }

    /**
     * Can return null when the delegate keeps the default, unlike the map and list methods nearby,
     * whose defaults are empty.
     */
    public AccountInformation getAccountInformation() throws Exception {
        return tradingDataAPIClient.getAccountInformation();
    }

    public Map<String, List<TradeHistory>> returnLiquidations(String marketName) throws Exception {
        return tradingDataAPIClient.returnLiquidations(marketName);
    }

    /**
     * Both times are passed on as raw longs; their unit and range are whatever the delegate
     * expects.
     */
    public List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
        return tradingDataAPIClient.getIncome(startTime, endTime, incomeType);
    }

    public Map<String, BracketHolder> getLeverageBracket() {
        return tradingDataAPIClient.getLeverageBracket();
    }

    @Override
    public List<TradeHistory> getTrades(String marketName, GenericOrderType orderType) throws Exception {
        return tradingDataAPIClient.getTrades(marketName, orderType);
    }

    /**
     * The interface default does nothing, so this call only has an effect if the delegate
     * overrides it.
     */
    @Override
    public void refreshPrivateConnection() throws Exception {
        tradingDataAPIClient.refreshPrivateConnection();
    }

    /**
     * Returns an empty string from the interface default when the delegate does not override it.
     */
    @Override
    public String changeAccountTypeToNonUnified() throws Exception {
        return tradingDataAPIClient.changeAccountTypeToNonUnified();
    }
}
