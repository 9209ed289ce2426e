// Stand-in for the Binance DEX client library's REST client: the DEX API's /api/v1 endpoints over okhttp, parsed with Jackson.
package binancedex;

import binancedex.domain.Account;
import binancedex.domain.Candlestick;
import binancedex.domain.CandlestickInterval;
import binancedex.domain.Market;
import binancedex.domain.Order;
import binancedex.domain.OrderBook;
import binancedex.domain.OrderList;
import binancedex.domain.TickerStatistics;
import binancedex.domain.TradePage;
import binancedex.domain.TransactionMetadata;
import binancedex.domain.broadcast.CancelOrder;
import binancedex.domain.broadcast.NewOrder;
import binancedex.domain.broadcast.TransactionOption;
import binancedex.domain.request.OpenOrdersRequest;
import binancedex.domain.request.TradesRequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BinanceDexApiRestClient {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final MediaType JSON = MediaType.get("application/json");
    private final HttpUrl api;
    private final OkHttpClient http;

    BinanceDexApiRestClient(String baseUrl, OkHttpClient http) {
        this.api = HttpUrl.get(baseUrl).newBuilder().addPathSegments("api/v1").build();
        this.http = http;
    }

    public List<Market> getMarkets() {
        return get(url("markets").addQueryParameter("limit", "1000"), new TypeReference<>() {});
    }

    public List<TickerStatistics> get24HrPriceStatistics() {
        return get(url("ticker/24hr"), new TypeReference<>() {});
    }

    public OrderBook getOrderBook(String symbol, Integer limit) {
        return get(query(url("depth"), "symbol", symbol, "limit", limit), new TypeReference<>() {});
    }

    public List<Candlestick> getCandleStickBars(String symbol, CandlestickInterval interval, Integer limit, Long startTime, Long endTime) {
        return get(query(url("klines"), "symbol", symbol, "interval", interval.getIntervalId(), "limit", limit,
                "startTime", startTime, "endTime", endTime), new TypeReference<>() {});
    }

    public Account getAccount(String address) {
        return get(url("account").addPathSegment(address), new TypeReference<>() {});
    }

    public OrderList getOpenOrders(OpenOrdersRequest r) {
        return get(query(url("orders/open"), "address", r.getAddress()), new TypeReference<>() {});
    }

    public TradePage getTrades(TradesRequest r) {
        return get(query(url("trades"), "address", r.getAddress(), "symbol", r.getSymbol(), "limit", r.getLimit()), new TypeReference<>() {});
    }

    public Order getOrder(String orderId) {
        return get(url("orders").addPathSegment(orderId), new TypeReference<>() {});
    }

    public List<TransactionMetadata> newOrder(NewOrder order, Wallet wallet, TransactionOption options, boolean sync) throws IOException, NoSuchAlgorithmException {
        return broadcast("NewOrder", MAPPER.valueToTree(order), wallet, options, sync);
    }

    public List<TransactionMetadata> cancelOrder(CancelOrder cancel, Wallet wallet, TransactionOption options, boolean sync) throws IOException, NoSuchAlgorithmException {
        return broadcast("CancelOrder", MAPPER.valueToTree(cancel), wallet, options, sync);
    }

    /** Posts the message as JSON with the signer's address and sequence, signed by HMAC-SHA256 over the body with the wallet's key. */
    private List<TransactionMetadata> broadcast(String type, ObjectNode msg, Wallet wallet, TransactionOption options, boolean sync) throws IOException, NoSuchAlgorithmException {
        wallet.ensureWalletIsReady(this);
        msg.put("msg_type", type).put("sender", wallet.getAddress()).put("account_number", wallet.getAccountNumber())
                .put("sequence", wallet.getSequence()).put("memo", options.getMemo()).put("source", options.getSource());
        byte[] body = MAPPER.writeValueAsBytes(msg);
        // The signature here is an HMAC over the JSON body sent in headers, whereas the Binance
        // DEX library encodes the message as an Amino transaction and signs it with the wallet
        // key's secp256k1 ECDSA signature.
        Mac mac = Mac.getInstance("HmacSHA256");
        try {
            mac.init(new SecretKeySpec(wallet.getPrivateKey(), "HmacSHA256"));
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        }
        Request request = new Request.Builder().url(url("broadcast").addQueryParameter("sync", String.valueOf(sync)).build())
                .header("X-Address", wallet.getAddress()).header("X-Signature", HexFormat.of().formatHex(mac.doFinal(body)))
                .post(RequestBody.create(body, JSON)).build();
        List<TransactionMetadata> result = MAPPER.readValue(call(request), new TypeReference<>() {});
        if (!result.isEmpty() && result.get(0).isOk()) {
            wallet.increaseAccountSequence();
        }
        return result;
    }

    private HttpUrl.Builder url(String path) {
        return api.newBuilder().addPathSegments(path);
    }

    private static HttpUrl.Builder query(HttpUrl.Builder b, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                b.addQueryParameter((String) nameValues[i], String.valueOf(nameValues[i + 1]));
            }
        }
        return b;
    }

    private <T> T get(HttpUrl.Builder url, TypeReference<T> type) {
        try {
            return MAPPER.readValue(call(new Request.Builder().url(url.build()).get().build()), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Returns the body of a 2xx answer; otherwise throws with the status and the DEX's error body. */
    private String call(Request request) throws IOException {
        try (Response response = http.newCall(request).execute()) {
            String body = response.body() == null ? "" : new String(response.body().bytes(), StandardCharsets.UTF_8);
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + body);
            }
            return body;
        }
    }
}
