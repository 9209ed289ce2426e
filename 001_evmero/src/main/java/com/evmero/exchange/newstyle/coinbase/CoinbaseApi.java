/*
 * Talks to the Coinbase REST API for both public market data and account operations that need
 * signed requests. Every request goes through getAndLog, postAndLogResultJson or deleteAndLog,
 * which send it with HTTPClientManager, parse the reply with Gson, pass it to ResultAnalyzer and
 * record the call. Signed calls first build headers in createSecretHeaders, which asks
 * generateSignature for an HMAC-SHA256 over timestamp, method, path and body. The four-argument
 * constructor stores and checks the credentials; the one-argument form sets none, so it only has
 * what the public calls need.
 */
package com.evmero.exchange.newstyle.coinbase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.exceptions.ApiException;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.ResultAnalyzer;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseBalance;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseHistoricRate;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseHistoricRatesHolder;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseOrder;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseProducts;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import si.mazi.rescu.HttpMethod;

@Getter
public class CoinbaseApi {
	/**
	 * Base URL chosen once by the testnet flag; every endpoint path is appended to it.
	 */
	private String PUBLIC_URL;

	private String apiKey;
	private String secretKey;
	private String passphrase;

	private HmacUtils hmacUtils;

	/**
	 * True selects the sandbox host, false the production host.
	 */
	public CoinbaseApi(boolean testnet) {
		if (testnet)
			PUBLIC_URL = "https://api-public.sandbox.pro.coinbase.com";
		else
			PUBLIC_URL = "https://api.pro.coinbase.com";
	}

	/**
	 * Runs the testnet constructor first for the base URL, then stores the credentials and rejects
	 * any blank one with an ApiException.
	 */
	public CoinbaseApi(boolean testnet, String apiKey, String secretKey, String passphrase) {
		this(testnet);
		this.apiKey = apiKey;
		this.secretKey = secretKey;
		this.passphrase = passphrase;
		validateCredentials();
	}

	/**
	 * The interval is sent as the granularity query value; the reply is a JSON array that
	 * CoinbaseHistoricRatesHolder turns into rate objects.
	 */
	public List<CoinbaseHistoricRate> marketCandles(String currencyPair, String interval) throws Exception {
		String url = PUBLIC_URL + String.format("/products/%s/candles?granularity=%s", currencyPair, interval);
		String result = getAndLog(url, null);
		JsonArray jsonArray = GsonHolder.gsonWithNulls().fromJson(result, JsonArray.class);
		return new CoinbaseHistoricRatesHolder(jsonArray.getAsJsonArray()).getHistoricRates();
	}

	/**
	 * Fetches every product and reads the array with Jackson, using the list type from Util.
	 */
	public List<CoinbaseProducts> allBookTickers() throws Exception {
		final String productsUrl = PUBLIC_URL + "/products/";
		String productsData = getAndLog(productsUrl, null);
		return Util.getMapper().readerFor(Util.getCoinbaseProductListType()).readValue(productsData);
	}

	/**
	 * Returns the raw book JSON so callers parse it for the level they asked for; a level above 3
	 * or below 0 is refused before any request is made.
	 */
	public String getAllOrderBook(String currencyPair, int level) throws Exception {
		if (level > 3 || level < 0) throw new Exception("Level must be between 1-3");

		String url = String.format(PUBLIC_URL + "/products/%s/book?level=%s", currencyPair, level);
		return getAndLog(url, null);
	}

	/**
	 * Public GETs pass null headers, signed ones the list from createSecretHeaders. The reply goes
	 * to ResultAnalyzer before the URL is recorded, and the raw text is returned.
	 */
	public String getAndLog(String url, List<NameValuePair> headers) throws Exception {
		String result = HTTPClientManager.getHttp(url, headers);
		JsonElement jsonElement = GsonHolder.gsonWithNulls().fromJson(result, JsonElement.class);
		ResultAnalyzer.analyzeCoinbaseResult(jsonElement);
		HTTPClientManager.addCall(url);
		return result;
	}

	private String postAndLogResultJson(String url, String path, JsonObject params) throws Exception {

		String originalParams = "";

		// Builds a "&key=value" string only for the call log; it is not sent. For
		// product_id=BTC-USD and side=buy it yields "&product_id=BTC-USD&side=buy".
		for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
			originalParams = String.format("%s&%s=%s", originalParams, entry.getKey(), entry.getValue().getAsString());
		}

