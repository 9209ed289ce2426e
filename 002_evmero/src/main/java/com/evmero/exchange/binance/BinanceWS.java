/*
 * Keeps two Binance websocket sessions and serves ticker and candle data from the shared maps in
 * PublicAPIClient. One session carries the all-tickers stream; the other is one combined kline
 * stream for every chart requested so far. Sessions, stream sets and timers are static, so every
 * instance shares them. Each public call first runs resetSocket, which every 10 minutes closes
 * both sessions and reopens the chart stream. returnTicker reopens the ticker session whenever it
 * is closed, and returnChartData reopens the chart stream when a new stream was added and its
 * 3-minute window has passed.
 */
package com.evmero.exchange.binance;

import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.exchange.Strings;
import com.evmero.exchange.Util;
import com.evmero.exchange.generic.exceptions.PTHandledException;
import com.evmero.exchange.generic.exceptions.PTNoConnectionException;
import com.evmero.websocket.binance.api.BinanceApi;
import com.evmero.websocket.binance.api.BinanceApiException;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;

public class BinanceWS {

    private static final Logger log = LogManager.getLogger(BinanceWS.class);

    private BinanceApi binance;
    private static Session session;
    private static Session chartSession;

    /**
     * Every kline stream requested so far; entries are added but never removed, so the combined
     * stream only grows.
     */
    private static Set<String> chartStreams = new HashSet<>();
    /**
     * Copy of chartStreams taken when the chart session was last opened, used to notice newly
     * added streams.
     */
    private static Set<String> lastChartStreams = new HashSet<>();
    /**
     * Time after which resetSocket closes the sockets; it starts at class load time, so the first
     * call performs a reset.
     */
    private static LocalDateTime lastReset = Util.getDateTime();
    /**
     * End of the window in which newly added streams are served from cache without restarting the
     * chart session.
     */
    private static LocalDateTime lastFillReset = Util.getDateTime();

    public BinanceWS(BinanceApi binance) {
        this.binance = binance;
    }

    public Map<String, Ticker> returnTicker() {
        resetSocket();
        // A session closed by resetSocket counts as missing here, so it is reopened with a ticker
        // handler seeded with every symbol from the book tickers map.
        if (session == null || !session.isOpen())  {
            Set<String> allTickers = new HashSet<>(binance.allBookTickersMap().keySet());
            session = binance.websocketTicker("!ticker@arr", new BinanceWSTicker(allTickers));
            if (session == null) {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        }

        // A feed with no update for over two minutes calls resetSocket, but that only acts once
        // the 10-minute timer has run out.
        if (BinanceWSTicker.lastUpdate.isBefore(Util.getDateTime().minusMinutes(2))){
            resetSocket();
        }

        return PublicAPIClient.tickers;
    }

    public List<ChartData> returnChartData(ChartDataCache chartDataCache) {
        try {
            resetSocket();
            String stream = chartDataCache.currencyPair.toLowerCase() + "@kline_"
                    +BinancePublicAPIClient.getSupportedInterval(chartDataCache.period);

            // The first stream opens a 3-minute window, so streams added within it do not restart
            // the session.
            if (chartStreams.size() == 0) lastFillReset = Util.getDateTime().plusMinutes(3);

            chartStreams.add(stream);
            // No restart while the session is open and either the stream set's hash code matches
            // the last snapshot's or the window is still running.
            if ((chartSession != null && chartSession.isOpen())
                    && ((chartStreams.hashCode() == lastChartStreams.hashCode()) || (lastFillReset.isAfter(Util.getDateTime())))) {
                return PublicAPIClient.getChartDataMap().getOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
            }
            else if ((chartSession != null && chartSession.isOpen())) {
                chartSession.disconnect();
                chartSession.close();
            }

            restartChartStream();
            return PublicAPIClient.getChartDataMap().getOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
        catch (PTHandledException e) {
            throw e;
        }
        catch (Throwable e) {
            log.debug(e);
            return PublicAPIClient.getChartDataMap().getOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }

    private void restartChartStream() throws BinanceApiException {
        // Each stream is followed by a slash, so {"a","b"} gives "a/b/" in HashSet iteration
        // order.
        String streams = "";
        for (String chartStream : chartStreams) {
            streams = String.format("%s%s/", streams, chartStream);
        }
        chartSession = binance.websocketKlines(streams, new BinanceWSChartData());
        if (chartSession == null) throw new PTNoConnectionException(Strings.getConnectionError());
        lastChartStreams = new HashSet<>(chartStreams);

        lastFillReset = Util.getDateTime().plusMinutes(3);
    }

    /**
     * Acts at most once per 10 minutes; close errors are ignored and the chart session is reopened
     * straight away with every stream.
     */
    private void resetSocket(){
        if (lastReset.isBefore(Util.getDateTime())){
            if (session != null) {
                session.close();
                try {
                    session.disconnect();
                } catch (IOException e){

                }
            }
            if (chartSession != null) {
                chartSession.close();
                try {
                    chartSession.disconnect();
                    restartChartStream();
                } catch (IOException | BinanceApiException e){

                }
            }
            lastReset = Util.getDateTime().plusMinutes(10);
            // Clearing the snapshot makes the set look changed, so once the 3-minute window from
            // that restart ends, the next chart request reopens the chart stream.
            lastChartStreams.clear();
        }
    }

    public static Session getSession() {
        return session;
    }

}
