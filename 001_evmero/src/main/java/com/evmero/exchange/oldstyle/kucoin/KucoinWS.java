/*
 * Keeps the public Kucoin websockets for tickers and candles alive and returns data from the
 * caches in PublicAPIClient. returnTicker opens one all-market ticker session when there is no
 * listener, waits 25 seconds between attempts, and closes the session when the listener is closing
 * or silent for 20 seconds, so the next call reconnects. returnChartData spreads candle
 * subscriptions over connections of at most 200 streams, opens at most one new connection per call
 * and per 65 seconds, closes connections silent for 30 seconds, pings the rest and resubscribes
 * streams not refreshed within 15 minutes. Both methods are synchronized on the instance.
 */
package com.evmero.exchange.oldstyle.kucoin;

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
import com.evmero.exchange.newstyle.CommonWebSocketListener;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSConnectionData;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomUtils;

@Log4j2
public class KucoinWS {

	// At most 200 candle subscriptions are put on one websocket connection

	private ApiWebSocketClient client;
	@Getter
	private static Closeable tickerSession;
	/**
	 * Holds the earliest time of the next connection attempt, not the time of the last one.
	 */
	private LocalDateTime lastTickerConnection = Util.getDateTime();
	private LocalDateTime lastCandleConnection = Util.getDateTime();
	private final List<KucoinWSConnectionData> connectionDataList = new ArrayList<>();

	public KucoinWS(final KucoinPublicAPIClient kucoinPublicAPIClient) {
		KucoinApiClientFactory factory = KucoinApiClientFactory.newInstance();
		client = factory.newWebSocketClient(kucoinPublicAPIClient.getKucoinApi());
	}

	public synchronized Map<String, Ticker> returnTicker() {
		CommonWebSocketListener tickerListener = ((KucoinApiWebSocketClientImpl) client).getTickersListener();
		if (tickerListener == null) {
			// While the back-off runs, the cached tickers are returned unchanged.
			if (lastTickerConnection.isAfter(Util.getDateTime())) // wait a while after the last connection attempt
				return PublicAPIClient.tickers;
			tickerSession = client.onAllMarketTickersEvent(Collections.emptySet());
			// Set before the null check, so a failed attempt also waits 25 seconds.
			lastTickerConnection = Util.getDateTime().plusSeconds(25);
			if (tickerSession == null)
				throw new PTNoConnectionException(Strings.getConnectionError());
		}
		else
			if (tickerListener.isClosing()) {
				// A closing listener is closed and reset so that a later call opens a new session;
				// an IOException on close is ignored.
				try {
					tickerSession.close();
					((KucoinApiWebSocketClientImpl) client).resetTickerListener();
				}
				catch (IOException ignored) {
				}
			}

		LocalDateTime tickerUpdate = ((KucoinApiWebSocketClientImpl) client).getLastTickerUpdate();
		// No ticker update for more than 20 seconds counts as a dead stream.
		if (tickerUpdate != null && tickerUpdate.isBefore(Util.getDateTime().minusSeconds(20))) {
			// We close it so it reconnects the next time we call
			try {
				tickerSession.close();
				((KucoinApiWebSocketClientImpl) client).resetTickerListener();
			}
			catch (IOException ignored) {
			}
		}
		return PublicAPIClient.tickers;
	}