		// The signature covers the JSON text of params as the body and the path without the host.
		List<NameValuePair> secretHeaders = createSecretHeaders("", HttpMethod.POST, path, params.toString());
		String result = HTTPClientManager.postHttpJson(url, params, secretHeaders);
		// Here the call is recorded before the reply is parsed and checked, the reverse of
		// getAndLog.
		HTTPClientManager.addCall(String.format("%s?%s", url, originalParams));
		JsonObject object = GsonHolder.gsonWithNulls().fromJson(result, JsonObject.class);
		ResultAnalyzer.analyzeCoinbaseResult(object);
		return object.toString();
	}

	/**
	 * Follows the POST helper's order: send, record, then parse and check; the raw text is
	 * returned.
	 */
	public String deleteAndLog(String url, List<NameValuePair> headers) throws Exception {
		String result = HTTPClientManager.deleteHttp(url, headers);
		HTTPClientManager.addCall(url);
		JsonElement object = GsonHolder.gsonWithNulls().fromJson(result, JsonElement.class);
		ResultAnalyzer.analyzeCoinbaseResult(object);
		return result;
	}

	/**
	 * Counts digits after the decimal point once trailing zeros are stripped: 1.2500 becomes
	 * "1.25" and gives 2, while 100 prints as "100" with no point and gives 0.
	 */
	public int calculatePrecision(BigDecimal value) {
		String[] precision = value.stripTrailingZeros().toPlainString().split("\\.");
		if (precision.length > 1) return precision[1].length();
		return 0;
	}

	public List<CoinbaseBalance> getAccountBalances() throws Exception {
		String path = "/accounts";
		String url = String.format("%s%s", PUBLIC_URL, path);

		// GET requests sign an empty body.
		List<NameValuePair> secretHeaders = createSecretHeaders("", HttpMethod.GET, path, "");

		String result = getAndLog(url, secretHeaders);
		return Util.getMapper()
							 .readerFor(new TypeReference<List<CoinbaseBalance>>() {
							 })
							 .readValue(result);
	}

	public List<CoinbaseOrder> getOpenOrders(String currencyPair) throws Exception {

		// The signed path includes the query string, so it has to match the requested URL exactly.
		String path = "/orders?product_id=" + currencyPair + "&status=open";

		// "ALL" in any letter case drops the product filter and lists open orders for every
		// product.
		if (currencyPair.equalsIgnoreCase("ALL")) path = "/orders?status=open";

		String url = String.format("%s%s", PUBLIC_URL, path);

		List<NameValuePair> secretHeaders = createSecretHeaders("", HttpMethod.GET, path, "");

		String result = getAndLog(url, secretHeaders);
		return Util.getMapper()
							 .readerFor(new TypeReference<List<CoinbaseOrder>>() {
							 })
							 .readValue(result);
	}

	public CoinbaseOrder getOrder(String orderId) throws Exception {

		String path = "/orders/" + orderId;
		String url = String.format("%s%s", PUBLIC_URL, path);

		List<NameValuePair> secretHeaders = createSecretHeaders("", HttpMethod.GET, path, "");

		// A failure whose message contains "NotFound" yields a bare order holding only the id, so
		// callers see an empty order instead of an exception; any other failure is rethrown.
		try {
			String result = getAndLog(url, secretHeaders);

			return Util.getMapper()
								 .readerFor(new TypeReference<CoinbaseOrder>() {
								 })
								 .readValue(result);
		} catch (Exception e) {
			if (e.getMessage().contains("NotFound")) {
				CoinbaseOrder order = new CoinbaseOrder();
				order.setId(orderId);
				return order;
			}
			throw e;
		}
	}

	public CancelOrderResult cancelOrder(String orderId) throws Exception {

		String path = "/orders/" + orderId;
		String url = String.format("%s%s", PUBLIC_URL, path);

		List<NameValuePair> secretHeaders = createSecretHeaders("", HttpMethod.DELETE, path, "");

		// The reply body is not used here beyond the check inside deleteAndLog.
		deleteAndLog(url, secretHeaders);

		return new CancelOrderResult(1); // todo Return true for now always if no exception.
	}

	/**
	 * Lists fills for one product; the overload below adds order_id to the same signed query.
	 */
	public List<CoinbaseOrder> getFills(String currencyPair) throws Exception {

		String path = "/fills?product_id=" + currencyPair;
		String url = String.format("%s%s", PUBLIC_URL, path);

		List<NameValuePair> secretHeaders = createSecretHeaders("", HttpMethod.GET, path, "");

		String result = getAndLog(url, secretHeaders);
		return Util.getMapper()
							 .readerFor(new TypeReference<List<CoinbaseOrder>>() {
							 })
							 .readValue(result);
	}

	public List<CoinbaseOrder> getFills(String currencyPair, String orderId) throws Exception {

		String path = "/fills?product_id=" + currencyPair + "&order_id=" + orderId;
		String url = String.format("%s%s", PUBLIC_URL, path);

		List<NameValuePair> secretHeaders = createSecretHeaders("", HttpMethod.GET, path, "");

		String result = getAndLog(url, secretHeaders);
		return Util.getMapper()
							 .readerFor(new TypeReference<List<CoinbaseOrder>>() {
							 })
							 .readValue(result);
	}

	/**
	 * Places a limit or market order and reports what filled according to the immediate reply.
	 */
	public OrderResult trade(String tradeType, String currencyPair, BigDecimal rate, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime) throws Exception {

		String path = "/orders";
		String url = String.format("%s%s", PUBLIC_URL, path);

		JsonObject params = new JsonObject();
		params.addProperty("product_id", currencyPair);
		params.addProperty("side", tradeType);
		params.addProperty("size", amount.toPlainString());

		String timeInEffect = "";
		String orderType = "limit";

		// GTC and IOC stay limit orders; MARKET becomes a market order sent with IOC. Any other
		// value leaves time_in_force empty and the type limit.
		switch (orderTypeOrTime) {
			case GTC:
				timeInEffect = "GTC";
				break;
			case IOC:
				timeInEffect = "IOC";
				break;
			case MARKET:
				timeInEffect = "IOC";
				orderType = "market";
				break;
		}

		params.addProperty("time_in_force", timeInEffect);
		params.addProperty("type", orderType);

		// Only limit orders carry a price, so rate is ignored for market orders.
		if (orderType.equalsIgnoreCase("limit")) params.addProperty("price", rate.toPlainString());

		String result = postAndLogResultJson(url, path, params);

		CoinbaseOrder order = Util.getMapper()
															.readerFor(new TypeReference<CoinbaseOrder>() {
															})
															.readValue(result);

		List<TradeHistory> resultingTrades = new ArrayList<>();

		BigDecimal quantity = order.getSize();
		BigDecimal filled = order.getFilled_size();

		// Unfilled is the reply's size minus its filled_size.
		BigDecimal unfilled = quantity.subtract(filled);

		BigDecimal price = order.getPrice();
		BigDecimal fee = BigDecimal.ZERO;

		// One TradeHistory with zero fee is added when the reply has a positive filled size and a
		// price; size 2, filled 0.5 and price 100 give total 50 and unfilled 1.5.
		if (filled != null && price != null) {
			BigDecimal total = filled.multiply(price);
			String type = order.getSide().toLowerCase();

			if (filled.compareTo(BigDecimal.ZERO) > 0) {
				TradeHistory trade = new TradeHistory(Util.getLocalDateTime(order.getCreated_at()), price, filled, total, fee, order.getId(), type);
				resultingTrades.add(trade);
			}
		}

		return new OrderResult(order.getId(), resultingTrades, unfilled, "", false);
	}

	/**
	 * Checks key, secret and passphrase in that order and throws for the first blank one.
	 */
	private void validateCredentials() throws ApiException {
		final String humanMessage = "Please check environment variables or VM options";
		if (StringUtils.isBlank(apiKey)) {
			throw new ApiException("Missing Coinbase_API_KEY. " + humanMessage);
		}
		if (StringUtils.isBlank(secretKey)) {
			throw new ApiException("Missing Coinbase_SECRET_API_KEY. " + humanMessage);
		}
		if (StringUtils.isBlank(passphrase)) {
			throw new ApiException("Missing Coinbase_PASSPHRASE. " + humanMessage);
		}
	}

	// Builds the signed authentication headers; an empty timestamp means "now"
	private List<NameValuePair> createSecretHeaders(String timestamp,
																									HttpMethod httpMethod,
																									String path,
																									String data) {

		List<NameValuePair> secretHeaders = new ArrayList<>();

		// Every caller here passes "", so the current epoch second is used, and that same value
		// goes into both the header and the signature.
		timestamp = !timestamp.isEmpty() ? timestamp : String.valueOf(Instant.now().getEpochSecond());

		secretHeaders.add(new BasicNameValuePair("content-type", "application/json"));
		secretHeaders.add(new BasicNameValuePair("CB-ACCESS-KEY", apiKey));
		secretHeaders.add(new BasicNameValuePair("CB-ACCESS-TIMESTAMP", timestamp));
		secretHeaders.add(new BasicNameValuePair("CB-ACCESS-SIGN", generateSignature(timestamp, httpMethod, path, data)));
		secretHeaders.add(new BasicNameValuePair("CB-ACCESS-PASSPHRASE", passphrase));

		return secretHeaders;
	}

	/**
	 * Decodes the secret from Base64, MACs the concatenation of timestamp, method name, path and
	 * body, and Base64-encodes the result; for a GET on /accounts the signed text is the timestamp
	 * followed by "GET/accounts". hmacUtils is rebuilt on every call.
	 */
	public String generateSignature(String timestamp, HttpMethod method, String path, String data) {
		hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, Base64.decodeBase64(secretKey));
		final String complete = String.format("%s%s%s%s", timestamp, method, path, data);
		return Base64.encodeBase64String(hmacUtils.hmac(complete));
	}
}
