/*
 * Wraps one exchange-specific PriceDataAPIClient, picked in the constructor from an Exchanges
 * value, and forwards each interface call to it, so callers hold one type whatever the exchange.
 * The class also carries process-wide static state: flags, concurrent maps for tickers, balances,
 * trade history and order books, a set of pairs, the shared chart data store and a rounding
 * context. Each constructor call overwrites the static chartDataAction and shorting, so the most
 * recently built client sets them for every reader of those statics.
 */
package com.evmero.data.core;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.core.dto.marketdata.IOrderBook;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.binanceus.BinanceUsPublicAPIClient;
import com.evmero.exchange.newstyle.bithumb.BithumbPublicAPIClient;
import com.evmero.exchange.newstyle.bitpanda.BitpandaPublicAPIClient;
import com.evmero.exchange.newstyle.blofin.BlofinPublicAPIClient;
import com.evmero.exchange.newstyle.bybit.BybitPublicAPIClient;
import com.evmero.exchange.newstyle.coinbase.CoinbasePublicAPIClient;
import com.evmero.exchange.newstyle.huobifutures.rest.HuobiFuturesPublicAPIClient;
import com.evmero.exchange.newstyle.kraken.KrakenPublicAPIClient;
import com.evmero.exchange.newstyle.krakenfutures.KrakenFuturesPublicAPIClient;
import com.evmero.exchange.newstyle.kucoinfutures.rest.KuCoinFuturesPublicAPIClient;
import com.evmero.exchange.newstyle.oanda.OandaPublicAPIClient;
import com.evmero.exchange.oldstyle.binance.BinancePublicAPIClient;
import com.evmero.exchange.oldstyle.bitmex.BitmexPublicAPIClient;
import com.evmero.exchange.oldstyle.bittrex.BittrexPublicAPIClient;
import com.evmero.exchange.oldstyle.huobi.HuobiPublicAPIClient;
import com.evmero.exchange.oldstyle.kucoin.KucoinPublicAPIClient;
import com.evmero.exchange.oldstyle.poloniex.PoloniexPublicAPIClient;

