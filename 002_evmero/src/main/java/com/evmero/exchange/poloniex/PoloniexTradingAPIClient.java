/*
 * Sends signed requests to the Poloniex private trading API and turns the JSON replies into the
 * program's generic DTOs. Most operations build a list of form parameters and hand it to
 * returnTradingAPICommandResults. That method adds the command name and a nonce, signs the form
 * body with HMAC-SHA512 using the secret, and posts it with Key and Sign headers. It then runs the
 * reply through ResultAnalyzer and returns the raw JSON, which callers parse with Util's shared
 * mapper. The signing method is synchronized, so one instance creates its nonces and posts its
 * requests one call at a time.
 */
package com.evmero.exchange.poloniex;

import com.evmero.TradingDataAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.EncryptionUtility;
import com.evmero.exchange.Util;
import com.evmero.exchange.generic.GenericOrderType;
import com.evmero.exchange.generic.HTTPClientManager;
import com.evmero.exchange.generic.ResultAnalyzer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

public class PoloniexTradingAPIClient implements TradingDataAPIClient {
    private static final String TRADING_URL = "https://poloniex.com/tradingApi?";
    /**
     * Sent as the "start" parameter by both trade history queries.
     */
    public static final Long LONG_LONG_AGO = 1439000000L;
    private final String apiKey;
    private final String apiSecret;

    /**
     * The key travels in the Key header of every request; the secret never leaves this object and
     * only keys the HMAC.
     */
    public PoloniexTradingAPIClient(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getExchange() {
        return "POLONIEX";
    }

    @Override
    public String returnFeeInfo() throws Exception {
        return returnTradingAPICommandResults("returnFeeInfo");
    }

    @Override
    public Map<String, CompleteBalance> returnCompleteBalances() throws Exception {
        // The reply is a single JSON object, read directly into a map of CompleteBalance values.
        String value = returnTradingAPICommandResults("returnCompleteBalances");

        return Util.getMapper().readerFor(Util.getCompleteBalanceMapType()).readValue(value);
    }

    @Override
    public Map<String, List<OpenOrder>> returnOpenOrders(String currencyPair) throws Exception {
        List<NameValuePair> additionalPostParams = new ArrayList<NameValuePair>();
        additionalPostParams.add(new BasicNameValuePair("currencyPair", currencyPair));
        String value = returnTradingAPICommandResults("returnOpenOrders", additionalPostParams);
        // The "ALL" check ignores case. For "ALL" the reply is already a JSON object keyed by
        // pair. For a single pair the reply is a bare list, so it is wrapped in a one-entry map
        // under the caller's pair string. currencyPair must be non-null because equalsIgnoreCase
        // is called on it.
        if(currencyPair.equalsIgnoreCase("ALL"))
            return Util.getMapper().readerFor(Util.getOpenOrderMapType()).readValue(value);

        Map<String, List<OpenOrder>> openOrderMap = new ConcurrentHashMap<>();
        List<OpenOrder> openOrderList = Util.getMapper().readerFor(Util.getOpenOrderListType()).readValue(value);

        openOrderMap.put(currencyPair, openOrderList);

        return openOrderMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(@NotNull String currencyPair) throws Exception {
        List<NameValuePair> additionalPostParams = new ArrayList<>();
        additionalPostParams.add(new BasicNameValuePair("currencyPair", currencyPair));
        additionalPostParams.add(new BasicNameValuePair("start", LONG_LONG_AGO.toString()));
        String value = returnTradingAPICommandResults("returnTradeHistory", additionalPostParams);

        if (currencyPair.equalsIgnoreCase("ALL"))
            return Util.getMapper().readerFor(Util.getTradeHistoryMapType()).readValue(value);

        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        List<TradeHistory> tradeHistoryList = Util.getMapper().readerFor(Util.getTradeHistoryListType()).readValue(value);
        tradeHistoryMap.put(currencyPair, tradeHistoryList);
        return tradeHistoryMap;
    }

    @Override
    public Map<String, List<TradeHistory>> returnTradeHistory(String currencyPair, int limit) throws Exception {
        List<NameValuePair> additionalPostParams = new ArrayList<>();
        // Unlike the overload above, this one accepts null and sends "all" instead; the null check
        // on the reply side below then parses the keyed-map form.
        additionalPostParams.add(new BasicNameValuePair("currencyPair", currencyPair == null ? "all" : currencyPair));
        additionalPostParams.add(new BasicNameValuePair("start", LONG_LONG_AGO.toString()));
        // A limit of zero or less leaves the parameter out of the request entirely.
        if (limit > 0)
            additionalPostParams.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        String value = returnTradingAPICommandResults("returnTradeHistory", additionalPostParams);

        if (currencyPair == null || currencyPair.equalsIgnoreCase("ALL"))
            return Util.getMapper().readerFor(Util.getTradeHistoryMapType()).readValue(value);

        Map<String, List<TradeHistory>> tradeHistoryMap = new ConcurrentHashMap<>();
        List<TradeHistory> tradeHistoryList = Util.getMapper().readerFor(Util.getTradeHistoryListType()).readValue(value);
        tradeHistoryMap.put(currencyPair, tradeHistoryList);
        return tradeHistoryMap;
    }

    @Override
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        List<NameValuePair> additionalPostParams = new ArrayList<NameValuePair>();
        // The request carries only the order number; the pair and order type arguments are not
        // sent.
        additionalPostParams.add(new BasicNameValuePair("orderNumber", orderNumber));

        String value = returnTradingAPICommandResults("cancelOrder", additionalPostParams);

        return Util.getMapper().readerFor(Util.getCancelOrderType()).readValue(value);
    }

    @Override
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType) throws Exception {
        List<NameValuePair> additionalPostParams = new ArrayList<NameValuePair>();
        additionalPostParams.add(new BasicNameValuePair("orderNumber", orderNumber));

        // Asks for the trades that filled this order and parses them as TradeHistory rows.
        String value = returnTradingAPICommandResults("returnOrderTrades", additionalPostParams);

        final List<TradeHistory> trades = Util.getMapper().readerFor(Util.getTradeHistoryListType()).readValue(value);
        // Each row is stamped with the requested order number before the rows go into the
        // OrderResult.
        trades.forEach(e -> e.setOrderNumber(orderNumber));

        // The result is built with the fixed values BigDecimal.ZERO and an empty string.
        return new OrderResult(orderNumber, trades, BigDecimal.ZERO, "");
    }