	public synchronized List<ChartData> returnChartData(final ChartDataCache chartDataCache) {
		try {
			// Stream names take the form "/market/candles:" plus the pair, an underscore and the
			// Kucoin interval for the cache's period.
			final String stream = "/market/candles:" + chartDataCache.currencyPair + "_" + KucoinPublicAPIClient
					.getSupportedInterval(Long.valueOf(chartDataCache.period));
			// CHECK CONNECTIONS
			connectionDataList.removeIf(e -> e.getWebsocketListener() == null);
			// Integer division by 200 plus one gives the connections needed, e.g. 450
			// subscriptions give 2, so 3 connections; none gives 1.
			long divided = connectionDataList.stream().filter(e -> e.getWebsocketListener() != null)
					.mapToInt(e -> e.getSubscriptionNames().size()).sum() / 200;
			int totalRequiredConnections = (Math.round(divided) + 1);

			if (totalRequiredConnections > connectionDataList.size())
			{
				if (lastCandleConnection.isAfter(Util.getDateTime())) // wait a while after the last connection attempt
					return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
				KucoinWSConnectionData connectionData = (KucoinWSConnectionData) client.onOpenCandlestickConnection();
				// Advanced before the session check, so a failed connection also waits 65 seconds.
				lastCandleConnection = Util.getDateTime().plusSeconds(65);
				if (connectionData.getSession() == null)
					throw new PTNoConnectionException(Strings.getConnectionError());
				connectionDataList.add(connectionData);
			}

			// reset closing connections, close stale ones and ping the others
			boolean resetChartDataMap = false;
			for (KucoinWSConnectionData connectionData : connectionDataList) {
				// A closing listener clears its data and marks the shared chart map for clearing.
				if (connectionData.getWebsocketListener().isClosing()) {
					connectionData.resetData();
					resetChartDataMap = true;
				}

				if (connectionData.isSubscriptionAttempted()) {
					LocalDateTime lastUpdate = connectionData.getLastUpdate();
					final int timeout = 30; // 30 sec.

					// A connection with no update for 30 seconds is closed, and its data is reset
					// in the finally block even if closing fails.
					if (lastUpdate != null && lastUpdate.isBefore(Util.getDateTime().minusSeconds(timeout))) {
						// We close it so it reconnects the next time we call
						try {
							if (connectionData.getSession() != null) {
								log.info("Closing chartdata connection. Last update: {}", lastUpdate);
								connectionData.getSession().close();
							}
						}
						catch (Exception e) {
							log.error("Chartdata2 error", e);
						}
						finally {
							connectionData.resetData();
							resetChartDataMap = true;
						}
					}
					else {
						if (connectionData.getWebsocketListener() != null) {
							// Each connection is pinged at most once per LogUtil delay window of
							// 5, keyed by its name.
							if (LogUtil.cachedDelay("chartping" + connectionData.getName(), 5))
								client.ping("chartping" + connectionData.getName(), connectionData.getWebsocketListener().getWebSocket());
						}
					}
				}
			}

			// check if we're already subscribed to this stream
			boolean alreadySubscribed = false;
			for (KucoinWSConnectionData connectionData : connectionDataList) {
				// Subscription names map each stream to its last update time; an entry younger
				// than 15 minutes counts as subscribed.
				LocalDateTime lastUpdated = connectionData.getSubscriptionNames().get(stream);
				if (lastUpdated != null && lastUpdated.isAfter(Util.getDateTime().minusMinutes(15))) {
					alreadySubscribed = true;
					break;
				}
			}

			if (!alreadySubscribed) {
				// A stale or missing entry is removed from every connection so the stream can be
				// subscribed again below.
				for (KucoinWSConnectionData connectionData : connectionDataList) {
					connectionData.getSubscriptionNames().remove(stream);
				}
			}

			// pick a ready connection that has room for another subscription
			KucoinWSConnectionData connectionData = connectionDataList.stream().filter(e -> e.getSubscriptionNames().size() < 200)
					.filter(e -> e.getWebsocketListener() != null).filter(e -> e.getWebsocketListener().isReady()).findFirst().orElse(null);

			if (!alreadySubscribed && connectionData != null) {
				// The request id is a random int plus one.
				client.subKlineEvent(stream, RandomUtils.nextInt() + 1, connectionData.getWebsocketListener().getWebSocket());
				connectionData.setSubscriptionAttempted(true);
				// Timestamped a minute back, so the new entry counts as subscribed for about 14
				// more minutes unless it is refreshed.
				connectionData.getSubscriptionNames().put(stream, Util.getDateTime().minusSeconds(60));
				// Waits 400 ms while holding the lock before the cache is read.
				Thread.sleep(400);
			}

			// The list is read before any clear, so this call still returns the data held before a
			// reset.
			List<ChartData> chartDataList = PublicAPIClient.getChartDataAction()
					.getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
			if (resetChartDataMap) {
				PublicAPIClient.getChartDataAction().clearChartDataMap();
			}
			return chartDataList;

		}
		catch (PTHandledException | PTNoConnectionException e) {
			throw e;
		}
		catch (Throwable e) {
			log.debug(e);
			return PublicAPIClient.getChartDataAction().getChartDataListOrDefault(chartDataCache, new CopyOnWriteArrayList<>());
		}
	}
}
