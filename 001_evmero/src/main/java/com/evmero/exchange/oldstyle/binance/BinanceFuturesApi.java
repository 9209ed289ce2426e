/*
 * Wraps the exchange's futures REST endpoints and websocket stream URLs behind BinanceInterface.
 * The constructor checks that both keys are non-blank and then picks the base URLs: the default
 * fapi host, the test network or the dapi host. The dapi step runs last, so it wins when both
 * flags are set. Each REST method builds a query string on baseUrl (or on the fixed sapi/fapi
 * hosts) and sends it through a BinanceRequest, signing account calls with apiKey and secretKey.
 * Replies become Gson trees or DTOs via GsonHolder. Websocket sessions come from one shared Jetty
 * client that starts on first use and reuses an open session to the same URI.
 */
package com.evmero.exchange.oldstyle.binance;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.TransferType;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.binancecore.BinanceRequest;
import com.evmero.data.dto.binancecore.datatype.BinanceAggregatedTrades;
import com.evmero.data.dto.binancecore.datatype.BinanceCandlestick;
import com.evmero.data.dto.binancecore.datatype.BinanceExchangeInfo;
import com.evmero.data.dto.binancecore.datatype.BinanceExchangeStats;
import com.evmero.data.dto.binancecore.datatype.BinanceLeverageUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceMarginTypeUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceMarginUpdate;
import com.evmero.data.dto.binancecore.datatype.BinanceOrder;
import com.evmero.data.dto.binancecore.datatype.BinanceOrderPlacement;
import com.evmero.data.dto.binancecore.datatype.BinancePositionSide;
import com.evmero.data.dto.binancecore.datatype.BinanceSymbol;
import com.evmero.data.dto.binancecore.datatype.BinanceTicker;
import com.evmero.data.dto.binancecore.datatype.BinanceTrade;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CoinInformation;
import com.evmero.data.dto.generic.DepositAddress;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.Interval;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.common.WebSocketSession;

@Data
public class BinanceFuturesApi implements BinanceInterface {

	private static final Logger log = LogManager.getLogger(BinanceFuturesApi.class);

	private String apiKey;
	private String secretKey;
	/**
	 * Default REST root; the constructor rewrites it for testnet or dapi, and every endpoint
	 * method prefixes its path with it.
	 */
	public String baseUrl = "https://fapi.binance.com/fapi/";
	/**
	 * Never changed by the constructor, so the transfer and capital calls always go to this host
	 * whatever the testNet and dapi flags are.
	 */
	public String sapiBaseUrl = "https://api.binance.com/sapi/";
	/**
	 * Fixed fapi root used only by getUserQualifies; unlike baseUrl it is not switched for testnet
	 * or dapi.
	 */
	public String fapiBaseUrl = "https://fapi.binance.com/fapi/";

	public String websocketBaseUrl = "wss://fstream.binance.com/market/ws";
	public String websocketStreamUrl = "wss://fstream.binance.com/market/stream";
	public String websocketPublicBaseUrl = "wss://fstream.binance.com/public/ws";
	public String websocketMarketBaseUrl = "wss://fstream.binance.com/market/ws";
	public String websocketPublicStreamUrl = "wss://fstream.binance.com/public/stream";
	public String websocketMarketStreamUrl = "wss://fstream.binance.com/market/stream";
	/**
	 * Guava's form-parameter escaper percent-encodes reserved characters and turns spaces into
	 * '+', making symbols, client order ids and listen keys safe inside a query string.
	 */
	private Escaper esc = UrlEscapers.urlFormParameterEscaper();
	/**
	 * One client shared by all websocket sessions; it is started lazily in getWebsocketSession
	 * rather than here.
	 */
	private final WebSocketClient client;
	/**
	 * Left false unless the dapi constructor flag is true; it picks endpoint versions (v1 vs v2)
	 * and smaller default limits in several methods.
	 */
	private boolean dapi;

