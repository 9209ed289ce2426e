/*
 * Adapts Kraken Futures' signed REST endpoints to the generic trading client interface, turning
 * JSON responses into balances, open orders, fills, order states and leverage brackets. The path
 * to the exchange goes through get, post and put, which add the key, secret and demo flag.
 * refreshPositions is the one refresh point for the cached positions, leverage preferences and
 * fallback entry times. It merges a websocket position snapshot into the REST positions, then adds
 * bracket leverage and mark prices. Balances, trade history, leverage lookups and order margin
 * flags are all read from that cache. Brackets are cached separately, and static helpers read
 * missing or malformed JSON fields as empty or zero defaults.
 */
package com.evmero.exchange.newstyle.krakenfutures;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.BracketInfo;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

@Log4j2
public class KrakenFuturesTradingAPIClient implements TradingDataAPIClient {

  /**
   * Path prefix for every private endpoint called here; the public instrument and ticker calls
   * spell out the same prefix in full.
   */
  private static final String API = "/derivatives/api/v3";

  /**
   * Supplies the websocket position snapshot that refreshPositions overlays onto each REST
   * position.
   */
  private final KrakenFuturesPrivatePositionFeed privatePositionFeed;

  /**
   * Account kind chosen by the caller; "futures-coin" switches to coin-margined handling, and in
   * the three-argument constructor "demo" or "testnet" selects the demo host.
   */
  @Getter private final String type;
  private final String apiKey;
  private final String apiSecret;
  private final boolean demo;
  /**
   * Open positions keyed by exchange symbol, replaced as a whole on each refresh; mark price and
   * bracket leverage are later written into these same JSON objects.
   */
  private Map<String, JsonObject> positions = new ConcurrentHashMap<>();
  /**
   * Symbols with an isolated-margin max leverage. A symbol that is absent is treated as cross
   * margin. The map is swapped for a new copy, not edited in place.
   */
  private Map<String, BigDecimal> leveragePreferences = Collections.emptyMap();
  /**
   * Latest entry-side fill time per symbol. It is only filled when some REST position lacks its
   * own fillTime, and is used as the fallback entry time.
   */
  private Map<String, LocalDateTime> positionEntryTimes = Collections.emptyMap();
  /**
   * Bracket cache shared with callers of getLeverageBracket; refilled in place only after a full
   * instrument fetch succeeds.
   */
  private final Map<String, BracketHolder> leverageBrackets = new ConcurrentHashMap<>();

  public KrakenFuturesTradingAPIClient(String type, String apiKey, String apiSecret) {
    // Derives the demo flag from the account type, case-insensitively, so "Testnet" and "DEMO"
    // both route to the demo environment.
    this(type, apiKey, apiSecret, "demo".equalsIgnoreCase(type) || "testnet".equalsIgnoreCase(type));
  }

  public KrakenFuturesTradingAPIClient(String type, String apiKey, String apiSecret, boolean demo) {
    this.type = type;
    this.apiKey = apiKey;
    this.apiSecret = apiSecret;
    this.demo = demo;
    this.privatePositionFeed = new KrakenFuturesPrivatePositionFeed(apiKey, apiSecret, demo);
  }

  @Override
  public String getApiKey() {
    return apiKey;
  }

  @Override
  public String getExchange() {
    return "Kraken Futures";
  }

  @Override
  public String returnFeeInfo() {
    return null;
  }

