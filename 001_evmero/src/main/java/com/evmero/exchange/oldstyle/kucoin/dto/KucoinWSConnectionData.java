/*
 * Wires one candle websocket stream to the shared chart-data action. createWSConnection builds a
 * callback that reads each JSON frame. Frames whose type is not "message" only refresh lastUpdate.
 * A candle message has its interval taken from the topic, its single candle converted to ChartData
 * and forwarded, and then its topic timestamp recorded. resetData clears the tracking state before
 * a new connection is made, but it leaves session as it is.
 */
package com.evmero.exchange.oldstyle.kucoin.dto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evmero.WSConnectionData;
import com.evmero.data.core.ApiCallback;
import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.oldstyle.kucoin.KucoinPublicAPIClient;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomStringUtils;

@Data
@Log4j2
public class KucoinWSConnectionData implements WSConnectionData {
  /**
   * Five random letters, used to tell listeners apart in the "candle-" listener name.
   */
  private String name = RandomStringUtils.randomAlphabetic(5);
  private static final Gson gson = GsonHolder.gsonWithNulls();
  private LocalDateTime lastUpdate = null;
  /**
   * Maps each topic to the time its last candle was handled successfully.
   */
  private Map<String, LocalDateTime> subscriptionNames = new HashMap<>();
  private boolean subscriptionAttempted = false;
  private CommonWebSocketListener websocketListener;
  private Closeable session;

  public void createWSConnection(ApiWebSocketClient apiWebSocketClient) {
    // Starts the clock at connect time, before any frame arrives.
    lastUpdate = Util.getDateTime();

    ApiCallback<String> apiCallback =
        (value) -> {
          try {
            JsonObject message = gson.fromJson(value, JsonObject.class);
            if (!message.has("type")
                || !message.get("type").getAsString().equalsIgnoreCase("message")) {
              // Frames that are not "message", or that have no type, still count as activity.
              lastUpdate = Util.getDateTime();
              return;
            }
            // Message frames without data return early and do not refresh lastUpdate.
            if (!message.has("data")) return;
            JsonObject data = message.get("data").getAsJsonObject();

            String currencyPair = data.get("symbol").getAsString();
            String topic = message.get("topic").getAsString();
            String bInterval = "";
            // the candle interval is the part of the topic after '_'
            String[] splitted = topic.split("_");
            if (splitted.length < 2) {
              log.error("Incorrect interval for {}", topic);
              return;
            }
            bInterval = splitted[1];

            KucoinKlineHolder kucoinKlineHolder = new KucoinKlineHolder(data.get("candles"));

            // A result of 0 is taken to mean the interval is not recognised, and the frame is
            // dropped.
            long longInterval = KucoinPublicAPIClient.getIntervalSeconds(bInterval);
            if (longInterval == 0) {
              log.error("Incorrect interval for {}", topic);
              return;
            }
            kucoinKlineHolder.getKlines().forEach(kline -> {
              ChartData chartData =
                      new ChartData(
                              kline.getTime(),
                              kline.getHigh().doubleValue(),
                              kline.getLow().doubleValue(),
                              kline.getOpen().doubleValue(),
                              kline.getClose().doubleValue(),
                              kline.getBaseVolume().doubleValue(),
                              kline.getVolume().doubleValue(),
                              "-");
              // Each candle is sent to the static chart-data handler, keyed by symbol and interval
              // in seconds.
              PublicAPIClient.getChartDataAction()
                      .action(
                              currencyPair,
                              longInterval,
                              chartData);
            });

            // The timestamps are recorded only after every candle in the frame has been forwarded.
            subscriptionNames.put(topic, Util.getDateTime());
            lastUpdate = Util.getDateTime();
          } catch (Exception e) {
            log.error("Candle socket error", e);
          }
        };
    websocketListener = new CommonWebSocketListener("candle-" + name, apiCallback);
    // Passes null as the first argument and keeps the returned Closeable so the stream can be
    // closed later.
    session = apiWebSocketClient.createNewStreamWebSocket(null, websocketListener);
  }

  public void resetData() {
    websocketListener = null;
    lastUpdate = null;
    subscriptionNames.clear();
    subscriptionAttempted = false;
  }

}
