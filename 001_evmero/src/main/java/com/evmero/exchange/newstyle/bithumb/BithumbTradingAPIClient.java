/*
 * Implements the generic trading interface over Bithumb's private API: each method sends one
 * BithumbApi request and maps the JSON reply into generic balance, open-order, trade and
 * order-result objects. The only state is the BithumbApi built from the key pair, so the methods
 * need no particular call order. Buy and sell share mapJsonNodeTrade, which treats status "0000"
 * as success, the same code cancelOrder checks. Bithumb's side markers are turned into "buy" and
 * "sell", from "bid" in orders and from the search code in trade history.
 */
package com.evmero.exchange.newstyle.bithumb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.bithumb.dto.CurrencyInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BithumbTradingAPIClient implements TradingDataAPIClient {

  private final BithumbApi bithumbApi;

  public BithumbTradingAPIClient(String apiKey, String apiSecret) {
    bithumbApi = new BithumbApi(apiKey, apiSecret);
  }

  @Override
  public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
    JsonNode node = bithumbApi.getBalances();
    ObjectNode dataNode = (ObjectNode) node.get("data");

    Map<String, CurrencyInfo> currencyInfoMap = new HashMap<>();
    if (dataNode.isObject()) {

      Iterator<Entry<String, JsonNode>> fieldsIterator = dataNode.fields();
      while (fieldsIterator.hasNext()) {
        Entry<String, JsonNode> field = fieldsIterator.next();

        String fieldName = field.getKey();
        JsonNode fieldValue = field.getValue();

        // Balances arrive as flat fields such as "total_btc", "in_use_btc" and "available_btc";
        // the prefix is stripped and the rest upper-cased, so all three group under "BTC", and
        // other fields are skipped.
        if (fieldName.contains("total_") || fieldName.contains("in_use_") || fieldName.contains("available_")) {
          String symbol = fieldName.replaceAll("total_|in_use_|available_", "").toUpperCase(Locale.ROOT);
          // getOrDefault followed by put lets the three fields of one symbol fill a single
          // CurrencyInfo whatever order they arrive in.
          CurrencyInfo currencyInfo = currencyInfoMap.getOrDefault(symbol, new CurrencyInfo());

          // "total_" is tested first, then "in_use_", then "available_", so a name is assigned to
          // the first prefix it contains.
          if (fieldName.contains("total_")) {
            currencyInfo.setTotal(fieldValue.asText());
          } else if (fieldName.contains("in_use_")) {
            currencyInfo.setInUse(fieldValue.asText());
          } else if (fieldName.contains("available_")) {
            currencyInfo.setAvailable(fieldValue.asText());
          }

          currencyInfoMap.put(symbol, currencyInfo);
        }
      }
    }

    Map<String, CompleteBalance> completeBalanceMap = new ConcurrentHashMap<>();

    for (Entry<String, CurrencyInfo> entry : currencyInfoMap.entrySet()) {
      String symbol = entry.getKey();
      // Only the available amount is carried over; the next two amounts are zero and the last
      // argument is null.
      completeBalanceMap.put(symbol, new CompleteBalance(
          symbol,
          new BigDecimal(entry.getValue().getAvailable()),
          BigDecimal.ZERO,
          BigDecimal.ZERO,
          null));
    }

    return completeBalanceMap;
  }

  @Override
  public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
    Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();
    // A reply without a "data" field yields an empty map.
    JsonNode node = bithumbApi.getOrderInfo(currencyPair);

    // Current open orders information
    if (node.has("data")) {
      ArrayNode dataNode = (ArrayNode) node.get("data");
      for (JsonNode jNode : dataNode) {
        String orderCurrency = jNode.get("order_currency").asText();
        String paymentCurrency = jNode.get("payment_currency").asText();
        String symbol = orderCurrency + "_" + paymentCurrency;
        // Orders are grouped per "ORDER_PAYMENT" symbol by fetching the existing list or a new one
        // and putting it back.
        List<OpenOrder> openOrderList = orderMap.getOrDefault(symbol, new ArrayList<>());
        String orderId = jNode.get("order_id").asText();
        // Only "bid", in any case, means buy; every other type is treated as sell.
        String side = jNode.get("type").asText().equalsIgnoreCase("bid") ? "buy" : "sell";
        BigDecimal price = new BigDecimal(jNode.get("price").asText());
        BigDecimal qty = new BigDecimal(jNode.get("units_remaining").asText());
        // The leaves value is remaining units times price, so 0.5 units at 40000 gives 20000.
        BigDecimal leavesVal = qty.multiply(price);

        OpenOrder openOrder = new OpenOrder(orderId, side, price, qty, leavesVal);
        openOrder.setExchangeType("LIMIT");
        openOrderList.add(openOrder);
        orderMap.put(symbol, openOrderList);
      }
    }

    return orderMap;
  }

  @Override
  public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair)
      throws Exception {
    // Delegates with a default limit of 100.
    return returnTradeHistory(currencyPair, 100);
  }

  @Override
  public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit)
      throws Exception {
    Map<String, List<TradeHistory>> tradeHistoryMap = new HashMap<>();
    JsonNode node = bithumbApi.getUserTransactions(currencyPair);

    processTradeHistory(tradeHistoryMap, node.get("data"));

    return tradeHistoryMap;
  }

  private void processTradeHistory(
      Map<String, List<TradeHistory>> tradeHistoryMap,
      JsonNode tradeHistoryNode) {

    List<TradeHistory> tradeHisList = new LinkedList<>();

    for (JsonNode node : tradeHistoryNode) {
      int search = node.get("search").asInt();
      // Search code 1 is a buy and 2 a sell; rows with any other code are ignored.
      if (search == 1 || search == 2) {
        String orderCurrency = node.get("order_currency").asText();
        String paymentCurrency = node.get("payment_currency").asText();
        String feeCurrency = node.get("fee_currency").asText();
        BigDecimal feeValue = BigDecimal.valueOf(node.get("fee").asDouble());

        String symbol = orderCurrency + "_" + paymentCurrency;
        BigDecimal quantity = BigDecimal.valueOf(node.get("units").asDouble());
        BigDecimal price = BigDecimal.valueOf(node.get("price").asDouble());
        BigDecimal total = quantity.multiply(price);

        BigDecimal fee = BigDecimal.ZERO;
        // A fee is kept only when positive and charged in a currency other than the payment
        // currency, and it becomes a per-unit fee, so 0.001 over 2 units gives 0.0005; a zero unit
        // count with such a fee makes the division throw ArithmeticException.
        if (feeValue.doubleValue() > 0d && !feeCurrency.equalsIgnoreCase(paymentCurrency)) {
          fee = feeValue.divide(quantity, Util.getMc());
        }

        // transfer_date is divided by 1,000,000 before conversion, so 5000000 becomes 5, while its
        // raw text is kept as the trade's identifier.
        long time = node.get("transfer_date").asLong() / 1000000L;
        String side = search == 1 ? "buy" : "sell";

        TradeHistory tradeHistory =
            new TradeHistory(
                Util.getLocalDateTime(time),
                price,
                quantity,
                total,
                fee,
                node.get("transfer_date").asText(),
                side);

        tradeHisList.add(tradeHistory);
        tradeHistoryMap.put(symbol, tradeHisList);
      }
    }
  }

  @Override
  public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
    // The order type's enum name is lower-cased for the request, and only status "0000" counts as
    // cancelled; a missing status reads as "" through path() and gives 0.
    JsonNode jsonNode = bithumbApi.cancelOrder(orderType.name().toLowerCase(Locale.ROOT), currencyPair, orderNumber);
    String status = jsonNode.path("status").asText();
    if (status.equalsIgnoreCase("0000")) {
      return new CancelOrderResult(1); // Successfully cancelled the order
    } else {
      return new CancelOrderResult(0);
    }
  }

  @Override
  public OrderResult getOrder(String currencyPair, String orderNumber,
      GenericOrderType orderType) throws Exception {
    JsonNode jsonNode = bithumbApi.getOrderDetail(currencyPair, orderNumber);
    JsonNode dataNode = jsonNode.get("data");

    String paymentCurrency = dataNode.get("payment_currency").asText();
    // Unlike returnOpenOrders, this check is case-sensitive, so only exactly "bid" means buy.
    String type = dataNode.get("type").asText().equals("bid") ? "buy" : "sell";
    BigDecimal amount = BigDecimal.valueOf(dataNode.get("order_qty").asDouble());
    BigDecimal filled = BigDecimal.ZERO;

    List<TradeHistory> tradeHistoryList = new ArrayList<>();

    // Each contract entry is one fill; its units are summed so the unfilled amount can be found
    // afterwards.
    for (JsonNode node : dataNode.get("contract")) {
      BigDecimal price = BigDecimal.valueOf(node.get("price").asDouble());
      BigDecimal quantity = BigDecimal.valueOf(node.get("units").asDouble());
      BigDecimal total = BigDecimal.valueOf(node.get("total").asDouble());

      String feeCurrency = node.get("fee_currency").asText();
      BigDecimal feeValue = BigDecimal.valueOf(node.get("fee").asDouble());

      BigDecimal fee = BigDecimal.ZERO;
      // As in processTradeHistory, the fee here is divided by this fill's units.
      if (feeValue.doubleValue() > 0d && !feeCurrency.equalsIgnoreCase(paymentCurrency)) {
        fee = feeValue.divide(quantity, Util.getMc());
      }

      // Like transfer_date in trade history, this value is divided by 1,000,000 when passed to
      // getLocalDateTime.
      long time = node.get("transaction_date").asLong();

      TradeHistory trade = new TradeHistory(
          Util.getLocalDateTime(time / 1000000L),
          price,
          quantity,
          total,
          fee,
          orderNumber,
          type);
      tradeHistoryList.add(trade);

      filled = filled.add(quantity);
    }

    // Unfilled is ordered minus filled quantity, so an order of 1.0 with fills of 0.3 and 0.2
    // leaves 0.5.
    BigDecimal unfilled = amount.subtract(filled);
    return new OrderResult(orderNumber, tradeHistoryList, unfilled, "", true);
  }

  @Override
  public OrderResult sell(
      String currencyPair,
      BigDecimal sellPrice,
      BigDecimal amount,
      boolean reduceOnly,
      PTOrderTypeOrTime orderTypeOrTime) throws Exception {
    // Sell and buy differ only in the side string passed to trade; both hand the reply and
    // requested amount to mapJsonNodeTrade.
    JsonNode jsonNode = bithumbApi.trade("sell", currencyPair, sellPrice, amount, orderTypeOrTime);
    return mapJsonNodeTrade(jsonNode, amount);
  }

  @Override
  public OrderResult buy(
      String currencyPair,
      BigDecimal buyPrice,
      BigDecimal amount,
      boolean reduceOnly,
      PTOrderTypeOrTime orderTypeOrTime) throws Exception {
    JsonNode jsonNode = bithumbApi.trade("buy", currencyPair, buyPrice, amount, orderTypeOrTime);
    return mapJsonNodeTrade(jsonNode, amount);
  }

  /**
   * On a non-null reply with status "0000" it returns the order id with no trades and the whole
   * requested amount as unfilled; a null reply or any other status gives an empty OrderResult.
   */
  public OrderResult mapJsonNodeTrade(JsonNode jsonNode, BigDecimal amount) {
    if (jsonNode != null) {
      String code = jsonNode.get("status").asText();
      String orderId = jsonNode.path("order_id").asText();
      if (orderId != null && code.equals("0000")) {
        return new OrderResult(orderId, Collections.emptyList(), amount, "", false);
      }
    }
    return new OrderResult();
  }

  @Override
  public boolean getUserQualifies() {
    return true;
  }

  @Override
  public void refreshPrivateConnection() {
  }
}
