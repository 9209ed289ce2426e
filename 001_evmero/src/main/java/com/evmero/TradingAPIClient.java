/*
 * Wraps the trading operations of one exchange. The constructor picks a concrete
 * TradingDataAPIClient from the Exchange value and the credentials, and each interface method
 * forwards to it, passing arguments and results through unchanged. The delegate can be read or
 * replaced later through the getter and setter, so calls made after setTradingDataAPIClient go to
 * the new client. A static list of strings is shared by all instances and exposed through
 * getTradeHistoryRestCalls.
 */
package com.evmero;

import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.Exchange;
import com.evmero.exchange.binance.BinanceTradingAPIClient;
import com.evmero.exchange.binancedex.BinanceDexTradingAPIClient;
import com.evmero.exchange.bitmex.BitmexTradingAPIClient;
import com.evmero.exchange.bittrex.BittrexWSTradingAPIClient;
import com.evmero.exchange.generic.GenericOrderType;
import com.evmero.exchange.huobi.HuobiTradingAPIClient;
import com.evmero.exchange.kucoin.KucoinTradingAPIClient;
import com.evmero.exchange.poloniex.PoloniexTradingAPIClient;
import com.evmero.websocket.binance.api.BinanceApiException;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TradingAPIClient implements TradingDataAPIClient {

    private static final Logger log = LogManager.getLogger(TradingAPIClient.class);

    /**
     * This is the only state the forwarding methods use. If construction failed for BINANCE or
     * BINANCEDEX, it stays null until the setter fills it.
     */
    private TradingDataAPIClient tradingDataAPIClient;

    /**
     * Static and backed by CopyOnWriteArrayList, so all instances and threads share one list.
     * Iteration sees a snapshot that later additions do not change.
     */
    private static List<String> tradeHistoryRestCalls = new CopyOnWriteArrayList<>();

    public TradingAPIClient(Exchange exchange, String apiKey, String apiSecret, InetAddress address, boolean testNet) {

        // BINANCE catches only BinanceApiException, while BINANCEDEX catches any Exception. Either
        // way the error is logged and the instance is built with no delegate. The other cases let
        // any exception from the client constructor propagate.
        switch (exchange) {
            case BITTREX:
                tradingDataAPIClient = new BittrexWSTradingAPIClient(apiKey, apiSecret);
                break;
            case BINANCE:

                try {
                    tradingDataAPIClient = new BinanceTradingAPIClient(apiKey, apiSecret);
                } catch (BinanceApiException e) {
                    log.error("Exception while connecting to exchange {}", e);
                }
                break;
            case BINANCEDEX:
                try {
                    tradingDataAPIClient = new BinanceDexTradingAPIClient(apiKey, apiSecret, testNet);
                } catch (Exception e) {
                    log.error("Exception while connecting to exchange {}", e);
                }
                break;
            case KUCOIN:
                tradingDataAPIClient = new KucoinTradingAPIClient(apiKey, apiSecret, testNet);
                break;
            case HUOBI:
                tradingDataAPIClient = new HuobiTradingAPIClient(apiKey, apiSecret);
                break;
            case POLONIEX:
                tradingDataAPIClient = new PoloniexTradingAPIClient(apiKey, apiSecret);
                break;

            case BITMEX:
                tradingDataAPIClient = new BitmexTradingAPIClient(apiKey, apiSecret, testNet);
                break;
            // An Exchange value with no case here throws, so no instance is created for it.
            default:
                throw new RuntimeException("Invalid exchange");
        }
    }

    /**
     * Every method below forwards to the delegate; while the delegate is null, each call throws
     * NullPointerException.
     */
    @Override
    public String getApiKey() {
        return tradingDataAPIClient.getApiKey();
    }

    @Override
    public String getExchange() {
        return tradingDataAPIClient.getExchange();
    }

    @Override
    public String returnFeeInfo() throws Exception {
        return tradingDataAPIClient.returnFeeInfo();
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        return tradingDataAPIClient.returnCompleteBalances();
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        return tradingDataAPIClient.returnOpenOrders(currencyPair);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        return tradingDataAPIClient.returnTradeHistory(currencyPair);
    }

    /**
     * The limit is passed straight to the delegate, which alone decides what the one-argument
     * overload fetches.
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        return tradingDataAPIClient.returnTradeHistory(currencyPair, limit);
    }

    /**
     * Cancel and lookup both forward the pair, the order number and the GenericOrderType exactly
     * as given.
     */
    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        return tradingDataAPIClient.cancelOrder(currencyPair, orderNumber, orderType);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        return tradingDataAPIClient.getOrder(currencyPair, orderNumber, orderType);
    }

    /**
     * sell and buy forward fillOrKill, immediateOrCancel and postOnly in the same order, without
     * checking whether the combination makes sense.
     */
    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        return tradingDataAPIClient.sell(currencyPair, sellPrice, amount, fillOrKill, immediateOrCancel, postOnly);

    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        return tradingDataAPIClient.buy(currencyPair, buyPrice, amount, fillOrKill, immediateOrCancel, postOnly);
    }

    /**
     * Returns whatever boolean the delegate reports; the leverage value is not checked here.
     */
    @Override
    public boolean updateLeverage(String currencyPair, BigDecimal leverage) throws Exception {
        return tradingDataAPIClient.updateLeverage(currencyPair, leverage);
    }

    /**
     * Returns the live shared list, so anything a caller adds is visible to every instance.
     */
    public static List<String> getTradeHistoryRestCalls() {
        return tradeHistoryRestCalls;
    }

    public TradingDataAPIClient getTradingDataAPIClient() {
        return tradingDataAPIClient;
    }

    /**
     * Replaces the delegate chosen by the constructor. Any implementation is accepted, even one
     * for a different exchange than the constructor's argument.
     */
    public void setTradingDataAPIClient(TradingDataAPIClient tradingDataAPIClient) {
        this.tradingDataAPIClient = tradingDataAPIClient;
    }
}
