package com.evmero.exchange.bittrex;

import com.evmero.TradingAPIClient;
import com.evmero.TradingDataAPIClient;
import com.evmero.data.dto.bittrex.websocketapidto.Balance;
import com.evmero.data.dto.bittrex.websocketapidto.BalanceDelta;
import com.evmero.data.dto.bittrex.websocketapidto.Order;
import com.evmero.data.dto.bittrex.websocketapidto.Response;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.Strings;
import com.evmero.exchange.Util;
import com.evmero.exchange.generic.GenericOrderType;
import com.evmero.exchange.generic.ResultAnalyzer;
import com.evmero.exchange.generic.exceptions.PTUseCacheException;
import com.evmero.websocket.bittrex.bittrex4j.BittrexExchange;
import com.evmero.websocket.bittrex.bittrex4j.listeners.Listener;
import com.evmero.websocket.bittrex.bittrex4j.listeners.UpdateBalanceListener;
import com.evmero.websocket.bittrex.bittrex4j.listeners.UpdateOrdersListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// This class uses TradingAPIClient.getTradeHistoryRestCalls()

/**
 * Bittrex WebSocket API client
 */
public class BittrexWSTradingAPIClient implements TradingDataAPIClient {

  private static final Logger log = LogManager.getLogger(BittrexWSTradingAPIClient.class);
  private static final String BITTREX = "BITTREX";

  private BittrexExchange bittrexExchange;
  private BittrexClient bittrexClient;

  /**
   * Checked exceptions from construction propagate without being declared.
   */
  @SneakyThrows
  public BittrexWSTradingAPIClient(String apiKey, String apiSecret) {

    this.bittrexExchange = BittrexExchange.getInstance(apiKey, apiSecret);
    this.bittrexClient = new BittrexClient(apiKey, apiSecret);
  }

  @Override
  public String getApiKey() {
    return this.bittrexExchange.getApiKeySecret().getKey();
  }

  @Override
  public String getExchange() {
    return BITTREX;
  }

  @Override
  public Map<String, CompleteBalance> returnCompleteBalances() {

    Map<String, CompleteBalance> completeBalanceMap = new HashMap<>();

    Response<Balance[]> balances = this.bittrexExchange.getBalances();
    log.debug("call REST API getBalances with result {}", balances.isSuccess());

    if (balances.isSuccess()) {
      // The REST balances are first written into the first balance-delta observer, and the result
      // is then read back from that observer's tree. The returned map therefore reflects the
      // merged tree, not only this response. The first observer must be an UpdateBalanceListener.
      Arrays.stream(balances.getResult()).forEach(balance -> ((UpdateBalanceListener) this.bittrexExchange.getBalanceDeltaStateListeners().get_observers().get(0)).setBalance(balance));

      Listener<BalanceDelta> listener = this.bittrexExchange.getBalanceDeltaStateListeners().get_observers().get(0);
      Collection<Balance> bittrexBalances = ((UpdateBalanceListener)listener).getBalanceDeltaTree().values();

      bittrexBalances.forEach(bittrexBalance -> {
        BigDecimal available = bittrexBalance.getAvailable();
        BigDecimal onOrders = bittrexBalance.getPending();
        completeBalanceMap.put(bittrexBalance.getCurrency(), new CompleteBalance(bittrexBalance.getCurrency(), available, onOrders));
      });

      return completeBalanceMap;

    } else {
      log.error(balances.getMessage());
      // A failed call throws instead of returning an empty map, so callers can tell "no balances"
      // apart from a failure.
      throw new PTUseCacheException("Error getting balances");
    }
  }

  @Override
  public String returnFeeInfo() {
    // No fee info is provided; this always returns null.
    return null;
  }