import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class PublicAPIClient implements PriceDataAPIClient {

    public static boolean testing = false;
    public static boolean elroyistesting = false;
    public static boolean slowDown = false;
    public static long timeDifference = 0L;
    /**
     * Final, so the map reference never changes, but its entries are shared and mutable;
     * ConcurrentHashMap refuses null keys and null values.
     */
    public static final Map<String, Ticker> tickers = new ConcurrentHashMap<>();
    public static final Map<String, CompleteBalance> balancesMap = new ConcurrentHashMap<>();
    public static final Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
    /**
     * Not final, as with orderBookMapNew below, so code may swap in a whole new map, and anyone
     * keeping the old reference keeps seeing the old entries.
     */
    public static Map<String, IOrderBook> orderBookMap = new ConcurrentHashMap<>();
    public static Map<String, OrderBookItemHolder> orderBookMapNew = new ConcurrentHashMap<>();
    public static final Set<String> marginEnabledPairs = new HashSet<>();
    /**
     * Set once when the class loads, to the value Util.getDateTime() gives then plus ten minutes;
     * if that call gives 09:00, this holds 09:10.
     */
    public static LocalDateTime startLogDelay = Util.getDateTime().plusMinutes(10);
    /**
     * Written by every call of the ten-argument constructor, so the nine-argument one resets it to
     * false; hedging is never assigned here and keeps its default false.
     */
    public static boolean shorting;
    public static boolean hedging;
    /**
     * The delegate that every overridden method calls; each supported case of the constructor
     * switch assigns it and the default case throws, so a built instance always has one.
     */
    private PriceDataAPIClient apiClient;
    /**
     * Starts as a new ChartDataAction when the class loads and is then replaced by whatever
     * chartData each constructor is given, null included.
     */
    private static IChartDataAction chartDataAction = new ChartDataAction();
    /**
     * Eight significant digits with half-up rounding, so 1.234567895 becomes 1.2345679; the lombok
     * getter on a static field is itself static.
     */
    @Getter
    private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);

    /**
     * Written out because callers import it statically, and a static import cannot see a
     * lombok-made getter.
     */
    public static IChartDataAction getChartDataAction() {
        return chartDataAction;
    }

    public PublicAPIClient(Exchanges exchange, String apiKey, String apiSecret, String passphrase, String account,
                           InetAddress localAddress, IChartDataAction chartData,
                           boolean testNet, boolean marginTrading) {
        // Passes false for shorting, so building a client this way also clears the static shorting
        // flag.
        this(
            exchange, apiKey, apiSecret, passphrase, account, localAddress, chartData, testNet, marginTrading, false
        );
    }

    public PublicAPIClient(Exchanges exchange, String apiKey, String apiSecret, String passphrase, String account,
                           InetAddress localAddress, IChartDataAction chartData,
                           boolean testNet, boolean marginTrading, boolean shorting) {
        // Both statics are written before the switch, so even a call that then throws for an
        // unsupported exchange has already replaced them.
        chartDataAction = chartData;
        PublicAPIClient.shorting = shorting;
        // A null exchange makes the enum switch throw NullPointerException; a value with no case
        // below reaches the default and throws a RuntimeException.
        switch (exchange) {
            case BITTREX:
                // The two Bittrex variants differ only in the last argument, false here and true
                // for the US one.
                this.apiClient = new BittrexPublicAPIClient(apiKey, apiSecret, false);
                break;
            case BITTREXUS:
                this.apiClient = new BittrexPublicAPIClient(apiKey, apiSecret, true);
                break;
            case BINANCE:
                // The three Binance variants share one client class and differ in the last three
                // booleans: spot passes marginTrading then false, false; both futures variants
                // pass false then true, and only the coin variant sets the last to true.
                this.apiClient = new BinancePublicAPIClient(apiKey, apiSecret, testNet, marginTrading, false, false);
                break;
            case BINANCEUS:
                this.apiClient = new BinanceUsPublicAPIClient(apiKey, apiSecret, marginTrading);
                break;
            case BINANCEFUTURES:
                this.apiClient = new BinancePublicAPIClient(apiKey, apiSecret, testNet, false, true, false);
                break;
            case BINANCEFUTURESCOIN:
                this.apiClient = new BinancePublicAPIClient(apiKey, apiSecret, testNet, false, true, true);
                break;
            case KUCOIN:
                this.apiClient = new KucoinPublicAPIClient(apiKey, apiSecret, passphrase, testNet);
                break;
            case POLONIEX:
                this.apiClient = new PoloniexPublicAPIClient();
                break;
            case HUOBI:
                // The spot Huobi variants take no credentials and differ only in the REST host and
                // socket path they are given.
                this.apiClient = new HuobiPublicAPIClient("api.huobi.pro", "api.huobi.pro/ws", marginTrading);
                break;
            case HUOBIUS:
                this.apiClient = new HuobiPublicAPIClient("api.huobi.com", "api.huobi.pro/hbus/ws", marginTrading);
                break;
            case HUOBIFUTURES:
                // The futures variants share credentials and differ in margin type and path
                // prefix: both linear variants use /linear-swap, crossed or isolated, while the
                // coin variant uses /swap with isolated margin.
                this.apiClient = new HuobiFuturesPublicAPIClient(apiKey, apiSecret, LeverageMarginType.CROSSED, "/linear-swap", "/linear-swap-ws");
                break;
            case HUOBIFUTURESISOLATED:
                this.apiClient = new HuobiFuturesPublicAPIClient(apiKey, apiSecret, LeverageMarginType.ISOLATED, "/linear-swap", "/linear-swap-ws");
                break;
            case HUOBIFUTURESCOIN:
                this.apiClient = new HuobiFuturesPublicAPIClient(apiKey, apiSecret, LeverageMarginType.ISOLATED, "/swap", "/swap-ws");
                break;
            case BITMEX:
                this.apiClient = new BitmexPublicAPIClient(apiKey, apiSecret, testNet);
                break;
            case BITPANDA:
                this.apiClient = new BitpandaPublicAPIClient();
                break;
            case BYBIT:
                // All three Bybit variants use one client class told apart by the category string
                // inverse, linear or spot.
                this.apiClient = new BybitPublicAPIClient("inverse", testNet);
                break;
            case BYBITFUTURES:
                this.apiClient = new BybitPublicAPIClient("linear", testNet);
                break;
            case BYBITSPOT:
                this.apiClient = new BybitPublicAPIClient("spot", testNet);
                break;
            case COINBASEPRO:
                this.apiClient = new CoinbasePublicAPIClient(testNet);
                break;
            case OANDA:
                this.apiClient = new OandaPublicAPIClient(testNet, apiKey, apiSecret);
                break;
            case KUCOINFUTURES:
                this.apiClient = new KuCoinFuturesPublicAPIClient(apiKey, apiSecret, passphrase, testNet);
                break;
            case KRAKENSPOT:
                this.apiClient = new KrakenPublicAPIClient("spot");
                break;
            case KRAKENFUTURES:
                this.apiClient = new KrakenFuturesPublicAPIClient("futures", testNet);
                break;
            case KRAKENFUTURESCOIN:
                this.apiClient = new KrakenFuturesPublicAPIClient("futures-coin", testNet);
                break;
            case BITHUMB:
                this.apiClient = new BithumbPublicAPIClient(apiKey, apiSecret);
                break;
            case BLOFINSPOTCOPY:
                this.apiClient = new BlofinPublicAPIClient("spot-copy");
                break;
            case BLOFINFUTURES:
                this.apiClient = new BlofinPublicAPIClient("futures");
                break;
            case BLOFINFUTURESCOPY:
                this.apiClient = new BlofinPublicAPIClient("futures-copy");
                break;
            default:
                throw new RuntimeException("This exchange does not exist");
        }
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        // Like every override below, a one-line forward to the delegate; exceptions from it pass
        // through unchanged.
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
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception {
        return apiClient.returnChartData(currencyPair, period, start, end, totalCandles, ignoreWebsocket);
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() throws Exception {
        return apiClient.getExchangeInfo();
    }

    @Override
    public boolean isReadyToGo() {
        // Overridden so the delegate's readiness is reported instead of the interface default,
        // which is always true.
        return apiClient.isReadyToGo();
    }

    @Override
    public void reconnect() throws Exception {
        apiClient.reconnect();
    }

    @Override
    public Map<String, String> getAvailableMarkets() throws Exception {
        return apiClient.getAvailableMarkets();
    }

    @Override
    public String getPairSeparator() {
        return apiClient.getPairSeparator();
    }

    @Override
    public String resolveCurrencyPair(String currency, String market) throws Exception {
        // Uses the delegate's version, which by default fills %c with the currency and %b with the
        // market in its separator: with separator %c-%b, BTC and USD give BTC-USD.
        return apiClient.resolveCurrencyPair(currency, market);
    }

    @Override
    public boolean usesNativePairSymbols() {
        return apiClient.usesNativePairSymbols();
    }

    @Override
    public String getDefaultFiatPair() {
        return apiClient.getDefaultFiatPair();
    }

    @Override
    public boolean hasMarketOrderSupport() {
        return apiClient.hasMarketOrderSupport();
    }

    @Override
    public void subscribe(String currencyPair, String event) {
        apiClient.subscribe(currencyPair, event);
    }

    @Override
    public void close() {
        // Reaches the delegate's close, which is a no-op unless that client overrides the
        // interface default; subscribe and reconnect work the same way.
        apiClient.close();
    }
}
