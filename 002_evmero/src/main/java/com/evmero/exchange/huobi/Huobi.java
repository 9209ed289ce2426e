/*
 * Declares Huobi's REST endpoints as a JAX-RS annotated interface for use through a rescu proxy,
 * where each method stands for one HTTP request built from its annotations. The public market-data
 * calls take at most a symbol and a few options. The account, order and margin calls also carry
 * five signing values as query parameters: AccessKeyId, SignatureMethod, SignatureVersion,
 * Timestamp and a Signature digest. Each response is read as JSON into a Huobi response type, and
 * order placement sends a HuobiCreateOrderRequest as the JSON body.
 */
package com.evmero.exchange.huobi;

import com.evmero.exchange.huobi.dto.account.results.HuobiAccountResponse;
import com.evmero.exchange.huobi.dto.account.results.HuobiBalanceResponse;
import com.evmero.exchange.huobi.dto.account.results.HuobiMarginResponse;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiAssetPairsResponse;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiAssetsResponse;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiDepthResponse;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiKlineResponse;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiTickerResponse;
import com.evmero.exchange.huobi.dto.marketdata.results.HuobiTickersResponse;
import com.evmero.exchange.huobi.dto.trade.HuobiCreateOrderRequest;
import com.evmero.exchange.huobi.dto.trade.results.HuobiCancelOrderResponse;
import com.evmero.exchange.huobi.dto.trade.results.HuobiMarginOrdersResponse;
import com.evmero.exchange.huobi.dto.trade.results.HuobiOrderInfoResponse;
import com.evmero.exchange.huobi.dto.trade.results.HuobiOrderResponse;
import com.evmero.exchange.huobi.dto.trade.results.HuobiOrdersResponse;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import si.mazi.rescu.ParamsDigest;

