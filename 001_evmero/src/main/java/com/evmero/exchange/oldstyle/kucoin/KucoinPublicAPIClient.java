/*
 * Adapts a KuCoin REST client and websocket feed to the PriceDataAPIClient contract used by the
 * rest of the program. REST calls fill or refresh the shared PublicAPIClient.tickers map and the
 * chart data cache. The ticker maps and candle lists handed back to callers come from the
 * websocket object, which is built with a reference to this client. return24hVolume and
 * getAvailableMarkets both go through returnTicker. Candle periods in seconds are turned into
 * interval names through a static lookup table.
 */
package com.evmero.exchange.oldstyle.kucoin;

import com.evmero.data.core.PriceDataAPIClient;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinKline;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinOrderBook;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinOrderBookHolder;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinTicker;
import com.evmero.exchange.oldstyle.kucoin.dto.Symbol;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Data
@Log4j2
public class KucoinPublicAPIClient implements PriceDataAPIClient
{
	@Getter
	private final KucoinApi kucoinApi;
	@Getter
	private final KucoinWS kucoinWS;
	private final boolean testNet;
	/**
	 * Maps a period in seconds, held as a string key, to the interval name sent to marketCandles;
	 * for example 900 maps to "15min". getSupportedInterval accepts only the periods listed here.
	 */
	private static final Map<String, String> intervalMap = new ConcurrentHashMap<>();

	static
	{
		intervalMap.put("60", "1min");
		intervalMap.put("180", "3min");
		intervalMap.put("300", "5min");
		intervalMap.put("900", "15min");
		intervalMap.put("1800", "30min");
		intervalMap.put("3600", "1hour");
		intervalMap.put("7200", "2hour");
		intervalMap.put("14400", "4hour");
		intervalMap.put("21600", "6hour");
		intervalMap.put("28800", "8hour");
		intervalMap.put("43200", "12hour");
		intervalMap.put("86400", "1day");
		intervalMap.put("604800", "1week");
	}

	/**
	 * kucoinApi and testNet are assigned before the websocket is built with this, so both are
	 * already set if KucoinWS reads them while it is being constructed.
	 */
	public KucoinPublicAPIClient(String api, String secret, String passphrase, boolean testNet)
	{
		kucoinApi = new KucoinApi(api, secret, passphrase, testNet);
		this.testNet = testNet;
		kucoinWS = new KucoinWS(this);
	}

	@Override
	public Map<String, Ticker> returnTicker() throws Exception
	{
		// An empty shared map means tickers are built from REST data. Otherwise only precision
		// metadata is refreshed, and only when cachedDelay returns true for this key.
		boolean initializeTickers = PublicAPIClient.tickers.size() == 0;
		if (initializeTickers || LogUtil.cachedDelay("refreshKucoinPrecisions", 60))
		{
			List<Symbol> symbols = kucoinApi.symbols();
			if (initializeTickers)
			{
				List<KucoinTicker> activeTickers = kucoinApi.allTickers();
				for (KucoinTicker activeTicker : activeTickers)
				{
					// Linear search for each ticker. Tickers without a matching Symbol are
					// skipped, so they never enter the shared map.
					Optional<Symbol> symbol = symbols.stream().filter(e -> e.getSymbol().equals(activeTicker.getSymbol())).findFirst();
					if (!symbol.isPresent())
					{
						continue;
					}
					Ticker ticker = createTicker(activeTicker, symbol.get());
					PublicAPIClient.tickers.put(ticker.getCurrencyPair(), ticker);
				}
			}
			else
			{
				for (Symbol symbol : symbols)
				{
					// The refresh path only updates tickers already in the map; symbols listed
					// later are not added here.
					Ticker ticker = PublicAPIClient.tickers.get(symbol.getSymbol());
					if (ticker != null)
					{
						updateTickerMetadata(ticker, symbol);
					}
				}
			}
		}
		return kucoinWS.returnTicker();
	}

	private Ticker createTicker(KucoinTicker kucoinTicker, Symbol symbol)
	{
		// A null volValue becomes zero so the ticker never holds a null quote volume.
		Ticker ticker = new Ticker(
			kucoinTicker.getLast(),
			kucoinTicker.getSell(),
			kucoinTicker.getBuy(),
			kucoinTicker.getChangeRate(),
			kucoinTicker.getVolValue() == null ? BigDecimal.ZERO : kucoinTicker.getVolValue(),
			kucoinTicker.getVol(),
			BigDecimal.ONE);

		ticker.setCurrencyPair(kucoinTicker.getSymbol());
		updateTickerMetadata(ticker, symbol);
		return ticker;
	}

	private void updateTickerMetadata(Ticker ticker, Symbol symbol)
	{
		ticker.setMinTradeSize(symbol.getBaseMinSize());

		// Price precision is the count of digits after the point in the stripped increment:
		// 0.00010 becomes "0.0001", giving 4. An increment of 1 or 10 has no fractional part, so
		// the existing precision is left unchanged.
		if (symbol.getPriceIncrement().stripTrailingZeros().toPlainString().split("\\.").length > 1)
		{
			String[] precision = symbol.getPriceIncrement().stripTrailingZeros().toPlainString().split("\\.");
			if (precision.length > 1)
			{
				ticker.setPricePrecision(precision[1].length());
			}
		}

		BigDecimal baseIncrement = symbol.getBaseIncrement();
		// A null or non-positive base increment leaves the previous amount precision and multiples
		// in place.
		if (baseIncrement != null && baseIncrement.signum() > 0)
		{
			ticker.setAmountPrecision(Util.calculatePrecision(baseIncrement));
			ticker.setAmountMultiples(baseIncrement);
		}
	}

