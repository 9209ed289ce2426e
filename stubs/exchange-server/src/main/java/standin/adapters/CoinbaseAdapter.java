// Stand-in for Coinbase Pro (api.pro.coinbase.com, its sandbox, ws-feed.pro.coinbase.com) and Coinbase Advanced Trade (api.coinbase.com, advanced-trade-ws.coinbase.com).
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves simulated Coinbase Pro and Advanced Trade REST and WebSocket traffic from the shared
 * Market. The http method picks the dialect from the Host header, strips the brokerage prefix for
 * Advanced Trade and sends both dialects through one route method. The text method records
 * per-socket channel subscriptions, and tick pushes tickers, trades, heartbeats and book changes
 * to them. One Books instance supplies order book levels and the change lists, and one sequence
 * counter numbers books, messages and synthetic trades.
 */
public class CoinbaseAdapter extends Adapter {
    private static final Set<Long> GRANULARITIES = Set.of(60L, 300L, 900L, 3600L, 21600L, 86400L);
    private static final Map<String, Long> ADVANCED_GRANULARITIES = Map.of("ONE_MINUTE", 60L, "FIVE_MINUTE", 300L, "FIFTEEN_MINUTE", 900L,
            "THIRTY_MINUTE", 1800L, "ONE_HOUR", 3600L, "TWO_HOUR", 7200L, "SIX_HOUR", 21600L, "ONE_DAY", 86400L);
    private static final String BROKERAGE = "/api/v3/brokerage";
    private final BitpandaAdapter.Books books = new BitpandaAdapter.Books();
    private final Map<String, BigDecimal[]> yearRange = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong(1000);
    private final Map<String, String> timeInForce = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"api.pro.coinbase.com", "api-public.sandbox.pro.coinbase.com", "ws-feed.pro.coinbase.com", "api.coinbase.com",
                "advanced-trade-ws.coinbase.com"};
    }

    private static boolean advanced(String host) {
        return host != null && host.replaceAll(":\\d+$", "").matches("(?i)api\\.coinbase\\.com|advanced-trade-ws\\.coinbase\\.com");
    }

    private List<Instrument> listed() {
        List<Instrument> list = new ArrayList<>();
        for (Instrument in : market.instruments.values())
            if (!fiat(in.base) && Set.of("USD", "USDT", "EUR", "GBP", "BTC").contains(in.quote)) list.add(in);
        return list;
    }

    private Instrument find(String id) {
        for (Instrument in : listed()) if (id(in).equalsIgnoreCase(id)) return in;
        throw new Market.MarketException("NotFound");
    }

    static String id(Instrument in) {
        return in.base + "-" + in.quote;
    }

    private static BigDecimal minFunds(Instrument in) {
        return in.lot.multiply(in.last()).setScale(scale(in.tick), RoundingMode.UP).max(in.tick).stripTrailingZeros();
    }

    private Map<String, Object> product(Instrument in, boolean advanced) {
        if (!advanced)
            return map("id", id(in), "base_currency", in.base, "quote_currency", in.quote, "base_min_size", in.lot, "base_max_size", in.lot.movePointRight(8),
                    "quote_increment", in.tick, "base_increment", in.lot, "display_name", in.base + "/" + in.quote, "min_market_funds", minFunds(in),
                    "max_market_funds", minFunds(in).movePointRight(6), "margin_enabled", false, "post_only", false, "limit_only", false,
                    "cancel_only", false, "trading_disabled", false, "status", "online", "status_message", "");
        Instrument.Candle d = in.day();
        // volume_percentage_change_24h is always "0" here, whereas Coinbase reports the actual
        // change.
        return map("product_id", id(in), "price", d.close, "price_percentage_change_24h", pct(d), "volume_24h", d.volume,
                "volume_percentage_change_24h", "0", "base_increment", in.lot, "quote_increment", in.tick, "quote_min_size", minFunds(in),
                "quote_max_size", minFunds(in).movePointRight(6), "base_min_size", in.lot, "base_max_size", in.lot.movePointRight(8), "base_name", in.base,
                "quote_name", in.quote, "watched", false, "is_disabled", false, "new", false, "status", "online", "cancel_only", false,
                "limit_only", false, "post_only", false, "trading_disabled", false, "auction_mode", false, "product_type", "SPOT",
                "quote_currency_id", in.quote, "base_currency_id", in.base, "mid_market_price", mid(in), "base_display_symbol", in.base,
                "quote_display_symbol", in.quote);
    }

    private BigDecimal mid(Instrument in) {
        List<List<BigDecimal[]>> b = books.get(in);
        return in.round(b.get(0).get(0)[0].add(b.get(1).get(0)[0]).doubleValue() / 2);
    }

    private static BigDecimal pct(Instrument.Candle d) {
        return d.close.subtract(d.open).multiply(BigDecimal.valueOf(100)).divide(d.open, 8, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static String uuid(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes()).toString();
    }

    private Map<String, Object> order(Market.Order o) {
        Map<String, Object> m = map("id", o.id, "price", o.market ? null : o.price, "size", o.qty, "product_id", id(o.instrument),
                "profile_id", uuid(o.account.key), "side", o.buy ? "buy" : "sell", "type", o.market ? "market" : "limit",
                "time_in_force", timeInForce.getOrDefault(o.id, "GTC"), "post_only", false, "created_at", iso(o.time),
                "fill_fees", o.filled.signum() == 0 ? BigDecimal.ZERO : o.avgPrice.multiply(o.filled).multiply(Market.FEE_RATE).setScale(8, RoundingMode.UP),
                "filled_size", o.filled, "executed_value", o.avgPrice.multiply(o.filled), "status", o.isOpen() ? "open" : "done", "settled", !o.isOpen());
        if (!o.isOpen()) {
            m.put("done_at", iso(o.updateTime));
            m.put("done_reason", Market.Order.FILLED.equals(o.status) ? "filled" : "canceled");
        }
        if (o.price == null || o.market) m.remove("price");
        return m;
    }

    private static Map<String, Object> fill(Market.Trade t) {
        Market.Order o = t.order;
        return map("created_at", iso(t.time), "trade_id", Long.parseLong(t.id), "product_id", id(o.instrument), "order_id", o.id,
                "user_id", uuid(o.account.key), "profile_id", uuid(o.account.key), "liquidity", o.market ? "T" : "M", "price", t.price, "size", t.qty,
                "fee", t.fee, "side", o.buy ? "buy" : "sell", "settled", true, "usd_volume", t.price.multiply(t.qty));
    }

    private void error(Call call, boolean advanced, int status, String message) throws IOException {
        json(call, status, advanced ? map("error", status == 404 ? "NOT_FOUND" : "INVALID_ARGUMENT", "message", message, "error_details", message)
                : map("message", message));
    }

    @Override
    public void http(Call call) throws Exception {
        listen(this::tick, null);
        boolean advanced = advanced(call.header("Host"));
        String path = call.path.replaceAll("/+$", "");
        // The account is chosen by the CB-ACCESS-KEY header alone and no signature is checked,
        // whereas the real Coinbase APIs reject unsigned requests.
        Market.Account acc = market.account(call.header("CB-ACCESS-KEY"));
        try {
            if (advanced) {
                if (!path.startsWith(BROKERAGE)) { error(call, true, 404, "NotFound"); return; }
                path = path.substring(BROKERAGE.length());
            }
            if (!route(call, path, acc, advanced)) error(call, advanced, 404, "NotFound");
        } catch (Market.MarketException e) {
            String m = e.getMessage();
            error(call, advanced, m.equals("NotFound") || m.startsWith("order not found") ? 404 : 400,
                    m.startsWith("insufficient") ? "Insufficient funds" : m.startsWith("order not found") ? "NotFound" : m);
        }
    }

    private boolean route(Call call, String path, Market.Account acc, boolean advanced) throws IOException {
        String[] p = path.substring(1).split("/");
        boolean get = call.method.equals("GET");
        long now = System.currentTimeMillis();
        if (get && path.equals("/products")) {
            List<Object> out = new ArrayList<>();
            for (Instrument in : listed()) out.add(product(in, advanced));
            json(call, advanced ? map("products", out, "num_products", out.size()) : out);
        } else if (get && p.length == 3 && p[0].equals("products") && p[2].equals("book") && !advanced) {
            Instrument in = find(p[1]);
            int level = Integer.parseInt(call.param("level", "1"));
            List<List<BigDecimal[]>> b = books.get(in);
            List<Object> bids = new ArrayList<>(), asks = new ArrayList<>();
            for (int side = 0; side < 2; side++)
                for (BigDecimal[] l : b.get(side).subList(0, level == 1 ? 1 : Math.min(50, b.get(side).size())))
                    (side == 0 ? bids : asks).add(List.of(l[0], l[1], level == 3 ? uuid(id(in) + l[0]) : 1 + l[1].divide(in.lot, 0, RoundingMode.DOWN).longValue() % 7));
            json(call, map("bids", bids, "asks", asks, "sequence", sequence.incrementAndGet(), "auction_mode", false, "auction", null));
        } else if (get && p.length == 3 && p[0].equals("products") && p[2].equals("candles")) {
            Instrument in = find(p[1]);
            Long sec = advanced ? ADVANCED_GRANULARITIES.get(call.param("granularity", "")) : Long.valueOf(call.param("granularity", "60"));
            if (sec == null || !advanced && !GRANULARITIES.contains(sec)) throw new Market.MarketException("Unsupported granularity");
            Long start = time(call.param("start")), end = time(call.param("end"));
            // Both dialects cap the reply at 300 candles, which matches Coinbase Pro, while
            // Advanced Trade itself allows up to 350.
            List<Instrument.Candle> candles = in.candles(sec, start, end, 300);
            List<Object> out = new ArrayList<>();
            for (Instrument.Candle c : candles)
                out.add(0, advanced ? map("start", String.valueOf(c.openTime / 1000), "low", c.low, "high", c.high, "open", c.open, "close", c.close, "volume", c.volume)
                        : List.of(c.openTime / 1000, c.low, c.high, c.open, c.close, c.volume));
            if (advanced) json(call, map("candles", out));
            else call.json(out);
        } else if (get && advanced && path.equals("/product_book")) {
            Instrument in = find(call.param("product_id", ""));
            int limit = Integer.parseInt(call.param("limit", "100"));
            List<List<BigDecimal[]>> b = books.get(in);
            List<Object> bids = new ArrayList<>(), asks = new ArrayList<>();
            for (int side = 0; side < 2; side++)
                for (BigDecimal[] l : b.get(side).subList(0, Math.min(limit, b.get(side).size()))) (side == 0 ? bids : asks).add(map("price", l[0], "size", l[1]));
            json(call, map("pricebook", map("product_id", id(in), "bids", bids, "asks", asks, "time", Instant.ofEpochMilli(now).toString())));
        } else if (get && path.equals("/accounts")) {
            List<Object> out = new ArrayList<>();
            Set<String> assets = new java.util.TreeSet<>(acc.free.keySet());
            assets.addAll(acc.locked.keySet());
            for (String c : assets)
                out.add(map("id", uuid(acc.key + c), "currency", c, "balance", acc.free(c).add(acc.locked(c)), "available", acc.free(c),
                        "hold", acc.locked(c), "profile_id", uuid(acc.key), "trading_enabled", true));
            json(call, advanced ? map("accounts", out) : out);
        } else if (get && path.equals("/orders")) {
            List<Object> out = new ArrayList<>();
            String product = call.param("product_id"), status = call.param("status", "open");
            for (Market.Order o : acc.orders.values())
                if (!o.futures && listed().contains(o.instrument) && (product == null || id(o.instrument).equalsIgnoreCase(product))
                        && (status.equals("all") || o.isOpen() == status.equals("open"))) out.add(0, order(o));
            json(call, advanced ? map("orders", out) : out);
        } else if (p.length == 2 && p[0].equals("orders") && (get || call.method.equals("DELETE"))) {
            Market.Order o = acc.orders.get(p[1]);
            if (o == null || o.futures) throw new Market.MarketException("NotFound");
            if (get) json(call, order(o));
            else if (!o.isOpen()) error(call, advanced, 400, "Order already done");
            else {
                market.cancel(acc, o.id);
                json(call, advanced ? map("results", List.of(map("success", true, "failure_reason", "UNKNOWN_CANCEL_FAILURE_REASON", "order_id", o.id))) : o.id);
            }
        } else if (get && path.equals("/fills")) {
            List<Object> out = new ArrayList<>();
            String product = call.param("product_id"), orderId = call.param("order_id");
            for (Market.Trade t : acc.trades)
                if (!t.order.futures && listed().contains(t.order.instrument) && (product == null || id(t.order.instrument).equalsIgnoreCase(product))
                        && (orderId == null || t.order.id.equals(orderId))) out.add(0, fill(t));
            json(call, advanced ? map("fills", out) : out);
        } else if (call.method.equals("POST") && path.equals("/orders")) {
            // The body is read with Coinbase Pro field names in both dialects, so the
            // order_configuration object that Advanced Trade clients send is not read by this
            // stub.
            JsonNode b = JSON.readTree(call.body);
            boolean marketOrder = b.path("type").asText("limit").equals("market");
            String tif = b.path("time_in_force").asText("");
            if (tif.isEmpty()) tif = "GTC";
            Market.Order o = market.place(acc, find(b.path("product_id").asText()), b.path("side").asText().equals("buy"), marketOrder,
                    marketOrder ? null : new BigDecimal(b.path("price").asText("0")), new BigDecimal(b.path("size").asText("0")), b.hasNonNull("client_oid") ? b.get("client_oid").asText() : null, false);
            timeInForce.put(o.id, tif);
            // Any time in force other than GTC cancels what stays open right after placement, so a
            // GTT order never rests until its cancel_after time as it would on Coinbase Pro.
            if (o.isOpen() && !tif.equals("GTC")) market.cancel(acc, o.id);
            json(call, order(o));
        } else return false;
        return true;
    }

    private static Long time(String value) {
        if (value == null || value.isEmpty()) return null;
        return value.matches("\\d+") ? Long.parseLong(value) * 1000 : Instant.parse(value).toEpochMilli();
    }

    @Override
    public void open(Socket socket) {
        listen(this::tick, null);
        socket.state.put("advanced", advanced(socket.host));
        sockets.add(socket);
    }

    @SuppressWarnings("unchecked")
    private Set<Instrument> channel(Socket s, String name) {
        return (Set<Instrument>) s.state.computeIfAbsent("channel:" + name, k -> ConcurrentHashMap.newKeySet());
    }

    @Override
    public synchronized void text(Socket socket, String message) throws Exception {
        JsonNode m = JSON.readTree(message);
        String type = m.path("type").asText();
        boolean subscribe = type.equals("subscribe");
        if (!subscribe && !type.equals("unsubscribe")) {
            send(socket, map("type", "error", "message", "Failed to subscribe", "reason", "type has to be either subscribe or unsubscribe"));
            return;
        }
        List<Instrument> products = new ArrayList<>();
        try {
            for (JsonNode id : m.path("product_ids")) products.add(find(id.asText()));
        } catch (Market.MarketException e) {
            send(socket, map("type", "error", "message", "Failed to subscribe", "reason", "a product id is not a valid product"));
            return;
        }
        if ((Boolean) socket.state.get("advanced")) {
            String name = m.path("channel").asText();
            if (!Set.of("ticker", "ticker_batch", "market_trades", "heartbeats").contains(name)) {
                send(socket, map("type", "error", "message", "Failed to subscribe", "reason", "unknown channel " + name));
                return;
            }
            if (subscribe) channel(socket, name).addAll(products); else channel(socket, name).removeAll(products);
            Map<String, Object> subs = new java.util.LinkedHashMap<>();
            for (String key : socket.state.keySet())
                if (key.startsWith("channel:") && !channel(socket, key.substring(8)).isEmpty()) subs.put(key.substring(8), ids(channel(socket, key.substring(8))));
            send(socket, envelope("subscriptions", map("subscriptions", subs)));
            if (subscribe && name.startsWith("ticker")) for (Instrument in : products) send(socket, envelope(name, advancedTicker(in, "snapshot")));
            return;
        }
        List<Object> echo = new ArrayList<>();
        for (JsonNode c : m.path("channels")) {
            String name = c.isTextual() ? c.asText() : c.path("name").asText();
            List<Instrument> these = new ArrayList<>(products);
            for (JsonNode id : c.path("product_ids")) these.add(find(id.asText()));
            if (!Set.of("ticker", "heartbeat", "level2").contains(name)) continue;
            if (!subscribe) { channel(socket, name).removeAll(these); continue; }
            if (name.equals("level2"))
                for (Instrument in : these) {
                    List<List<BigDecimal[]>> b = books.get(in);
                    List<Object> bids = new ArrayList<>(), asks = new ArrayList<>();
                    for (BigDecimal[] l : b.get(0)) bids.add(List.of(l[0], l[1]));
                    for (BigDecimal[] l : b.get(1)) asks.add(List.of(l[0], l[1]));
                    send(socket, map("type", "snapshot", "product_id", id(in), "bids", bids, "asks", asks));
                }
            channel(socket, name).addAll(these);
        }
        for (String key : socket.state.keySet())
            if (key.startsWith("channel:") && !channel(socket, key.substring(8)).isEmpty()) echo.add(map("name", key.substring(8), "product_ids", ids(channel(socket, key.substring(8)))));
        send(socket, map("type", "subscriptions", "channels", echo));
    }

    private static List<String> ids(Set<Instrument> set) {
        List<String> out = new ArrayList<>();
        for (Instrument in : set) out.add(id(in));
        return out;
    }

    private Map<String, Object> envelope(String channel, Object event) {
        return map("channel", channel, "client_id", "", "timestamp", Instant.now().toString(), "sequence_num", sequence.incrementAndGet(), "events", List.of(event));
    }

    private Map<String, Object> advancedTicker(Instrument in, String type) {
        Instrument.Candle d = in.day();
        long day = System.currentTimeMillis() / 86_400_000L;
        BigDecimal[] year = yearRange.compute(id(in), (k, v) -> v != null && v[2].longValue() == day ? v : range(in, day));
        return map("type", type, "tickers", List.of(map("type", "ticker", "product_id", id(in), "price", d.close, "volume_24_h", d.volume,
                "low_24_h", d.low, "high_24_h", d.high, "low_52_w", year[0].min(d.low), "high_52_w", year[1].max(d.high), "price_percent_chg_24_h", pct(d))));
    }

    private static BigDecimal[] range(Instrument in, long day) {
        BigDecimal low = null, high = null;
        for (Instrument.Candle c : in.candles(7 * 86400, (day - 364) * 86_400_000L, null, 53)) {
            low = low == null ? c.low : low.min(c.low);
            high = high == null ? c.high : high.max(c.high);
        }
        return new BigDecimal[]{low, high, BigDecimal.valueOf(day)};
    }

    private synchronized void tick() {
        Map<Instrument, List<Object[]>> changes = books.renew();
        long now = System.currentTimeMillis();
        String time = iso(now);
        for (Socket s : sockets) {
            try {
                if (!s.isOpen()) { sockets.remove(s); continue; }
                if ((Boolean) s.state.get("advanced")) {
                    for (Instrument in : channel(s, "ticker")) send(s, envelope("ticker", advancedTicker(in, "update")));
                    for (Instrument in : channel(s, "market_trades")) {
                        BigDecimal last = in.last();
                        send(s, envelope("market_trades", map("type", "update", "trades", List.of(map("trade_id", String.valueOf(sequence.incrementAndGet()),
                                "product_id", id(in), "price", last, "size", tradeSize(in), "side", side(in, now), "time", Instant.ofEpochMilli(now).toString())))));
                    }
                    if (!channel(s, "heartbeats").isEmpty()) send(s, envelope("heartbeats", map("current_time", Instant.ofEpochMilli(now).toString(), "heartbeat_counter", sequence.get())));
                    continue;
                }
                for (Instrument in : channel(s, "heartbeat"))
                    send(s, map("type", "heartbeat", "sequence", sequence.incrementAndGet(), "last_trade_id", sequence.get(), "product_id", id(in), "time", time));
                for (Instrument in : channel(s, "ticker")) {
                    Instrument.Candle d = in.day();
                    List<List<BigDecimal[]>> b = books.get(in);
                    // volume_30d is thirty times the daily volume here, not the real 30-day total
                    // that the Coinbase feed reports.
                    send(s, map("type", "ticker", "sequence", sequence.incrementAndGet(), "product_id", id(in), "price", d.close, "open_24h", d.open,
                            "volume_24h", d.volume, "low_24h", d.low, "high_24h", d.high, "volume_30d", d.volume.multiply(BigDecimal.valueOf(30)),
                            "best_bid", b.get(0).get(0)[0], "best_ask", b.get(1).get(0)[0], "side", side(in, now), "time", time,
                            "trade_id", sequence.get(), "last_size", tradeSize(in)));
                }
                for (Instrument in : channel(s, "level2")) {
                    List<Object> c = new ArrayList<>();
                    for (Object[] ch : changes.getOrDefault(in, List.of())) c.add(List.of((int) ch[0] == 0 ? "buy" : "sell", ch[1], ch[2]));
                    if (!c.isEmpty()) send(s, map("type", "l2update", "product_id", id(in), "time", time, "changes", c));
                }
            } catch (IOException | RuntimeException e) {
                sockets.remove(s);
            }
        }
    }

    private static BigDecimal tradeSize(Instrument in) {
        return BigDecimal.valueOf(in.volume24h / 86400).divide(in.lot, 0, RoundingMode.DOWN).max(BigDecimal.ONE).multiply(in.lot).stripTrailingZeros();
    }

    private static String side(Instrument in, long now) {
        return in.last().compareTo(in.round(in.priceAt(now - 1000))) >= 0 ? "buy" : "sell";
    }
}
