// Stand-in for the Huobi spot and Huobi US REST APIs (api.huobi.pro, api.huobi.com) and their gzip websocket (/ws, /hbus/ws).
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class HuobiAdapter extends Adapter {
    static final Map<String, Long> PERIODS = Map.of("1min", 60L, "5min", 300L, "15min", 900L, "30min", 1800L, "60min", 3600L,
            "4hour", 14400L, "1day", 86400L, "1week", 604800L, "1mon", 2592000L);

    @Override
    public String[] hosts() {
        return new String[]{"api.huobi.pro", "api.huobi.com"};
    }

    static String sym(Instrument in) {
        return (in.base + in.quote).toLowerCase();
    }

    private static Map<String, Object> ok(Object data) {
        return map("status", "ok", "ts", System.currentTimeMillis(), "data", data);
    }

    private static void error(Call call, int status, String code, String msg) throws IOException {
        call.json(status, map("status", "error", "err-code", code, "err-msg", msg, "data", null));
    }

    private Instrument instrument(Call call) {
        return market.find(call.param("symbol"));
    }

    /**
     * Huobi assigns account ids on its own side, while here the id comes from the access key's
     * hash and always falls between 10,000,000 and 99,999,999.
     */
    static long accountId(Market.Account a) {
        return Math.floorMod(a.key.hashCode(), 90_000_000) + 10_000_000;
    }

    @Override
    public void http(Call call) throws Exception {
        String p = call.path;
        // Only AccessKeyId is read; the request signature that Huobi checks on private endpoints
        // is never verified here.
        Market.Account acc = market.account(call.param("AccessKeyId"));
        try {
            if (p.equals("/market/tickers")) {
                List<Object> data = new ArrayList<>();
                for (Instrument in : market.instruments.values()) data.add(allTicker(in));
                call.json(map("status", "ok", "ts", System.currentTimeMillis(), "data", data));
            } else if (p.equals("/v1/common/symbols")) {
                List<Object> data = new ArrayList<>();
                for (Instrument in : market.instruments.values())
                    data.add(map("base-currency", in.base.toLowerCase(), "quote-currency", in.quote.toLowerCase(), "price-precision", scale(in.tick),
                            "amount-precision", scale(in.lot), "symbol-partition", "main", "symbol", sym(in), "state", "online",
                            "value-precision", 8, "min-order-amt", in.lot, "max-order-amt", 10_000_000, "min-order-value", 1,
                            "limit-order-min-order-amt", in.lot, "limit-order-max-order-amt", 10_000_000, "sell-market-min-order-amt", in.lot,
                            "sell-market-max-order-amt", 1_000_000, "buy-market-max-order-value", 1_000_000, "api-trading", "enabled"));
                call.json(ok(data));
            } else if (p.equals("/v1/common/currencys")) {
                call.json(ok(currencies()));
            } else if (p.equals("/v2/reference/currencies")) {
                List<Object> data = new ArrayList<>();
                for (String c : currencies())
                    data.add(map("currency", c, "instStatus", "normal", "chains", List.of(map("chain", c, "displayName", c.toUpperCase(),
                            "baseChain", c.toUpperCase(), "baseChainProtocol", "", "isDynamic", false, "depositStatus", "allowed",
                            "maxTransactFeeWithdraw", "0", "maxWithdrawAmt", "1000000", "minDepositAmt", "0", "minTransactFeeWithdraw", "0",
                            "minWithdrawAmt", "0", "numOfConfirmations", 12, "numOfFastConfirmations", 6, "transactFeeWithdraw", "0",
                            "withdrawFeeType", "fixed", "withdrawPrecision", 8, "withdrawQuotaPerDay", "1000000", "withdrawQuotaPerYear", "1000000",
                            "withdrawQuotaTotal", "1000000", "withdrawStatus", "allowed"))));
                call.json(map("code", 200, "data", data));
            } else if (p.equals("/market/history/kline")) {
                Instrument in = instrument(call);
                Long sec = PERIODS.get(call.param("period", ""));
                if (in == null || sec == null) { error(call, 200, "invalid-parameter", "invalid symbol or period"); return; }
                int size = Math.min(Integer.parseInt(call.param("size", "150")), 2000);
                List<Instrument.Candle> candles = in.candles(sec, null, null, size);
                List<Object> data = new ArrayList<>();
                for (int i = candles.size() - 1; i >= 0; i--) data.add(kline(candles.get(i)));
                call.json(map("status", "ok", "ch", "market." + sym(in) + ".kline." + call.param("period"), "ts", System.currentTimeMillis(), "data", data));
            } else if (p.equals("/market/depth")) {
                Instrument in = instrument(call);
                if (in == null) { error(call, 200, "invalid-parameter", "invalid symbol"); return; }
                // The depth type is only echoed into ch, so step1 to step5 return the same
                // unmerged levels as step0, unlike Huobi, which merges prices at those steps.
                call.json(map("status", "ok", "ch", "market." + sym(in) + ".depth." + call.param("type", "step0"), "ts", System.currentTimeMillis(),
                        "tick", depth(in, 150)));
            } else if (p.equals("/v1/account/accounts")) {
                call.json(ok(List.of(map("id", accountId(acc), "type", "spot", "subtype", "", "state", "working", "user-id", acc.key))));
            } else if (p.matches("/v1/account/accounts/\\d+/balance")) {
                List<Object> list = new ArrayList<>();
                Set<String> assets = new java.util.TreeSet<>(acc.free.keySet());
                assets.addAll(acc.locked.keySet());
                for (String c : assets) {
                    list.add(map("currency", c.toLowerCase(), "type", "trade", "balance", acc.free(c).toPlainString()));
                    list.add(map("currency", c.toLowerCase(), "type", "frozen", "balance", acc.locked(c).toPlainString()));
                }
                call.json(ok(map("id", accountId(acc), "type", "spot", "state", "working", "list", list)));
            } else if (p.equals("/v1/order/openOrders")) {
                Instrument in = instrument(call);
                List<Object> data = new ArrayList<>();
                for (Market.Order o : acc.openOrders()) if (in == null || o.instrument == in) data.add(order(o));
                call.json(ok(data));
            } else if (p.equals("/v1/order/orders") || p.equals("/v1/order/history")) {
                Instrument in = instrument(call);
                String states = call.param("states", "");
                int size = Integer.parseInt(call.param("size", "100"));
                List<Object> data = new ArrayList<>();
                List<Market.Order> all = new ArrayList<>(acc.orders.values());
                for (int i = all.size() - 1; i >= 0 && data.size() < size; i--) {
                    Market.Order o = all.get(i);
                    if ((in == null || o.instrument == in) && (states.isEmpty() || List.of(states.split(",")).contains(state(o)))) data.add(order(o));
                }
                call.json(ok(data));
            } else if (p.matches("/v1/order/orders/\\d+")) {
                Market.Order o = acc.orders.get(p.substring(p.lastIndexOf('/') + 1));
                if (o == null) { error(call, 200, "base-record-invalid", "record invalid"); return; }
                call.json(ok(order(o)));
            } else if (p.matches("/v1/order/orders/\\d+/submitcancel") && call.method.equals("POST")) {
                String id = p.split("/")[4];
                Market.Order o = acc.orders.get(id);
                if (o == null) { error(call, 200, "base-record-invalid", "record invalid"); return; }
                if (!o.isOpen()) { error(call, 200, "order-orderstate-error", "the order state is error"); return; }
                market.cancel(acc, id);
                call.json(ok(id));
            } else if (p.equals("/v1/order/orders/place") && call.method.equals("POST")) {
                JsonNode b = JSON.readTree(call.body);
                Instrument in = market.find(b.path("symbol").asText());
                String type = b.path("type").asText();
                if (in == null || !type.matches("(buy|sell)-(limit|market|ioc|limit-maker|limit-fok)")) {
                    error(call, 200, "invalid-parameter", "invalid symbol or type"); return;
                }
                boolean buy = type.startsWith("buy"), mkt = type.endsWith("market");
                BigDecimal amount = new BigDecimal(b.path("amount").asText("0"));
                // A buy-market amount is quote value. Here it is turned into a base quantity at
                // the last price, rounded down to the lot scale, rather than being spent against
                // the book as on Huobi.
                BigDecimal qty = buy && mkt ? amount.divide(in.last(), in.lot.scale() < 0 ? 0 : in.lot.scale(), RoundingMode.DOWN) : amount;
                Market.Order o = market.place(acc, in, buy, mkt, mkt ? null : new BigDecimal(b.path("price").asText("0")), qty,
                        b.path("client-order-id").asText(null), false);
                // IOC and FOK are imitated by cancelling whatever rests after placing, so a FOK
                // can end partly filled, which Huobi never allows. A limit-maker order is placed
                // as a plain limit and is not rejected when it would take.
                if (o.isOpen() && (type.endsWith("ioc") || type.endsWith("fok"))) market.cancel(acc, o.id);
                call.json(ok(o.id));
            } else {
                error(call, 404, "invalid-parameter", "invalid url " + p);
            }
        } catch (Market.MarketException e) {
            error(call, 200, e.getMessage().contains("balance") ? "account-frozen-balance-insufficient-error" : "invalid-parameter", e.getMessage());
        }
    }

    private List<String> currencies() {
        Set<String> set = new java.util.LinkedHashSet<>();
        for (Instrument in : market.instruments.values()) { set.add(in.base.toLowerCase()); set.add(in.quote.toLowerCase()); }
        return new ArrayList<>(set);
    }

    private Map<String, Object> allTicker(Instrument in) {
        Instrument.Candle d = in.day();
        List<BigDecimal[]> bid = in.book(true, 1), ask = in.book(false, 1);
        return map("symbol", sym(in), "open", d.open, "high", d.high, "low", d.low, "close", d.close, "amount", d.volume,
                "vol", d.quoteVolume(), "count", d.volume.divide(in.lot, 0, RoundingMode.DOWN).min(BigDecimal.valueOf(999_999)).longValue() / 7 + 1,
                "bid", bid.get(0)[0], "bidSize", bid.get(0)[1], "ask", ask.get(0)[0], "askSize", ask.get(0)[1]);
    }

    static Map<String, Object> kline(Instrument.Candle c) {
        return map("id", c.openTime / 1000, "open", c.open, "close", c.close, "low", c.low, "high", c.high, "amount", c.volume,
                "vol", c.quoteVolume(), "count", c.volume.signum() == 0 ? 0 : c.volume.toBigInteger().longValue() / 3 + 1);
    }

    private static Map<String, Object> depth(Instrument in, int levels) {
        long now = System.currentTimeMillis();
        return map("id", now / 1000, "ts", now, "version", now, "bids", in.book(true, levels), "asks", in.book(false, levels));
    }

    private static String state(Market.Order o) {
        // Only three states are reported; Huobi also reports partial-filled and partial-canceled.
        return o.isOpen() ? "submitted" : Market.Order.FILLED.equals(o.status) ? "filled" : "canceled";
    }

    private Map<String, Object> order(Market.Order o) {
        BigDecimal fees = BigDecimal.ZERO;
        for (Market.Trade t : o.account.trades) if (t.order == o) fees = fees.add(t.fee);
        // The type is rebuilt from side and market flag, so ioc, fok and limit-maker orders come
        // back as limit.
        String type = (o.buy ? "buy-" : "sell-") + (o.market ? "market" : "limit");
        return map("id", Long.parseLong(o.id), "symbol", sym(o.instrument), "account-id", accountId(o.account), "amount", o.qty.toPlainString(),
                "price", (o.market ? o.avgPrice : o.price).toPlainString(), "created-at", o.time, "type", type,
                "field-amount", o.filled.toPlainString(), "field-cash-amount", o.filled.multiply(o.avgPrice).toPlainString(),
                "field-fees", fees.toPlainString(), "finished-at", o.isOpen() ? 0 : o.updateTime,
                "canceled-at", Market.Order.CANCELED.equals(o.status) ? o.updateTime : 0, "source", "api", "state", state(o),
                "client-order-id", o.clientId);
    }

    static byte[] gzip(Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) { z.write(JSON.writeValueAsBytes(value)); }
        return out.toByteArray();
    }

    @Override
    public synchronized void open(Socket socket) {
        socket.state.put("subs", ConcurrentHashMap.newKeySet());
        sockets.add(socket);
        listen(this::tick, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void text(Socket socket, String message) throws Exception {
        JsonNode m = JSON.readTree(message);
        // Client pongs are ignored and never required, whereas Huobi closes connections that stop
        // answering its pings.
        if (m.has("pong") || m.has("ping")) return;
        String sub = m.path("sub").asText(null), id = m.path("id").asText("");
        // Unsub and req messages carry no sub and are dropped without a reply.
        if (sub == null) return;
        String[] parts = sub.split("\\.");
        Instrument in = parts.length >= 3 ? market.find(parts[1]) : null;
        boolean known = in != null && (parts[2].equals("ticker") || parts[2].equals("depth") && parts.length == 4
                || parts[2].equals("kline") && parts.length == 4 && PERIODS.containsKey(parts[3]));
        if (!known) {
            socket.send(gzip(map("id", id, "status", "error", "err-code", "bad-request", "err-msg", "invalid topic " + sub, "ts", System.currentTimeMillis())));
            return;
        }
        ((Set<String>) socket.state.get("subs")).add(sub);
        socket.send(gzip(map("id", id, "status", "ok", "subbed", sub, "ts", System.currentTimeMillis())));
        push(socket, sub);
    }

    private void push(Socket socket, String sub) throws IOException {
        String[] parts = sub.split("\\.");
        Instrument in = market.find(parts[1]);
        Object tick;
        if (parts[2].equals("ticker")) {
            Map<String, Object> t = allTicker(in);
            t.remove("symbol");
            t.put("lastPrice", in.last());
            tick = t;
        } else if (parts[2].equals("depth")) {
            tick = depth(in, 20);
        } else {
            long sec = PERIODS.get(parts[3]) * 1000, now = System.currentTimeMillis();
            tick = kline(in.candle(Math.floorDiv(now, sec) * sec, sec / 1000));
        }
        socket.send(gzip(map("ch", sub, "ts", System.currentTimeMillis(), "tick", tick)));
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        long now = System.currentTimeMillis();
        eachOpen(s -> {
            if (now / 1000 % 5 == 0) s.send(gzip(map("ping", now)));
            for (String sub : (Set<String>) s.state.get("subs")) push(s, sub);
        });
    }
}
