// Stand-in for the Binance DEX REST API (/api/v1 on dex.binance.org, testnet-dex.binance.org) and its ticker and kline streams.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class BinanceDexAdapter extends Adapter {
    static final Map<String, Long> INTERVALS = new LinkedHashMap<>();
    static {
        String[] ids = {"1m", "3m", "5m", "15m", "30m", "1h", "2h", "4h", "6h", "8h", "12h", "1d", "3d", "1w", "1M"};
        long[] secs = {60, 180, 300, 900, 1800, 3600, 7200, 14400, 21600, 28800, 43200, 86400, 259200, 604800, 2592000};
        for (int i = 0; i < ids.length; i++) INTERVALS.put(ids[i], secs[i]);
    }
    private final Map<String, Long> sequences = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"dex.binance.org", "testnet-dex.binance.org"};
    }

    static String sym(Instrument in) {
        return in.base + "_" + in.quote;
    }

    private Instrument instrument(String symbol) {
        if (symbol == null) return null;
        for (Instrument in : market.instruments.values()) if (sym(in).equalsIgnoreCase(symbol)) return in;
        return null;
    }

    static String num(BigDecimal v) {
        return v.setScale(8, RoundingMode.HALF_UP).toPlainString();
    }

    private static void error(Call call, int status, String message) throws IOException {
        call.json(status, map("code", status, "message", message));
    }

    private static String hrp(String host) {
        return host != null && host.startsWith("testnet") ? "tbnb" : "bnb";
    }

    private static long accountNumber(Market.Account a) {
        // The account number is derived from the hash of the account key, whereas the chain
        // assigns account numbers when an account is created.
        return Math.floorMod(a.key.hashCode(), 900_000) + 100_000;
    }

    @Override
    public void http(Call call) throws Exception {
        String p = call.path.startsWith("/api/v1/") ? call.path.substring(8) : null;
        if (p == null) { error(call, 404, "API not found"); return; }
        if (p.equals("markets")) {
            List<Object> out = new ArrayList<>();
            for (Instrument in : market.instruments.values())
                out.add(map("base_asset_symbol", in.base, "quote_asset_symbol", in.quote, "list_price", num(in.last()),
                        "tick_size", num(in.tick), "lot_size", num(in.lot)));
            int offset = Integer.parseInt(call.param("offset", "0")), limit = Integer.parseInt(call.param("limit", "500"));
            call.json(out.subList(Math.min(offset, out.size()), Math.min(offset + limit, out.size())));
        } else if (p.equals("ticker/24hr")) {
            List<Object> out = new ArrayList<>();
            for (Instrument in : market.instruments.values())
                if (call.param("symbol") == null || sym(in).equalsIgnoreCase(call.param("symbol"))) out.add(ticker(in));
            call.json(out);
        } else if (p.equals("depth")) {
            Instrument in = instrument(call.param("symbol"));
            if (in == null) { error(call, 400, "symbol is not valid"); return; }
            int limit = Math.min(Integer.parseInt(call.param("limit", "100")), 1000);
            // The height is computed from the wall clock (one unit per 400 ms), not taken from a
            // real block height.
            call.json(map("asks", levels(in.book(false, limit)), "bids", levels(in.book(true, limit)), "height", System.currentTimeMillis() / 400));
        } else if (p.equals("klines")) {
            Instrument in = instrument(call.param("symbol"));
            Long sec = INTERVALS.get(call.param("interval", ""));
            if (in == null || sec == null) { error(call, 400, "symbol or interval is not valid"); return; }
            String start = call.param("startTime"), end = call.param("endTime");
            List<Object> out = new ArrayList<>();
            for (Instrument.Candle c : in.candles(sec, start == null ? null : Long.valueOf(start), end == null ? null : Long.valueOf(end),
                    Math.min(Integer.parseInt(call.param("limit", "300")), 1000)))
                out.add(List.of(c.openTime, num(c.open), num(c.high), num(c.low), num(c.close), num(c.volume), c.closeTime,
                        num(c.quoteVolume()), trades(c)));
            call.json(out);
        } else if (p.startsWith("account/")) {
            String address = p.substring(8);
            Market.Account a = market.account(address);
            List<Object> balances = new ArrayList<>();
            TreeSet<String> assets = new TreeSet<>(a.free.keySet());
            assets.addAll(a.locked.keySet());
            for (String c : assets)
                balances.add(map("symbol", c, "free", num(a.free(c)), "frozen", num(BigDecimal.ZERO), "locked", num(a.locked(c))));
            call.json(map("account_number", accountNumber(a), "address", address, "balances", balances, "public_key", null,
                    "sequence", sequences.getOrDefault(address, 0L)));
        } else if (p.equals("orders/open")) {
            Market.Account a = market.account(call.param("address"));
            Instrument in = instrument(call.param("symbol"));
            List<Object> out = new ArrayList<>();
            for (Market.Order o : a.openOrders()) if (in == null || o.instrument == in) out.add(order(o, call.param("address")));
            call.json(map("order", out, "total", out.size()));
        } else if (p.equals("trades")) {
            String address = call.param("address");
            Instrument in = instrument(call.param("symbol"));
            int limit = Math.min(Integer.parseInt(call.param("limit", "500")), 1000);
            List<Object> out = new ArrayList<>();
            List<Market.Trade> all = address == null ? List.of() : market.account(address).trades;
            for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--) {
                Market.Trade t = all.get(i);
                if (in != null && t.order.instrument != in) continue;
                // The counterparty address is made from a SHA-256 of the symbol behind the network
                // prefix, with no bech32 checksum, where the real API returns the actual
                // counterparty's address.
                String other = hrp(call.header("Host")) + "1" + hex(sym(t.order.instrument)).substring(0, 40);
                out.add(map("baseAsset", t.order.instrument.base, "quoteAsset", t.order.instrument.quote, "symbol", sym(t.order.instrument),
                        "blockHeight", t.time / 400, "tradeId", t.id, "price", num(t.price), "quantity", num(t.qty), "time", t.time,
                        "buyerId", t.order.buy ? address : other, "sellerId", t.order.buy ? other : address,
                        "buyerOrderId", t.order.buy ? t.order.id : "", "sellerOrderId", t.order.buy ? "" : t.order.id,
                        "buyFee", t.order.buy ? t.order.instrument.quote + ":" + num(t.fee) + ";" : "",
                        "sellFee", t.order.buy ? "" : t.order.instrument.quote + ":" + num(t.fee) + ";"));
            }
            call.json(map("total", out.size(), "trade", out));
        } else if (p.startsWith("orders/") && call.method.equals("GET")) {
            String id = p.substring(7);
            for (Market.Account a : market.accounts.values())
                if (a.orders.containsKey(id)) { call.json(order(a.orders.get(id), null)); return; }
            error(call, 404, "order " + id + " not found");
        } else if (p.equals("broadcast") && call.method.equals("POST")) {
            broadcast(call);
        } else {
            error(call, 404, "API not found");
        }
    }

    private void broadcast(Call call) throws Exception {
        // The broadcast body is read as plain JSON fields, and the sender comes from an X-Address
        // header or a "sender" field, with no signature check. The public Binance DEX endpoint
        // instead takes a hex-encoded signed transaction, so the returned hash here is just
        // SHA-256 of the request text.
        JsonNode b = JSON.readTree(call.body);
        String address = call.header("X-Address") != null ? call.header("X-Address") : b.path("sender").asText();
        Market.Account a = market.account(address);
        String type = b.path("msg_type").asText(), data;
        try {
            if (type.equals("NewOrder")) {
                Instrument in = instrument(b.path("symbol").asText());
                if (in == null || b.path("ordertype").asInt() != 2) throw new Market.MarketException("invalid symbol or order type");
                Market.Order o = market.place(a, in, b.path("side").asInt() == 1, false, new BigDecimal(b.path("price").asText("0")),
                        new BigDecimal(b.path("quantity").asText("0")), null, false);
                // An immediate-or-cancel order (timeinforce 3) is placed as a normal limit order
                // and then cancelled if it is still open. No separate IocNoFill status is
                // recorded.
                if (b.path("timeinforce").asInt() == 3 && o.isOpen()) market.cancel(a, o.id);
                data = JSON.writeValueAsString(map("order_id", o.id));
            } else if (type.equals("CancelOrder")) {
                Market.Order o = a.orders.get(b.path("refid").asText());
                if (o == null || !sym(o.instrument).equalsIgnoreCase(b.path("symbol").asText()))
                    throw new Market.MarketException("Failed to find order [" + b.path("refid").asText() + "]");
                market.cancel(a, o.id);
                data = "";
            } else {
                throw new Market.MarketException("unknown msg_type " + type);
            }
        } catch (Market.MarketException e) {
            call.json(400, map("code", 400, "failed_tx_index", 0, "message", e.getMessage(), "success_tx_results", List.of()));
            return;
        }
        sequences.merge(address, 1L, Long::sum);
        call.json(List.of(map("code", 0, "hash", hex(call.body).toUpperCase(),
                "log", "Msg 0: ", "ok", true, "data", data)));
    }

    static String hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static long trades(Instrument.Candle c) {
        return c.volume.setScale(0, RoundingMode.UP).longValue();
    }

    private static List<Object> levels(List<BigDecimal[]> book) {
        List<Object> out = new ArrayList<>();
        for (BigDecimal[] l : book) out.add(List.of(num(l[0]), num(l[1])));
        return out;
    }

    private Map<String, Object> order(Market.Order o, String owner) {
        // Only FullyFill, Canceled and Ack are reported, so partly filled orders show as Ack,
        // unlike the real API, which also has states such as PartialFill and IocNoFill. The fee
        // and tradeId are always empty, and timeInForce is always 1, whatever the order was placed
        // with.
        String status = o.status.equals(Market.Order.FILLED) ? "FullyFill" : o.status.equals(Market.Order.CANCELED) ? "Canceled" : "Ack";
        return map("orderId", o.id, "symbol", sym(o.instrument), "owner", owner, "price", num(o.price), "quantity", num(o.qty),
                "cumulateQuantity", num(o.filled), "fee", "", "orderCreateTime", iso(o.time), "transactionTime", iso(o.updateTime),
                "status", status, "timeInForce", 1, "side", o.buy ? 1 : 2, "type", 2, "tradeId", "",
                "lastExecutedPrice", num(o.filled.signum() > 0 ? o.avgPrice : BigDecimal.ZERO), "lastExecutedQuantity", num(o.filled),
                "transactionHash", "");
    }

    private Map<String, Object> ticker(Instrument in) {
        Instrument.Candle d = in.day();
        List<BigDecimal[]> bids = in.book(true, 1), asks = in.book(false, 1);
        BigDecimal change = d.close.subtract(d.open);
        return map("symbol", sym(in), "baseAssetName", in.base, "quoteAssetName", in.quote, "priceChange", num(change),
                "priceChangePercent", num(change.multiply(BigDecimal.valueOf(100)).divide(d.open, 8, RoundingMode.HALF_UP)),
                "prevClosePrice", num(d.open), "lastPrice", num(d.close), "lastQuantity", num(in.lot), "openPrice", num(d.open),
                "highPrice", num(d.high), "lowPrice", num(d.low), "openTime", d.openTime, "closeTime", d.closeTime, "firstId", "", "lastId", "",
                "bidPrice", num(bids.get(0)[0]), "bidQuantity", num(bids.get(0)[1]), "askPrice", num(asks.get(0)[0]), "askQuantity", num(asks.get(0)[1]),
                "weightedAvgPrice", num(d.quoteVolume().divide(d.volume.max(in.lot), 8, RoundingMode.HALF_UP)), "volume", num(d.volume),
                "quoteVolume", num(d.quoteVolume()), "count", trades(d));
    }

    /** The stream names of a connection: /api/ws/NAME[/NAME...] or /api/stream?streams=NAME/NAME. */
    private static List<String> streams(Socket s) {
        String list = s.path.startsWith("/api/ws/") ? s.path.substring(8) : "";
        if (s.query != null)
            for (String kv : s.query.split("&")) if (kv.startsWith("streams=")) list = kv.substring(8);
        List<String> out = new ArrayList<>();
        for (String n : URLDecoder.decode(list, StandardCharsets.UTF_8).split("/")) if (!n.isEmpty()) out.add(n);
        return out;
    }

    @Override
    public void open(Socket socket) throws Exception {
        socket.state.put("streams", streams(socket));
        sockets.add(socket);
        listen(this::push, null);
    }

    @SuppressWarnings("unchecked")
    private void push() {
        for (Socket s : sockets) {
            try {
                for (String name : (List<String>) s.state.get("streams")) {
                    if (name.equals("$all@allTickers")) {
                        List<Object> data = new ArrayList<>();
                        for (Instrument in : market.instruments.values()) data.add(wsTicker(ticker(in)));
                        s.sendJson(map("stream", "allTickers", "data", data));
                    } else if (name.contains("@kline_")) {
                        Instrument in = instrument(name.substring(0, name.indexOf('@')));
                        String id = name.substring(name.indexOf("@kline_") + 7);
                        Long sec = INTERVALS.get(id);
                        if (in == null || sec == null) continue;
                        long open = Math.floorDiv(System.currentTimeMillis(), sec * 1000) * sec * 1000;
                        Long last = (Long) s.state.put(name, open);
                        if (last != null && last != open) s.sendJson(kline(in, id, in.candle(last, sec), true));
                        s.sendJson(kline(in, id, in.candle(open, sec), false));
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private static Map<String, Object> wsTicker(Map<String, Object> t) {
        return map("e", "24hrTicker", "E", System.currentTimeMillis() / 1000, "s", t.get("symbol"), "p", t.get("priceChange"),
                "P", t.get("priceChangePercent"), "w", t.get("weightedAvgPrice"), "x", t.get("prevClosePrice"), "c", t.get("lastPrice"),
                "Q", t.get("lastQuantity"), "b", t.get("bidPrice"), "B", t.get("bidQuantity"), "a", t.get("askPrice"), "A", t.get("askQuantity"),
                "o", t.get("openPrice"), "h", t.get("highPrice"), "l", t.get("lowPrice"), "v", t.get("volume"), "q", t.get("quoteVolume"),
                "O", t.get("openTime"), "C", t.get("closeTime"), "F", "", "L", "", "n", t.get("count"));
    }

    private static Map<String, Object> kline(Instrument in, String id, Instrument.Candle c, boolean closed) {
        return map("stream", "kline_" + id, "data", map("e", "kline", "E", System.currentTimeMillis() / 1000, "s", sym(in),
                "k", map("t", c.openTime, "T", c.closeTime, "s", sym(in), "i", id, "f", "", "L", "", "o", num(c.open), "c", num(c.close),
                        "h", num(c.high), "l", num(c.low), "v", num(c.volume), "n", trades(c), "x", closed, "q", num(c.quoteVolume()))));
    }
}