/**
 * The method paths are relative, so each request goes to the base URL the proxy is built with plus
 * the method's own path.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public interface Huobi {

    /**
     * Get tickers info of the symbol
     */
    @GET
    @Path("market/detail/merged")
    HuobiTickerResponse getTicker(@QueryParam("symbol") String symbol) throws IOException;

    /**
     * Get tickers info
     */
    @GET
    @Path("market/tickers")
    HuobiTickersResponse getTickers() throws IOException;

    /**
     * Get market depth of the symbol
     */
    @GET
    @Path("market/depth")
    HuobiDepthResponse getDepth(@QueryParam("symbol") String symbol, @QueryParam("type") String depth) throws IOException;

    /**
     * Requests candlesticks for a symbol. The period text is sent unchanged as the period query
     * value, and the Java parameter limit is sent under the query name size.
     */
    @GET
    @Path("market/history/kline")
    HuobiKlineResponse getKline(@QueryParam("symbol") String symbol, @QueryParam("period") String period, @QueryParam("size") Integer limit) throws IOException;

    /**
     * Fetches the symbol list without credentials or parameters, so the whole list comes back in
     * one request.
     */
    @GET
    @Path("v1/common/symbols")
    HuobiAssetPairsResponse getAssetPairs() throws IOException;

    /**
     * Fetches the currency list without credentials. The path segment "currencys" is the literal
     * text the request uses, so it must stay spelled as it is.
     */
    @GET
    @Path("v1/common/currencys")
    HuobiAssetsResponse getAssets() throws IOException;

    /**
     * Lists the caller's accounts. Signature is a rescu ParamsDigest, which rescu turns into its
     * string while building the request, so its value can depend on the other parameters.
     * SignatureVersion is a primitive int and so is never null in the query.
     */
    @GET
    @Path("v1/account/accounts")
    HuobiAccountResponse getAccount(@QueryParam("AccessKeyId") String apiKey,
                                    @QueryParam("SignatureMethod") String signatureMethod,
                                    @QueryParam("SignatureVersion") int signatureVersion,
                                    @QueryParam("Timestamp") String timestamp,
                                    @QueryParam("Signature") ParamsDigest signature
    ) throws IOException;

    /**
     * Reads the balances of one account. The id argument is substituted into the {account-id} path
     * segment, and the five signing values go in the query string.
     */
    @GET
    @Path("v1/account/accounts/{account-id}/balance")
    HuobiBalanceResponse getBalance(@PathParam("account-id") String id,
                                    @QueryParam("AccessKeyId") String apiKey,
                                    @QueryParam("SignatureMethod") String signatureMethod,
                                    @QueryParam("SignatureVersion") int signatureVersion,
                                    @QueryParam("Timestamp") String timestamp,
                                    @QueryParam("Signature") ParamsDigest signature
    ) throws IOException;

    /**
     * Lists open orders filtered by account-id and symbol, plus size. This overload and the next
     * share one path and differ only in which filter parameters are sent.
     */
    @GET
    @Path("v1/order/openOrders")
    HuobiOrdersResponse getOpenOrders(@QueryParam("AccessKeyId") String apiKey,
                                      @QueryParam("SignatureMethod") String signatureMethod,
                                      @QueryParam("SignatureVersion") int signatureVersion,
                                      @QueryParam("Timestamp") String timestamp,
                                      @QueryParam("Signature") ParamsDigest signature,
                                      @QueryParam("account-id") String accountId,
                                      @QueryParam("symbol") String symbol,
                                      @QueryParam("size") Integer size) throws IOException;

    /**
     * Sends the same open-orders request with no account-id or symbol, so only the five signing
     * values and size go out.
     */
    @GET
    @Path("v1/order/openOrders")
    HuobiOrdersResponse getOpenOrders(@QueryParam("AccessKeyId") String apiKey,
                                      @QueryParam("SignatureMethod") String signatureMethod,
                                      @QueryParam("SignatureVersion") int signatureVersion,
                                      @QueryParam("Timestamp") String timestamp,
                                      @QueryParam("Signature") ParamsDigest signature,
                                      @QueryParam("size") Integer size) throws IOException;

    /**
     * Fetches one order, with orderId placed in the {order-id} path segment and the usual five
     * signing values in the query.
     */
    @GET
    @Path("v1/order/orders/{order-id}")
    HuobiOrderInfoResponse getOrder(@PathParam("order-id") String orderId,
                                    @QueryParam("AccessKeyId") String apiKey,
                                    @QueryParam("SignatureMethod") String signatureMethod,
                                    @QueryParam("SignatureVersion") int signatureVersion,
                                    @QueryParam("Timestamp") String timestamp,
                                    @QueryParam("Signature") ParamsDigest signature) throws IOException;

    /**
     * Requests match results for a symbol from start-date onward, with no size parameter.
     */
    @GET
    @Path("v1/order/matchresults")
    HuobiOrdersResponse getOrders(@QueryParam("AccessKeyId") String apiKey,
                                  @QueryParam("SignatureMethod") String signatureMethod,
                                  @QueryParam("SignatureVersion") int signatureVersion,
                                  @QueryParam("Timestamp") String timestamp,
                                  @QueryParam("Signature") ParamsDigest signature,
                                  @QueryParam("symbol") String symbol,
                                  @QueryParam("start-date") String date) throws IOException;

    /**
     * Uses the same path as getOrders with size added. Here size is a String, unlike the Integer
     * size of the open-order and loan-order calls, so callers pass its text form.
     */
    @GET
    @Path("v1/order/matchresults")
    HuobiOrdersResponse getOrdersWithLimit(@QueryParam("AccessKeyId") String apiKey,
                                           @QueryParam("SignatureMethod") String signatureMethod,
                                           @QueryParam("SignatureVersion") int signatureVersion,
                                           @QueryParam("Timestamp") String timestamp,
                                           @QueryParam("Signature") ParamsDigest signature,
                                           @QueryParam("symbol") String symbol,
                                           @QueryParam("start-date") String date,
                                           @QueryParam("size") String size) throws IOException;

    /**
     * POSTs with no request body to the order's submitcancel path. The id fills {order-id}, and
     * every other value travels in the query string.
     */
    @POST
    @Path("v1/order/orders/{order-id}/submitcancel")
    HuobiCancelOrderResponse cancelOrder(@PathParam("order-id") String id,
                                         @QueryParam("AccessKeyId") String apiKey,
                                         @QueryParam("SignatureMethod") String signatureMethod,
                                         @QueryParam("SignatureVersion") int signatureVersion,
                                         @QueryParam("Timestamp") String timestamp,
                                         @QueryParam("Signature") ParamsDigest signature
    ) throws IOException;

    /**
     * Places an order by sending the request object as the JSON body, while the signing values
     * stay in the query string.
     */
    @POST
    @Path("v1/order/orders/place")
    @Consumes(MediaType.APPLICATION_JSON)
    HuobiOrderResponse placeLimitOrder(HuobiCreateOrderRequest request,
                                       @QueryParam("AccessKeyId") String apiKey,
                                       @QueryParam("SignatureMethod") String signatureMethod,
                                       @QueryParam("SignatureVersion") int signatureVersion,
                                       @QueryParam("Timestamp") String timestamp,
                                       @QueryParam("Signature") ParamsDigest signature) throws IOException;

    /**
     * Uses the same path, body type and parameters as placeLimitOrder, so the two requests can
     * differ only through the HuobiCreateOrderRequest they carry.
     */
    @POST
    @Path("v1/order/orders/place")
    @Consumes(MediaType.APPLICATION_JSON)
    HuobiOrderResponse placeMarketOrder(HuobiCreateOrderRequest request,
                                        @QueryParam("AccessKeyId") String apiKey,
                                        @QueryParam("SignatureMethod") String signatureMethod,
                                        @QueryParam("SignatureVersion") int signatureVersion,
                                        @QueryParam("Timestamp") String timestamp,
                                        @QueryParam("Signature") ParamsDigest signature) throws IOException;

    /**
     * Signed GET for margin account balances, with symbol sent as a query parameter.
     */
    @GET
    @Path("v1/margin/accounts/balance")
    HuobiMarginResponse getMarginBalance(@QueryParam("AccessKeyId") String apiKey,
                                         @QueryParam("SignatureMethod") String signatureMethod,
                                         @QueryParam("SignatureVersion") int signatureVersion,
                                         @QueryParam("Timestamp") String timestamp,
                                         @QueryParam("Signature") ParamsDigest signature,
                                         @QueryParam("symbol") String symbol) throws IOException;

    /**
     * POSTs a repayment for a loan order. Here orderId is a Long, unlike the String ids of the
     * other order calls, and amount is a query value rather than part of a JSON body.
     */
    @POST
    @Path("v1/margin/orders/{order-id}/repay")
    HuobiOrderResponse repayment(@PathParam("order-id") Long orderId,
                                 @QueryParam("AccessKeyId") String apiKey,
                                 @QueryParam("SignatureMethod") String signatureMethod,
                                 @QueryParam("SignatureVersion") int signatureVersion,
                                 @QueryParam("Timestamp") String timestamp,
                                 @QueryParam("Signature") ParamsDigest signature,
                                 @QueryParam("amount") String amount) throws IOException;

    /**
     * Lists loan orders. Besides the signing values it sends symbol, start-date, end-date, states,
     * from, direct and size, all as query parameters.
     */
    @GET
    @Path("v1/margin/loan-orders")
    HuobiMarginOrdersResponse getMarginOrders(@QueryParam("AccessKeyId") String apiKey,
                                              @QueryParam("SignatureMethod") String signatureMethod,
                                              @QueryParam("SignatureVersion") int signatureVersion,
                                              @QueryParam("Timestamp") String timestamp,
                                              @QueryParam("Signature") ParamsDigest signature,
                                              @QueryParam("symbol") String symbol,
                                              @QueryParam("start-date") String startDate,
                                              @QueryParam("end-date") String endDate,
                                              @QueryParam("states") String states,
                                              @QueryParam("from") String from,
                                              @QueryParam("direct") String direct,
                                              @QueryParam("size") Integer size) throws IOException;

    /**
     * Requests a margin loan. It declares JSON consumption but takes no body argument, so symbol,
     * currency and amount travel in the query string alongside the signing values.
     */
    @POST
    @Path("v1/margin/orders")
    @Consumes(MediaType.APPLICATION_JSON)
    HuobiOrderResponse marginApplication(@QueryParam("AccessKeyId") String apiKey,
                                         @QueryParam("SignatureMethod") String signatureMethod,
                                         @QueryParam("SignatureVersion") int signatureVersion,
                                         @QueryParam("Timestamp") String timestamp,
                                         @QueryParam("Signature") ParamsDigest signature,
                                         @QueryParam("symbol") String symbol,
                                         @QueryParam("currency") String currency,
                                         @QueryParam("amount") String amount) throws IOException;

}
