/*
 * Routes market-data calls to one exchange. The constructor picks a concrete PriceDataAPIClient
 * from the Exchange value, and each interface method then forwards to it with arguments and
 * results unchanged. The class also holds static state shared by all instances: a ticker map, a
 * slowDown flag and the chart-data action, which every constructor call replaces.
 */
package com.evmero;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.map.generic.Exchange;
import com.evmero.exchange.binance.BinancePublicAPIClient;
import com.evmero.exchange.binancedex.BinanceDexPublicAPIClient;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PublicAPIClient implements PriceDataAPIClient {

    private static final Logger log = LogManager.getLogger(PublicAPIClient.class);

    /**
     * Public, static and not final, so any code may change it and every instance sees the same
     * value.
     */
    public static boolean slowDown = false;

    /**
     * Shared by all instances; the ConcurrentHashMap lets threads read and write entries without
     * outside locking, and it rejects null keys and values.
     */
    public static final Map<String, Ticker> tickers = new ConcurrentHashMap<>();
    private PriceDataAPIClient apiClient;
    /**
     * Starts as a ChartDataAction over an empty concurrent map, so getChartDataAction returns a
     * usable object before any instance exists.
     */
    private static IChartDataAction chartDataAction = new ChartDataAction(new ConcurrentHashMap<>());

    public PublicAPIClient(Exchange exchange, String apiKey, String apiSecret, InetAddress address, IChartDataAction chartDataAction, boolean testNet) {
        // Because the field is static, the most recently built instance decides the action for
        // everyone, and earlier ones lose theirs.
        PublicAPIClient.chartDataAction = chartDataAction;


        // For BITTREX, BINANCE and BINANCEDEX, a construction exception is only logged and
        // apiClient stays null, so each later forwarding call throws NullPointerException. In the
        // other cases, any exception from the client constructor propagates.
        switch (exchange) {
            case BITTREX:
                try {
                    this.apiClient = new BittrexWSPublicAPIClient(apiKey, apiSecret);
                } catch (IOException e) {
                    log.error("Exception while connecting to the exchange {}", e);
                }
                break;
            case BINANCE:
                try {
                    this.apiClient = new BinancePublicAPIClient(apiKey, apiSecret, address);
                } catch (BinanceApiException e) {
                    log.error("Exception while connecting to the exchange {}", e);
                }
                break;
            case BINANCEDEX:
                try {
                    this.apiClient = new BinanceDexPublicAPIClient(apiKey, apiSecret, address, testNet);
                } catch (BinanceApiException e) {
                    log.error("Exception while connecting to the exchange {}", e);
                }
                break;
            case KUCOIN:
                this.apiClient = new KucoinPublicAPIClient(apiKey, apiSecret, testNet);
                break;
            case POLONIEX:
                this.apiClient = new PoloniexPublicAPIClient();
                break;
            case HUOBI:
                this.apiClient = new HuobiPublicAPIClient();
                break;
            case BITMEX:
                this.apiClient = new BitmexPublicAPIClient(apiKey, apiSecret, testNet);
                break;
            default:
                // Any Exchange value without a case here fails construction, so supporting another
                // exchange needs a new case.
                throw new RuntimeException("This exchange does not exist");
        }
    }

    /**
     * Every method from here on forwards to the chosen client and adds no checks of its own.
     */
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

    @Override
    public boolean isReadyToGo() {
        return apiClient.isReadyToGo();
    }

    @Override
    public void reconnect() throws Exception {
        // Reconnection is left entirely to the underlying client; this wrapper keeps no connection
        // state.
        apiClient.reconnect();

    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        return apiClient.getAvailableMarkets();
    }


    /**
     * Static, so callers get whatever action the latest constructor installed, or the default if
     * none has run yet.
     */
    public static IChartDataAction getChartDataAction() {
        return chartDataAction;
    }
}
