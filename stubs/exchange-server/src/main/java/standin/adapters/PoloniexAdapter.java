// Stand-in for the Poloniex v2 REST API (api.poloniex.com, poloniex.com) and its public websocket (ws.poloniex.com/ws/public).
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a simulated Poloniex v2 spot REST API and public websocket from the shared Market. http
 * routes each path either to market data or to order and balance operations on the account named
 * by the key header. It keeps each order's time-in-force in tifs so that order() can echo it back.
 * Websocket subscriptions are stored as "channel|symbol" strings in each socket's state. They are
 * pushed once when subscribed and again by tick for every open socket.
 */
public class PoloniexAdapter extends Adapter {
    static final Map<String, Long> INTERVALS = Map.ofEntries(Map.entry("MINUTE_1", 60L), Map.entry("MINUTE_5", 300L), Map.entry("MINUTE_10", 600L),
            Map.entry("MINUTE_15", 900L), Map.entry("MINUTE_30", 1800L), Map.entry("HOUR_1", 3600L), Map.entry("HOUR_2", 7200L),
            Map.entry("HOUR_4", 14400L), Map.entry("HOUR_6", 21600L), Map.entry("HOUR_12", 43200L), Map.entry("DAY_1", 86400L),
            Map.entry("DAY_3", 259200L), Map.entry("WEEK_1", 604800L), Map.entry("MONTH_1", 2592000L));
    private final Map<String, String> tifs = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"api.poloniex.com", "poloniex.com", "ws.poloniex.com"};
    }

    static String sym(Instrument in) { return in.base + "_" + in.quote; }

    private static void error(Call call, int status, int code, String msg) throws IOException { call.json(status, map("code", code, "message", msg)); }

    private Instrument instrument(String path) {
        String[] parts = path.split("/");
        return parts.length > 2 ? market.find(parts[2]) : null;
    }

    @Override
    public void http(Call call) throws Exception {
        String p = call.path, method = call.method;
        Market.Account acc = market.account(call.header("key"));
        try {
            if (p.equals("/markets")) {
                List<Object> data = new ArrayList<>();
                for (Instrument in : market.instruments.values())
                    data.add(map("symbol", sym(in), "baseCurrencyName", in.base, "quoteCurrencyName", in.quote, "displayName", in.base + "/" + in.quote,
                            "state", "NORMAL", "visibleStartTime", market.startMillis - 86_400_000L * 365, "tradableStartTime", market.startMillis - 86_400_000L * 365,
                            "symbolTradeLimit", map("symbol", sym(in), "priceScale", scale(in.tick), "quantityScale", scale(in.lot),
                                    "amountScale", Math.max(scale(in.tick), 2), "minQuantity", plain(in.lot), "minAmount", "1",
                                    "highestBid", "0", "lowestAsk", "0"), "crossMargin", map("supportCrossMargin", false, "maxLeverage", 1)));
                call.json(data);
            } else if (p.equals("/markets/ticker24h")) {
                List<Object> data = new ArrayList<>();
                for (Instrument in : market.instruments.values()) data.add(ticker(in, true));
                call.json(data);
            } else if (p.matches("/markets/[^/]+/orderBook")) {
                Instrument in = instrument(p);
                if (in == null) { error(call, 400, 21110, "Invalid currency pair"); return; }
                // The scale query parameter is ignored here and levels come at tick size, whereas
                // the real order book endpoint groups prices by the requested scale.
                int limit = Integer.parseInt(call.param("limit", "10"));
                long now = System.currentTimeMillis();
                call.json(map("time", now, "scale", plain(in.tick), "asks", flat(in.book(false, limit)), "bids", flat(in.book(true, limit)), "ts", now));
            } else if (p.matches("/markets/[^/]+/candles")) {
                Instrument in = instrument(p);
                Long sec = INTERVALS.get(call.param("interval", ""));
                if (in == null || sec == null) { error(call, 400, 21110, "Invalid currency pair or interval"); return; }
                String start = call.param("startTime"), end = call.param("endTime");
                int limit = Math.min(Integer.parseInt(call.param("limit", "100")), 500);
                List<Object> data = new ArrayList<>();
                for (Instrument.Candle c : in.candles(sec, start == null ? null : Long.parseLong(start), end == null ? null : Long.parseLong(end), limit)) {
                    // The trade count here is made up from volume in lots, and the taker buy
                    // amount and quantity are half the totals, whereas the real API reports
                    // counted trades and actual taker volume.
                    BigDecimal amount = c.quoteVolume(), trades = c.volume.divide(in.lot, 0, RoundingMode.DOWN).min(BigDecimal.valueOf(99_999)).divide(BigDecimal.valueOf(3), 0, RoundingMode.DOWN);
                    data.add(List.of(plain(c.low), plain(c.high), plain(c.open), plain(c.close), plain(amount), plain(c.volume),
                            plain(amount.divide(BigDecimal.valueOf(2), 8, RoundingMode.DOWN)), plain(c.volume.divide(BigDecimal.valueOf(2), 8, RoundingMode.DOWN)),
                            trades.intValue() + 1, System.currentTimeMillis(),
                            plain(c.volume.signum() == 0 ? c.close : amount.divide(c.volume, scale(in.tick), RoundingMode.HALF_UP)),
                            call.param("interval"), c.openTime, c.closeTime));
                }
                call.json(data);
            } else if (p.equals("/timestamp")) {
                call.json(map("serverTime", System.currentTimeMillis()));
            } else if (p.matches("/accounts/?") && method.equals("GET")) {
                call.json(List.of(map("accountId", accountId(acc), "accountType", "SPOT", "accountState", "NORMAL")));
            } else if (p.equals("/accounts/balances")) {
                List<Object> balances = new ArrayList<>();
                Set<String> assets = new java.util.TreeSet<>(acc.free.keySet());
                assets.addAll(acc.locked.keySet());
                for (String c : assets)
                    balances.add(map("currencyId", String.valueOf(Math.floorMod(c.hashCode(), 1000)), "currency", c, "available", plain(acc.free(c)), "hold", plain(acc.locked(c))));
                call.json(List.of(map("accountId", accountId(acc), "accountType", "SPOT", "balances", balances)));
            } else if (p.equals("/orders") && method.equals("GET")) {
                Instrument in = market.find(call.param("symbol"));
                List<Object> data = new ArrayList<>();
                List<Market.Order> open = acc.openOrders();
                for (int i = open.size() - 1; i >= 0; i--) if (!open.get(i).futures && (in == null || open.get(i).instrument == in)) data.add(order(open.get(i)));
                call.json(data);
            } else if (p.equals("/orders") && method.equals("POST")) {
                JsonNode b = JSON.readTree(call.body);
                Instrument in = market.find(b.path("symbol").asText());
                if (in == null) { error(call, 400, 24101, "Invalid symbol!"); return; }
                boolean mkt = b.path("type").asText("MARKET").equalsIgnoreCase("MARKET"), buy = b.path("side").asText().equalsIgnoreCase("BUY");
                String tif = b.path("timeInForce").asText("GTC").toUpperCase();
                // An order given only by amount is turned into a quantity at the last price before
                // it is placed, whereas the real API fills a market order by its quote amount.
                BigDecimal qty = b.hasNonNull("quantity") ? new BigDecimal(b.path("quantity").asText())
                        : new BigDecimal(b.path("amount").asText("0")).divide(in.last(), scale(in.lot), RoundingMode.DOWN);
                if (qty.signum() <= 0) { error(call, 400, 21114, "Invalid quantity"); return; }
                String clientId = b.path("clientOrderId").asText("");
                Market.Order o = market.place(acc, in, buy, mkt, mkt ? null : new BigDecimal(b.path("price").asText("0")), qty, clientId, false);
                tifs.put(o.id, tif);
                // FOK is handled like IOC here, so a partial fill stands and only the rest is
                // cancelled, whereas a real FOK order fills completely or not at all.
                if (o.isOpen() && (tif.equals("IOC") || tif.equals("FOK"))) market.cancel(acc, o.id);
                call.json(map("id", o.id, "clientOrderId", clientId));
            } else if ((p.equals("/orders") || p.equals("/orders/cancelByIds") || p.equals("/orders/batchCancelAllOrders")) && method.equals("DELETE")) {
                JsonNode b = call.body.isBlank() ? JSON.createObjectNode() : JSON.readTree(call.body);
                List<String> ids = new ArrayList<>(), clientIds = new ArrayList<>(), symbols = new ArrayList<>();
                b.path("orderIds").forEach(n -> ids.add(n.asText()));
                b.path("clientOrderIds").forEach(n -> clientIds.add(n.asText()));
                b.path("symbols").forEach(n -> symbols.add(n.asText().toUpperCase()));
                if (b.hasNonNull("symbol")) symbols.add(b.path("symbol").asText().toUpperCase());
                List<Object> data = new ArrayList<>();
                for (Market.Order o : acc.openOrders()) {
                    boolean pick = p.endsWith("cancelByIds") ? ids.contains(o.id) || clientIds.contains(o.clientId) : symbols.isEmpty() || symbols.contains(sym(o.instrument));
                    if (o.futures || !pick) continue;
                    market.cancel(acc, o.id);
                    data.add(map("orderId", o.id, "clientOrderId", o.clientId, "state", "PENDING_CANCEL", "code", 200, "message", ""));
                }
                call.json(data);
            } else if (p.matches("/orders/[^/]+")) {
                String id = p.substring(p.lastIndexOf('/') + 1);
                Market.Order o = acc.orders.get(id);
                if (o == null || o.futures) { error(call, 400, 21603, "Order not found"); return; }
                if (method.equals("DELETE")) {
                    market.cancel(acc, id);
                    call.json(map("orderId", id, "clientOrderId", o.clientId, "state", "PENDING_CANCEL", "code", 200, "message", ""));
                } else call.json(order(o));
            } else if (p.equals("/trades") && method.equals("GET")) {
                Instrument in = market.find(call.param("symbol"));
                long start = Long.parseLong(call.param("startTime", "0"));
                int limit = Math.min(Integer.parseInt(call.param("limit", "100")), 1000);
                List<Object> data = new ArrayList<>();
                for (int i = acc.trades.size() - 1; i >= 0 && data.size() < limit; i--) {
                    Market.Trade t = acc.trades.get(i);
                    if (t.order.futures || t.time < start || in != null && t.order.instrument != in) continue;
                    // Every fill is reported as TAKER here, whereas the real API reports MAKER for
                    // fills on resting orders.
                    data.add(map("id", t.id, "symbol", sym(t.order.instrument), "accountType", "SPOT", "orderId", t.order.id, "side", t.order.buy ? "BUY" : "SELL",
                            "type", t.order.market ? "MARKET" : "LIMIT", "matchRole", "TAKER", "createTime", t.time, "price", plain(t.price),
                            "quantity", plain(t.qty), "amount", plain(t.price.multiply(t.qty)), "feeCurrency", t.order.instrument.quote,
                            "feeAmount", plain(t.fee), "pageId", t.id, "clientOrderId", t.order.clientId == null ? "" : t.order.clientId));
                }
                call.json(data);
            } else error(call, 404, 404, "Not Found: " + p);
        } catch (Market.MarketException e) {
            if (e.getMessage().contains("balance")) error(call, 400, 21721, "Low available balance");
            else error(call, 400, 21603, e.getMessage());
        }
    }

    private static String accountId(Market.Account acc) {
        return String.valueOf(Math.floorMod(acc.key.hashCode(), 900_000_000) + 100_000_000);
    }

    private static List<String> flat(List<BigDecimal[]> levels) {
        List<String> out = new ArrayList<>();
        for (BigDecimal[] l : levels) { out.add(plain(l[0])); out.add(plain(l[1])); }
        return out;
    }

    private Map<String, Object> ticker(Instrument in, boolean rest) {
        Instrument.Candle d = in.day();
        BigDecimal[] bid = in.book(true, 1).get(0), ask = in.book(false, 1).get(0);
        Map<String, Object> t = map("symbol", sym(in), "open", plain(d.open), "low", plain(d.low), "high", plain(d.high), "close", plain(d.close),
                "quantity", plain(d.volume), "amount", plain(d.quoteVolume()), "tradeCount", d.volume.divide(in.lot, 0, RoundingMode.DOWN).min(BigDecimal.valueOf(999_999)).intValue() / 7 + 1,
                "startTime", d.openTime, "closeTime", System.currentTimeMillis(), "displayName", in.base + "/" + in.quote,
                "dailyChange", plain(d.close.subtract(d.open).divide(d.open, 4, RoundingMode.HALF_UP)), "markPrice", plain(d.close), "ts", System.currentTimeMillis());
        if (rest) t.putAll(map("bid", plain(bid[0]), "bidQuantity", plain(bid[1]), "ask", plain(ask[0]), "askQuantity", plain(ask[1])));
        return t;
    }

    private Map<String, Object> order(Market.Order o) {
        BigDecimal amount = o.market ? o.filled.multiply(o.avgPrice) : o.price.multiply(o.qty);
        return map("id", o.id, "clientOrderId", o.clientId == null ? "" : o.clientId, "symbol", sym(o.instrument), "state", o.status, "accountType", "SPOT",
                "side", o.buy ? "BUY" : "SELL", "type", o.market ? "MARKET" : "LIMIT", "timeInForce", tifs.getOrDefault(o.id, "GTC"),
                "quantity", plain(o.qty), "price", o.market ? "0" : plain(o.price), "avgPrice", plain(o.avgPrice), "amount", plain(amount),
                "filledQuantity", plain(o.filled), "filledAmount", plain(o.filled.multiply(o.avgPrice)), "createTime", o.time, "updateTime", o.updateTime,
                "orderSource", "API", "loan", false, "cancelReason", 0);
    }

    @Override
    public synchronized void open(Socket s) {
        s.state.put("subs", ConcurrentHashMap.newKeySet());
        sockets.add(s);
        listen(this::tick, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void text(Socket s, String message) throws Exception {
        JsonNode msg = JSON.readTree(message);
        String event = msg.path("event").asText();
        if (event.equals("ping")) { s.sendJson(map("event", "pong")); return; }
        if (!event.equals("subscribe") && !event.equals("unsubscribe")) { s.sendJson(map("event", "error", "message", "Error Event Type")); return; }
        Set<String> subs = (Set<String>) s.state.get("subs");
        List<String> symbols = new ArrayList<>();
        msg.path("symbols").forEach(n -> symbols.add(n.asText().toUpperCase()));
        for (JsonNode c : msg.path("channel")) {
            String channel = c.asText().toLowerCase();
            boolean ok = (channel.equals("ticker") || channel.equals("book")) && !symbols.isEmpty();
            for (String sym : symbols) ok &= sym.equals("ALL") && channel.equals("ticker") || market.find(sym) != null;
            if (!ok) { s.sendJson(map("event", "error", "message", "Subscription failed (channel: " + channel + ", symbols: " + symbols + ")")); continue; }
            for (String sym : symbols) if (event.equals("subscribe")) subs.add(channel + "|" + sym); else subs.remove(channel + "|" + sym);
            s.sendJson(map("event", event, "channel", channel, "symbols", symbols));
            if (event.equals("subscribe")) for (String sym : symbols) push(s, channel + "|" + sym);
        }
    }

    private void push(Socket s, String sub) throws IOException {
        String[] parts = sub.split("\\|");
        long now = System.currentTimeMillis();
        for (Instrument in : market.instruments.values()) {
            if (!parts[1].equals("ALL") && !parts[1].equals(sym(in))) continue;
            if (parts[0].equals("ticker")) s.sendJson(map("channel", "ticker", "data", List.of(ticker(in, false))));
            else {
                List<List<String>> asks = new ArrayList<>(), bids = new ArrayList<>();
                for (BigDecimal[] l : in.book(false, 5)) asks.add(List.of(plain(l[0]), plain(l[1])));
                for (BigDecimal[] l : in.book(true, 5)) bids.add(List.of(plain(l[0]), plain(l[1])));
                s.sendJson(map("channel", "book", "data", List.of(map("symbol", sym(in), "createTime", now, "asks", asks, "bids", bids, "id", now / 1000, "ts", now))));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        eachOpen(s -> {
            for (String sub : (Set<String>) s.state.get("subs")) push(s, sub);
        });
    }
}