	public BinanceFuturesApi(String apiKey, String secretKey, boolean testNet, boolean dapi) throws ApiException {
		this.client = new WebSocketClient();
		this.apiKey = apiKey;
		this.secretKey = secretKey;
		// Runs before any URL setup, so blank credentials fail construction with an ApiException
		// even for public-only use.
		validateCredentials();
		if (testNet) {
			baseUrl = "https://testnet.binancefuture.com/fapi/";
			websocketBaseUrl = "wss://stream.binancefuture.com/ws";
			websocketStreamUrl = "wss://stream.binancefuture.com/stream";
			websocketPublicBaseUrl = websocketBaseUrl;
			websocketMarketBaseUrl = websocketBaseUrl;
			websocketPublicStreamUrl = websocketStreamUrl;
			websocketMarketStreamUrl = websocketStreamUrl;
		}
		// Applied after the testnet block, so testNet=true with dapi=true ends with the dapi
		// hosts; the testnet URLs are overwritten.
		if (dapi) {
			baseUrl = "https://dapi.binance.com/dapi/";
			websocketBaseUrl = "wss://dstream.binance.com/ws";
			websocketStreamUrl = "wss://dstream.binance.com/stream";
			websocketPublicBaseUrl = websocketBaseUrl;
			websocketMarketBaseUrl = websocketBaseUrl;
			websocketPublicStreamUrl = websocketStreamUrl;
			websocketMarketStreamUrl = websocketStreamUrl;
			this.dapi = dapi;
		}
	}

	/**
	 * Throws on the first missing key, checking the API key before the secret; a whitespace-only
	 * value counts as missing because of isBlank.
	 */
	protected void validateCredentials() throws ApiException {
		String humanMessage = "Please check environment variables or VM options";
		if (StringUtils.isBlank(getApiKey())) throw new ApiException("Missing BINANCE_API_KEY. " + humanMessage);
		if (StringUtils.isBlank(getSecretKey()))
			throw new ApiException("Missing BINANCE_SECRET_KEY. " + humanMessage);
	}

	@Override
	public String getWSBaseUrl() {
		return websocketBaseUrl;
	}

	@Override
	public String getWSStreamBaseUrl() {
		return websocketStreamUrl;
	}

	@Override
	public String getWSPublicStreamBaseUrl() {
		return websocketPublicStreamUrl;
	}

	@Override
	public String getWSMarketStreamBaseUrl() {
		return websocketMarketStreamUrl;
	}

	@Override
	public JsonObject ping() throws ApiException {
		return new BinanceRequest(baseUrl + "v1/ping")
				.read()
				.asJsonObject();

	}

	@Override
	public JsonObject time() throws ApiException {
		return new BinanceRequest(baseUrl + "v1/time")
				.read()
				.asJsonObject();
	}

	@Override
	public long timeLong() throws ApiException {
		// Same request as time(), but it pulls only the serverTime field as a long; a reply
		// without that field throws a NullPointerException from get(...).getAsLong().
		return new BinanceRequest(baseUrl + "v1/time")
				.read()
				.asJsonObject()
				.get("serverTime")
				.getAsLong();
	}

	@Override
	public JsonObject depth(BinanceSymbol symbol) throws ApiException {
		// The symbol goes in through symbol.get() without escaping, unlike the order methods that
		// use escapeSymbol.
		return new BinanceRequest(baseUrl + "v1/depth?symbol=" + symbol.get())
				.read()
				.asJsonObject();
	}

	@Override
	public JsonObject depth(BinanceSymbol symbol, int limit) throws ApiException {
		return new BinanceRequest(baseUrl + "v1/depth?symbol=" + symbol.get() + "&limit=" + limit)
				.read()
				.asJsonObject();
	}