  /**
   * Get all open orders for given currency pair
   *
   * @param currencyPair the currency pair (e.g. BTC_ETH or ALL)
   * @return all open orders, if no orders available an empty collection is returned
   * @throws IOException exception that might occur
   */
  @Override
  public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws IOException {

    Map<String, List<OpenOrder>> result = new HashMap<>();

    // When the socket is not connected, subscribed and authenticated, an empty map is returned.
    // This is the same result as having no open orders.
    if (this.bittrexExchange.getIsWebSocketConnectedSubscribedAndAouthanticated().get()) {

      // get all open orders for a given currency pair
      List<Order> allOrdersForOnePair = new LinkedList<>();

      // get all open orders for all currency pairs
      List<Order> allOrdersForAllPairs = new LinkedList<>();

      // This assumes the first order-delta observer exists and is an UpdateOrdersListener.
      UpdateOrdersListener updateOrdersListener = (UpdateOrdersListener) (this.bittrexExchange.getOrderDeltaStateListener().get_observers().get(0));

      // "ALL" matches in any case, but a specific pair must equal the order's exchange string
      // exactly.
      if (currencyPair.equalsIgnoreCase("ALL")) {

        allOrdersForAllPairs.addAll(updateOrdersListener.getOpenOrders().values());

        allOrdersForAllPairs.forEach(order -> {
          result.computeIfAbsent(order.getExchange(), k -> new ArrayList<>());
          OpenOrder openOrder = getOpenOrder(order);
          result.get(order.getExchange()).add(openOrder);
        });

      } else {
        updateOrdersListener.getOpenOrders().forEach((uuid, order) -> {
          if (order.getExchange().equals(currencyPair)) {
            allOrdersForOnePair.add(order);
          }
        });

        allOrdersForOnePair.forEach(o -> {
          result.computeIfAbsent(o.getExchange(), k -> new ArrayList<>());
          OpenOrder openOrder = getOpenOrder(o);
          result.get(o.getExchange()).add(openOrder);
        });
      }
    }

    return result;
  }

  /**
   * Converts an Order into an OpenOrder object
   *
   * @return an OpenOrder object
   */
  private OpenOrder getOpenOrder(Order o) {

    // Limit price
    BigDecimal rate = o.getLimit();

    // Number of units to trade
    BigDecimal amount = o.getQuantity();

    // For example, limit 0.002 × quantity 150 gives a total of 0.3.
    BigDecimal total = rate.multiply(amount);

    // Any order type containing "BUY" maps to "buy", for example "LIMIT_BUY". Every other type
    // maps to "sell".
    return new OpenOrder(o.getOrderUuid(), o.getOrderType().contains("BUY") ? "buy" : "sell", rate, amount, total);
  }

