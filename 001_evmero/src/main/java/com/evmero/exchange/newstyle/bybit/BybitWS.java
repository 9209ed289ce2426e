/*
 * Keeps the websocket streams for tickers and candles alive and answers from the shared stores
 * they fill: PublicAPIClient.tickers and the chart-data cache. Each call inspects the listener
 * held by the websocket client. It opens a session when there is none, reopens or closes it when
 * the listener is terminated or updates go stale, and pings on a throttle. The sessions and the
 * set of tracked kline streams are static, so they are shared across instances. Both methods cast
 * client to BybitApiWebSocketClientImpl on each use.
 */
package com.evmero.exchange.newstyle.bybit;

import com.evmero.data.core.ApiWebSocketClient;
import com.evmero.data.core.PublicAPIClient;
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

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class BybitWS
{
    private ApiWebSocketClient client;
    @Getter
    private static Closeable tickerSession;
    private static Closeable chartSession;
    /**
     * Kline stream names taken as subscribed on the current chart connection; reset whenever a
     * fresh connection is opened.
     */
    private static final Set<String> chartStreams = new HashSet<>();

    public BybitWS(BybitPublicAPIClient bybitPublicAPIClient)
    {
        BybitApiClientFactory factory = BybitApiClientFactory.newInstance();
        client = factory.newWebSocketClient(bybitPublicAPIClient);
    }

    public Map<String, Ticker> returnTicker()
    {
        BybitApiWebSocketListener tickerListener = ((BybitApiWebSocketClientImpl)client).getTickersListener();

        // With no listener, an open is attempted at most once per LogUtil.cachedDelay window. It
        // subscribes every symbol already in the shared ticker map, and a failed or null open
        // throws PTNoConnectionException.
        if (tickerListener == null && LogUtil.cachedDelay("reconnectTickers", 5))
        {
            try
            {
                tickerSession = client.onAllMarketTickersEvent(PublicAPIClient.tickers.keySet());
            }
            catch (Exception ignored)
            {
                tickerSession = null;
            }

            if(tickerSession == null)
            {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        }

        // A terminated listener is reset and resubscribed at once, without the throttle.
        if(tickerListener != null && tickerListener.isConnectionTerminated())
        {
            ((BybitApiWebSocketClientImpl)client).resetTickerListener();
            tickerSession = client.onAllMarketTickersEvent(PublicAPIClient.tickers.keySet());
            if(tickerSession == null)
            {
                throw new PTNoConnectionException(Strings.getConnectionError());
            }
        }
        else if(tickerListener != null && LogUtil.cachedDelay("tickerping", 5))
        {
            client.ping(tickerListener.getWebSocket());
        }

        LocalDateTime tickerUpdate = ((BybitApiWebSocketClientImpl)client).getLastTickerUpdate();
        // After 20 seconds without an update, the session is closed and the listener reset, so a
        // later call reopens it through the no-listener branch.
        if(tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20)))
        {
            try
            {
                log.info("ticker - We are closing the connection because of update reason");
                if(tickerSession != null) tickerSession.close();
                ((BybitApiWebSocketClientImpl)client).resetTickerListener();
            }
            catch (IOException ignore){}
        }

        // Returns the shared map itself, holding whatever the stream has written so far.
        return PublicAPIClient.tickers;
    }

    public List<ChartData> returnChartData(ChartDataCache chartDataCache)
    {
        try
        {
            BybitApiWebSocketListener chartDataListener = ((BybitApiWebSocketClientImpl)client).getChartDataListener();
            // Builds a name such as "kline.5.BTCUSDT" for a 300-second period. An unsupported
            // period throws here and ends in the generic catch, which returns the cached list.
            String stream = String.format("%s.%s.%s", "kline", BybitPublicAPIClient.getSupportedInterval(chartDataCache.period), chartDataCache.currencyPair);

            if(chartDataListener == null)
            {
                // A new connection starts with only this stream tracked.
                chartStreams.clear();
                chartStreams.add(stream);
                chartSession = client.onCandlestickEvent1(stream);
                if(chartSession == null)
                {
                    throw new PTNoConnectionException(Strings.getConnectionError());
                }
            }
            else
            {
                // A closing listener has its session closed and is reset, so a later call
                // reconnects.
                if(chartDataListener.isClosing())
                {
                    try
                    {
                        chartSession.close();
                        ((BybitApiWebSocketClientImpl)client).resetChartDataListener();
                    }
                    catch (IOException ignore){}
                }
            }

            LocalDateTime chartUpdate = ((BybitApiWebSocketClientImpl)client).getLastChartUpdate();
            // Pings only on an existing listener that has delivered at least one update, at most
            // once per throttle window.
            if(chartDataListener != null && chartUpdate != null && LogUtil.cachedDelay("chart-ping", 10))
            {
                client.ping(chartDataListener.getWebSocket());
            }


            // After 30 seconds without a candle update, the connection is dropped the same way.
            if(chartUpdate != null && chartUpdate.isBefore(Util.getDateTime().minusSeconds(30)))
            {
                try
                {
                    chartSession.close();
                    ((BybitApiWebSocketClientImpl)client).resetChartDataListener();
                }
                catch (IOException ignore){}
            }


            // Adds a new stream to the live connection. After the 1.5 s wait, the client's
            // subscription set decides whether the stream stays tracked or is retried on a later
            // call.
            if(!chartStreams.contains(stream) && chartDataListener != null)
            {
                // Add stream to tracker
                chartStreams.add(stream);

                client.subKlineEvent(stream, stream, chartDataListener.getWebSocket());
                Thread.sleep(1500);
                if(((BybitApiWebSocketClientImpl)client).getSubscriptions().contains(stream))
                {
                    // The subscribe went through; clear it from the pending subscriptions
                    ((BybitApiWebSocketClientImpl)client).removeSubscription(stream);
                }
                else
                {
                    // Subscribing did not complete; drop it from the tracker so it gets added again
                    chartStreams.remove(stream);
                }
            }

            // Returns the cached list, or an empty list, never null.
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
        catch (PTHandledException | PTNoConnectionException e)
        {
            // Connection errors propagate to the caller; any other failure is logged at debug
            // level and answered from the cache.
            throw e;
        }
        catch (Throwable e)
        {
            log.debug(e);
            return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
        }
    }
}
