/*
 * Adapts the exchange's private REST endpoints (balances, open orders, order lookup, cancel, add
 * order, trade history) to the generic TradingDataAPIClient contract. Every request goes through
 * the static KrakenApi helpers with the stored key and secret, and each JSON reply is turned into
 * generic DTOs, sometimes through Gson into the Kraken DTO classes first. The type string picks
 * the spot or non-spot branch: balances are filled only for spot. For spot, trade history runs
 * getTrades → getTradeRecords → processHistory; otherwise it runs through getPositions →
 * processTradeHistory. positionListCache is shared state: getPositions writes it, and getLeverage
 * and refreshLeveragePosition only read it, so they reflect the last getPositions call.
 */
package com.evmero.exchange.newstyle.kraken;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.constants.IncomeType;
import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingDataAPIClient;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.Util;
import com.evmero.exchange.newstyle.kraken.dto.KrakenClosedHistory;
import com.evmero.exchange.newstyle.kraken.dto.KrakenOrder;
import com.evmero.exchange.newstyle.kraken.dto.KrakenPosition;
import com.evmero.exchange.newstyle.kraken.dto.KrakenTradeHistory;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

@Log4j2
public class KrakenTradingAPIClient implements TradingDataAPIClient {
    private final String apiKey;
    private final String apiSecret;
    /**
     * getPositions replaces this list by assigning a new one rather than changing it in place, and
     * readers never refill it. Until getPositions first runs, it is the empty list created here.
     */
    private List<KrakenPosition> positionListCache = new CopyOnWriteArrayList<>();

    @Getter
    private final String type;

    public KrakenTradingAPIClient(String type, String apiKey, String apiSecret) {
        this.type = type;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return "Kraken";
    }

    @Override
    public String returnFeeInfo() {
        return null;
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {

        // For a non-spot type no request is made and this map is returned empty.
        Map<String, CompleteBalance> balanceMap = new ConcurrentHashMap<>();
        if (type.equalsIgnoreCase("spot")) {
            // The public Assets reply maps each asset code to an object whose "altname" becomes
            // the balance key below.
            JsonObject assets = KrakenApi.getPublicData("/0/public/Assets");

            Map<String, JsonObject> symbolsMap = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : assets.entrySet()) {
                symbolsMap.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }

            JsonObject walletElement = KrakenApi.postPrivateData(apiKey, apiSecret, "/0/private/Balance", new ArrayList<>());
            Map<String, BigDecimal> amountMap = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : walletElement.entrySet()) {

                // Balance keys may carry a ".F" suffix, which is removed so the key can match the
                // Assets map. If both the plain and the suffixed key are present, they map to the
                // same name, and their amounts are added together.
                String name = entry.getKey().replace(".F", "");

                // A code missing from the Assets map keeps its raw, suffix-stripped name as the
                // key.
                if (symbolsMap.containsKey(name)) {
                    name = symbolsMap.get(name).get("altname").getAsString();
                }

                // merge returns the running total, so the put below replaces any earlier
                // CompleteBalance for the same name. Example: amounts 1.5 and 0.5 under the same
                // stripped name give a single entry of 2.0.
                BigDecimal amount = amountMap.merge(name, entry.getValue().getAsBigDecimal(), BigDecimal::add);
                // Only the total amount is known here, so the remaining amount fields are zero.
                balanceMap.put(name, new CompleteBalance(name, amount, BigDecimal.ZERO, BigDecimal.ZERO, null));
            }

        }
        return balanceMap;
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {

        Map<String, List<OpenOrder>> orderMap = new ConcurrentHashMap<>();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("trades", "true"));
        JsonObject resultObject = KrakenApi.postPrivateData(apiKey, apiSecret, "/0/private/OpenOrders", params);

