/*
 * Adapts a Kucoin REST client and its private websocket to the generic trading interface, turning
 * balances, open orders, fills and orders into the shared DTOs. Trade history and order lookup
 * both draw on the websocket trade cache held by the KucoinApi object, so fills the REST endpoints
 * do not return yet still appear. Buying and selling both go through trade, which rounds the
 * amount to the ticker's amount step before placing the order. Leverage, margin, fee and
 * qualification calls return fixed values.
 */
package com.evmero.exchange.oldstyle.kucoin;

import com.google.common.collect.Lists;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.UpdateMarginType;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import org.knowm.xchange.exceptions.ExchangeException;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.LogUtil;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinBalance;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinOrder;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinOrderHolder;
import com.evmero.exchange.oldstyle.kucoin.dto.KucoinWSOrder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.evmero.data.core.Exchanges.KUCOIN;
import static java.math.BigDecimal.ZERO;

@Log4j2
public class KucoinTradingAPIClient implements TradingDataAPIClient {

	/**
	 * Used for fee ratios: 8 significant digits, rounded half up, so 1 divided by 3 gives
	 * 0.33333333.
	 */
	@Getter
	private static final MathContext mc = new MathContext(8, RoundingMode.HALF_UP);

	private final String apiKey;

	@Setter
	@Getter
	private KucoinApi kucoinApi;

	/**
	 * Built on the KucoinApi created in the constructor; setKucoinApi replaces only the field
	 * above and does not rebuild this socket.
	 */
	private KucoinPrivateWS kucoinPrivateWS;

	public KucoinTradingAPIClient(final String apiKey, final String secretKey, final String passphrase, boolean testNet) {
		this.apiKey = apiKey;
		this.kucoinApi = new KucoinApi(apiKey, secretKey, passphrase, testNet);
		this.kucoinPrivateWS = new KucoinPrivateWS(kucoinApi);
	}

	@Override
	public String getApiKey() {
		return apiKey;
	}

	@Override
	public String getExchange() {
		return String.valueOf(KUCOIN);
	}