	@Override
	public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception
	{
		List<OrderBookItem> PTbuys = new LinkedList<>();
		List<OrderBookItem> PTsells = new LinkedList<>();

		KucoinOrderBookHolder kucoinOrderBookHolder = kucoinApi.getDepth(currencyPair);
		List<KucoinOrderBook> bitmexAsks = kucoinOrderBookHolder.getAsks();
		List<KucoinOrderBook> bitmexbids = kucoinOrderBookHolder.getBids();

		// Bids become buys and asks become sells, each kept in the order the depth response lists
		// them.
		addToOrderBookItem(PTbuys, bitmexbids);
		addToOrderBookItem(PTsells, bitmexAsks);

		return new OrderBookItemHolder(PTbuys, PTsells);
	}

	private void addToOrderBookItem(List<OrderBookItem> ptBookItems, List<KucoinOrderBook> orders)
	{
		orders.forEach(limitOrder -> ptBookItems.add(new OrderBookItem(limitOrder.getPrice(), limitOrder.getAmount())));
	}

	@Override
	public Map<String, Volume> return24hVolume(String currencyPair) throws Exception
	{
		Map<String, Volume> volumeMap = new ConcurrentHashMap<>();

		// tickers are only considered ready once a non-zero last price has been received
		boolean ready = false;
		// Readiness is judged only from the first key's last price. An empty ticker map leaves
		// ready false, so an empty volume map is returned. returnTicker is called up to three
		// times here, and each call may hit the REST endpoints.
		Optional<String> key = returnTicker().keySet().stream().findFirst();
		if (key.isPresent())
		{
			ready = returnTicker().get(key.get()).getLast().compareTo(BigDecimal.ZERO) > 0;
		}

		if (ready)
		{
			Map<String, Ticker> tickers = returnTicker();
			tickers.forEach((symbol, ticker) ->
			{
				// "ALL" is matched case-sensitively and returns every pair; any other value is
				// compared to each symbol ignoring case.
				if (currencyPair.equals("ALL"))
				{
					volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
				}
				else if (symbol.equalsIgnoreCase(currencyPair))
				{
					volumeMap.put(symbol, new Volume(ticker.getBaseVolume(), ticker.getQuoteVolume()));
				}
			});
		}
		return volumeMap;
	}

	@SuppressWarnings("Duplicates")
	@Override
	public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles, boolean ignoreWebsocket) throws Exception
	{
		// The period is resolved first, so an unsupported period throws IOException before any
		// request or cache work.
		String interval = getSupportedInterval(period);
		CopyOnWriteArrayList<ChartData> chartData = new CopyOnWriteArrayList<>();
		ChartDataCache cache = new ChartDataCache(currencyPair, period, totalCandles);

		// REST backfill runs when the cache has no list for this pair, period and candle count, or
		// when the caller forces it. For period 300, startAt is endAt minus 375000 seconds.
		if ((PublicAPIClient.getChartDataAction().getChartDataList(cache) == null) || ignoreWebsocket)
		{
			long endAt = Util.getDateTimeSeconds();
			// request the last 1250 candles of the given period
			long startAt = endAt - (period * 1250L);
			List<KucoinKline> kucoinKlines = kucoinApi.marketCandles(currencyPair, interval, startAt, endAt);
			// The list is reversed so the stored order is the opposite of the REST response order.
			Collections.reverse(kucoinKlines);
			kucoinKlines.forEach(kline ->
				chartData.add(
					new ChartData(
						kline.getTime(),
						kline.getHigh().doubleValue(),
						kline.getLow().doubleValue(),
						kline.getOpen().doubleValue(),
						kline.getClose().doubleValue(),
						kline.getBaseVolume().doubleValue(),
						kline.getVolume().doubleValue(),
						"")));
			PublicAPIClient.getChartDataAction().putChartDataTree(cache, chartData);
		}

		return kucoinWS.returnChartData(cache);
	}

	public static String getSupportedInterval(Long period) throws IOException
	{
		String interval = intervalMap.get(String.valueOf(period));
		if (interval == null)
		{
			throw new IOException(String.format("PT Kucoin does not support this period %s", period));
		}
		return interval;
	}

	public static long getIntervalSeconds(String value)
	{
		// Reverse lookup, ignoring case: "1HOUR" gives 3600. An unknown name falls back to "0" and
		// returns 0.
		return Long.parseLong(intervalMap
			.entrySet()
			.stream()
			.filter(e -> e.getValue().equalsIgnoreCase(value))
			.map(Map.Entry::getKey)
			.findFirst()
			.orElse("0"));
	}

	@Override
	public ExchangeInfoHolder getExchangeInfo()
	{
		return null;
	}

	@Override
	public boolean isReadyToGo() { return true; }

	@Override
	public void reconnect() throws Exception { }

	@Override
	public Map<String, String> getAvailableMarkets() throws Exception
	{
		Map<String, String> availableMarkets = new HashMap<>();
		Map<String, Ticker> tickerMap = returnTicker();
		for (String key : tickerMap.keySet())
		{
			try
			{
				// "btc-usdt" is stored as "BTC-USDT" mapped to "USDT". A key without a hyphen
				// makes the index 1 lookup throw, and that entry is skipped.
				availableMarkets.put(key.toUpperCase(Locale.ROOT), key.split("-")[1].toUpperCase(Locale.ROOT));
			}
			catch (Exception ex)
			{
				// skip unsupported entries
			}
		}
		return availableMarkets;
	}

	@Override
	public String getPairSeparator()
	{
		// The pattern puts a hyphen between its two placeholders, matching the hyphen split used
		// in getAvailableMarkets.
		return "%c-%b";
	}

	@Override
	public String getDefaultFiatPair()
	{
		return "BTC-USDT";
	}

	@Override
	public boolean hasMarketOrderSupport()
	{
		return true;
	}
}