        // A reply without an "open" object, or with a non-object value, yields an empty map.
        if (resultObject.getAsJsonObject().has("open") && resultObject.getAsJsonObject().get("open").isJsonObject()) {
            JsonObject ordersObject = resultObject.getAsJsonObject().get("open").getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : ordersObject.entrySet()) {
                KrakenOrder order = GsonHolder.gson().fromJson(entry.getValue().toString(), KrakenOrder.class);
                String symbol = order.getDescr().getPair();
                // "ALL" accepts every pair. Otherwise the order's descr pair must equal the
                // argument, ignoring case.
                if (currencyPair.equalsIgnoreCase("ALL") || symbol.equalsIgnoreCase(currencyPair)) {
                    // The default list is not in the map yet, so the put below is what stores a
                    // new list.
                    List<OpenOrder> openOrderList = orderMap.getOrDefault(symbol, new ArrayList<>());
                    // Remaining quantity is requested volume minus executed volume. Example: vol 2
                    // and vol_exec 0.5 give 1.5, and the total is the descr price times 1.5.
                    BigDecimal qty = order.getVol().subtract(order.getVol_exec());
                    openOrderList.add(new OpenOrder(entry.getKey(),
                            order.getDescr().getType().toLowerCase(Locale.ROOT),
                            order.getDescr().getPrice(), qty,
                            order.getDescr().getPrice().multiply(qty)));
                    orderMap.put(symbol, openOrderList);
                }
            }
        }
        return orderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(@NotNull String currencyPair) throws Exception {
        return returnTradeHistory(currencyPair, 1000);
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        if (type.equalsIgnoreCase("spot")) {
            // Spot always returns one entry keyed by the requested pair, even when its list is
            // empty.
            result.put(currencyPair, getTrades(currencyPair, GenericOrderType.BID));
        } else {
            // The first position with non-zero size whose symbol equals the pair or ends with it
            // is used. If none matches, the map stays empty.
            List<KrakenPosition> positionList = getPositions();
            positionList.stream()
                    .filter(e -> e.getSize() != 0)
                    .filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair) || e.getSymbol().endsWith(currencyPair))
                    .findFirst()
                    .ifPresent(krakenPosition -> {
                        // This overload wraps checked exceptions in RuntimeException, which the
                        // lambda needs because it cannot throw checked ones.
                        List<KrakenTradeHistory> myTradesForaDate = getTradeRecords(currencyPair, null, 50);
                        processTradeHistory(krakenPosition, myTradesForaDate, result);
                    });
        }
        return result;
    }

    /**
     * Builds a single snapshot entry from the position rather than from the trade records. It is
     * keyed by the position's symbol, which can differ from the requested pair when only the
     * suffix matched.
     */
    private void processTradeHistory(KrakenPosition krakenPosition, List<KrakenTradeHistory> myTradesForaDate, Map<String, List<TradeHistory>> result) {

        List<TradeHistory> tradeHistoryList = new LinkedList<>();

        // The entry is stamped with the current time, not the time of any trade.
        LocalDateTime time = Util.getDateTime();

        if (myTradesForaDate.size() > 0) {
        }

        // Size is taken as an absolute value, so a position with negative size still yields a
        // positive amount, and the side is always "buy".
        TradeHistory tradeHistory = new TradeHistory(
                time,
                BigDecimal.valueOf(krakenPosition.getAvgPrice()),
                BigDecimal.valueOf(krakenPosition.getSize()).abs(),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                krakenPosition.getSymbol(),
                "buy");
        BigDecimal calculatedLeverage = BigDecimal.valueOf(krakenPosition.getLeverage());
        tradeHistory.setLeverage(calculatedLeverage);
        // tradeMode 0 is read as cross margin; every other value is read as isolated.
        tradeHistory.setCrossMargin(krakenPosition.getTradeMode() == 0);
        tradeHistory.setLiqPrice(BigDecimal.valueOf(krakenPosition.getLiqPrice()));
        tradeHistory.setMarkPrice(BigDecimal.valueOf(krakenPosition.getMarkPrice()));
        tradeHistoryList.add(tradeHistory);

        result.put(krakenPosition.getSymbol(), tradeHistoryList);
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {

        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("txid", orderNumber));
        try {
            JsonObject resultObject = KrakenApi.postPrivateData(apiKey, apiSecret, "/0/private/CancelOrder", params);
            // Any positive count reports 1, otherwise 0. A reply without "count" falls through to
            // the 0 result at the end.
            if (resultObject.has("count")) {
                return new CancelOrderResult(resultObject.get("count").getAsInt() > 0 ? 1 : 0);
            }
        } catch (Exception e) {
            // An "EOrder:Unknown order" error is reported as 1, the same as a successful cancel.
            // Every other error is rethrown.
            if (StringUtils.containsIgnoreCase(e.getMessage(), "EOrder:Unknown order")) {
                return new CancelOrderResult(1);
            } else {
                throw e;
            }
        }

        return new CancelOrderResult(0);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("trades", "true"));
        params.add(new BasicNameValuePair("txid", orderNumber));
        try {
            JsonObject resultObject = KrakenApi.postPrivateData(apiKey, apiSecret, "/0/private/QueryOrders", params);
            // Returns from inside the loop, so only the first entry of the reply is used.
            for (Iterator<Map.Entry<String, JsonElement>> iterator = resultObject.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, JsonElement> entry = iterator.next();
                KrakenOrder order = GsonHolder.gson().fromJson(entry.getValue().toString(), KrakenOrder.class);
                List<TradeHistory> tradeHistoryList = new ArrayList<>();
                BigDecimal unfilled = order.getVol().subtract(order.getVol_exec());
                // A fill entry is added only when some volume has executed. It uses the order's
                // open time and price, and the total is price times executed volume.
                if (order.getVol_exec().doubleValue() > 0) {
                    BigDecimal qty = order.getVol_exec();
                    TradeHistory filled = new TradeHistory(
                            LocalDateTime.ofEpochSecond(order.getOpentm().longValue(), 0, ZoneOffset.UTC),
                            order.getPrice(),
                            order.getVol_exec(),
                            order.getPrice().multiply(qty),
                            BigDecimal.ZERO,
                            entry.getKey(),
                            order.getDescr().getType().toLowerCase(Locale.ROOT)
                    );
                    tradeHistoryList.add(filled);
                }
                // Unfilled is requested minus executed volume. Example: vol 3 and vol_exec 1 give
                // 2.
                return new OrderResult(entry.getKey(), tradeHistoryList, unfilled, "", true);
            }
        } catch (Exception e) {
            // Only "EOrder:Invalid order" errors are swallowed. They, and a reply with no entries,
            // reach the empty result below with zero unfilled.
            if (!StringUtils.containsIgnoreCase(e.getMessage(), "EOrder:Invalid order")) {
                throw e;
            }
        }
        return new OrderResult(orderNumber, Collections.emptyList(), BigDecimal.ZERO, "", true);
    }


    @Override
    public List<TradeHistory> getTrades(String currencyPair, GenericOrderType orderType) throws Exception {
        Map<String, List<TradeHistory>> result = new HashMap<>();
        // Records are grouped by their translated pair name. getOrDefault matches exactly, so the
        // requested pair must match that name, case included, or an empty list is returned.
        List<KrakenTradeHistory> tradeHistoryList = getTradeRecords(currencyPair, "Trade", 50);
        for (KrakenTradeHistory tradeHistory : tradeHistoryList) {
            processHistory(tradeHistory, result, false);
        }

        return result.getOrDefault(currencyPair, Collections.emptyList());
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade("sell", currencyPair, sellPrice, amount, reduceOnly, orderTypeOrTime);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {
        return trade("buy", currencyPair, buyPrice, amount, reduceOnly, orderTypeOrTime);
    }

    @Override
    public boolean updateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage) throws Exception {
        // Spot needs no leverage change, so it reports success without a request.
        if (type.equalsIgnoreCase("SPOT")) {
            return true;
        }
        return reccurUpdateLeverage(currencyPair, leverageMarginType, leverage, 1);
    }

    private boolean reccurUpdateLeverage(String currencyPair, LeverageMarginType leverageMarginType, BigDecimal leverage, int pass) {
        return false;
    }


    /**
     * Reads only the cache, returning -1 when no cached position matches. Fractional leverage is
     * truncated by intValue, so 2.5 becomes 2.
     */
    public int getLeverage(String currencyPair) {
        return positionListCache.stream().filter(e -> e.getSymbol().equalsIgnoreCase(currencyPair))
                .findFirst().map(KrakenPosition::getLeverage).orElse(-1D).intValue();
    }

    /**
     * Assigns the new list to positionListCache and returns that same instance, so later
     * getLeverage and refreshLeveragePosition calls read exactly what this call returned.
     */
    private List<KrakenPosition> getPositions() throws Exception {

        List<KrakenPosition> positionList = new ArrayList<>();

        this.positionListCache = positionList;
        return this.positionListCache;
    }

    /**
     * Turns any checked exception into an unchecked one that keeps only the original message, so
     * stream lambdas can call it.
     */
    private List<KrakenTradeHistory> getTradeRecords(String currencyPair, String execType, int limit) {
        try {
            return getTradeRecords(currencyPair, null, execType, limit);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Fetches the account's TradesHistory and rewrites each pair through KrakenApi.getAssetMap
     * when a mapping exists. Otherwise the raw pair is kept.
     */
    private List<KrakenTradeHistory> getTradeRecords(String currencyPair, String orderId, String execType, int limit) throws Exception {

        List<KrakenTradeHistory> tradeRecords = new CopyOnWriteArrayList<>();

        Map<String, String> symbolsMap = KrakenApi.getAssetMap();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("trades", "true"));
        JsonObject tradesElement = KrakenApi.postPrivateData(apiKey, apiSecret, "/0/private/TradesHistory", params);
        // A reply without a "trades" object leaves the returned list empty.
        if (tradesElement.getAsJsonObject().has("trades") && tradesElement.getAsJsonObject().get("trades").isJsonObject()) {
            JsonObject tradesObject = tradesElement.getAsJsonObject().get("trades").getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : tradesObject.entrySet()) {
                KrakenTradeHistory tradeHistory = GsonHolder.gson().fromJson(entry.getValue().toString(), KrakenTradeHistory.class);
                if (symbolsMap.containsKey(tradeHistory.getPair())) {
                    tradeHistory.setPair(symbolsMap.get(tradeHistory.getPair()));
                }
                tradeRecords.add(tradeHistory);
            }
        }

        if (!type.equalsIgnoreCase("spot")) {
        }

        return tradeRecords;
    }

    private List<KrakenClosedHistory> getClosedRecords(String currencyPair, int limit) {
        return Collections.emptyList();
    }

    private OrderResult trade(String tradeType, String currencyPair, BigDecimal rate, BigDecimal amount, boolean reduceOnly, PTOrderTypeOrTime orderTypeOrTime) throws Exception {

        String timeInEffect = "";
        String orderType = "limit";

        // GTC and IOC stay limit orders with that time in force. MARKET becomes a market order,
        // with IOC noted but not sent. STOP_MARKET throws before any request. Any other constant
        // falls through as a limit order with an empty timeinforce.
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
            case STOP_MARKET:
                throw new Exception("Exchange order not yet supported");
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("type", tradeType));
        // toPlainString keeps amounts out of exponent form, so 1E-7 is sent as 0.0000001.
        params.add(new BasicNameValuePair("volume", amount.toPlainString()));
        params.add(new BasicNameValuePair("ordertype", orderType));
        params.add(new BasicNameValuePair("pair", currencyPair));
        // Price and timeinforce are sent only for limit orders; market orders carry neither.
        if (orderType.equalsIgnoreCase("limit")) {
            params.add(new BasicNameValuePair("price", rate.toPlainString()));
            params.add(new BasicNameValuePair("timeinforce", timeInEffect));
        }

        JsonObject resultObject = KrakenApi.postPrivateData(apiKey, apiSecret, "/0/private/AddOrder", params);

        // The reply's txid becomes the order id. No fills are reported at placement time.
        return new OrderResult(resultObject.get("txid").getAsString(), Collections.emptyList(), BigDecimal.valueOf(0), "", false);
    }

    @Override
    public boolean getUserQualifies() {
        return true;
    }

    @Override
    public Map<String, List<TradeHistory>> refreshLeveragePosition() {

        Map<String, List<TradeHistory>> result = new HashMap<>();

        // Spot has no leveraged positions, so the result is empty.
        if (type.equalsIgnoreCase("spot")) {
            return result;
        }

        // One entry per cached position, keyed by symbol, so a later position with the same symbol
        // replaces an earlier one. Unlike processTradeHistory, size keeps its sign here.
        this.positionListCache.forEach(position -> {
            TradeHistory tradeHistory = createTradeHistoryObject(position, Util.getDateTime());
            result.put(position.getSymbol(), Collections.singletonList(tradeHistory));
        });

        return result;
    }

    private TradeHistory createTradeHistoryObject(KrakenPosition krakenPosition, LocalDateTime time) {
        TradeHistory tradeHistory = new TradeHistory(
                time,
                BigDecimal.valueOf(krakenPosition.getAvgPrice()),
                BigDecimal.valueOf(krakenPosition.getSize()),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                krakenPosition.getSymbol(),
                "buy");
        BigDecimal calculatedLeverage = BigDecimal.valueOf(krakenPosition.getLeverage());
        tradeHistory.setLeverage(calculatedLeverage);
        tradeHistory.setCrossMargin(krakenPosition.getTradeMode() == 0);
        tradeHistory.setLiqPrice(BigDecimal.valueOf(krakenPosition.getLiqPrice()));
        tradeHistory.setMarkPrice(BigDecimal.valueOf(krakenPosition.getMarkPrice()));
        return tradeHistory;
    }

    @Override
    public List<IncomeInfo> getIncome(long startTime, long endTime, IncomeType incomeType) {
        try {
            // Only FUNDING_FEE is handled; every other income type returns an empty list.
            if (incomeType.equals(IncomeType.FUNDING_FEE)) {
                List<KrakenTradeHistory> result = new ArrayList<>();
                List<KrakenPosition> positionList = getPositions();
                positionList.stream()
                        .filter(e -> e.getSize() != 0)
                        .filter(e -> e.getSide().equalsIgnoreCase(PublicAPIClient.shorting ? "Sell" : "Buy"))
                        .forEach(krakenPosition -> result.addAll(getTradeRecords(krakenPosition.getSymbol(), "Funding", 5)));

                // Newest records come first.
                result.sort(Comparator.comparing(KrakenTradeHistory::getTime, Comparator.reverseOrder()));

                List<IncomeInfo> incomeInfoList = new ArrayList<>();
                for (KrakenTradeHistory tradeHistory : result) {
                    IncomeInfo incomeInfo = new IncomeInfo();
                    incomeInfo.setSymbol(tradeHistory.getPair());
                    // The fee is negated to become income, so a fee of 0.3 is reported as -0.3.
                    incomeInfo.setIncome(tradeHistory.getFee().multiply(BigDecimal.valueOf(-1)));
                    incomeInfo.setTranId(tradeHistory.getOrdertxid());
                    // intValue truncates the timestamp to whole seconds as an int.
                    incomeInfo.setTime(tradeHistory.getTime().intValue());
                    incomeInfoList.add(incomeInfo);
                }
                return incomeInfoList;
            }
        } catch (Exception exception) {
            // Any failure is logged and the empty list below is returned instead of propagating.
            log.error(exception);
        }
        return Collections.emptyList();
    }

    @Override
    public Map<String, List<TradeHistory>> returnLiquidations(String currencyPair) {

        // No liquidation data is fetched, so the map is always empty.
        Map<String, List<TradeHistory>> result = new HashMap<>();
        return result;
    }

    private void processHistory(KrakenTradeHistory krakenTradeHistory, Map<String, List<TradeHistory>> result, boolean isLiquidation) {
        String id = krakenTradeHistory.getOrdertxid();
        // The timestamp is truncated to whole epoch seconds and read as UTC below.
        long convertTsSeconds = krakenTradeHistory.getTime().intValue();
        String symbol = krakenTradeHistory.getPair();
        BigDecimal price = krakenTradeHistory.getPrice();
        BigDecimal size = krakenTradeHistory.getVol();
        BigDecimal totalCost = price.multiply(size);

        // Trades whose price times volume is zero are skipped. Example: vol 0 at any price adds
        // nothing.
        if (totalCost.doubleValue() == 0D) {
            return;
        }

        // Sides are upper-cased here ("BUY"/"SELL"), whereas the order methods above use lower
        // case.
        String side = krakenTradeHistory.getType().toUpperCase(Locale.ROOT);

        List<TradeHistory> tradeHistoryList = result.getOrDefault(symbol, new ArrayList<>());

        // The constructor's price slot is zero. The real price is set afterward as the rate, or as
        // liqPrice for liquidations.
        TradeHistory tradeHistory = new TradeHistory(LocalDateTime.ofEpochSecond(convertTsSeconds, 0, ZoneOffset.UTC),
                BigDecimal.ZERO, size, totalCost, BigDecimal.ZERO, id, side);
        tradeHistory.setLeverage(BigDecimal.ZERO);
        tradeHistory.setCrossMargin(false);
        if (isLiquidation) {
            tradeHistory.setLiqPrice(price);
        } else {
            tradeHistory.setRate(price);
        }
        tradeHistory.setMarkPrice(BigDecimal.ZERO);
        tradeHistoryList.add(tradeHistory);
        // The put is needed because a default list from getOrDefault is not stored in the map by
        // itself.
        result.put(symbol, tradeHistoryList);
    }

    @Override
    public Map<String, BracketHolder> getLeverageBracket() {
        Map<String, BracketHolder> bracketHolderMap = new HashMap<>();
        // Spot returns an empty map without reading anything.
        if (!type.equalsIgnoreCase("spot")) {
            try {
                String symbolsUrl = "/market/instruments-info";
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("category", type));
                JsonElement symbols = new JsonObject();
                for (JsonElement element : symbols.getAsJsonObject().get("list").getAsJsonArray()) {
                    // Entries without leverageFilter are skipped. An entry that has it but lacks
                    // lotSizeFilter, maxLeverage or maxOrderQty throws, and the catch below ends
                    // the loop, keeping the entries already put.
                    if (element.getAsJsonObject().has("leverageFilter")) {
                        String name = element.getAsJsonObject().get("symbol").getAsString();
                        JsonObject filter = element.getAsJsonObject().get("leverageFilter").getAsJsonObject();
                        JsonObject lotFilter = element.getAsJsonObject().get("lotSizeFilter").getAsJsonObject();

                        BracketHolder bracketHolder = new BracketHolder();
                        bracketHolder.setMaxLeverage(filter.get("maxLeverage").getAsDouble());
                        bracketHolder.setMaxQuantity(lotFilter.get("maxOrderQty").getAsDouble());

                        bracketHolderMap.put(name, bracketHolder);
                    }
                }
            } catch (Exception e) {
                // errors are ignored; an incomplete map is returned
            }
        }
        return bracketHolderMap;
    }
}