    @Override
    public OrderResult sell(String currencyPair, BigDecimal sellPrice, BigDecimal amount,
                            boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {

        String value = trade("sell", currencyPair, sellPrice, amount, fillOrKill,
                immediateOrCancel, postOnly);

        // Buy and sell replies share one shape and are both read as OrderResult.
        return Util.getMapper().readerFor(Util.getTradeOrderType()).readValue(value);
    }

    @Override
    public OrderResult buy(String currencyPair, BigDecimal buyPrice, BigDecimal amount,
                           boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {

        String value = trade("buy", currencyPair, buyPrice, amount, fillOrKill,
                immediateOrCancel, postOnly);

        return Util.getMapper().readerFor(Util.getTradeOrderType()).readValue(value);
    }

    /**
     * tradeType doubles as the API command name, so only "buy" or "sell" should reach here.
     */
    private String trade(String tradeType, String currencyPair, BigDecimal rate, BigDecimal amount,
                         boolean fillOrKill, boolean immediateOrCancel, boolean postOnly) throws Exception {
        List<NameValuePair> additionalPostParams = new ArrayList<NameValuePair>();
        additionalPostParams.add(new BasicNameValuePair("currencyPair", currencyPair));
        // toPlainString keeps small amounts out of scientific notation: a BigDecimal of 1E-8 is
        // sent as "0.00000001", not "1E-8".
        additionalPostParams.add(new BasicNameValuePair("rate", rate.toPlainString()));
        additionalPostParams.add(new BasicNameValuePair("amount", amount.toPlainString()));
        // Boolean flags are sent as "1" or "0".
        additionalPostParams.add(new BasicNameValuePair("fillOrKill", fillOrKill ? "1" : "0"));
        additionalPostParams.add(new BasicNameValuePair("immediateOrCancel", immediateOrCancel ? "1" : "0"));
        additionalPostParams.add(new BasicNameValuePair("postOnly", postOnly ? "1" : "0"));

        return returnTradingAPICommandResults(tradeType, additionalPostParams);
    }

    public synchronized String returnTradingAPICommandResults(String commandValue,
                                                              List<NameValuePair> additionalPostParams) throws Exception {
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        // command and nonce always come first, followed by the caller's parameters in their given
        // order. The signature is computed over this exact list, so a parameter added after
        // signing would not be covered.
        postParams.add(new BasicNameValuePair("command", commandValue));
        postParams.add(new BasicNameValuePair("nonce", EncryptionUtility.generatePoloniexNonce()));

        if (additionalPostParams != null && additionalPostParams.size() > 0) {
            postParams.addAll(additionalPostParams);
        }

        StringBuilder sb = new StringBuilder();
        // Pairs are joined as name=value separated by "&". For example, command returnFeeInfo with
        // nonce N gives "command=returnFeeInfo&nonce=N".
        for (NameValuePair postParam : postParams) {
            if (sb.length() > 0)
                sb.append("&");
            sb.append(postParam.getName()).append("=").append(postParam.getValue());
        }

        String body = sb.toString();
        // A fresh Mac is created and keyed on every call rather than kept in a field.
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(apiSecret.getBytes(), "HmacSHA512"));
        // The 64-byte HMAC-SHA512 digest becomes 128 lowercase hex characters.
        String signature = new String(Hex.encodeHex(mac.doFinal(body.getBytes())));

        List<NameValuePair> httpHeaders = new ArrayList<>();
        httpHeaders.add(new BasicNameValuePair("Key", apiKey));
        httpHeaders.add(new BasicNameValuePair("Sign", signature));

        // The same postParams list that was signed is posted as the form, alongside the Key and
        // Sign headers.
        String result = HTTPClientManager.postHttp(TRADING_URL, postParams, httpHeaders);
        // Every reply passes through ResultAnalyzer before it reaches a caller or the JSON mapper.
        ResultAnalyzer.analyzePoloniexResult(result);

        return result;
    }

    /**
     * Delegates to the synchronized overload with an empty list, so only command and nonce are
     * sent.
     */
    public String returnTradingAPICommandResults(String commandValue) throws Exception {
        ArrayList<NameValuePair> list = new ArrayList<>();
        return returnTradingAPICommandResults(commandValue, list);
    }

    @Override
    public boolean updateLeverage(String currencyPair, BigDecimal leverage) {
        return true;
    }

}
