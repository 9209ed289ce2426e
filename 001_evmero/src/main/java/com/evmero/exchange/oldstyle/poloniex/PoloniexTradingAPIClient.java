/*
 * Implements the generic trading interface for one exchange's spot market through a PoloniexApi
 * instance created in the constructor with the key pair and base URL. Each method makes one
 * PoloniexApi call and maps the result into the generic DTOs: balances from parsed JSON keyed by
 * currency, open orders and trades grouped by symbol, and cancel and order lookups into result
 * objects. buy and sell share trade(), which maps the generic order kind to an order type and
 * time-in-force and rounds the quote amount with precision from the ticker cache in
 * PublicAPIClient.
 */
package com.evmero.exchange.oldstyle.poloniex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PoloniexTradingAPIClient implements TradingDataAPIClient {

	private static final String TRADING_URL = "https://api.poloniex.com";
	private final String apiKey;
	private final String apiSecret;
	/**
	 * Every HTTP call in this class goes through this instance; the key and secret fields are kept
	 * only for getApiKey and construction.
	 */
	private final PoloniexApi api;

	public PoloniexTradingAPIClient(String apiKey, String apiSecret){
		api = new PoloniexApi(apiKey, apiSecret, TRADING_URL);
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
	}

	@Override
	public String getApiKey() { return this.apiKey; }

	@Override
	public String getExchange() { return "POLONIEX"; }

	/**
	 * Makes no API call and always returns null.
	 */
	@Override
	public String returnFeeInfo() throws Exception {
		return null;
	}

	/**
	 * Expects a JSON array of accounts, each with accountType and a balances array of {currency,
	 * available, hold}. Only SPOT accounts are read, and a currency that appears twice keeps its
	 * last entry.
	 */
	@Override
	public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
		Map<String, CompleteBalance> balanceMap = new HashMap<>();
		String value = api.balances();
		JsonArray balanceArray = GsonHolder.gson().fromJson(value, JsonArray.class);
		for(JsonElement element : balanceArray){
			JsonObject account = element.getAsJsonObject();
			if(!account.get("accountType").getAsString().equalsIgnoreCase("SPOT")) continue;
			JsonArray balances = account.get("balances").getAsJsonArray();
			for(JsonElement element1 : balances) {
				JsonObject balance = element1.getAsJsonObject();
				balanceMap.put(balance.get("currency").getAsString(),
						new CompleteBalance(balance.get("currency").getAsString(), balance.get("available").getAsBigDecimal(),
								balance.get("hold").getAsBigDecimal(), BigDecimal.ZERO, null));
			}
		}
		return balanceMap;
	}

	@Override
	public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
		List<PoloniexOrder> orders = api.getOrders(currencyPair);
		Map<String, List<OpenOrder>> openOrderMap = new ConcurrentHashMap<>();
		for (PoloniexOrder order : orders) {
			// getOrDefault does not store the new list, so the list is put back into the map after
			// each add.
			List<OpenOrder> list = openOrderMap.getOrDefault(order.getSymbol(), new ArrayList<>());
			// Open size is quantity minus filled, and the total is price times that size; for
			// example quantity 2, filled 0.5 and price 10 give 1.5 and 15.
			BigDecimal unfilled = order.getQuantity().subtract(order.getFilledQuantity());
			list.add(new OpenOrder(order.getId(), order.getSide().toLowerCase(Locale.ROOT),
					order.getPrice(), unfilled, order.getPrice().multiply(unfilled)));
			openOrderMap.put(order.getSymbol(), list);
		}
		return openOrderMap;
	}

	@Override
	public Map<String, List<TradeHistory>> returnTradeHistory(@NotNull String currencyPair) throws Exception {
		// A limit of 0 turns off the cap in the overload below.
		return returnTradeHistory(currencyPair, 0);
	}

	@Override
	public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
		// A null pair is sent as "all".
		currencyPair = currencyPair == null ? "all" : currencyPair;
		var historyOrders = api.getTradeHistory(currencyPair);
		Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
		int count = 0;
		for (var order : historyOrders) {
			// count goes up only when limit > 0, and it is compared before it is incremented. With
			// limit 3, entries at counts 0, 1 and 2 pass, and the fourth entry breaks the loop.
			if (limit > 0 && count++ >= limit) break;
			BigDecimal fee = BigDecimal.ZERO;
			// Symbols are read as COIN_BASE, so BTC_USDT gives coin BTC and base USDT. The fee
			// becomes a rate: a fee in the coin is divided by quantity (0.001 BTC on 1 BTC gives
			// 0.001), a fee in the base is divided by amount, and any other fee currency leaves it
			// at zero.
			String base = order.getSymbol().split("_")[1];
			String coin = order.getSymbol().split("_")[0];
			if (StringUtils.equalsIgnoreCase(order.getFeeCurrency(), coin)) {
				fee = order.getFeeAmount().divide(order.getQuantity(), Util.getMc());
			} else if (StringUtils.equalsIgnoreCase(order.getFeeCurrency(), base)) {
				fee = order.getFeeAmount().divide(order.getAmount(), Util.getMc());
			}
			List<TradeHistory> list = tradeHistoryMap.getOrDefault(order.getSymbol(), new ArrayList<>());
			list.add(new TradeHistory(
					LocalDateTime.ofEpochSecond(order.getCreateTime() / 1000, 0, ZoneOffset.UTC),
					order.getPrice(), order.getQuantity(), order.getAmount(), fee,
					order.getOrderId(), order.getSide().toLowerCase(Locale.ROOT)));
			tradeHistoryMap.put(order.getSymbol(), list);
		}
		return tradeHistoryMap;
	}

	@Override
	public CancelOrderResult cancelOrder(String currencyPair,
			String orderNumber, GenericOrderType orderType) throws Exception {
		var response = api.cancelById(orderNumber);
		var result = GsonHolder.gson().fromJson(response, JsonObject.class);
		// The cancel counts as 1 only when the parsed response contains an orderId field, and 0
		// otherwise.
		return new CancelOrderResult(result.has("orderId") ? 1 : 0);
	}

	@Override
	public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
		var order = api.getOrderById(orderNumber);
		List<TradeHistory> trades = new ArrayList<>();
		// Only an order in state FILLED yields a trade, built from its average price and filled
		// quantity and amount with zero fee; any other state returns an empty trade list.
		if(order.getState().equalsIgnoreCase("FILLED")) {
			trades.add(new TradeHistory(LocalDateTime.ofEpochSecond(order.getUpdateTime()/1000, 0, ZoneOffset.UTC),
					order.getAvgPrice(), order.getFilledQuantity(),
					order.getFilledAmount(), BigDecimal.ZERO, order.getId(), order.getSide().toLowerCase(Locale.ROOT)));
		}
		return new OrderResult(orderNumber,trades, BigDecimal.ZERO,"", true);
	}

	@Override
	public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount,
			boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
		return trade("SELL", currencyPair, sellPrice, amount, orderTypeOrTime);
	}

	@Override
	public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount,
			boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
		return trade("BUY", currencyPair, buyPrice, amount, orderTypeOrTime);
	}

	private OrderResult trade(String side, String currencyPair, BigDecimal price,
			BigDecimal quantity, PTOrderTypeOrTime orderTypeOrTime) {
		// Defaults are a limit order with GTC. IOC changes only the time-in-force, MARKET changes
		// only the order type, and any other constant keeps both defaults; a null argument throws
		// when the switch runs.
		String orderType = "limit";
		String timeInForce = "GTC";
		switch (orderTypeOrTime) {
			case IOC -> timeInForce = "IOC";
            case MARKET -> orderType = "MARKET";
		}
		// Quote amount is price times quantity. When the pair's ticker is cached it is rounded
		// HALF_DOWN to the ticker's base precision, so 12.345 at precision 2 becomes 12.34; with
		// no cached ticker the amount is sent unrounded.
		BigDecimal baseAmount = price.multiply(quantity);
        Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
        if (ticker != null) {
            baseAmount = baseAmount.setScale(ticker.getBaseAmountPrecision(), RoundingMode.HALF_DOWN);
        }
		// toPlainString keeps numbers out of scientific notation. The result carries the new order
		// id, the requested quantity and no trades, since fills are not known when the order is
		// placed.
		String orderNumber = api.placeOrder(currencyPair, "SPOT", orderType,
				side, timeInForce, price.toPlainString(), quantity.toPlainString(), baseAmount.toPlainString(), null);
		return new OrderResult(orderNumber, Collections.emptyList(), quantity, "",
				false);
	}

	@Override
	public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType,
			BigDecimal leverage) {
		// Makes no API call and always reports success.
		return true;
	}

	@Override
	public boolean updateMarginAmount(String currencyPair, BigDecimal amount,
			UpdateMarginType updateMarginType) throws Exception {
		// Makes no API call and always reports failure.
		return false;
	}

}