	@Override
	public List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol,
			int limit,
			Map<String, Long> options) throws ApiException {
		// The limit is always sent; callers that skip it get 500 from the overloads below.
		String u = baseUrl + "v1/aggTrades?symbol=" + symbol.get() + "&limit=" + limit;
		if (options != null) {
			for (String optionKey : options.keySet()) {
				// Only fromId, startTime and endTime may be passed; the first other key aborts
				// with an ApiException before any request is sent. A null or empty map adds
				// nothing.
				if (!optionKey.equals("fromId") && !optionKey.equals("startTime") && !optionKey.equals("endTime")) {
					throw new ApiException("Invalid aggTrades option, only fromId, startTime, endTime are allowed");
				}
				u += "&" + optionKey + "=" + options.get(optionKey);
			}
		}
		// The raw response text is kept and mapped by Gson straight to a typed list, instead of
		// going through the asJsonObject/asJsonArray helpers.
		String lastResponse = new BinanceRequest(u).read().getLastResponse();
		Type listType = new TypeToken<List<BinanceAggregatedTrades>>() {}.getType();
		return GsonHolder.gsonWithNulls().fromJson(lastResponse, listType);
	}

	@Override
	public List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol, Map<String, Long> options)
			throws ApiException {
		return aggTrades(symbol, 500, options);
	}

	@Override
	public List<BinanceAggregatedTrades> aggTrades(BinanceSymbol symbol) throws ApiException {
		return aggTrades(symbol, 500, null);
	}

	@Override
	public List<BinanceCandlestick> klines(BinanceSymbol symbol,
			Interval interval,
			int limit,
			Map<String, Long> options) throws ApiException {
		// The interval goes in through its toString, so the Interval type must render the code the
		// endpoint expects.
		String u =
				baseUrl + "v1/klines?symbol=" + symbol.get() + "&interval=" + interval.toString() + "&limit=" + limit;
		if (options != null) {
			for (String optionKey : options.keySet()) {
				// Only startTime and endTime are accepted here; fromId, which aggTrades allows, is
				// rejected.
				if (!optionKey.equals("startTime") && !optionKey.equals("endTime")) {
					throw new ApiException("Invalid klines option, only startTime, endTime are allowed");
				}
				u += "&" + optionKey + "=" + options.get(optionKey);
			}
		}
		JsonArray jsonElements = new BinanceRequest(u).read().asJsonArray();
		List<BinanceCandlestick> list = new LinkedList<>();
		for (JsonElement e : jsonElements) {
			// Each kline comes back as a positional JSON array, which BinanceCandlestick unpacks
			// itself.
			list.add(new BinanceCandlestick(e.getAsJsonArray()));
		}
		return list;
	}

	@Override
	public List<BinanceCandlestick> klines(BinanceSymbol symbol, Interval interval) throws ApiException {
		return klines(symbol, interval, 500, null);
	}

	@Override
	public BinanceExchangeStats publicStats() throws ApiException {
		// Absolute URL outside baseUrl, so testnet and dapi settings have no effect on public
		// stats.
		JsonObject jsonObject = new BinanceRequest("https://www.binance.com/exchange/public/product").read()
				.asJsonObject();
		return new BinanceExchangeStats(jsonObject);
	}

	@Override
	public BinanceExchangeInfo exchangeInfo() throws ApiException {
		JsonObject jsonObject = new BinanceRequest(baseUrl + "v1/exchangeInfo")
				.read()
				.asJsonObject();
		return new BinanceExchangeInfo(jsonObject);
	}

	@Override
	public JsonObject ticker24hr(BinanceSymbol symbol) throws ApiException {
		return new BinanceRequest(baseUrl + "v1/ticker/24hr?symbol=" + symbol.get())
				.read()
				.asJsonObject();
	}

	@Override
	public JsonArray ticker24hr() throws ApiException {
		return new BinanceRequest(baseUrl + "v1/ticker/24hr")
				.read()
				.asJsonArray();
	}

	@Override
	public JsonArray allPrices() throws ApiException {
		return new BinanceRequest(baseUrl + "v1/ticker/allPrices")
				.read()
				.asJsonArray();
	}

	@Override
	public Map<String, BigDecimal> pricesMap() throws ApiException {
		// Keyed by symbol; if the array held a symbol twice, the later price would replace the
		// earlier one. A missing symbol or price field throws before the map is returned.
		Map<String, BigDecimal> map = new ConcurrentHashMap<>();
		for (JsonElement elem : allPrices()) {
			JsonObject obj = elem.getAsJsonObject();
			map.put(obj.get("symbol").getAsString(), obj.get("price").getAsBigDecimal());
		}
		return map;
	}

	@Override
	public JsonArray allBookTickers() throws ApiException {
		return new BinanceRequest(baseUrl + "v1/ticker/bookTicker")
				.read()
				.asJsonArray();
	}

	@Override
	public Map<String, BinanceTicker> allBookTickersMap() throws ApiException {
		Type listType = new TypeToken<List<BinanceTicker>>() {}.getType();
		Map<String, BinanceTicker> mapTickers = new ConcurrentHashMap<>();
		// Gson maps the already-parsed JsonArray tree into ticker objects.
		List<BinanceTicker> ticker = GsonHolder.gsonWithNulls().fromJson(allBookTickers(), listType);
		// ConcurrentHashMap rejects null keys, so a ticker without a symbol throws a
		// NullPointerException here; it is swallowed, and the map keeps only the tickers added
		// before it.
		try {
			if (ticker != null) {
				for (BinanceTicker t : ticker) {
					mapTickers.put(t.getSymbol(), t);
				}
			}
		} catch (NullPointerException ignored) {
		}

		return mapTickers;
	}

	@Override
	public Set<String> getCoinsOf(String coin) {
		// Every failure, including a null coin or a failed request, is logged and turned into an
		// empty unmodifiable set, so callers never see an exception.
		try {
			BinanceExchangeStats binanceExchangeStats = publicStats();
			// The coin is upper-cased first, so "btc" and "BTC" give the same result.
			return binanceExchangeStats.getCoinsOf(coin.toUpperCase());
		} catch (Exception e) {
			log.error("BINANCE UNCAUGHT EXCEPTION {}", e);
			return Collections.unmodifiableSet(Collections.emptySet());
		}
	}

	@Override
	public JsonObject account() throws ApiException {
		// The default account endpoint is v2; dapi mode uses v1 instead.
		String path = "v2/account";
		if (dapi) path = "v1/account";
		return new BinanceRequest(baseUrl + path)
				.sign(apiKey, secretKey, null)
				.read()
				.asJsonObject();
	}

	@Override
	public JsonArray balanceInfo() throws ApiException {
		String path = "v2/balance";
		if (dapi) path = "v1/balance";
		return new BinanceRequest(baseUrl + path)
				.sign(apiKey, secretKey, null)
				.read()
				.asJsonArray();
	}

	@Override
	public JsonArray balances() throws ApiException {
		// Built on account(), so it follows the same v1/v2 choice and returns its assets array; a
		// reply without assets throws a NullPointerException.
		return account()
				.get("assets")
				.getAsJsonArray();
	}

	@Override
	public List<BinanceOrder> openOrders() throws ApiException {
		// Has no symbol filter, so it asks for open orders on every symbol.
		String u = baseUrl + "v1/openOrders";
		String lastResponse = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.read()
				.getLastResponse();
		Type listType = new TypeToken<List<BinanceOrder>>() {}.getType();
		return GsonHolder.gsonWithNulls().fromJson(lastResponse, listType);
	}


	@Override
	public JsonArray positions() throws ApiException {
		// Declared outside the try so the catch can log its lastResponse. It is assigned only
		// after the whole chain up to read() returns, so it is non-null in the catch only when
		// asJsonArray failed.
		BinanceRequest binanceRequest = null;
		try {
			String path = "v2/positionRisk";
			if (dapi) path = "v1/positionRisk";
			binanceRequest = new BinanceRequest(baseUrl + path)
					.sign(apiKey, secretKey, null)
					.read();
			return binanceRequest.asJsonArray();
		} catch (Exception e) {
			// A PTHandledException is passed on without a second log entry; any other exception is
			// logged once and then rewrapped, so callers only ever get PTHandledException carrying
			// the original message.
			if (!(e instanceof PTHandledException)) {
				if (binanceRequest != null) {
					log.error(binanceRequest.lastResponse, e);
				} else {
					log.error(e);
				}
			}
			throw new PTHandledException(e.getMessage());
		}
	}

	@Override
	public List<BinanceOrder> openOrders(BinanceSymbol symbol) throws ApiException {
		// This overload narrows the open-order list to one symbol, which is URL-escaped through
		// escapeSymbol.
		String u = baseUrl + "v1/openOrders?symbol=" + escapeSymbol(symbol);
		String lastResponse = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.read()
				.getLastResponse();
		Type listType = new TypeToken<List<BinanceOrder>>() {}.getType();
		return GsonHolder.gsonWithNulls().fromJson(lastResponse, listType);
	}

	@Override
	public List<BinanceOrder> allOrders(BinanceSymbol symbol, Long orderId, int limit) throws ApiException {
		String u = baseUrl + "v1/allOrders?symbol=" + escapeSymbol(symbol) + "&limit=" + limit;
		// orderId is added only when it is non-null and positive, so the overloads that pass 0L
		// leave it out.
		if (orderId != null && orderId > 0L) {
			u += "&orderId=" + orderId;
		}
		String lastResponse = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.read()
				.getLastResponse();
		Type listType = new TypeToken<List<BinanceOrder>>() {}.getType();
		return GsonHolder.gsonWithNulls().fromJson(lastResponse, listType);
	}

	@Override
	public List<BinanceOrder> allOrders(BinanceSymbol symbol) throws ApiException {
		// Default page size is 500, or 100 in dapi mode.
		int limit = 500;
		if (dapi) limit = 100;
		return allOrders(symbol, 0L, limit);
	}

	@Override
	public List<BinanceTrade> myTrades(BinanceSymbol symbol, Long orderId, int limit) throws ApiException {
		String u = baseUrl + "v1/userTrades?symbol=" + escapeSymbol(symbol) + "&limit=" + limit;
		if (orderId != null && orderId > 0L) {
			u += "&orderId=" + orderId;
		}
		String lastResponse = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.read()
				.getLastResponse();

		// Plain text replacement over the whole response body, done before Gson maps it, so the
		// JSON carries isBuyer and isMaker names.
		lastResponse = lastResponse.replace("buyer", "isBuyer");
		lastResponse = lastResponse.replace("maker", "isMaker");
		Type listType = new TypeToken<List<BinanceTrade>>() {}.getType();
		return GsonHolder.gsonWithNulls().fromJson(lastResponse, listType);
	}

	@Override
	public List<BinanceTrade> myTrades(BinanceSymbol symbol) throws ApiException {
		// The same default limits as allOrders: 500, or 100 in dapi mode.
		int limit = 500;
		if (dapi) limit = 100;
		return myTrades(symbol, 0L, limit);
	}

	@Override
	public BinanceOrder getOrderById(BinanceSymbol symbol, Long orderId) throws ApiException {
		String u = baseUrl + "v1/order?symbol=" + escapeSymbol(symbol) + "&orderId=" + orderId;
		String lastResponse = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.read()
				.getLastResponse();
		return GsonHolder.gsonWithNulls().fromJson(lastResponse, BinanceOrder.class);
	}

	@Override
	public BinanceOrder getOrderByOrigClientId(BinanceSymbol symbol, String origClientOrderId) throws ApiException {
		// The client id is escaped because it is caller-supplied free text; the symbol goes
		// through escapeSymbol.
		String u =
				baseUrl + "v1/order?symbol=" + escapeSymbol(symbol) + "&origClientOrderId=" + esc.escape(origClientOrderId);
		String lastResponse = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.read()
				.getLastResponse();
		return GsonHolder.gsonWithNulls().fromJson(lastResponse, BinanceOrder.class);
	}

	@Override
	public BinanceOrder getOrder(BinanceOrder order) throws ApiException {
		// Rebuilds the enum from the order's symbol string; valueOf throws
		// IllegalArgumentException if that string names no constant.
		return getOrderById(BinanceSymbol.valueOf(order.getSymbol()), order.getOrderId());
	}

	@Override
	public BinanceOrder createOrder(BinanceOrderPlacement orderPlacement) throws ApiException {
		// The placement object supplies the whole query string, which is appended as-is and then
		// signed and sent as a POST.
		String u = baseUrl + "v1/order?" + orderPlacement.getAsQuery();
		String lastResult = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.post()
				.read()
				.getLastResponse();
		return GsonHolder.gsonWithNulls().fromJson(lastResult, BinanceOrder.class);
	}

	@Override
	public BinanceLeverageUpdate updateLeverage(BinanceSymbol symbol, int leverage) throws ApiException {
		String u = baseUrl + "v1/leverage?symbol=" + escapeSymbol(symbol) + "&leverage=" + leverage;
		String lastResult = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.post()
				.read()
				.getLastResponse();
		return GsonHolder.gsonWithNulls().fromJson(lastResult, BinanceLeverageUpdate.class);
	}

	@Override
	public BinanceMarginTypeUpdate updateMarginType(BinanceSymbol symbol, String marginType) throws ApiException {
		String u = baseUrl + "v1/marginType?symbol=" + escapeSymbol(symbol) + "&marginType=" + marginType;
		String lastResult = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.post()
				.read()
				.getLastResponse();
		return GsonHolder.gsonWithNulls().fromJson(lastResult, BinanceMarginTypeUpdate.class);
	}

	@Override
	public BinanceMarginUpdate updateMargin(BinanceSymbol symbol, BigDecimal amount, int type,
			BinancePositionSide positionSide)
			throws ApiException {
		// toPlainString keeps the amount out of scientific notation, e.g. a BigDecimal of 1E+3 is
		// sent as 1000 rather than 1E+3.
		String u = baseUrl
				+ "v1/positionMargin?symbol=" + escapeSymbol(symbol)
				+ "&type=" + type
				+ "&amount=" + amount.toPlainString()
				+ "&positionSide=" + positionSide.name();
		String lastResult = new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.post()
				.read()
				.getLastResponse();
		return GsonHolder.gsonWithNulls().fromJson(lastResult, BinanceMarginUpdate.class);
	}

	@Override
	public JsonObject testOrder(BinanceOrderPlacement orderPlacement) throws ApiException {
		// Same query as createOrder, but sent to the order/test path.
		String u = baseUrl + "v1/order/test?" + orderPlacement.getAsQuery();
		return new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.post()
				.read()
				.asJsonObject();
	}

	@Override
	public JsonObject deleteOrderById(BinanceSymbol symbol, Long orderId) throws ApiException {
		String u = baseUrl + "v1/order?symbol=" + escapeSymbol(symbol) + "&orderId=" + orderId;
		return new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.delete()
				.read()
				.asJsonObject();
	}

	@Override
	public JsonObject deleteOrderByOrigClientId(BinanceSymbol symbol, String origClientOrderId) throws ApiException {
		String u =
				baseUrl + "v1/order?symbol=" + escapeSymbol(symbol) + "&origClientOrderId=" + esc.escape(origClientOrderId);
		return new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.delete()
				.read()
				.asJsonObject();
	}

	@Override
	public JsonObject deleteOrderByNewClientId(BinanceSymbol symbol, String newClientOrderId) throws ApiException {
		String u =
				baseUrl + "v1/order?symbol=" + escapeSymbol(symbol) + "&newClientOrderId=" + esc.escape(newClientOrderId);
		return new BinanceRequest(u)
				.sign(apiKey, secretKey, null)
				.delete()
				.read()
				.asJsonObject();
	}

	/**
	 * Escapes symbol.toString(), whereas the market-data methods use symbol.get() unescaped.
	 */
	private String escapeSymbol(BinanceSymbol symbol) {
		return esc.escape(symbol.toString());
	}

	@Override
	public JsonObject deleteOrder(BinanceOrder order) throws ApiException {
		BinanceSymbol symbol = BinanceSymbol.valueOf(order.getSymbol());
		// A non-blank clientOrderId wins and is sent as origClientOrderId; only an empty or blank
		// one falls back to the numeric orderId.
		if (!StringUtils.isBlank(order.getClientOrderId())) {
			return deleteOrderByOrigClientId(symbol, order.getClientOrderId());
		} else {
			return deleteOrderById(symbol, order.getOrderId());
		}
	}

	@Override
	public String startUserDataStream() throws ApiException {
		// The one-argument sign is given only the API key, not the secret, for the listen-key
		// calls. The returned listenKey is what keepUserDataStream and deleteUserDataStream take.
		JsonObject jsonObject = new BinanceRequest(baseUrl + "v1/userDataStream")
				.sign(apiKey)
				.post()
				.read()
				.asJsonObject();
		return jsonObject.get("listenKey").getAsString();
	}

	@Override
	public JsonObject keepUserDataStream(String listenKey) throws ApiException {
		// PUT refreshes an existing listen key; the key is escaped since it comes from the caller.
		return new BinanceRequest(baseUrl + "v1/userDataStream?listenKey=" + esc.escape(listenKey))
				.sign(apiKey)
				.put()
				.read()
				.asJsonObject();
	}

	@Override
	public JsonObject deleteUserDataStream(String listenKey) throws ApiException {
		return new BinanceRequest(baseUrl + "v1/userDataStream?listenKey=" + esc.escape(listenKey))
				.sign(apiKey)
				.delete()
				.read()
				.asJsonObject();
	}

	/**
	 * The url argument is appended to websocketBaseUrl. Any Throwable, including a bad URI or a
	 * failed connect, is logged at debug level and yields null, so callers must check for null.
	 */
	public Session getWebsocketSession(String url, WebSocketAdapter adapter) throws ApiException {
		try {
			URI uri = new URI(websocketBaseUrl + url);
			// Starts the shared client on first use; later calls reuse the running client.
			if (!client.isStarted()) {
				client.start();
			}
			return getStartedConnection(adapter, uri);

		} catch (Throwable e) {
			log.debug(e);
			return null;
		}
	}

	/**
	 * Synchronized so two callers cannot both find no session and open duplicate connections to
	 * the same URI.
	 */
	private synchronized Session getStartedConnection(WebSocketAdapter adapter,
			URI uri) throws InterruptedException, ExecutionException, IOException {
		if (client.getOpenSessions().size() == 0) {
			log.debug("No session opened! Starting one to : " + uri.toString());
			return client.connect(adapter, uri).get();
		} else {
			//check for already opened session
			Iterator<WebSocketSession> sess = client.getOpenSessions().iterator();
			WebSocketSession sessionreturn = null;
			while (sess.hasNext()) {
				WebSocketSession session = sess.next();
				// A match needs the session to be running and its request URI to equal the target
				// as text. A matching session that is no longer open is disconnected and removed
				// from the client before the search goes on.
				if (session.isRunning() && session.getRequestURI().toString().equals(uri.toString())) {
					if (session.isOpen()) {
						log.debug("FOUND ALREADY OPENED SESSION to :" + session.getRequestURI().toString()
								+ " returnig existing one!");
						sessionreturn = session;
						break;
					} else {
						session.disconnect();
						client.removeBean(session);
					}
				} else {
					log.debug("Session to " + session.getRequestURI().toString() + " is open: " + session
							.isOpen() + " and is running " + session.isRunning());
				}

			}
			// Reached when nothing matched, or when the only matches were closed and have just
			// been removed.
			if (sessionreturn == null) {
				log.debug("No session opened running to this url! Starting one to : " + uri.toString());
				sessionreturn = (WebSocketSession) client.connect(adapter, uri).get();
			}
			return sessionreturn;
		}
	}

	@Override
	public List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
		// Page size is fixed at 1000, and the income type is sent by its enum name.
		String u = String.format("%sv1/income?incomeType=%s&limit=1000", baseUrl, incomeType.name());

		// Zero or negative times are left out, so 0 for either bound means no limit on that side.
		if (startTime > 0) u += "&startTime=" + fixBinanceTime(startTime);
		if (endTime > 0) u += "&endTime=" + fixBinanceTime(endTime);

		String data = new BinanceRequest(u).sign(apiKey, secretKey, null).read().getLastResponse();
		Type listType = new TypeToken<List<IncomeInfo>>() {}.getType();
		return GsonHolder.gsonWithNulls().fromJson(data, listType);
	}

	/**
	 * A 10-digit value is taken as seconds and scaled to milliseconds, e.g. 1600000000 becomes
	 * 1600000000000; any other length is sent unchanged.
	 */
	private String fixBinanceTime(long time) {
		String timeString = time + "";
		if (timeString.length() == 10) {
			time = time * 1000;
		}
		return String.valueOf(time);
	}

	@Override
	public boolean transferToFromFutures(String symbol, BigDecimal amount, TransferType type) {
		// Asset and amount are put in unescaped; the type is sent as the code returned by
		// TransferType.getType().
		String u = sapiBaseUrl +
				String.format("v1/futures/transfer?asset=%s&amount=%s&type=%s", symbol, amount.toPlainString(),
						type.getType());
		JsonObject jsonObject = new BinanceRequest(u).sign(apiKey, secretKey, null).post().read().asJsonObject();

		// Success is judged only by a tranId field being present in the reply; the value itself is
		// not read.
		return jsonObject.has("tranId");
	}

	@Override
	public DepositAddress getDepositAddress(String coin, String network) {
		// Uses the sapi host whatever the mode, with coin and network put in unescaped.
		String u = sapiBaseUrl + "v1/capital/deposit/address?coin=" + coin + "&network=" + network;
		String lastResult = new BinanceRequest(u).sign(apiKey, secretKey, null).read().getLastResponse();
		return GsonHolder.gsonWithNulls().fromJson(lastResult, DepositAddress.class);
	}

	@Override
	public List<CoinInformation> getCoinInformation() {
		String u = sapiBaseUrl + "v1/capital/config/getall";
		String lastResult = new BinanceRequest(u).sign(apiKey, secretKey, null).read().getLastResponse();
		Type listType = new TypeToken<List<CoinInformation>>() {}.getType();
		return GsonHolder.gsonWithNulls().fromJson(lastResult, listType);
	}

	@Override
	public boolean getUserQualifies() {
		// Always the fixed fapi host, even when dapi or testnet is active.
		String u = fapiBaseUrl + "v1/apiReferral/ifNewUser?brokerid=BROKER_ID";
		String lastResult = new BinanceRequest(u).sign(apiKey, secretKey, null).read().getLastResponse();
		JsonObject object = GsonHolder.gsonWithNulls().fromJson(lastResult, JsonObject.class);
		boolean rebateWorking = object.get("rebateWorking").getAsBoolean();
		boolean newUser = object.get("ifNewUser").getAsBoolean();
		int referrerId = 0;
		// referrerId stays 0 when the field is absent.
		if (object.has("referrerId")) {
			referrerId = object.get("referrerId").getAsInt();
		}

		// && binds tighter than ||, so the user qualifies when rebateWorking and ifNewUser are
		// both true, or independently when referrerId equals the fixed constant.
		boolean userQualifies = rebateWorking && newUser || referrerId == 11109809;

		return userQualifies;
	}

	@Override
	public boolean getPositionSideDual() {
		String u = baseUrl + "v1/positionSide/dual";
		String lastResult = new BinanceRequest(u).sign(apiKey, secretKey, null).read().getLastResponse();
		JsonObject object = GsonHolder.gsonWithNulls().fromJson(lastResult, JsonObject.class);
		// A reply without dualSidePosition throws a NullPointerException here.
		return object.get("dualSidePosition").getAsBoolean();
	}

	@Override
	public boolean updatePositionSideDual(boolean toggle) {
		String u = baseUrl + "v1/positionSide/dual?dualSidePosition=" + toggle;
		String lastResult = new BinanceRequest(u).sign(apiKey, secretKey, null).post().read().getLastResponse();
		JsonObject object = GsonHolder.gsonWithNulls().fromJson(lastResult, JsonObject.class);
		// True only when the body carries a code field equal to 200; a body without code throws a
		// NullPointerException.
		return object.get("code").getAsInt() == 200;
	}

	@Override
	public List<BinanceOrder> allLiquidations() throws ApiException {
		// Asks for liquidation orders with a fixed limit of 100, mapped onto the ordinary
		// BinanceOrder type.
		String u = baseUrl + "v1/forceOrders?limit=100";
		String lastResponse = new BinanceRequest(u).sign(apiKey, secretKey, null).read().getLastResponse();
		Type listType = new TypeToken<List<BinanceOrder>>() {}.getType();
		return GsonHolder.gsonWithNulls().fromJson(lastResponse, listType);
	}

	@Override
	public Map<String, BracketHolder> getLeverageBracket() {
		String path = "v1/leverageBracket";
		// Unlike account and balance, the version goes the other way here: v1 by default, v2 in
		// dapi mode.
		if (dapi) path = "v2/leverageBracket";
		String lastResult = new BinanceRequest(baseUrl + path)
				.sign(apiKey, secretKey, null)
				.read()
				.getLastResponse();
		List<BracketHolder> bracketHolderList = GsonHolder.gsonWithNulls()
				.fromJson(lastResult, Util.getBracketHolderType());
		Map<String, BracketHolder> bracketHolderMap = new ConcurrentHashMap<>();
		// Indexed by symbol; a repeated symbol keeps its last holder, and a null list from Gson
		// would throw here.
		bracketHolderList.forEach(e -> bracketHolderMap.put(e.getSymbol(), e));
		return bracketHolderMap;
	}
}