  /**
   * Get the trade history for given currency pair
   *
   * @param currencyPair the currency pair (e.g. BTC_ETH or ALL)
   * @return the trade history per currency pair, empty if no orders are available
   */
  @Override
  public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair) {

    Map<String, List<TradeHistory>> tradeHistoryMap = new HashMap<>();

    // check if the exchange is connected and if the local "database" has data store
    if (this.bittrexExchange.getIsWebSocketConnectedSubscribedAndAouthanticated().get() && !this.bittrexExchange.getOrderDeltaStateListener().get_observers().isEmpty()) {

      // Push/pop order does not determine the result, because each list is re-sorted by date
      // afterwards.
      Stack<Order> ordersSortedByDates = new Stack<>();

      UpdateOrdersListener listener = (UpdateOrdersListener) this.bittrexExchange.getOrderDeltaStateListener().get_observers().get(0);

      // TODO: rethink REST call
      // Check if REST call needs to be made and if yes, make it once
      if (!TradingAPIClient.getTradeHistoryRestCalls().contains(currencyPair)) {
        // execute REST call
        this.bittrexExchange.notifyOrderDeltaListenerWithOrderHistoryRestApiResult(currencyPair, listener);
        // The REST history is fetched only once per currencyPair string, and the result is
        // recorded in a shared set after the call returns. A throwing call is not recorded, so it
        // is retried next time. "ALL" and single pairs are tracked separately.
        TradingAPIClient.getTradeHistoryRestCalls().add(currencyPair);
      }

      if (currencyPair.equalsIgnoreCase("ALL")) {

        if (!listener.getAllOrderHistory().isEmpty()) {
          listener.getAllOrderHistory().values().forEach(ordersSortedByDates::push);
        }

      } else {
        listener.getAllOrderHistory().forEach((uuid, order) -> {
          if (order.getExchange().equals(currencyPair)) {
            ordersSortedByDates.push(order);
          }
        });
      }

      // convert order history into TradeHistory for return
      if (!ordersSortedByDates.empty()) {

        while (!ordersSortedByDates.empty()) {
          Order pop = ordersSortedByDates.pop();
          tradeHistoryMap.computeIfAbsent(pop.getExchange(), k -> new ArrayList<>());
          TradeHistory tradeHistory = convertOrderToTradeHistory(pop);
          tradeHistoryMap.get(pop.getExchange()).add(tradeHistory);
        }

        // sort by date in reverse order
        tradeHistoryMap.keySet().forEach(e -> tradeHistoryMap.get(e).sort(Comparator.comparing(TradeHistory::getDate, Comparator.reverseOrder())));
      }
    }

    return tradeHistoryMap;
  }

  /**
   * Convert from Order to TradeHistory
   *
   * @return a TradeHistory object
   */
  private TradeHistory convertOrderToTradeHistory(Order order) {

    // The close time is used as the trade date.
    LocalDateTime localDateTime = Util.getLocalDateTime(order.getClosed());

    String orderType = order.getOrderType().contains("BUY") ? "buy" : "sell";

    BigDecimal price = order.getPrice();

    BigDecimal fee = order.getCommissionPaid();

    // Commission is folded into the total price: it is added for buys and subtracted for sells.
    // For example, price 1.0 with fee 0.0025 gives 1.0025 for a buy and 0.9975 for a sell. The fee
    // argument below is therefore ZERO.
    if (orderType.equals("buy")) {
      price = price.add(fee);
    } else {
      price = price.subtract(fee);
    }

    // The executed price per unit is preferred, and the limit is used when it is absent.
    BigDecimal rate = order.getPricePerUnit() != null ? order.getPricePerUnit() : order.getLimit();

    // round up small buy rates
    if (orderType.equals("buy") && rate != null && rate.compareTo(BigDecimal.valueOf(0.001)) < 0) {
      // For example, a buy rate of 0.00051234 becomes 0.00051235. Rates of 0.001 and above, and
      // all sell rates, are unchanged.
      rate = rate.add(BigDecimal.valueOf(0.00000001));
    }

    // amount = filledAmount
    BigDecimal filled = order.getQuantity().subtract(order.getQuantityRemaining());

    // The amount is the filled quantity, for example 10 − 4 remaining = 6.
    return new TradeHistory(localDateTime, rate, filled, price, BigDecimal.ZERO, order.getOrderUuid(), orderType);
  }

  /**
   * Get the trade history for given currency pair and given limit
   * limit is ignored
   *
   * @param currencyPair the currency pair (e.g. BTC_ETH or ALL)
   * @param limit        ignored for websocket
   * @return the trade history per currency pair, empty if no orders are available
   */
  // todo: limit is ignored
  @Override
  public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) {
    return this.returnTradeHistory(currencyPair);
  }

  /**
   * Cancel the order for given order number. Bittrex does not need currencyPair as parameter.
   *
   * @param currencyPair the currency pair (e.g. BTC_ETH), not relevant for Bittrex
   * @param orderNumber  the order number to cancel
   * @param orderType    order type
   * @return a CancelOrderResult if successful, the API call cancel order (for Bittrex REST API) has no return value, so we either return a result or an exception is thrown
   * @throws IOException exception that might occur
   */
  @Override
  public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws IOException {

    BittrexClient.Response response = this.bittrexClient.cancelOrder(orderNumber);

    // Success requires the successful flag and an empty body, where empty means null or the
    // literal text "null".
    if (response.isSuccessful() && (response.getResultOrMessage() == null || StringUtils.equals(response.getResultOrMessage(), "null"))) {
      // Bittrex does not return anything on success
      return new CancelOrderResult(1);
    } else {
      // The IOException below is thrown after the analysis in every case.
      ResultAnalyzer.analyzeBittrexResult(response.getMessage());
      throw new IOException("Error: Cancel Order Response: " + response.getMessage());
    }
  }

  @Override
  public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws IOException {

    // UUID.fromString throws IllegalArgumentException for a non-UUID order number before any
    // lookup, because both caches are keyed by UUID.
    UUID uuid = UUID.fromString(orderNumber);

    // History is checked before open orders, so an order present in both resolves to its history
    // entry. REST is used only when neither cache has it.
    if (this.bittrexExchange.getIsWebSocketConnectedSubscribedAndAouthanticated().get() && !this.bittrexExchange.getOrderDeltaStateListener().get_observers().isEmpty()) {

      UpdateOrdersListener updateOrdersListener = (UpdateOrdersListener) this.bittrexExchange.getOrderDeltaStateListener().get_observers().get(0);

      // check for order history
      if (updateOrdersListener.getAllOrderHistory().containsKey(uuid)) {
        return convertOrderToOrderResult(updateOrdersListener.getAllOrderHistory().get(uuid));
      }

      // check for open orders
      if (updateOrdersListener.getOpenOrders().containsKey(uuid)) {
        return convertOrderToOrderResult(updateOrdersListener.getOpenOrders().get(uuid));
      }

      // now we try to fetch the order via REST API call
      Response<Order> response = this.bittrexExchange.getOrder(orderNumber);

      if (response.isSuccess()) {
        return convertOrderToOrderResult(response.getResult());
      } else {
        ResultAnalyzer.analyzeBittrexResult(response.getMessage());
      }
    }

    // This is reached when the socket is not ready or the REST lookup failed.
    throw new IOException("Cant create Bittrex OrderResult");
  }

  /**
   * convert Order to OrderResult
   *
   * @return OrderResult
   */
  private OrderResult convertOrderToOrderResult(Order order) {

    String orderId = order.getOrderUuid();
    List<TradeHistory> resultingTrades = new ArrayList<>();
    String orderOpenedDate = order.getOpened();
    LocalDateTime opened = Util.getLocalDateTime(orderOpenedDate);
    BigDecimal amount = order.getQuantity();
    BigDecimal unfilled = order.getQuantityRemaining();
    BigDecimal filledAmount = amount.subtract(unfilled);
    BigDecimal price = order.getPrice();
    BigDecimal fee = order.getCommissionPaid();
    String type = order.getOrderType();

    BigDecimal pricePerUnit = BigDecimal.ZERO;
    // A missing or zero price per unit stays ZERO.
    if (order.getPricePerUnit() != null && order.getPricePerUnit().doubleValue() != 0d) {
      pricePerUnit = order.getPricePerUnit();
    }

    // A trade is added only when something filled. For example, with amount 5: unfilled 5 gives no
    // trades, and unfilled 2 gives one trade of 3. Unlike the trade history, the price here is not
    // adjusted by the fee, and the fee is passed separately.
    if (unfilled.doubleValue() < amount.doubleValue()) {
      TradeHistory trade = new TradeHistory(opened, pricePerUnit, filledAmount, price, fee, orderId, type);
      resultingTrades.add(trade);
    }

    // The remaining quantity is reported as unfilled.
    return new OrderResult(orderId, resultingTrades, unfilled, "", true);
  }

  @Override
  public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws IOException {
    // postOnly is not passed on; only fillOrKill and immediateOrCancel affect the order.
    return trade(Strings.getTradeSell(), currencyPair, Strings.getOrderLimit(), sellPrice, amount, fillOrKill, immediateOrCancel);
  }

  @Override
  public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws IOException {
    return trade(Strings.getTradeBuy(), currencyPair, Strings.getOrderLimit(), buyPrice, amount, fillOrKill, immediateOrCancel);
  }

  /**
   * Creates a buy or sell order
   *
   * @param tradeType         BUY or SELL
   * @param currencyPair      the currency pair
   * @param orderType         the order type
   * @param rate              the rate to sell or buy at
   * @param amount            the amount to sell or buy
   * @param fillOrKill        whether the order is fill or kill
   * @param immediateOrCancel whether the order is immediate or cancel
   * @return OrderResult.
   * @throws IOException exception that might occur
   */
  private OrderResult trade(String tradeType, String currencyPair, String orderType, BigDecimal rate, BigDecimal amount, boolean fillOrKill, boolean immediateOrCancel) throws IOException {

    // fillOrKill takes precedence over immediateOrCancel. With neither set, the order is
    // good-til-cancelled.
    String timeInEffect = Strings.getTimeineffectGoodTilCancelled();
    if (fillOrKill) {
      timeInEffect = Strings.getTimeineffectFillOrKill();
    } else if (immediateOrCancel) {
      timeInEffect = Strings.getTimeineffectImmediateOrCancel();
    }

    // submit the order to the Bittrex REST API
    BittrexClient.Response response = this.bittrexClient.placeOrder(tradeType, currencyPair, orderType, amount.toString(), rate.toString(), timeInEffect, Strings.getConditionNone(), "0");

    if (response.isSuccessful()) {
      // The response body is deserialized into an OrderResult through the shared mapper.
      return Util.getMapper().readerFor(Util.getTradeOrderType()).readValue(response.getResultOrMessage());
    } else {
      ResultAnalyzer.analyzeBittrexResult(response.getMessage());
      throw new IOException("Bittrex REST API trade response: " + response.getMessage());
    }
  }

  @Override
  public boolean updateLeverage(String currencyPair, BigDecimal leverage) {
    // Leverage is not applied; this always reports true.
    return true;
  }

  /**
   * Both fields stay null until the setters are called.
   */
  public BittrexWSTradingAPIClient() {
  }

  public BittrexExchange getBittrexExchange() {
    return this.bittrexExchange;
  }

  public void setBittrexExchange(BittrexExchange bittrexExchange) {
    this.bittrexExchange = bittrexExchange;
  }

  public void setBittrexClient(BittrexClient bittrexClient) {
    this.bittrexClient = bittrexClient;
  }

}