	@Override
	public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
		// Keyed by currency; if the exchange lists a currency twice, the later entry replaces the
		// earlier one.
		Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();
		List<KucoinBalance> kucoinBalances = kucoinApi.getAccountBalances();
		for (KucoinBalance kucoinBalance : kucoinBalances) {
			// Available and held amounts map straight across, and the third amount is always zero.
			CompleteBalance completeBalance = new CompleteBalance(kucoinBalance.getCurrency(), kucoinBalance.getAvailable(),
					kucoinBalance.getHolds(), ZERO, null);
			completeBalanceMap.put(kucoinBalance.getCurrency(), completeBalance);
		}
		return completeBalanceMap;
	}

	@Override
	public String returnFeeInfo() {
		return null;
	}

	@Override
	public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws IOException {
		Map<String, List<OpenOrder>> result = new HashMap<>();
		KucoinOrderHolder kucoinOrderHolder;
		// Pages are 1-based; the loop keeps fetching while a page comes back with at least 50
		// items, so 50 items leads to a request for page 2 and 12 items ends the loop.
		int currentPage = 1;
		do {
			kucoinOrderHolder = kucoinApi.getOpenOrders(currentPage);
			kucoinOrderHolder.getItems().forEach(order -> {
				// "ALL" in any case matches every symbol, while other pairs must match the symbol
				// exactly; orders with a blank side are skipped.
				if ((order.getSymbol().equals(currencyPair) || currencyPair.equalsIgnoreCase("ALL")) && StringUtils.isNotBlank(order.getSide())) {
					// Unfilled amount is size minus dealt size and the total is price times that,
					// e.g. size 10, dealt 4, price 2 gives 6 unfilled and a total of 12.
					BigDecimal amountUnfilled = order.getSize().subtract(order.getDealSize());
					OpenOrder openOrder = new OpenOrder(order.getId(), order.getSide(), order.getPrice(), amountUnfilled,
							order.getPrice().multiply(amountUnfilled));
					// Results are grouped under the upper-cased symbol, with a new list created
					// for the first order seen on a symbol.
					if (result.containsKey(order.getSymbol().toUpperCase())) {
						result.get(order.getSymbol().toUpperCase()).add(openOrder);
					}
					else {
						List<OpenOrder> openOrdersResult = new LinkedList<>();
						openOrdersResult.add(openOrder);
						result.put(order.getSymbol().toUpperCase(), openOrdersResult);
					}
				}
			});
			currentPage++;
		}
		while ((kucoinOrderHolder.getItems().size() >= 50));
		return result;
	}

	@Override
	public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) throws IOException {
		// Passes a limit of 0; the two-argument overload ignores the limit in any case.
		return returnTradeHistory(currencyPair, 0);
	}

	@Override
	public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws IOException {
		return callKucoinTradeHistory(currencyPair);
	}

	@NotNull
	private Map<String, List<TradeHistory>> callKucoinTradeHistory(String currencyPair) throws IOException {
		Map<String, List<TradeHistory>> result = new HashMap<>();
		// Fills are grouped by the symbol on each fill, so the map can hold pairs other than the
		// one asked for.
		KucoinOrderHolder kucoinOrderHolder = kucoinApi.getFills(currencyPair);
		kucoinOrderHolder.getItems().forEach(order -> {
			BigDecimal fee = ZERO;
			// A missing fee counts as zero.
			BigDecimal feeAmount = order.getFee() == null ? ZERO : order.getFee();
			BigDecimal total = order.getPrice().multiply(order.getSize());
			// When the symbol ends with the fee currency, as a USDT fee on "BTC-USDT" would, the
			// fee rate stays zero.
			final boolean ignoreFee = order.getSymbol().endsWith(order.getFeeCurrency());
			if (!ignoreFee) {
				// Buys divide the fee by the size and sells by the quote total, e.g. a buy of size
				// 2 with fee 0.002 gives a rate of 0.001.
				if (order.getSide().equals("buy"))
					fee = feeAmount.divide(order.getSize(), mc);
				else
					fee = feeAmount.divide(total, mc);
			}

			BigDecimal rate = order.getPrice();
			if (rate == null) {
				return;
			}
			// createdAt is epoch milliseconds and is read as UTC.
			LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(order.getCreatedAt()), ZoneId.of("UTC"));
			if (!result.containsKey(order.getSymbol())) {
				List<TradeHistory> tradeHistories1 = new LinkedList<>();
				tradeHistories1.add(new TradeHistory(date, rate, order.getSize(), total, fee, order.getOrderId(), order.getSide()));
				result.put(order.getSymbol(), tradeHistories1);
			}
			else {
				List<TradeHistory> tradeHistories1 = result.get(order.getSymbol());
				tradeHistories1.add(
						new TradeHistory(date, order.getPrice(), order.getSize(), total, fee, order.getOrderId(), order.getSide()));
			}
		});

		// Add orders from the websocket cache that the fills don't contain yet
		List<TradeHistory> tradeHistories = result.getOrDefault(currencyPair, new LinkedList<>());
		// Order numbers already present from REST, used to keep cached websocket trades from
		// duplicating them.
		final List<String> resultOrders = tradeHistories.stream().map(TradeHistory::getOrderNumber).collect(Collectors.toList());
		// Cached websocket orders are matched to the pair ignoring case.
		List<KucoinWSOrder> wsOrders = kucoinApi.getTradeHistoryCache().stream().filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair))
				.collect(Collectors.toList());
		List<TradeHistory> wsHistory = Lists.newArrayList(convertKucoinWSOrderDetailsToTradeHistory(wsOrders));
		for (TradeHistory tradeHistory : wsHistory) {
			// Only the REST order numbers are checked, so several cached matches for one order are
			// all added.
			if (!resultOrders.contains(tradeHistory.getOrderNumber())) {
				log.info("{} - Updating tradehistory using websocket data. order: {}", currencyPair, tradeHistory.getOrderNumber());
				tradeHistories.add(tradeHistory);
				// The put is needed because getOrDefault may have handed back a new list that is
				// not yet in the map.
				result.put(currencyPair, tradeHistories);
			}
		}

		return result;
	}

	@Override
	public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
		boolean isCancelled = kucoinApi.cancelOrder(orderNumber);
		// Reports 1 when the API confirms the cancel and 0 otherwise.
		return new CancelOrderResult(isCancelled ? 1 : 0);
	}

	@Override
	public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
		// Use cached websocket data first, fall back to the API
		List<KucoinWSOrder> wsOrders = kucoinApi.getTradeHistoryCache().stream().filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair))
				.filter(e -> e.getOrderId().equalsIgnoreCase(orderNumber)).collect(Collectors.toList());
		// A cache hit returns every cached match for the order, with the newest match's remainder
		// as the unfilled amount.
		if (wsOrders.size() == 0) {
			// The log line is throttled per order through LogUtil.cachedDelay with a key built
			// from the order number.
			if (LogUtil.cachedDelay("server-order" + orderNumber, 30))
				log.info("Getting order {} data from the server using API", orderNumber);
			KucoinOrder kucoinOrder = kucoinApi.getOrder(orderNumber);
			if (kucoinOrder != null) {
				BigDecimal amountUnfilled = ZERO;

				// A zero size leaves the unfilled amount at zero instead of going negative.
				if (kucoinOrder.getSize().doubleValue() > 0d) {
					amountUnfilled = kucoinOrder.getSize().subtract(kucoinOrder.getDealSize());
				}
				List<TradeHistory> resultingTrades = Lists.newArrayList(convertKucoinOrderDetailsToTradeHistory(kucoinOrder));
				// Market orders take their trades from the fill history filtered to this order id
				// instead of the single summary trade built above.
				if ("market".equalsIgnoreCase(kucoinOrder.getType())) {
					resultingTrades = returnTradeHistory(currencyPair).getOrDefault(currencyPair, Collections.emptyList()).stream()
							.filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).collect(Collectors.toList());
				}
				return new OrderResult(kucoinOrder.getId(), resultingTrades, amountUnfilled, "", true);
			}
			else {
				// A null order from the API is reported as an IOException.
				throw new IOException("Kucoin - there is a problem with get Order result is empty");
			}
		}
		else {
			List<TradeHistory> resultingTrades = Lists.newArrayList(convertKucoinWSOrderDetailsToTradeHistory(wsOrders));
			return new OrderResult(orderNumber, resultingTrades, wsOrders.get(wsOrders.size() - 1).getRemainSize(), "", true);
		}
	}

	/**
	 * Summarises a REST order as at most one trade covering its whole dealt size, and adds nothing
	 * when nothing has been dealt.
	 */
	private List<TradeHistory> convertKucoinOrderDetailsToTradeHistory(KucoinOrder order) {
		List<TradeHistory> result = new LinkedList<>();
		String orderType = order.getSide();
		LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(order.getCreatedAt()), ZoneId.of("UTC"));
		// order.createdAt gives time as long in milli so we need to convert it.
		BigDecimal price = order.getPrice();
		BigDecimal fee = ZERO;
		BigDecimal filledAmount = order.getDealSize();
		// the fee is ignored when it's paid in the quote currency
		final boolean ignoreFee = order.getSymbol().endsWith(order.getFeeCurrency());
		if (!ignoreFee) {
			// Buys divide the fee by the order size and sells by the dealt funds; a zero divisor
			// yields a zero rate instead of an ArithmeticException.
			if (order.getSide().equals("buy"))
				fee = order.getSize().signum() == 0 ? ZERO : order.getFee().divide(order.getSize(), mc);
			else
				fee = order.getDealFunds().signum() == 0 ? ZERO : order.getFee().divide(order.getDealFunds(), mc);
		}

		if (filledAmount.doubleValue() > 0d) {
			try {
				// Use the time of the last fill of this order
				KucoinOrderHolder kucoinOrderHolder = kucoinApi.getFillsByOrderId(order.getId());
				for (KucoinOrder filledOrder : kucoinOrderHolder.getItems()) {
					time = LocalDateTime.ofInstant(Instant.ofEpochMilli(filledOrder.getCreatedAt()), ZoneId.of("UTC"));
				}
			}
			catch (Exception e) {
				// If the fill lookup fails, the trade keeps the order's creation time.
				log.error("Unable to read order filled information {}", e.getMessage());
			}

			// The total is the dealt funds reported by the exchange, not price times amount.
			TradeHistory tradeHistory = new TradeHistory(time, price, filledAmount, order.getDealFunds(), fee, order.getId(),
					orderType);
			result.add(tradeHistory);
		}

		return result;
	}

	/**
	 * Turns each cached websocket match with a positive match size into one trade, with total
	 * equal to size times match price, e.g. 0.5 at 100 gives 50.
	 */
	private List<TradeHistory> convertKucoinWSOrderDetailsToTradeHistory(List<KucoinWSOrder> orders) {
		List<TradeHistory> result = new LinkedList<>();

		for (KucoinWSOrder order : orders) {
			String orderType = order.getSide();
			LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(order.getOrderTime()), ZoneId.of("UTC"));
			// order.orderTime gives time as long in milli so we need to convert it.
			BigDecimal price = order.getMatchPrice();
			BigDecimal fee = ZERO; // unknown from WS data
			BigDecimal filledAmount = order.getMatchSize();

			if (filledAmount.doubleValue() > 0d) {
				TradeHistory tradeHistory = new TradeHistory(time, price, filledAmount, filledAmount.multiply(price), fee,
						order.getOrderId(), orderType);
				result.add(tradeHistory);
			}
		}

		return result;
	}

	@Override
	public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly,
			PTOrderTypeOrTime orderTypeOrTime) throws Exception {
		return trade(currencyPair, "sell", sellPrice, amount, orderTypeOrTime);
	}

	@Override
	public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly,
			PTOrderTypeOrTime orderTypeOrTime) throws Exception {
		return trade(currencyPair, "buy", buyPrice, amount, orderTypeOrTime);
	}

	public OrderResult trade(String currencyPair, String buyOrSell, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime orderTypeOrTime)
			throws IOException {

		// Round the amount down to a multiple of amountMultiples
		final Ticker ticker = PublicAPIClient.tickers.get(currencyPair);
		if (ticker != null && ticker.getAmountMultiples() != null && ticker.getAmountMultiples().signum() > 0) {
			// Floors to a whole number of steps, e.g. 1.237 with a step of 0.01 gives 123 steps
			// and so 1.23.
			amount = amount.divide(ticker.getAmountMultiples(), 0, RoundingMode.FLOOR).multiply(ticker.getAmountMultiples());
		}

		// Defaults to a limit order with IOC; GTC keeps the limit type with GTC, MARKET sends a
		// market order with GTC, and any other value keeps limit IOC.
		String timeInForce = "IOC";
		String orderType = "limit";
		switch (orderTypeOrTime) {
		case GTC:
			timeInForce = "GTC";
			break;
		case MARKET:
			orderType = "market";
			timeInForce = "GTC";
			break;
		}

		KucoinOrderHolder orderHolder = kucoinApi.placeOrder(currencyPair, buyOrSell, amount, price, orderType, timeInForce);
		if (StringUtils.isNotBlank(orderHolder.getOrderId())) {
			// No trades are known at placement, so the full amount is returned as unfilled with
			// the final flag false.
			return new OrderResult(orderHolder.getOrderId(), Collections.emptyList(), amount, "", false);
		}
		else {
			// A blank order id from the exchange is treated as a failed placement.
			throw new ExchangeException("Kucoin - there is a problem with place Kucoin Limit Order ");
		}
	}

	@Override
	public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) {
		return true;
	}

	@Override
	public boolean updateMarginAmount(String currencyPair, BigDecimal amount, UpdateMarginType updateMarginType) throws Exception {
		return false;
	}

	@Override
	public boolean getUserQualifies() {
		return true;
	}

	@Override
	public void refreshPrivateConnection() {
		// Hands the refresh to the private websocket built in the constructor.
		this.kucoinPrivateWS.returnPrivateData();
	}
}
