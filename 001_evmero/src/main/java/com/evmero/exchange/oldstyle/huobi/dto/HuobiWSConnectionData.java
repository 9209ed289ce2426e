/*
 * Opens a Huobi market-depth websocket and keeps the client's shared order-book and ticker maps
 * current from its messages. createDepthWSConnection builds the topic, wraps a callback in a
 * listener and keeps the returned session. Each incoming text is routed by substring, either to
 * the error analyzer or to handleOrderBookMessage. That method parses the JSON, cuts each side to
 * 50 price-sorted levels, writes the best bid and ask into the matching ticker and replaces the
 * book stored under the upper-cased pair. lastUpdate and subscriptionNames record when data last
 * arrived, and resetData clears them along with the listener.
 */
package com.evmero.exchange.oldstyle.huobi.dto;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.evmero.WSConnectionData;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.oldstyle.huobi.HuobiApiWebSocketListener;
import com.evmero.exchange.oldstyle.huobi.HuobiPublicAPIClient;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiDepth;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiTickersData;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.results.HuobiDepthResponse;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.Data;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Log4j2
@Data
public class HuobiWSConnectionData implements WSConnectionData {
    public static final String MARKET_DEPTH_TOPIC = "market.%s.depth.step%d";
    public static final String PING = "ping";
    public static final String ERROR = "error";
    public static final String RECEIVED_ERROR_MESSAGE_S = "Received Error Message: %s";
    public static final String KLINE = "kline";
    public static final String DEPTH = "depth";
    public static final String CHART_DATA_ERROR = "ChartData error ";
    private final static Gson gson = GsonHolder.gsonWithNulls();
    /**
     * One static mapper is shared by every instance; it is only used for reads here.
     */
    private final static ObjectMapper mapper = new ObjectMapper();
    private final JavaType huobiOrderBookResponseType;
    private HuobiPublicAPIClient huobiPublicAPIClient;
    private LocalDateTime lastUpdate = null;
    /**
     * Maps each channel name from a parsed depth message to the time its last message was handled;
     * resetData empties it.
     */
    private Map<String, LocalDateTime> subscriptionNames = new HashMap<>();
    private boolean subscriptionAttempted = false;
    private HuobiApiWebSocketListener websocketListener;
    private Closeable session;

    public HuobiWSConnectionData(HuobiPublicAPIClient huobiPublicAPIClient) {
        this.huobiPublicAPIClient = huobiPublicAPIClient;
        // The JavaType is built once here and reused for every message parsed in
        // handleOrderBookMessage.
        this.huobiOrderBookResponseType = mapper.getTypeFactory().constructType(HuobiDepthResponse.class);
    }

    public void createDepthWSConnection(String currencyPair, int step, ApiWebSocketClient apiWebSocketClient) {
        // Set before any message arrives, so lastUpdate is non-null from the moment the connection
        // is requested.
        lastUpdate = Util.getDateTime();
        List<String> channels = new ArrayList<>();
        // The pair is lower-cased with Locale.ROOT, so "BTCUSDT" with step 0 becomes
        // "market.btcusdt.depth.step0".
        channels.add(String.format(MARKET_DEPTH_TOPIC, currencyPair.toLowerCase(Locale.ROOT), step));
        ApiCallback apiCallback = value -> {
            try {
                String huobiMessage = (String) value;
                // The error check comes first and matches the substring anywhere, so any message
                // containing "error" goes to the analyzer, even if it also contains "depth".
                if (huobiMessage.contains(ERROR)) {
                    ResultAnalyzer.analyzeHuobiResult(String.format(RECEIVED_ERROR_MESSAGE_S, huobiMessage));
                } else if (huobiMessage.contains(DEPTH)) {
                    handleOrderBookMessage(huobiMessage);
                    // Skipped when parsing failed, because handleOrderBookMessage logs and
                    // rethrows its own exceptions.
                    lastUpdate = Util.getDateTime();
                }
            } catch (Exception e) {
                log.error(ExceptionUtils.getStackTrace(e));
                log.error(e);
            }
        };
        // The listener name is "depth-" plus three random digits, for example "depth-042".
        websocketListener = new HuobiApiWebSocketListener("depth-" + RandomStringUtils.randomNumeric(3), apiCallback);
        session = apiWebSocketClient.createNewWebSocket(channels, websocketListener);
    }

    public void resetData() {
        websocketListener = null;
        lastUpdate = null;
        subscriptionNames.clear();
        subscriptionAttempted = false;
    }

    public void ping() {
    }

    /**
     * Messages whose currency pair is null are ignored without error; any parse or processing
     * failure is logged here and rethrown wrapped in an IOException.
     */
    public void handleOrderBookMessage(String huobiMessage) throws IOException {
        try {
            HuobiDepthResponse huobiDepthResponse = mapper.readerFor(huobiOrderBookResponseType).readValue(huobiMessage);
            if (huobiDepthResponse.getCurrencyPair() != null) {
                // The comparator negates compareTo, so bids sort from highest to lowest and
                // firstKey is the best bid; for bids 101 and 100 it returns 101.
                SortedMap<BigDecimal, BigDecimal> limitedBids = new TreeMap<>((k1, k2) -> -k1.compareTo(k2));
                // Asks use natural ascending order, so firstKey is the lowest ask; for asks 102
                // and 103 it returns 102.
                SortedMap<BigDecimal, BigDecimal> limitedAsks = new TreeMap<>();

                // keep at most 50 price levels per side
                for (Map.Entry<BigDecimal, BigDecimal> entry : huobiDepthResponse.getResult().getBids().entrySet()) {
                    limitedBids.put(entry.getKey(), entry.getValue());
                    // The size check runs after the put, so a side stops at exactly 50 entries,
                    // taken in the response map's own iteration order.
                    if (limitedBids.size() >= 50) {
                        break;
                    }
                }

                for (Map.Entry<BigDecimal, BigDecimal> entry : huobiDepthResponse.getResult().getAsks().entrySet()) {
                    limitedAsks.put(entry.getKey(), entry.getValue());
                    if (limitedAsks.size() >= 50) {
                        break;
                    }
                }

                subscriptionNames.put(huobiDepthResponse.getChannel(), Util.getDateTime());
                HuobiDepth huobiDepth = huobiDepthResponse.getResult();
                huobiDepth.setAsks(limitedAsks);
                huobiDepth.setBids(limitedBids);

                // Both sides must be non-empty because firstKey throws NoSuchElementException on
                // an empty map.
                if (limitedBids.size() > 0 && limitedAsks.size() > 0) {
                    // Tickers are looked up by the upper-cased pair; if none is found, the ticker
                    // is left unchanged.
                    HuobiTickersData tickersData = huobiPublicAPIClient.getTickers().get(huobiDepthResponse.getCurrencyPair().toUpperCase());
                    if (tickersData != null) {
                        tickersData.setBid(limitedBids.firstKey());
                        tickersData.setAsk(limitedAsks.firstKey());
                    }
                }

                // The book is stored even when one side is empty, replacing any earlier book for
                // that pair.
                huobiPublicAPIClient.getOrderBookMap().put(huobiDepthResponse.getCurrencyPair().toUpperCase(), huobiDepth);
            }
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            log.error(e);
            throw new IOException(e);
        }
    }
}