  @Override
  public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
    // Each key under "accounts" is a wallet id. The wallet's currency is resolved by
    // accountCurrency, and wallets that resolve to the same currency are summed by mergeBalance.
    JsonObject response = get(API + "/accounts", Collections.emptyList());
    Map<String, CompleteBalance> balances = new ConcurrentHashMap<>();
    // The instrument list is only fetched for coin-margined accounts, where inverse wallets may
    // carry no currency field of their own.
    Map<String, String> inverseWalletCurrencies =
        isCoinMargined() ? inverseWalletCurrencies() : Collections.emptyMap();
    for (Entry<String, JsonElement> entry : object(response, "accounts").entrySet()) {
      JsonObject account = entry.getValue().getAsJsonObject();
      String currency =
          accountCurrency(entry.getKey(), account, inverseWalletCurrencies, isCoinMargined());
      if (currency == null) {
        continue;
      }
      // Available margin falls back to "available", then zero. Portfolio value falls back to
      // "balanceValue", then to the available amount chosen here.
      BigDecimal available = decimal(account, "availableMargin", decimal(account, "available", BigDecimal.ZERO));
      BigDecimal portfolio = decimal(account, "portfolioValue", decimal(account, "balanceValue", available));
      mergeBalance(balances, currency, available, portfolio);
    }
    // Positions are refreshed after the wallets are read and added as extra entries keyed by
    // symbol, so a symbol equal to a currency code would overwrite that wallet's balance.
    refreshPositions();
    for (Entry<String, JsonObject> entry : positions.entrySet()) {
      BigDecimal amount = decimal(entry.getValue(), "size", BigDecimal.ZERO).abs();
      BigDecimal markPrice = decimal(entry.getValue(), "markPrice", BigDecimal.ZERO);
      // The position value is abs(size) times the cached mark price; for example size -3 at mark
      // 200 gives amount 3 and value 600, with the side carried separately below.
      CompleteBalance balance = new CompleteBalance(entry.getKey(), amount, BigDecimal.ZERO, amount.multiply(markPrice), DustState.FALSE, BigDecimal.ZERO, null);
      balance.setFuturesBalance(true);
      balance.setPTPositionSide(isShortPosition(entry.getValue()) ? PositionSide.SHORT : PositionSide.LONG);
      balance.setAccountLeverage(positionLeverage(entry.getValue(), leveragePreferences.get(entry.getKey())));
      balance.setMarginUsed(decimal(entry.getValue(), "initialMargin", BigDecimal.ZERO));
      balances.put(entry.getKey(), balance);
    }
    return balances;
  }

  @Override
  public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
    JsonObject response = get(API + "/openorders", Collections.emptyList());
    // Entries are read from "openOrders" and, when that is empty or missing, from "orders".
    JsonArray orders = array(response, "openOrders");
    if (orders.size() == 0) {
      orders = array(response, "orders");
    }
    Map<String, List<OpenOrder>> parsed = mapOpenOrders(orders, currencyPair);
    // When the exchange returned orders but the symbol filter kept none, only field names are
    // logged, which helps spot a differently shaped response without dumping values.
    if (orders.size() > 0 && parsed.isEmpty()) {
      log.debug(
          "Kraken Futures open-order response had {} entries but none matched {}. Top-level fields: {}; first entry fields: {}",
          orders.size(),
          currencyPair,
          fields(response),
          orderFields(orders.get(0)));
    }
    return parsed;
  }

  /**
   * Groups resting orders by symbol, keeping only those that match currencyPair or every order for
   * "ALL"; the cross-margin flag is set on every order.
   */
  static Map<String, List<OpenOrder>> mapOpenOrders(JsonArray orders, String currencyPair) {
    Map<String, List<OpenOrder>> result = new ConcurrentHashMap<>();
    for (JsonElement element : orders) {
      JsonObject order = element.getAsJsonObject();
      // Some responses wrap each order in an "order" object, so that inner object is read when
      // present.
      if (order.has("order") && order.get("order").isJsonObject()) {
        order = order.getAsJsonObject("order");
      }
      String symbol = string(order, "symbol");
      if (!matches(currencyPair, symbol)) {
        continue;
      }
      // Remaining size is "unfilledSize" if given, otherwise quantity minus filled; quantity 5
      // with filled 2 gives 3. The absolute value keeps sell sizes positive.
      BigDecimal quantity = decimal(order, "unfilledSize", decimal(order, "quantity", BigDecimal.ZERO).subtract(decimal(order, "filled", BigDecimal.ZERO))).abs();
      // Stop orders carry no limit price, so their trigger price is used; with neither field the
      // price and total are zero.
      BigDecimal price = decimal(order, "limitPrice", decimal(order, "stopPrice", BigDecimal.ZERO));
      OpenOrder openOrder = new OpenOrder(value(order, "order_id", "orderId"), string(order, "side"), price, quantity, price.multiply(quantity));
      openOrder.setExchangeType(value(order, "orderType", "type"));
      openOrder.setCrossMargin(true);
      result.computeIfAbsent(symbol, ignored -> new ArrayList<>()).add(openOrder);
    }
    return result;
  }

  @Override
  public Map<String, List<TradeHistory>> returnTradeHistory(@NotNull String currencyPair) throws Exception {
    return returnTradeHistory(currencyPair, 1000);
  }

  @Override
  public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
    // The limit is not used; history is built from the cached open positions, giving at most one
    // synthetic trade per symbol.
    refreshPositions();
    return mapPositions(positions, currencyPair, leveragePreferences, positionEntryTimes);
  }

  /**
   * Groups fills by symbol in the order the array lists them. It keeps at most limit fills per
   * symbol and silently drops later ones; with liquidationsOnly it keeps only fills that
   * isLiquidation accepts.
   */
  static Map<String, List<TradeHistory>> mapFills(JsonArray fills, String currencyPair, int limit, boolean liquidationsOnly) {
    Map<String, List<TradeHistory>> result = new HashMap<>();
    for (JsonElement element : fills) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject fill = element.getAsJsonObject();
      String symbol = string(fill, "symbol");
      if (!matches(currencyPair, symbol) || (liquidationsOnly && !isLiquidation(fill))) {
        continue;
      }
      List<TradeHistory> history = result.computeIfAbsent(symbol, ignored -> new ArrayList<>());
      if (history.size() < limit) {
        history.add(fillTrade(fill));
      }
    }
    return result;
  }

  /**
   * The shorter overloads pass empty preference and entry-time maps, so every position counts as
   * cross margin and needs its own fillTime.
   */
  static Map<String, List<TradeHistory>> mapPositions(Map<String, JsonObject> positions, String currencyPair) {
    return mapPositions(positions, currencyPair, Collections.emptyMap());
  }

  static Map<String, List<TradeHistory>> mapPositions(
      Map<String, JsonObject> positions, String currencyPair, Map<String, BigDecimal> leveragePreferences) {
    return mapPositions(positions, currencyPair, leveragePreferences, Collections.emptyMap());
  }

  static Map<String, List<TradeHistory>> mapPositions(
      Map<String, JsonObject> positions,
      String currencyPair,
      Map<String, BigDecimal> leveragePreferences,
      Map<String, LocalDateTime> positionEntryTimes) {
    Map<String, List<TradeHistory>> result = new HashMap<>();
    for (Entry<String, JsonObject> entry : positions.entrySet()) {
      // Flat positions, those of size zero or with size missing, are skipped.
      if (!matches(currencyPair, entry.getKey()) || decimal(entry.getValue(), "size", BigDecimal.ZERO).signum() == 0) {
        continue;
      }
      TradeHistory position =
          positionTrade(entry.getKey(), entry.getValue(), leveragePreferences, positionEntryTimes.get(entry.getKey()));
      // positionTrade returns null when neither the position nor the fill fallback gives an entry
      // time, and such positions are left out.
      if (position != null) {
        result.put(entry.getKey(), Collections.singletonList(position));
      }
    }
    return result;
  }

  @Override
  public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
    // A response without "cancelStatus" reads as an empty object, giving an empty status and a
    // result of 0.
    JsonObject status = object(post(API + "/cancelorder", pair("order_id", orderNumber)), "cancelStatus");
    String state = string(status, "status");
    // "notFound" counts as success along with "cancelled", so cancelling an order that has already
    // gone from the book still returns 1.
    return new CancelOrderResult("cancelled".equalsIgnoreCase(state) || "notFound".equalsIgnoreCase(state) ? 1 : 0);
  }

  @Override
  public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
    JsonArray orders = array(post(API + "/orders/status", pair("orderIds", orderNumber)), "orders");
    String state = orders.size() == 0 ? "" : string(orders.get(0).getAsJsonObject(), "status");
    // The fills list is only downloaded when the order is unknown to the status endpoint or
    // already executed, which avoids the extra request for orders still resting.
    JsonArray fills = orders.size() == 0 || isExecutedState(state)
        ? array(get(API + "/fills", Collections.emptyList()), "fills")
        : new JsonArray();
    OrderResult result = mapOrder(orders, fills, currencyPair, orderNumber);
    // The margin flag comes from the cached preferences of the last refresh, not from the order
    // itself: any symbol with a stored isolated leverage marks the fills as not cross margin.
    boolean crossMargin = !leveragePreferences.containsKey(currencyPair);
    for (TradeHistory trade : result.getResultingTrades()) {
      trade.setCrossMargin(crossMargin);
    }
    return result;
  }

  /**
   * Builds an order result from the first status entry and from the fills that carry this order
   * id. When the status list is empty, the order is reported with zero unfilled and marked
   * FULLY_EXECUTED if matching fills exist.
   */
  static OrderResult mapOrder(JsonArray orders, JsonArray fills, String currencyPair, String orderNumber) {
    List<TradeHistory> orderFills = orderFills(fills, currencyPair, orderNumber);
    if (orders.size() == 0) {
      OrderResult result = new OrderResult(orderNumber, orderFills, BigDecimal.ZERO, "", true);
      if (!orderFills.isEmpty()) {
        result.setState("FULLY_EXECUTED");
      }
      return result;
    }
    JsonObject entry = orders.get(0).getAsJsonObject();
    JsonObject order = object(entry, "order");
    String state = string(entry, "status");
    // Open orders report abs(quantity - filled), so quantity 10 with 4 filled leaves 6 and the
    // last constructor argument is false; executed states force zero.
    BigDecimal unfilled = isExecutedState(state)
        ? BigDecimal.ZERO
        : decimal(order, "quantity", BigDecimal.ZERO).subtract(decimal(order, "filled", BigDecimal.ZERO)).abs();
    OrderResult result = new OrderResult(orderNumber, orderFills, unfilled, rejectionReason(entry), unfilled.signum() == 0);
    result.setState(state);
    return result;
  }

  private static List<TradeHistory> orderFills(JsonArray fills, String currencyPair, String orderNumber) {
    List<TradeHistory> result = new ArrayList<>();
    // The 100-per-symbol cap is applied before the id filter, so a fill of this order that falls
    // past the first 100 fills of its symbol is not returned.
    for (List<TradeHistory> history : mapFills(fills, currencyPair, 100, false).values()) {
      for (TradeHistory trade : history) {
        if (orderNumber.equalsIgnoreCase(trade.getOrderNumber())) {
          result.add(trade);
        }
      }
    }
    return result;
  }

  /**
   * Status names checked case-insensitively as a completed order.
   */
  private static boolean isExecutedState(String state) {
    return "FULLY_EXECUTED".equalsIgnoreCase(state) || "FILLED".equalsIgnoreCase(state) || "EXECUTED".equalsIgnoreCase(state);
  }

  @Override
  public List<TradeHistory> getTrades(String currencyPair, GenericOrderType orderType) throws Exception {
    Map<String, List<TradeHistory>> fills =
        mapFills(array(get(API + "/fills", Collections.emptyList()), "fills"), currencyPair, 100, false);
    // The exact-key lookup fails for a pair requested in a different letter case, such as "pf_x"
    // for "PF_X". Such fills are still returned through the flattening below, because mapFills
    // matched them case-insensitively.
    if (!"ALL".equalsIgnoreCase(currencyPair) && fills.containsKey(currencyPair)) {
      return fills.get(currencyPair);
    }
    List<TradeHistory> result = new ArrayList<>();
    for (List<TradeHistory> history : fills.values()) {
      result.addAll(history);
    }
    return result;
  }

  @Override
  public OrderResult sell(String pair, BigDecimal price, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderType) throws Exception {
    return trade("sell", pair, price, amount, reduceOnly, orderType);
  }

  @Override
  public OrderResult buy(String pair, BigDecimal price, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderType) throws Exception {
    return trade("buy", pair, price, amount, reduceOnly, orderType);
  }

  /**
   * Package-private post-only entry points; they always send a GTC order, which orderParams turns
   * into the "post" order type.
   */
  OrderResult sellPostOnly(String pair, BigDecimal price, BigDecimal amount) throws Exception {
    return trade("sell", pair, price, amount, false, PTOrderTypeOrTime.GTC, true);
  }

  OrderResult buyPostOnly(String pair, BigDecimal price, BigDecimal amount) throws Exception {
    return trade("buy", pair, price, amount, false, PTOrderTypeOrTime.GTC, true);
  }

  @Override
  public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) throws Exception {
    // Builds the parameters before the request, so an unsupported margin type throws without
    // contacting the exchange.
    List<NameValuePair> params = leveragePreferenceParams(currencyPair, leverageMarginType, leverage);
    put(API + "/leveragepreferences", params);
    // The local cache is updated on a copy and then swapped in, so readers never see a map
    // mid-update; crossed margin removes the symbol, isolated stores the requested leverage.
    Map<String, BigDecimal> latestPreferences = new ConcurrentHashMap<>(leveragePreferences);
    if (leverageMarginType == LeverageMarginType.CROSSED) {
      latestPreferences.remove(currencyPair);
    } else {
      latestPreferences.put(currencyPair, leverage);
    }
    leveragePreferences = latestPreferences;
    return true;
  }

  /**
   * Cross margin is requested by sending only the symbol with no maxLeverage; isolated adds
   * maxLeverage as a plain string, such as 10 rather than 1E+1.
   */
  static List<NameValuePair> leveragePreferenceParams(
      String currencyPair, LeverageMarginType marginType, BigDecimal leverage) {
    List<NameValuePair> params = pair("symbol", currencyPair);
    if (marginType == LeverageMarginType.CROSSED) {
      return params;
    }
    if (marginType != LeverageMarginType.ISOLATED) {
      throw new IllegalArgumentException("Kraken Futures requires buy_margin_type CROSSED or ISOLATED");
    }
    params.add(new BasicNameValuePair("maxLeverage", leverage.toPlainString()));
    return params;
  }

  public int getLeverage(String currencyPair) {
    JsonObject position = positions.get(currencyPair);
    // Returns -1 for a symbol with no cached position. Leverage is truncated toward zero by
    // intValue, so 12.5 becomes 12.
    return position == null ? -1 : positionLeverage(position, leveragePreferences.get(currencyPair)).intValue();
  }

  @Override
  public Map<String, List<TradeHistory>> refreshLeveragePosition() {
    // A failed refresh is only logged, and the previously cached positions are still mapped and
    // returned.
    try {
      refreshPositions();
    } catch (Exception e) {
      log.debug("Unable to refresh Kraken Futures positions", e);
    }
    return mapPositions(positions, "ALL", leveragePreferences, positionEntryTimes);
  }

  @Override
  public List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
    return Collections.emptyList();
  }

  @Override
  public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {
    try {
      // Reuses the fill mapper with the liquidation filter; any request or parse failure yields an
      // empty map instead of an exception.
      return mapFills(array(get(API + "/fills", Collections.emptyList()), "fills"), currencyPair, 100, true);
    } catch (Exception e) {
      log.debug("Unable to retrieve Kraken Futures liquidations", e);
      return Collections.emptyMap();
    }
  }

  @Override
  public Map<String, BracketHolder> getLeverageBracket() {
    try {
      // The instrument list is reloaded when LogUtil.cachedDelay for this key and 300 returns
      // true, or when the cache is empty.
      if (LogUtil.cachedDelay("krakenFutures.brackets", 300) || leverageBrackets.isEmpty()) {
        Map<String, BracketHolder> result = new HashMap<>();
        for (JsonElement element : array(
            KrakenFuturesApi.getPublicData("/derivatives/api/v3/instruments", null, demo)
                .getAsJsonObject(),
            "instruments")) {
          JsonObject instrument = element.getAsJsonObject();
          // Only instruments that the public client accepts as supported perpetuals for this
          // account's margin kind become brackets.
          if (!KrakenFuturesPublicAPIClient.isSupportedPerpetual(instrument, isCoinMargined())) {
            continue;
          }
          BracketHolder holder = new BracketHolder();
          holder.setSymbol(string(instrument, "symbol"));
          holder.setMaxQuantity(
              decimal(instrument, "maxPositionSize", BigDecimal.ZERO).doubleValue());
          JsonArray levels = array(instrument, "marginLevels");
          // Each margin level becomes bracket index+1 whose floor is its own numNonContractUnits
          // and whose cap is the next level's floor; the last cap is Double.MAX_VALUE. Levels at 0
          // and 500000 with initialMargin 0.02 give bracket 1 covering [0, 500000) at leverage 50.
          for (int index = 0; index < levels.size(); index++) {
            JsonObject level = levels.get(index).getAsJsonObject();
            BracketInfo bracket = new BracketInfo();
            bracket.setBracket(index + 1);
            bracket.setNotionalFloor(
                decimal(level, "numNonContractUnits", BigDecimal.ZERO).doubleValue());
            bracket.setNotionalCap(
                index + 1 < levels.size()
                    ? decimal(
                            levels.get(index + 1).getAsJsonObject(),
                            "numNonContractUnits",
                            BigDecimal.ZERO)
                        .doubleValue()
                    : Double.MAX_VALUE);
            bracket.setInitialLeverage(leverage(level, "initialMargin"));
            bracket.setMaintMarginRatio(
                decimal(level, "maintenanceMargin", BigDecimal.ZERO).doubleValue());
            holder.getBrackets().add(bracket);
          }
          result.put(holder.getSymbol(), holder);
        }
        // The cache is only replaced after every instrument has parsed; on an exception the catch
        // leaves the previous brackets in place.
        leverageBrackets.clear();
        leverageBrackets.putAll(result);
      }
    } catch (Exception e) {
      log.debug("Unable to retrieve Kraken Futures leverage brackets", e);
    }
    return leverageBrackets;
  }

  private OrderResult trade(
      String side,
      String symbol,
      BigDecimal price,
      BigDecimal amount,
      boolean reduceOnly,
      PTOrderTypeOrTime type)
      throws Exception {
    return trade(side, symbol, price, amount, reduceOnly, type, false);
  }

  private OrderResult trade(
      String side,
      String symbol,
      BigDecimal price,
      BigDecimal amount,
      boolean reduceOnly,
      PTOrderTypeOrTime type,
      boolean postOnly)
      throws Exception {
    List<NameValuePair> params = orderParams(
        side,
        symbol,
        price,
        amount,
        reduceOnly,
        type,
        postOnly);
    // A response without "sendStatus" gives an empty order id and an empty status.
    JsonObject status = object(post(API + "/sendorder", params), "sendStatus");
    return new OrderResult(
        string(status, "order_id"),
        Collections.emptyList(),
        BigDecimal.ZERO,
        "placed".equalsIgnoreCase(string(status, "status")) ? "" : value(status, "reason", "status"),
        false);
  }

  /**
   * Maps the generic order type to Kraken Futures fields: MARKET sends no price, IOC and GTC send
   * limitPrice, and STOP_MARKET sends the price as stopPrice. postOnly only takes effect for GTC,
   * and any other type throws before a request is made.
   */
  static List<NameValuePair> orderParams(
      String side,
      String symbol,
      BigDecimal price,
      BigDecimal amount,
      boolean reduceOnly,
      PTOrderTypeOrTime type,
      boolean postOnly) {
    List<NameValuePair> params =
        pair(
            "symbol", symbol,
            "side", side,
            "size", amount.toPlainString(),
            "reduceOnly", String.valueOf(reduceOnly));
    if (type == PTOrderTypeOrTime.MARKET) {
      params.add(new BasicNameValuePair("orderType", "mkt"));
    } else if (type == PTOrderTypeOrTime.IOC) {
      params.add(new BasicNameValuePair("orderType", "ioc"));
      params.add(new BasicNameValuePair("limitPrice", price.toPlainString()));
    } else if (type == PTOrderTypeOrTime.GTC) {
      params.add(new BasicNameValuePair("orderType", postOnly ? "post" : "lmt"));
      params.add(new BasicNameValuePair("limitPrice", price.toPlainString()));
    } else if (type == PTOrderTypeOrTime.STOP_MARKET) {
      params.add(new BasicNameValuePair("orderType", "stp"));
      params.add(new BasicNameValuePair("stopPrice", price.toPlainString()));
    } else {
      throw new IllegalArgumentException("Unsupported Kraken Futures order type " + type);
    }
    return params;
  }

  private void refreshPositions() throws Exception {
    // The websocket snapshot is taken before the REST call. Its fields overwrite matching REST
    // fields, so the websocket values win wherever both carry a field.
    Map<String, JsonObject> websocketPositions = privatePositionFeed.snapshotPositions();
    Map<String, JsonObject> latest = new ConcurrentHashMap<>();
    for (JsonElement element : array(get(API + "/openpositions", Collections.emptyList()), "openPositions")) {
      JsonObject position = element.getAsJsonObject();
      String symbol = string(position, "symbol");
      // Positions without a symbol are dropped because every cache and lookup is keyed by symbol.
      if (!symbol.isEmpty()) {
        latest.put(symbol, position);
      }
    }
    mergePrivatePositionFields(latest, websocketPositions);
    // The new map is published before leverage and mark prices are added below; those steps write
    // into the same JSON objects.
    positions = latest;
    // The fills endpoint is only called when at least one position lacks a usable fillTime;
    // otherwise the fallback map is emptied.
    positionEntryTimes = hasMissingPositionTimes(latest)
        ? latestEntryFillTimes(array(get(API + "/fills", Collections.emptyList()), "fills"), latest)
        : Collections.emptyMap();
    Map<String, BigDecimal> latestPreferences = new ConcurrentHashMap<>();
    // Failure here is tolerated. The preferences map then holds only what was read before the
    // error, possibly nothing, so the affected symbols are treated as cross margin.
    try {
      for (JsonElement element : array(get(API + "/leveragepreferences", Collections.emptyList()), "leveragePreferences")) {
        JsonObject preference = element.getAsJsonObject();
        String symbol = string(preference, "symbol");
        if (!symbol.isEmpty()) {
          latestPreferences.put(symbol, decimal(preference, "maxLeverage", BigDecimal.ZERO));
        }
      }
    } catch (Exception e) {
      log.debug("Unable to retrieve Kraken Futures leverage preferences", e);
    }
    leveragePreferences = latestPreferences;
    addInstrumentLeverages(latest, latestPreferences);
    refreshMarkPrices(latest);
  }

  /**
   * Writes a bracket-derived "instrumentMaxLeverage" into cross-margin positions that lack one, so
   * positionLeverage has a last fallback.
   */
  private void addInstrumentLeverages(
      Map<String, JsonObject> currentPositions, Map<String, BigDecimal> preferences) {
    // The first pass only decides whether brackets are needed at all, so getLeverageBracket and
    // its possible instrument download are skipped when every position already has a value.
    boolean needsInstrumentLeverage = false;
    for (Entry<String, JsonObject> entry : currentPositions.entrySet()) {
      if (preferences.containsKey(entry.getKey())) {
        continue;
      }
      JsonObject position = entry.getValue();
      if (decimal(position, "instrumentMaxLeverage", BigDecimal.ZERO).signum() <= 0) {
        needsInstrumentLeverage = true;
        break;
      }
    }
    if (!needsInstrumentLeverage) {
      return;
    }
    Map<String, BracketHolder> brackets = getLeverageBracket();
    for (Entry<String, JsonObject> entry : currentPositions.entrySet()) {
      if (preferences.containsKey(entry.getKey())) {
        continue;
      }
      JsonObject position = entry.getValue();
      if (decimal(position, "instrumentMaxLeverage", BigDecimal.ZERO).signum() > 0) {
        continue;
      }
      BracketHolder bracket = brackets.get(entry.getKey());
      // Notional is abs(size) times the current mark price, or the entry price when no mark is
      // present yet, because refreshMarkPrices runs after this step. A size of -2 at mark 30000
      // gives 60000.
      BigDecimal notional = decimal(position, "size", BigDecimal.ZERO)
          .abs()
          .multiply(decimal(position, "markPrice", positionEntryPrice(position)));
      BigDecimal leverage = leverageForNotional(bracket, notional);
      if (leverage.signum() > 0) {
        position.addProperty("instrumentMaxLeverage", leverage);
      }
    }
  }

  /**
   * Picks the first bracket whose half-open range [floor, cap) contains the notional and returns
   * its initial leverage. A missing holder, a null notional or a notional outside every range
   * gives zero.
   */
  static BigDecimal leverageForNotional(BracketHolder holder, BigDecimal notional) {
    if (holder == null || notional == null) {
      return BigDecimal.ZERO;
    }
    for (BracketInfo bracket : holder.getBrackets()) {
      BigDecimal floor = BigDecimal.valueOf(bracket.getNotionalFloor());
      BigDecimal cap = BigDecimal.valueOf(bracket.getNotionalCap());
      if (notional.compareTo(floor) >= 0 && notional.compareTo(cap) < 0) {
        return BigDecimal.valueOf(bracket.getInitialLeverage());
      }
    }
    return BigDecimal.ZERO;
  }

  static void mergePrivatePositionFields(
      Map<String, JsonObject> restPositions, Map<String, JsonObject> websocketPositions) {
    if (websocketPositions == null || websocketPositions.isEmpty()) {
      return;
    }
    // Only symbols present in the REST result are enriched; websocket-only symbols are ignored and
    // REST-only positions stay unchanged.
    for (Entry<String, JsonObject> entry : restPositions.entrySet()) {
      JsonObject websocketPosition = websocketPositions.get(entry.getKey());
      if (websocketPosition == null) {
        continue;
      }
      for (Entry<String, JsonElement> field : websocketPosition.entrySet()) {
        if (!"symbol".equals(field.getKey())) {
          entry.getValue().add(field.getKey(), field.getValue());
        }
      }
    }
  }

  /**
   * Overwrites each position's "markPrice" with the public ticker value, read from "markPrice" or
   * "mark_price". Non-positive values are skipped, and on failure positions keep whatever mark
   * price they already had.
   */
  private void refreshMarkPrices(Map<String, JsonObject> currentPositions) {
    try {
      for (JsonElement element : array(
          KrakenFuturesApi.getPublicData("/derivatives/api/v3/tickers", null, demo)
              .getAsJsonObject(),
          "tickers")) {
        JsonObject ticker = element.getAsJsonObject();
        String symbol = string(ticker, "symbol");
        JsonObject position = currentPositions.get(symbol);
        if (position == null) {
          continue;
        }
        BigDecimal markPrice =
            decimal(ticker, "markPrice", decimal(ticker, "mark_price", BigDecimal.ZERO));
        if (markPrice.signum() <= 0) {
          continue;
        }
        position.addProperty("markPrice", markPrice);
      }
    } catch (Exception e) {
      log.debug("Unable to retrieve Kraken Futures mark prices", e);
    }
  }

  /**
   * Maps lowercased inverse instrument symbols to their collateral currency, so coin-margined
   * wallets named after an instrument can be given a currency.
   */
  private Map<String, String> inverseWalletCurrencies() throws Exception {
    Map<String, String> result = new HashMap<>();
    for (JsonElement element : array(
        KrakenFuturesApi.getPublicData("/derivatives/api/v3/instruments", null, demo)
            .getAsJsonObject(),
        "instruments")) {
      JsonObject instrument = element.getAsJsonObject();
      String instrumentType = string(instrument, "type").toLowerCase(Locale.ROOT);
      if (!instrumentType.contains("inverse")) {
        continue;
      }
      String symbol = string(instrument, "symbol").toLowerCase(Locale.ROOT);
      String collateral = KrakenFuturesPublicAPIClient.marketCurrency(instrument);
      result.put(symbol, collateral);
      // Also registers the symbol minus its last underscore segment, so "fi_abc_def" adds
      // "fi_abc". The index check requires an underscore after the "fi_" prefix, so "fi_abc"
      // itself adds nothing more.
      if (symbol.startsWith("fi_") && symbol.lastIndexOf('_') > 2) {
        result.put(symbol.substring(0, symbol.lastIndexOf('_')), collateral);
      }
    }
    return result;
  }

  private boolean isCoinMargined() {
    return "futures-coin".equalsIgnoreCase(type);
  }

  /**
   * Turns one open position into a TradeHistory with abs(size), the entry price and its notional.
   * The trade also gets leverage, cross-margin flag, liquidation threshold and mark price; it is
   * null when no entry time is known.
   */
  private static TradeHistory positionTrade(
      String symbol,
      JsonObject position,
      Map<String, BigDecimal> leveragePreferences,
      LocalDateTime fallbackEntryTime) {
    BigDecimal signedSize = decimal(position, "size", BigDecimal.ZERO);
    BigDecimal price = positionEntryPrice(position);
    LocalDateTime entryTime = actualTime(position);
    if (entryTime == null) {
      entryTime = fallbackEntryTime;
    }
    if (entryTime == null) {
      return null;
    }
    TradeHistory trade =
        new TradeHistory(entryTime, price, signedSize.abs(), price.multiply(signedSize.abs()), BigDecimal.ZERO, symbol, "buy");
    trade.setLeverage(positionLeverage(position, leveragePreferences.get(symbol)));
    // Cross margin means neither a non-null maxFixedLeverage on the position nor a cached isolated
    // preference for the symbol.
    trade.setCrossMargin(!isIsolated(position) && !leveragePreferences.containsKey(symbol));
    trade.setLiqPrice(decimal(position, "liquidationThreshold", BigDecimal.ZERO));
    trade.setMarkPrice(decimal(position, "markPrice", BigDecimal.ZERO));
    return trade;
  }

  /**
   * Returns the first positive value among the listed price fields, or zero if none is positive.
   */
  private static BigDecimal positionEntryPrice(JsonObject position) {
    String[] fields = {"price", "averagePrice", "avgEntryPrice", "entryPrice"};
    for (String field : fields) {
      BigDecimal value = decimal(position, field, BigDecimal.ZERO);
      if (value.signum() > 0) {
        return value;
      }
    }
    return BigDecimal.ZERO;
  }

  private static boolean isShortPosition(JsonObject position) {
    // Short when size is negative or side says short or sell; a positive or missing size with no
    // side is long.
    return decimal(position, "size", BigDecimal.ZERO).signum() < 0
        || "short".equalsIgnoreCase(string(position, "side"))
        || "sell".equalsIgnoreCase(string(position, "side"));
  }

  private static boolean hasMissingPositionTimes(Map<String, JsonObject> positions) {
    for (JsonObject position : positions.values()) {
      if (actualTime(position) == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * For each position's entry side (buy for longs, sell for shorts), keeps the latest fill time
   * per symbol. Buy fills at 10:00 and 11:00 for a long give 11:00; sell fills and fills without a
   * parsable time are ignored.
   */
  static Map<String, LocalDateTime> latestEntryFillTimes(
      JsonArray fills, Map<String, JsonObject> positions) {
    Map<String, LocalDateTime> result = new HashMap<>();
    for (JsonElement element : fills) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject fill = element.getAsJsonObject();
      String symbol = string(fill, "symbol");
      JsonObject position = positions.get(symbol);
      if (position == null || !entrySide(position).equalsIgnoreCase(string(fill, "side"))) {
        continue;
      }
      LocalDateTime fillTime = actualTime(fill);
      if (fillTime != null && fillTime.isAfter(result.getOrDefault(symbol, LocalDateTime.MIN))) {
        result.put(symbol, fillTime);
      }
    }
    return result;
  }

  private static String entrySide(JsonObject position) {
    return isShortPosition(position) ? "sell" : "buy";
  }

  private static boolean isIsolated(JsonObject position) {
    return position.has("maxFixedLeverage") && !position.get("maxFixedLeverage").isJsonNull();
  }

  /**
   * Leverage comes first from a positive maxFixedLeverage. Next, when a preference exists, from
   * the position's own leverage and then the preference itself. Last comes instrumentMaxLeverage,
   * or zero. With no fixed leverage, preference 5 and position leverage 0, the result is 5.
   */
  private static BigDecimal positionLeverage(JsonObject position, BigDecimal isolatedLeveragePreference) {
    BigDecimal configuredLeverage = decimal(position, "maxFixedLeverage", BigDecimal.ZERO);
    if (configuredLeverage.signum() > 0) {
      return configuredLeverage;
    }
    if (isolatedLeveragePreference != null) {
      configuredLeverage = decimal(position, "leverage", BigDecimal.ZERO);
      if (configuredLeverage.signum() > 0) {
        return configuredLeverage;
      }
      if (isolatedLeveragePreference.signum() > 0) {
        return isolatedLeveragePreference;
      }
    }
    return decimal(position, "instrumentMaxLeverage", BigDecimal.ZERO);
  }

  private static TradeHistory fillTrade(JsonObject fill) {
    BigDecimal size = decimal(fill, "size", BigDecimal.ZERO).abs();
    BigDecimal price = decimal(fill, "price", BigDecimal.ZERO);
    // A fill without a parsable fillTime is stamped with the current time by time(); the fee comes
    // from "feePaid".
    TradeHistory trade = new TradeHistory(time(fill), price, size, price.multiply(size), decimal(fill, "feePaid", BigDecimal.ZERO), string(fill, "order_id"), string(fill, "side"));
    trade.setTradeId(string(fill, "fill_id"));
    trade.setOrderNumber(string(fill, "order_id"));
    return trade;
  }

  private JsonObject get(String path, List<NameValuePair> params) throws Exception {
    return KrakenFuturesApi.getPrivateData(apiKey, apiSecret, path, params, demo);
  }

  private JsonObject post(String path, List<NameValuePair> params) throws Exception {
    return KrakenFuturesApi.postPrivateData(apiKey, apiSecret, path, params, demo);
  }

  private JsonObject put(String path, List<NameValuePair> params) throws Exception {
    return KrakenFuturesApi.putPrivateData(apiKey, apiSecret, path, params, demo);
  }

  /**
   * The currency comes from an explicit "currency" or "collateralCurrency" field. Failing that,
   * coin-margined accounts use the inverse-instrument map, and the wallet "flex" becomes USD. Any
   * other wallet id is returned unchanged as its own currency code.
   */
  static String accountCurrency(
      String walletId,
      JsonObject account,
      Map<String, String> inverseWalletCurrencies,
      boolean coinMargined) {
    String explicitCurrency = value(account, "currency", "collateralCurrency");
    if (!explicitCurrency.isEmpty()) {
      return KrakenFuturesPublicAPIClient.krakenCurrency(explicitCurrency);
    }
    if (coinMargined) {
      String inverseCurrency = inverseWalletCurrencies.get(walletId.toLowerCase(Locale.ROOT));
      if (inverseCurrency != null) {
        return inverseCurrency;
      }
    }
    return "flex".equalsIgnoreCase(walletId) ? "USD" : walletId;
  }

  private static boolean matches(String requested, String symbol) {
    // "ALL" matches every symbol; otherwise the match ignores case.
    return "ALL".equalsIgnoreCase(requested) || requested.equalsIgnoreCase(symbol);
  }

  /**
   * Reads arguments as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException. The
   * list it returns can be changed, so callers append more parameters.
   */
  private static List<NameValuePair> pair(String... values) {
    List<NameValuePair> params = new ArrayList<>();
    for (int i = 0; i < values.length; i += 2) {
      params.add(new BasicNameValuePair(values[i], values[i + 1]));
    }
    return params;
  }

  /**
   * Missing or non-object members become a new empty object, so callers chain lookups without null
   * checks; array below does the same for arrays.
   */
  private static JsonObject object(JsonObject parent, String name) {
    return parent.has(name) && parent.get(name).isJsonObject() ? parent.getAsJsonObject(name) : new JsonObject();
  }

  private static JsonArray array(JsonObject parent, String name) {
    return parent.has(name) && parent.get(name).isJsonArray() ? parent.getAsJsonArray(name) : new JsonArray();
  }

  private static String string(JsonObject object, String name) {
    // Missing or JSON-null members read as the empty string, which callers use as "not present".
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
  }

  private static String value(JsonObject object, String primary, String fallback) {
    String result = string(object, primary);
    return result.isEmpty() ? string(object, fallback) : result;
  }

  /**
   * Returns the first non-empty error-like field. Failing that, a REJECTED status gives the list
   * of field names for diagnosis, and any other status gives an empty reason.
   */
  private static String rejectionReason(JsonObject object) {
    String[] fields = {"error", "reason", "updateReason", "rejectReason", "rejectionReason"};
    for (String field : fields) {
      String value = string(object, field);
      if (!value.isEmpty()) {
        return value;
      }
    }
    if (!"REJECTED".equalsIgnoreCase(string(object, "status"))) {
      return "";
    }
    return "status fields=" + fields(object);
  }

  /**
   * Builds a log description from field names only, including the inner "order" object when one is
   * wrapped.
   */
  private static String orderFields(JsonElement element) {
    if (!element.isJsonObject()) {
      return element.toString();
    }
    JsonObject entry = element.getAsJsonObject();
    return entry.has("order") && entry.get("order").isJsonObject()
        ? fields(entry) + " / order: " + fields(entry.getAsJsonObject("order"))
        : fields(entry);
  }

  private static String fields(JsonObject object) {
    List<String> names = new ArrayList<>();
    for (Entry<String, JsonElement> entry : object.entrySet()) {
      names.add(entry.getKey());
    }
    return names.toString();
  }

  private static boolean isLiquidation(JsonObject fill) {
    return "liquidation".equalsIgnoreCase(string(fill, "fillType"))
        || "liquidation".equalsIgnoreCase(string(fill, "type"));
  }

  private static boolean bool(JsonObject object, String name, boolean fallback) {
    try {
      return object.has(name) ? object.get(name).getAsBoolean() : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * Converts a margin fraction into leverage as 1/margin at 8 decimal places, so 0.02 gives 50 and
   * 0.1 gives 10; a zero or missing margin gives 0.0 rather than dividing by zero.
   */
  private static double leverage(JsonObject level, String marginField) {
    BigDecimal margin = decimal(level, marginField, BigDecimal.ZERO);
    return margin.signum() == 0
        ? 0.0
        : BigDecimal.ONE.divide(margin, 8, RoundingMode.HALF_UP).doubleValue();
  }

  /**
   * Absent, JSON-null and unparsable values, such as a non-numeric string, all yield the fallback.
   */
  private static BigDecimal decimal(JsonObject object, String name, BigDecimal fallback) {
    try {
      return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsBigDecimal() : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * The first wallet for a currency creates the balance. Later wallets add to available, portfolio
   * and available margin, so wallets of 100/150 and 50/60 give available 150 and portfolio 210.
   */
  static void mergeBalance(
      Map<String, CompleteBalance> balances,
      String currency,
      BigDecimal available,
      BigDecimal portfolio) {
    CompleteBalance balance = balances.get(currency);
    if (balance == null) {
      balance = new CompleteBalance(currency, available, BigDecimal.ZERO, BigDecimal.ZERO, null);
      balance.setPortfolio(portfolio);
      balance.setFuturesBalance(true);
      balance.setAvailableMargin(available);
      balances.put(currency, balance);
      return;
    }
    balance.setAvailable(balance.getAvailable().add(available));
    balance.setPortfolio(balance.getPortfolio().add(portfolio));
    balance.setAvailableMargin(balance.getAvailableMargin().add(available));
  }

  /**
   * Falls back to the current time from Util.getDateTime when the object has no usable fillTime.
   */
  private static LocalDateTime time(JsonObject object) {
    LocalDateTime result = actualTime(object);
    return result == null ? Util.getDateTime() : result;
  }

  /**
   * Parses "fillTime" as an ISO-8601 instant and converts it to UTC local time. A missing field
   * parses as "" and throws; that case, a malformed value and a time at or before the epoch all
   * give null.
   */
  private static LocalDateTime actualTime(JsonObject object) {
    try {
      Instant fillTime = Instant.parse(string(object, "fillTime"));
      return fillTime.isAfter(Instant.EPOCH) ? LocalDateTime.ofInstant(fillTime, ZoneOffset.UTC) : null;
    } catch (Exception ignored) {
      return null;
    }
  }
}
