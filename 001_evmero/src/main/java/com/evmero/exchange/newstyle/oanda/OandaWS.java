/*
 * Keeps the Oanda ticker stream alive for callers that poll returnTicker. The constructor builds a
 * websocket client through the factory. Each poll opens a subscription for the current
 * PublicAPIClient.tickers keys when there is no listener, and closes and resets the session when
 * the listener is closing or silent for 20 seconds. The poll then returns the shared tickers map
 * itself rather than a copy.
 */
package com.evmero.exchange.newstyle.oanda;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.bitpanda.Interval;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.exceptions.PTNoConnectionException;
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

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class OandaWS {

    /**
     * Cast to OandaApiWebSocketClientImpl in returnTicker to reach the listener, its last update
     * time and its reset.
     */
    private ApiWebSocketClient client;

    private Set<Interval> lastChartStreams = new HashSet<>();
    @Getter
    private Closeable tickerSession;

    private Closeable depthSession;
    private List<Closeable> chartSessions = new CopyOnWriteArrayList<>();

    private Set<Interval> chartStreams = new HashSet<>();

    private LocalDateTime lastFillReset = Util.getDateTime();
    private LocalDateTime resetting = Util.getDateTime().minusMinutes(1);

    public OandaWS(OandaPublicAPIClient publicClient) {
        OandaApiClientFactory factory = OandaApiClientFactory.newInstance();
        this.client = factory.newWebSocketClient(publicClient);
    }

    /**
     * Synchronized, so two polling threads cannot both see no listener and open two sessions.
     */
    public synchronized Map<String, Ticker> returnTicker() {
        OandaApiWebSocketListener tickerListener = ((OandaApiWebSocketClientImpl) client).getTickersListener();
        if (tickerListener == null) {
            try {
                // Subscribes only to the keys present in the tickers map at this moment.
                tickerSession = client.onAllMarketTickersEvent(PublicAPIClient.tickers.keySet());
            } catch (Exception ignore) {
                tickerSession = null;
            }
            // A failed or null subscription throws a connection error instead of returning the
            // map.
            if (tickerSession == null) throw new PTNoConnectionException(Strings.getConnectionError());
        } else {
            // A closing listener has its session closed and is reset, so a later call can
            // subscribe again.
            if (tickerListener.isClosing()) {
                try {
                    tickerSession.close();
                } catch (IOException ignore) {
                }
                ((OandaApiWebSocketClientImpl) client).resetTickerListener();
            }
        }
        // Reset the ticker stream when no update arrived for 20 seconds.
        LocalDateTime tickerUpdate = ((OandaApiWebSocketClientImpl) client).getLastTickerUpdate();
        // For example, a last update 25 seconds ago triggers a reset; a null time means no update
        // has arrived yet and nothing is reset.
        if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
            try {
                tickerSession.close();
            } catch (IOException e) {
            }
            ((OandaApiWebSocketClientImpl) client).resetTickerListener();
        }
        return PublicAPIClient.tickers;
    }

    public List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        return null;
    }
}
