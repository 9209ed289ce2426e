/*
 * Opens Huobi market-data WebSocket streams over OkHttp and turns their messages into shared data:
 * ticker messages go into the public API client's ticker map, and kline messages go to the static
 * chart-data action. Each stream gets its own HuobiApiWebSocketListener, which calls back into
 * this class; createNewWebSocket ties the listener, the socket and a Closeable together and sends
 * one JSON "sub" frame per channel. Receipt times are kept in lastTickerUpdateMap (per ticker
 * listener name) and lastChartUpdate. The reset methods forget listeners and clear those times.
 */
package com.evmero.exchange.oldstyle.huobi;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.huobi.HuobiInterval;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.oldstyle.huobi.dto.HuobiResponse;
import com.evmero.exchange.oldstyle.huobi.dto.HuobiWSConnectionData;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiTicker;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiTickersData;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiWebSocketTicker;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.results.HuobiTickerResponse;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.results.HuobiTickersResponse;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.results.HuobiWebSocketTickerResponse;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

@Log4j2
public class HuobiApiWebSocketClientImpl implements ApiWebSocketClient, Closeable {

    /**
     * Format takes a symbol and a step number, e.g. "btcusdt" and 0 give
     * "market.btcusdt.depth.step0".
     */
    public static final String MARKET_DEPTH_TOPIC = "market.%s.depth.step%d";
    public static final String MARKET_TICKERS = "market.tickers";
    /**
     * These markers are matched with String.contains against the whole raw message, not against
     * parsed fields.
     */
    public static final String PING = "ping";
    public static final String ERROR = "error";
    public static final String RECEIVED_ERROR_MESSAGE_S = "Received Error Message: %s";
    public static final String KLINE = "kline";
    public static final String DEPTH = "depth";
    public static final String CHART_DATA_ERROR = "ChartData error ";
    /**
     * One static mapper is shared by all instances; the JavaTypes below are built once in the
     * constructor and reused through readerFor.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    @Getter
    private final JavaType huobiTickersResponseType;
    @Getter
    private final JavaType huobiTickerResponseType;
    @Getter
    private final JavaType huobiKlineResponseType;
    /**
     * The [.SSS] section makes milliseconds optional, and 'Z' is a quoted literal rather than an
     * offset, so the UTC zone comes only from withZone.
     */
    @Getter
    private DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'").withZone(ZoneId.of("UTC"));

    @Getter
    private final String wssHost;
    @Getter
    private OkHttpClient client;
    @Getter
    private final HuobiPublicAPIClient huobiPublicAPIClient;

    @Getter
    private final List<HuobiApiWebSocketListener> tickersListeners = new ArrayList<>();
    /**
     * Keyed by the same generated listener name as lastTickerUpdateMap, holding the ticker set
     * that listener subscribed to.
     */
    @Getter
    private final Map<String, Set<String>> tickerSubscriptions = new ConcurrentHashMap<>();
    @Getter
    private HuobiApiWebSocketListener depthListener;
    @Getter
    private HuobiApiWebSocketListener chartDataListener;

    /**
     * Updated on every ticker or ping message a ticker listener accepts, so pings alone keep an
     * entry fresh.
     */
    @Getter
    private final Map<String, LocalDateTime> lastTickerUpdateMap = new ConcurrentHashMap<>();
    @Getter
    @Setter
    private LocalDateTime lastDepthUpdate = null;
    @Getter
    @Setter
    private LocalDateTime lastChartUpdate = null;

    @Getter
    private Gson gson = GsonHolder.gsonWithNulls();

    public HuobiApiWebSocketClientImpl(HuobiPublicAPIClient huobiPublicAPIClient, OkHttpClient client, boolean testNet) {
        this.huobiPublicAPIClient = huobiPublicAPIClient;
        this.client = client;
        huobiTickersResponseType = mapper.getTypeFactory().constructType(HuobiTickersResponse.class);
        huobiTickerResponseType = mapper.getTypeFactory().constructType(HuobiTickerResponse.class);
        huobiKlineResponseType = mapper.getTypeFactory().constructType(HuobiWebSocketTickerResponse.class);
        wssHost = "wss://" + huobiPublicAPIClient.getWsHostName();
    }

    @Override
    public Closeable onCandlestickEvent1(String stream) {
        List<String> list = Arrays.asList(stream.split(","));
        // The stream is a comma-separated channel list, e.g.
        // "market.btcusdt.kline.1min,market.ethusdt.kline.1min" yields two sub frames. The new
        // listener is stored in chartDataListener, replacing any earlier reference, so
        // resetChartDataListener can reach it.
        return createNewWebSocket(list, chartDataListener = new HuobiApiWebSocketListener(KLINE, value -> {
            String huobiMessage = (String) value;
            // Any first message, even an error, makes lastChartUpdate non-null.
            if (lastChartUpdate == null) {
                lastChartUpdate = Util.getDateTime();
            }
            try {
                // Error is checked first, so a kline payload whose text contains "error" is
                // reported and not parsed; a ping only refreshes the timestamp.
                if (huobiMessage.contains(ERROR)) {
                    ResultAnalyzer.analyzeHuobiResult(String.format(RECEIVED_ERROR_MESSAGE_S, huobiMessage));
                } else if (huobiMessage.contains(KLINE)) {
                    handleKlineMessage(huobiMessage);
                    lastChartUpdate = Util.getDateTime();
                } else if (huobiMessage.contains(PING)) {
                    lastChartUpdate = Util.getDateTime();
                }
            } catch (Exception e) {
                // Parse failures are logged here rather than thrown into the listener's message
                // thread.
                log.error(e);
            }
        }));
    }

