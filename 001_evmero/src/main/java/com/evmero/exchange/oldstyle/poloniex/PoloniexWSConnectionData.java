/*
 * Holds the state of one candle websocket connection: a random name, its listener and session, the
 * time of the last message, and the last message time for each subscribed topic.
 * createWSConnection opens the stream and installs a callback that refreshes those times.
 * PoloniexWS reads them, through the Lombok-generated accessors, to detect timeouts and to count
 * subscriptions. resetData empties the state so that PoloniexWS drops the connection.
 */
package com.evmero.exchange.oldstyle.poloniex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.WSConnectionData;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.oldstyle.kucoin.KucoinPublicAPIClient;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinKlineHolder;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomStringUtils;

@Log4j2
@Data
public class PoloniexWSConnectionData implements WSConnectionData {

    /**
     * Random five-letter name used in the listener label and in per-connection ping keys.
     */
    private String name = RandomStringUtils.randomAlphabetic(5);
    private static final Gson gson = GsonHolder.gsonWithNulls();
    private LocalDateTime lastUpdate = null;
    /**
     * Topic to last-seen time. Entries are written by PoloniexWS when it subscribes and refreshed
     * here when candles arrive.
     */
    private Map<String, LocalDateTime> subscriptionNames = new HashMap<>();
    private boolean subscriptionAttempted = false;
    private CommonWebSocketListener websocketListener;
    private Closeable session;

    public void createWSConnection(ApiWebSocketClient apiWebSocketClient) {
        // Set before the socket opens so the 30-second timeout counts from creation.
        lastUpdate = Util.getDateTime();
        ApiCallback apiCallback = value -> {
            try {
                JsonObject message = gson.fromJson((String) value, JsonObject.class);

                // Any message whose type is not "message" still refreshes lastUpdate and so keeps
                // the connection from timing out.
                if (!message.has("type") || !message.get("type").getAsString().equalsIgnoreCase("message")) {
                    lastUpdate = Util.getDateTime();
                    return;
                }

                if (!message.has("data")) {
                    return;
                }

                JsonObject data = message.get("data").getAsJsonObject();
                // The result is unused. A missing symbol throws, and the message is then logged
                // and skipped.
                data.get("symbol").getAsString();
                String topic = message.get("topic").getAsString();
                String[] splitted = topic.split("_");
                String bInterval = "";
                if (splitted.length < 2) {
                    log.error("Incorrect interval for {}", topic);
                    return;
                } else {
                    // The second underscore-separated part of the topic is taken as the interval.
                    bInterval = splitted[1];
                }
                new KucoinKlineHolder(data.get("candles"));
                long longInterval = KucoinPublicAPIClient.getIntervalSeconds(bInterval);
                // A result of 0 means the interval was not recognized, and the topic is not
                // refreshed.
                if (longInterval == 0) {
                    log.error("Incorrect interval for {}", topic);
                    return;
                }
                subscriptionNames.put(topic, Util.getDateTime());
                this.lastUpdate = Util.getDateTime();
            } catch (Exception e) {
                log.error("Candle socket error", e);
            }

        };
        websocketListener = new CommonWebSocketListener("candle-" + name, apiCallback);
        // PoloniexWS treats a null session here as a failed connection and throws.
        session = apiWebSocketClient.createNewStreamWebSocket(null, websocketListener);
    }

    /**
     * Nulls the listener, which makes PoloniexWS remove this entry on its next pass. The session
     * field is left as is.
     */
    public void resetData() {
        websocketListener = null;
        lastUpdate = null;
        subscriptionNames.clear();
        subscriptionAttempted = false;
    }

}
