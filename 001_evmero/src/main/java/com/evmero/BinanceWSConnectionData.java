/*
 * Keeps the state of one market-stream websocket connection. createWSConnection opens the socket
 * with a callback that parses each text message. A reply carrying an id and a result array but no
 * stream replaces subscriptionNames. Any other message is read as candle data, turned into a
 * ChartData and passed to PublicAPIClient.getChartDataAction() under the upper-cased symbol and
 * the interval in seconds. ping sends a LIST_SUBSCRIPTIONS request over the listener's socket, so
 * createWSConnection must run first; resetData drops that listener again.
 */
package com.evmero;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataHolder;
import com.evmero.data.dto.generic.ChartDataStream;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.oldstyle.binance.BinanceApiWebSocketClientImpl;
import com.evmero.exchange.oldstyle.binance.BinanceApiWebSocketListener;
import com.evmero.exchange.oldstyle.binance.BinancePublicAPIClient;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomUtils;

@Log4j2
@Data
public class BinanceWSConnectionData implements WSConnectionData {

    private static final Gson gson = GsonHolder.gsonWithNulls();
    /**
     * Set when the connection is created and after each message the callback handles; a message
     * that fails to parse leaves it unchanged, and resetData nulls it.
     */
    private LocalDateTime lastUpdate = null;
    /**
     * Replaced as a whole by each subscription-list reply rather than edited in place.
     */
    private List<String> subscriptionNames;
    /**
     * The constructor and resetData set this to false; nothing in this class sets it to true.
     */
    private boolean subscriptionAttempted;
    private BinanceApiWebSocketListener websocketListener;
    /**
     * The Closeable returned when the socket was created; resetData does not touch it.
     */
    private Closeable session;
    private String name;

    public BinanceWSConnectionData() {
        subscriptionNames = new ArrayList<>();
        subscriptionAttempted = false;
    }

    public void createWSConnection(final String randomName, final ApiWebSocketClient apiWebSocketClient) {
        lastUpdate = Util.getDateTime();
        name = randomName;
        final ApiCallback<String> apiCallback = message -> {
            try {
                JsonObject jsonObject = gson.fromJson(message, JsonObject.class);

                // A subscription-list reply, e.g. {"result":["btcusdt@kline_1m"],"id":7}, sets
                // subscriptionNames to ["btcusdt@kline_1m"]. A reply whose result is not an array,
                // such as null, returns early without refreshing lastUpdate.
                if(jsonObject.has("id") && !jsonObject.has("stream") && jsonObject.has("result")) {
                    if(!jsonObject.get("result").isJsonArray()) {
                        return;
                    }
                    List<String> newNames = new ArrayList<>();
                    for (JsonElement element : jsonObject.get("result").getAsJsonArray()) {
                        newNames.add(element.getAsString());
                    }
                    this.subscriptionNames = newNames;
                    this.lastUpdate = Util.getDateTime();
                    return;
                }

                // Rename the upper-case "T" and "V" fields before mapping the candle data
                message = message.replace("\"T\"", "\"CT\"");
                // Both replacements are plain, case-sensitive text edits over the whole message,
                // so lowercase "t" and "v" keys keep their names.
                message = message.replace("\"V\"", "\"CV\"");

                final ChartDataStream chartDataStream = Util.getMapper().readerFor(Util.getChartDataStreamType()).readValue(message);
                final ChartDataHolder chartDataHolder = chartDataStream.getChartDataHolder();
                final ChartData cd = chartDataHolder.getChartData();
                // Integer division truncates the date, e.g. 1700000059999 / 1000 gives 1700000059;
                // the stream name is copied from the envelope.
                final ChartData chartData = new ChartData(cd.getDate() / 1000, cd.getHigh(), cd.getLow(), cd.getOpen(), cd.getClose(),
                        cd.getVolume(), cd.getQuoteVolume(), chartDataStream.getStream());

                final String streamName = chartData.getStream();

                // For "btcusdt@kline_1m" the currency is "BTCUSDT" and the interval text is "1m",
                // the part after the last underscore. A name with no "@" makes the whole name the
                // currency.
                final String[] firstSplit = streamName.split("@");
                final String[] secondSplit = streamName.split("_");
                final String currency = firstSplit[0].toUpperCase();
                final String bInterval = secondSplit[secondSplit.length - 1];
                final long longInterval = BinancePublicAPIClient.getIntervalSeconds(bInterval);

                PublicAPIClient.getChartDataAction().action(currency, longInterval, chartData);
                this.lastUpdate = Util.getDateTime();
            } catch (Exception e) {
                log.error("ChartData error {}", e.getMessage());
            }
        };
        this.websocketListener = new BinanceApiWebSocketListener(randomName + "- Candle",  apiCallback);
        // Both branches pass null as the stream. The Binance implementation opens its
        // market-stream socket, and any other client uses the generic stream method.
        if(apiWebSocketClient instanceof BinanceApiWebSocketClientImpl) {
            this.session = ((BinanceApiWebSocketClientImpl) apiWebSocketClient).createNewMarketStreamWebSocket(null, websocketListener);
        } else {
            this.session = apiWebSocketClient.createNewStreamWebSocket(null, websocketListener);
        }
    }

    public void resetData() {
        this.websocketListener = null;
        this.lastUpdate = null;
        this.subscriptionNames.clear();
        this.subscriptionAttempted = false;
    }

    public void ping() {
        // RandomUtils.nextInt() returns 0 up to Integer.MAX_VALUE minus one, so adding 1 gives an
        // id of at least 1 with no overflow.
        int id = RandomUtils.nextInt() + 1;
        JsonObject pingObject = new JsonObject();
        pingObject.addProperty("method", "LIST_SUBSCRIPTIONS");
        pingObject.addProperty("id", id);
        // Sends for example {"method":"LIST_SUBSCRIPTIONS","id":42}.
        this.websocketListener.getWebSocket().send(pingObject.toString());
    }
}