    @Override
    public void subTickerEvent(String symbol, String id, WebSocket webSocket) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sub", "market." + symbol + ".ticker");
        jsonObject.addProperty("id", System.currentTimeMillis());
        webSocket.send(jsonObject.toString());
        log.info("Subscribing to ticker for {} - {}", symbol, jsonObject.toString());
    }

    @Override
    public void subKlineEvent(String stream, WebSocket webSocket) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sub", stream);
        jsonObject.addProperty("id", System.currentTimeMillis());
        webSocket.send(jsonObject.toString());
    }

    @Override
    public void subDepthEvent(String stream, WebSocket webSocket) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sub", stream);
        jsonObject.addProperty("id", System.currentTimeMillis());
        webSocket.send(jsonObject.toString());
    }

    @Override
    public HuobiWSConnectionData onOpenDepthConnection(String currencyPair) {
        HuobiWSConnectionData wsConnectionData = new HuobiWSConnectionData(huobiPublicAPIClient);
        wsConnectionData.createDepthWSConnection(currencyPair, 0, this);
        return wsConnectionData;
    }

    @Override
    public Closeable onAllMarketTickersEvent(Set<String> allTickers) {
        // The name is "ticker" plus three random digits. If two calls draw the same name, the
        // later put replaces the earlier ticker set and both listeners share one timestamp entry.
        String name = "ticker" + RandomStringUtils.randomNumeric(3);
        HuobiApiWebSocketListener tickersListener = new HuobiApiWebSocketListener(name, tickerCallBack(name));
        tickersListeners.add(tickersListener);
        tickerSubscriptions.put(name, allTickers);
        List<String> channels = new ArrayList<>();
        for (String ticker : allTickers) {
            // Locale.ROOT keeps lowercasing locale-independent, e.g. "BTCUSDT" becomes
            // "market.btcusdt.ticker".
            channels.add("market." + ticker.toLowerCase(Locale.ROOT) + ".ticker");
        }
        return createNewWebSocket(channels, tickersListener);
    }

    private ApiCallback tickerCallBack(String name) {
        return value -> {
            try {
                String huobiMessage = (String) value;
                if (huobiMessage.contains(ERROR)) {
                    ResultAnalyzer.analyzeHuobiResult(String.format(RECEIVED_ERROR_MESSAGE_S, huobiMessage));
                } else if ((huobiMessage.contains("market.") && huobiMessage.contains(".ticker")) || huobiMessage.contains(PING)) {
                    handleTickersMessage(huobiMessage);
                    lastTickerUpdateMap.put(name, Util.getDateTime());
                }
            } catch (Exception e) {
                log.error(e);
            }
        };
    }

    @Override
    public Closeable createNewWebSocket(List<String> channels, WebSocketListener genericListener) {
        // Only HuobiApiWebSocketListener is accepted; any other listener type fails this cast with
        // ClassCastException.
        HuobiApiWebSocketListener listener = (HuobiApiWebSocketListener) genericListener;
        Request request = new Request.Builder().url(wssHost).build();
        // OkHttp's send enqueues frames, so the subscriptions below can be sent before the
        // connection has opened.
        WebSocket webSocket = client.newWebSocket(request, listener);
        for (String channel : channels) {
            if (StringUtils.isBlank(channel)) {
                continue;
            }
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("sub", channel);
            // Channels sent within the same millisecond share an id.
            jsonObject.addProperty("id", System.currentTimeMillis());
            webSocket.send(jsonObject.toString());
        }
        listener.setWebsocket(webSocket);
        // The listener callbacks are invoked around close(1000) so its flags update at once. The
        // reason text contains no "ping", so closing is set unless a ping close came first.
        Closeable closeable = () -> {
            int code = 1000;
            listener.onClosing(webSocket, 1000, "Bot restarting connection");
            webSocket.close(1000, null);
            listener.onClosed(webSocket, 1000, "Bot restarting connection");
        };
        listener.setCloseable(closeable);
        return closeable;
    }

    /**
     * Only forgets listeners and timestamps. Open sockets stay open unless closed through their
     * Closeable, and tickerSubscriptions keeps its entries.
     */
    public void resetTickerListener() {
        tickersListeners.clear();
        lastTickerUpdateMap.clear();
    }

    public void resetDepthListener() {
        lastDepthUpdate = null;
        if (depthListener == null) {
            return;
        }
        // A null socket or a close failure is caught and logged at debug, and the reference is
        // still cleared.
        try {
            depthListener.getWebSocket().close(1001, "resetting depth");
        } catch (Exception e) {
            log.debug("resetting depth {}", e);
        }
        depthListener = null;
    }

    /**
     * Unlike the depth reset, lastChartUpdate is cleared only when a chart listener exists.
     */
    public void resetChartDataListener() {
        if (chartDataListener == null) {
            return;
        }
        try {
            chartDataListener.getWebSocket().close(1001, "resetting kline");
        } catch (Exception e) {
            log.debug("resetting kline {}", e);
        }
        chartDataListener = null;
        lastChartUpdate = null;
    }

    public void handleKlineMessage(String huobiMessage) throws IOException {
        HuobiWebSocketTickerResponse kline = mapper.readerFor(huobiKlineResponseType).readValue(huobiMessage);
        updateCharDataCache(kline);
    }

    private void updateCharDataCache(HuobiWebSocketTickerResponse kline) {
        try {
            // channel format: market.<symbol>.kline.<interval>
            String interval = kline.getCh().split("\\.")[3];
            String currency = kline.getCh().split("\\.")[1].toUpperCase();
            // If lookup returns null, the switch throws NullPointerException, which the catch
            // below reports.
            long longInterval = getIntervalSeconds(HuobiInterval.lookup(interval));
            HuobiWebSocketTicker tickersData = kline.getResult();
            ChartData chartData = new ChartData(tickersData.getTimeStamp(), tickersData.getHigh().doubleValue(),
                    tickersData.getLow().doubleValue(), tickersData.getOpen().doubleValue(), tickersData.getClose().doubleValue(),
                    tickersData.getVol().doubleValue(), tickersData.getAmount().doubleValue(), "-");
            // The chart-data action is static, so every client instance feeds the same sink.
            PublicAPIClient.getChartDataAction().action(currency, longInterval, chartData);
        } catch (Exception e) {
            // Missing fields, such as a null high giving an NPE on doubleValue, end up here and
            // are reported, not rethrown.
            ResultAnalyzer.analyzeHuobiResult(CHART_DATA_ERROR + e.getMessage());
        }
    }

    /**
     * The result is a length in seconds, e.g. FOUR_HOUR gives 4*60*60 = 14400; unlisted intervals
     * give 0.
     */
    private long getIntervalSeconds(HuobiInterval interval) {
        switch (interval) {
            case ONE_MIN:
                return 60L;
            case FIVE_MIN:
                return 5 * 60L;
            case FIFTEEN_MIN:
                return 15 * 60L;
            case THIRTY_MIN:
                return 30 * 60L;
            case ONE_HOUR:
                return 60L * 60;
            case FOUR_HOUR:
                return 4 * 60L * 60;
            case ONE_DAY:
                return 24 * 60L * 60;
            default:
                return 0;
        }
    }

    public void handleTickersMessage(String huobiMessage) throws IOException {
        HuobiTickerResponse huobiTickerResponse = mapper.readerFor(huobiTickerResponseType).readValue(huobiMessage);
        HuobiTicker huobiTicker = huobiTickerResponse.getResult();
        if (huobiTicker != null) {
            // Every "market." and ".ticker" is stripped, e.g. "market.btcusdt.ticker" becomes
            // "BTCUSDT".
            String symbol = huobiTickerResponse.getCh().replace("market.", "").replace(".ticker", "").toUpperCase();
            HuobiTickersData currentData = new HuobiTickersData(huobiTicker.getAmount(),
                    huobiTicker.getCount(),
                    huobiTicker.getOpen(),
                    huobiTicker.getClose(),
                    huobiTicker.getLow(),
                    huobiTicker.getHigh(),
                    huobiTicker.getVol(),
                    symbol);
            // Bid and ask are not constructor arguments, so they are set separately before the
            // snapshot is stored.
            currentData.setBid(huobiTicker.getBid());
            currentData.setAsk(huobiTicker.getAsk());
            // Replaces any earlier snapshot for the symbol, so the map holds only the latest
            // ticker per symbol.
            huobiPublicAPIClient.getTickers().put(symbol, currentData);
        }
    }

    /**
     * Failures are reported but the result is still returned, possibly null; a null error string
     * would throw on length().
     */
    protected <R> R checkResult(HuobiResponse<R> huobiResponse) {
        if (!huobiResponse.isSuccess()) {
            String huobiError = huobiResponse.getError();
            if (huobiError.length() == 0) {
                ResultAnalyzer.analyzeHuobiResult("Something is wrong here");
            } else {
                ResultAnalyzer.analyzeHuobiResult(huobiError);
            }
        }
        return huobiResponse.getResult();
    }

    @Override
    public void close() {
        log.info("Close was called");
    }

}
