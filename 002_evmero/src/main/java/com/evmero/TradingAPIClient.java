/*
 * Routes trading calls (balances, open orders, trade history, order placement, cancellation and
 * leverage) to an exchange-specific TradingDataAPIClient picked from the Exchange value at
 * construction. Every interface method forwards its arguments unchanged and returns the delegate's
 * result, so validation and error handling live in the delegate. The delegate can be swapped later
 * through setTradingDataAPIClient, and a static list of strings is shared by all instances.
 */
package com.evmero;

import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.Exchange;
import com.evmero.exchange.binance.BinanceTradingAPIClient;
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
     * The only state behind the interface methods; null if the Binance client failed to construct,
     * and replaceable through the setter.
     */
    private TradingDataAPIClient tradingDataAPIClient;
    /**
     * Static and shared by all instances; CopyOnWriteArrayList keeps iteration consistent while
     * other threads add entries. Nothing in this class adds to it; it is only handed out by
     * getTradeHistoryRestCalls.
     */
    private static List<String> tradeHistoryRestCalls = new CopyOnWriteArrayList<>();

    /**
     * Credentials go straight to the chosen client; the address reaches only the Binance client.
     */
    public TradingAPIClient(Exchange exchange, String apiKey, String apiSecret, InetAddress address) {

        switch (exchange) {
            case BITTREX:
                // No exception is caught here, so any unchecked exception from the Bittrex
                // constructor propagates out of this constructor.
                this.tradingDataAPIClient = new BittrexWSTradingAPIClient(apiKey, apiSecret);
                break;
            case BINANCE:
                // A BinanceApiException is logged and not rethrown, so the object is built with a
                // null delegate.
                try {
                    this.tradingDataAPIClient = new BinanceTradingAPIClient(apiKey, apiSecret, address);
                } catch (BinanceApiException e) {
                    log.error("Exception while connecting to exchange {}",e);
                }
                break;
            case KUCOIN:
                this.tradingDataAPIClient = new KucoinTradingAPIClient(apiKey, apiSecret);
                break;
            case HUOBI:
                this.tradingDataAPIClient = new HuobiTradingAPIClient(apiKey, apiSecret);
                break;
            case POLONIEX:
                this.tradingDataAPIClient = new PoloniexTradingAPIClient(apiKey, apiSecret);
                break;
            case BITMEX:
                this.tradingDataAPIClient = new BitmexTradingAPIClient(apiKey, apiSecret);
                break;
            // Covers Exchange constants with no case above; a null exchange fails earlier with
            // NullPointerException.
            default:
                throw new RuntimeException("Invalid exchange");
        }
    }


    @Override
    public String getApiKey() {
        return this.tradingDataAPIClient.getApiKey();
    }

    @Override
    public String getExchange() {
        return this.tradingDataAPIClient.getExchange();
    }

    @Override
    public String returnFeeInfo() throws Exception {
        return this.tradingDataAPIClient.returnFeeInfo();
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        return this.tradingDataAPIClient.returnCompleteBalances();
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        return this.tradingDataAPIClient.returnOpenOrders(currencyPair);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws Exception {
        return this.tradingDataAPIClient.returnTradeHistory(currencyPair);
    }

    /**
     * Overload that passes a result limit to the delegate; how the limit is applied, and what zero
     * or negative values do, is decided by that client.
     */
    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        return this.tradingDataAPIClient.returnTradeHistory(currencyPair,limit);
    }


    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        return this.tradingDataAPIClient.cancelOrder(currencyPair,orderNumber,orderType);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        return this.tradingDataAPIClient.getOrder(currencyPair,orderNumber,orderType);
    }

    /**
     * The three order flags are forwarded as given with no check that they fit together; the
     * delegate decides how fillOrKill, immediateOrCancel and postOnly combine.
     */
    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        return this.tradingDataAPIClient.sell(currencyPair,sellPrice,amount,fillOrKill,immediateOrCancel,postOnly);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        return this.tradingDataAPIClient.buy(currencyPair,buyPrice,amount,fillOrKill,immediateOrCancel,postOnly);
    }

    /**
     * Declares no checked exception, so the delegate reports failure through the boolean result or
     * an unchecked exception.
     */
    @Override
    public boolean updateLeverage(String currencyPair, BigDecimal leverage) {
        return this.tradingDataAPIClient.updateLeverage(currencyPair, leverage);
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public static List<String> getTradeHistoryRestCalls() {
        return tradeHistoryRestCalls;
    }

    public TradingDataAPIClient getTradingDataAPIClient() {
        return tradingDataAPIClient;
    }

    /**
     * Replacing the delegate redirects every later call on this object; the field is neither
     * volatile nor synchronized, so other threads may still see the old delegate.
     */
    public void setTradingDataAPIClient(TradingDataAPIClient tradingDataAPIClient) {
        this.tradingDataAPIClient = tradingDataAPIClient;
    }
}
