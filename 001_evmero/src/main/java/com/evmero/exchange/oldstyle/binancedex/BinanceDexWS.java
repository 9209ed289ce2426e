/*
 * Keeps websocket subscriptions for market tickers and candlestick (kline) streams alive, while
 * the data itself is read from the shared caches in PublicAPIClient. returnTicker opens a ticker
 * session on first use, and it closes and resets that session when the listener is closing or has
 * gone 20 seconds without an update. returnChartData records each requested kline stream in a
 * static set and rebuilds every chart session when a listener is stale or closing, or when the set
 * has changed and the three-minute fill window has passed. A rebuild closes all chart sessions,
 * then joins the streams with "/" into groups of up to 300, and each group fills the next free one
 * of three listener slots. Session handles, the stream set and the timing fields are static and
 * shared across instances, but client belongs to each instance.
 */
package com.evmero.exchange.oldstyle.binancedex;

import binancedex.BinanceDexApiRestClient;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Strings;
import com.evmero.data.utils.Util;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinanceDexWS {
  private static final Logger log = LogManager.getLogger(BinanceDexWS.class);
  private ApiWebSocketClient client;
  /**
   * Snapshot of chartStreams taken at the last rebuild; returnChartData compares set hash codes to
   * notice streams added since then.
   */
  private Set<String> lastChartStreams = new CopyOnWriteArraySet<>();
  private static Closeable tickerSession;
  private static List<Closeable> chartSessions = new CopyOnWriteArrayList<>();
  private static Set<String> chartStreams = new CopyOnWriteArraySet<>();
  /**
   * Earliest time a change in the stream set may trigger a rebuild. It is pushed three minutes
   * ahead on the first stream and after each rebuild, so streams requested in that window are
   * batched into one restart.
   */
  private static LocalDateTime lastFillReset = Util.getDateTime();
  /**
   * While this lies in the future a rebuild is running. It starts one minute in the past so the
   * first check may restart.
   */
  private static LocalDateTime resetting = Util.getDateTime().minusMinutes(1L);

  public BinanceDexWS(BinanceDexApiRestClient dexRestClient, boolean useTestNet) {
    BinanceDEXApiClientFactory factory = BinanceDEXApiClientFactory.newInstance();
    client = factory.newWebSocketClient(dexRestClient, useTestNet);
  }

  public synchronized Map<String, Ticker> returnTicker() {
    BinanceDEXApiWebSocketListener tickerListener = ((BinanceDEXApiWebSocketClientImpl)client).getTickersListener();
    if(tickerListener == null) {
      Set<String> allTickers = new HashSet<>(PublicAPIClient.tickers.keySet());
      tickerSession = client.onAllMarketTickersEvent(allTickers);
      if(tickerSession == null) {
        throw new PTNoConnectionException(Strings.getConnectionError());
      }
    } else if(tickerListener.isClosing()) {
      try {
        tickerSession.close();
        ((BinanceDEXApiWebSocketClientImpl)client).resetTickerListener();
      } catch (IOException ignored) {}
    }
    LocalDateTime tickerUpdate = ((BinanceDEXApiWebSocketClientImpl)client).getLastTickerUpdate();
    // No ticker update for more than 20 seconds counts as stale and gets the same close-and-reset
    // treatment.
    if(tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20L))) {
      try {
        tickerSession.close();
        ((BinanceDEXApiWebSocketClientImpl)client).resetTickerListener();
      } catch (IOException ignored) {}
    }
    return PublicAPIClient.tickers;
  }

  public List<ChartData> returnChartData(ChartDataCache chartDataCache) {
    try {
      // For example, a pair P with an interval id of 1m gives "P@kline_1m".
      String stream = chartDataCache.currencyPair + "@kline_" + BinanceDexPublicAPIClient.getSupportedInterval(chartDataCache.period).getIntervalId();

      // The first stream ever added starts the three-minute fill window.
      if(chartStreams.size() == 0) {
        lastFillReset = Util.getDateTime().plusMinutes(3L);
      }
      chartStreams.add(stream);

      // Unhealthy listeners force a restart unless one is already under way; a changed stream set
      // restarts only once the fill window has passed.
      if(!allChartListenersOK() && !resetting.isAfter(Util.getDateTime())) {
        restartChartStream();
        return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
      } else if(chartStreams.hashCode() != lastChartStreams.hashCode() && !lastFillReset.isAfter(Util.getDateTime())) {
        restartChartStream();
        return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
      }
      return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
    } catch (PTHandledException | PTNoConnectionException e) {
      throw e;
    } catch (Throwable e) {
      log.debug(e);
      return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
    }
  }

  private synchronized void restartChartStream() throws ApiException {
    // Marks the rebuild as in progress so returnChartData callers do not start another restart
    // until it finishes.
    resetting = Util.getDateTime().plusMinutes(1L);
    resetAllChartListenersAndSessions();

    String streams = "";
    int currentTotal = 0;
    for(String chartStream : chartStreams) {
      currentTotal++;

      if(currentTotal == 1) {
        streams = chartStream;
      } else {
        streams = String.format("%s/%s", streams, chartStream);
      }

      // Each group holds at most 300 streams: 650 streams give sessions of 300, 300 and 50. A
      // fourth group finds no free listener slot, and createSession then throws.
      if(currentTotal >= 300) {
        createSession(streams);
        streams = "";
        currentTotal = 0;
      }
    }
    if(currentTotal > 0) {
      createSession(streams);
    }
    lastChartStreams = new HashSet<>(chartStreams);
    lastFillReset = Util.getDateTime().plusMinutes(3L);
    // Clears the in-progress mark once every group has a session.
    resetting = Util.getDateTime().minusMinutes(1L);
  }

  private void createSession(String streams) {
    Closeable chartSession = null;
    try {
      // Slots are filled in order 1, 2, 3, so a rebuild must first reset them all.
      if (((BinanceDEXApiWebSocketClientImpl) client).getChartDataListener1() == null) {
        chartSession = client.onCandlestickEvent1(streams);
      } else if (((BinanceDEXApiWebSocketClientImpl) client).getChartDataListener2() == null) {
        chartSession = client.onCandlestickEvent2(streams);
      } else if (((BinanceDEXApiWebSocketClientImpl) client).getChartDataListener3() == null) {
        chartSession = client.onCandlestickEvent3(streams);
      }
    } catch (Exception e) {
      resetAllChartListenersAndSessions();
      throw new PTNoConnectionException("Trying to reconnect: " + e.getMessage());
    }
    // A null session means the open failed or no slot was free; everything is reset so the next
    // health check reports false.
    if(chartSession == null) {
      resetAllChartListenersAndSessions();
      ((BinanceDEXApiWebSocketClientImpl) client).resetChartDataListener();
      throw new PTNoConnectionException("Trying to reconnect: " + Strings.getConnectionError());
    }
    chartSessions.add(chartSession);
  }

  private boolean allChartListenersOK() {
    BinanceDEXApiWebSocketListener cl1 = ((BinanceDEXApiWebSocketClientImpl)client).getChartDataListener1();
    BinanceDEXApiWebSocketListener cl2 = ((BinanceDEXApiWebSocketClientImpl)client).getChartDataListener2();
    BinanceDEXApiWebSocketListener cl3 = ((BinanceDEXApiWebSocketClientImpl)client).getChartDataListener3();

    // With no listener or no session, the streams must be opened again.
    if((cl1 == null && cl2 == null && cl3 == null) || chartSessions.size() == 0) {
      return false;
    }
    LocalDateTime ch1Update = ((BinanceDEXApiWebSocketClientImpl)client).getLastChart1Update();
    // After 50 seconds without a candle the timestamp is set to now, so the same stale slot is not
    // reported again until another 50 seconds pass. Logging is held back until startLogDelay.
    if(ch1Update != null && ch1Update.isBefore(Util.getDateTime().minusSeconds(50L))) {
      ((BinanceDEXApiWebSocketClientImpl)client).setLastChart1Update(Util.getDateTime());
      if(Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) { LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log); }
      return false;
    }
    LocalDateTime ch2Update = ((BinanceDEXApiWebSocketClientImpl)client).getLastChart2Update();
    if(ch2Update != null && ch2Update.isBefore(Util.getDateTime().minusSeconds(50L))) {
      ((BinanceDEXApiWebSocketClientImpl)client).setLastChart2Update(Util.getDateTime());
      if(Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) { LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log); }
      return false;
    }
    LocalDateTime ch3Update = ((BinanceDEXApiWebSocketClientImpl)client).getLastChart3Update();
    if(ch3Update != null && ch3Update.isBefore(Util.getDateTime().minusSeconds(50L))) {
      ((BinanceDEXApiWebSocketClientImpl)client).setLastChart3Update(Util.getDateTime());
      if(Util.getDateTime().isAfter(PublicAPIClient.startLogDelay)) { LogUtil.cachedErrorLog("RestartSocket", "Restarting ChartData websocket", 1, log); }
      return false;
    }
    // A listener in its closing state also counts as unhealthy.
    if(cl1 != null && cl1.isClosing()) {
      return false;
    }
    if(cl2 != null && cl2.isClosing()) {
      return false;
    }
    if(cl3 != null && cl3.isClosing()) {
      return false;
    }
    return true;
  }

  private void resetAllChartListenersAndSessions() {
    // Close failures are ignored so every session is attempted and the list is still cleared.
    for(Closeable chartSession : chartSessions) {
      try {
        chartSession.close();
      } catch (Exception ignored) {}
    }
    chartSessions.clear();

    ((BinanceDEXApiWebSocketClientImpl)client).resetChartDataListener();
  }

  public static Closeable getTickerSession() {
    return tickerSession;
  }
}
