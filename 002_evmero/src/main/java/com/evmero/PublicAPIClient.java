/*
 * Routes market-data calls to one exchange-specific client chosen at construction. The constructor
 * maps the Exchange value to a concrete PriceDataAPIClient, and every interface method then
 * forwards its arguments and result unchanged to that delegate. Two static concurrent maps hold
 * tickers and cached candle lists that all instances and threads share.
 */
package com.evmero;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.map.generic.Exchange;
import com.evmero.exchange.binance.BinancePublicAPIClient;
import com.evmero.exchange.bitmex.BitmexPublicAPIClient;
import com.evmero.exchange.bittrex.BittrexWSPublicAPIClient;
import com.evmero.exchange.huobi.HuobiPublicAPIClient;
import com.evmero.exchange.kucoin.KucoinPublicAPIClient;
import com.evmero.exchange.poloniex.PoloniexPublicAPIClient;
import com.evmero.websocket.binance.api.BinanceApiException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublicAPIClient implements PriceDataAPIClient {
    private static final Logger log = LogManager.getLogger(PublicAPIClient.class);
    /**
     * Static, so one map is shared by all instances; ConcurrentHashMap allows concurrent reads and
     * writes without external locking, but rejects null keys and values.
     */
    public static Map<String, Ticker> tickers = new ConcurrentHashMap<>();
    /**
     * Candle lists keyed by ChartDataCache; CopyOnWriteArrayList lets readers iterate a list while
     * another thread appends, at the cost of copying the array on each write.
     */
    public static Map<ChartDataCache, CopyOnWriteArrayList<ChartData>> chartDataMap = new ConcurrentHashMap<>();
    /**
     * Set only in the constructor, with no setter, so all behaviour of this class comes from this
     * one delegate.
     */
    private PriceDataAPIClient apiClient;

    public PublicAPIClient(Exchange exchange, String apiKey, String apiSecret, InetAddress address) {
        switch (exchange) {
            case BITTREX:
                // An IOException from the Bittrex client is logged but not rethrown, so
                // construction still succeeds with apiClient left null.
                try {
                    this.apiClient = new BittrexWSPublicAPIClient(apiKey, apiSecret);
                } catch (IOException e) {
                    log.error("Exception while connecting to the exchange {}", e);
                }
                break;
            case BINANCE:
                // Same as the Bittrex case: a BinanceApiException is only logged and apiClient
                // stays null.
                try {
                    this.apiClient = new BinancePublicAPIClient(apiKey, apiSecret, address);
                } catch (BinanceApiException e) {
                    log.error("Exception while connecting to the exchange {}", e);
                }
                break;
            case KUCOIN:
                this.apiClient = new KucoinPublicAPIClient();
                break;
            case POLONIEX:
                this.apiClient = new PoloniexPublicAPIClient();
                break;
            case HUOBI:
                this.apiClient = new HuobiPublicAPIClient();
                break;
            case BITMEX:
                this.apiClient = new BitmexPublicAPIClient();
                break;
            // Reached by any Exchange constant without a case above; a null exchange throws
            // NullPointerException at the switch instead.
            default:
                throw new RuntimeException("This exchange does not exist");

        }
    }


    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        return apiClient.returnTicker();
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        return apiClient.returnOrderBook(currencyPair);
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        return apiClient.return24hVolume(currencyPair);
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles) throws Exception {
        return apiClient.returnChartData(currencyPair, period, start, end, totalCandles);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws Exception {
        return apiClient.getExchangeInfo();
    }

    /**
     * Returns the shared static map itself, so changes made by a caller are visible to every other
     * user.
     */
    public static Map<ChartDataCache, CopyOnWriteArrayList<ChartData>> getChartDataMap() {
        return chartDataMap;
    }

    @Override
    public boolean isReadyToGo() {
        return apiClient.isReadyToGo();
    }

    @Override
    public void reconnect() throws Exception {
        apiClient.reconnect();
    }
}
