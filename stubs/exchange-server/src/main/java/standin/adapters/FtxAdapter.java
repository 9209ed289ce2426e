// Stand-in for FTX: REST /api/* on ftx.com (spot markets, perpetuals, orders, conditional orders, fills, positions, wallet) and the /ws/ ticker, orderbook, trades and fills channels.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class FtxAdapter extends Adapter {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'+00:00'").withZone(ZoneOffset.UTC);
    static final int LEVERAGE = 20;
    private final Map<String, Map<String, Object>> conditionals = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"ftx.com"};
    }

    static String time(long ms) {
        return TIME.format(Instant.ofEpochMilli(ms));
    }

    static double d(BigDecimal b) {
        return b.doubleValue();
    }

    /** spot name -> instrument, "BASE-PERP" -> the base's USD (else USDT) instrument */
    Map<String, Instrument> markets(boolean spot, boolean perps) {
        Map<String, Instrument> r = new LinkedHashMap<>();
        for (Instrument i : market.instruments.values()) {
            if (!KrakenAdapter.plain(i.base) || !KrakenAdapter.plain(i.quote)) continue;
            if (spot) r.put(i.base + "/" + i.quote, i);
            if (perps && !KrakenAdapter.FIAT.contains(i.base) && (i.quote.equals("USD") || i.quote.equals("USDT") && market.instrument(i.base, "USD") == null))
                r.put(i.base + "-PERP", i);
        }
        return r;
    }

    String perpName(Instrument i) {
        for (Map.Entry<String, Instrument> e : markets(false, true).entrySet()) if (e.getValue() == i) return e.getKey();
        return null;
    }

    String name(Market.Order o) {
        return o.futures ? perpName(o.instrument) : o.instrument.base + "/" + o.instrument.quote;
    }

    private void ok(Call c, Object result) throws java.io.IOException {
        c.json(map("success", true, "result", result));
    }

    private void err(Call c, int status, String error) throws java.io.IOException {
        c.json(status, map("success", false, "error", error));
    }

    @Override
    public void http(Call c) throws Exception {
        listen(this::tick, this::orderChanged);
        // Only the FTX-KEY header is read here; the FTX-TS and FTX-SIGN headers that real FTX
        // checks on authenticated calls are ignored, so no request signature is verified.
        Market.Account a = market.account(c.header("FTX-KEY"));
        String p = c.path, mk = c.param("market");
        try {
            if (p.startsWith("/api/markets/") && (p.endsWith("/orderbook") || p.endsWith("/candles"))) {
                String name = p.substring("/api/markets/".length(), p.lastIndexOf('/'));
                Instrument i = markets(true, true).get(name.toUpperCase());
                if (i == null) { err(c, 404, "No such market: " + name); return; }
                if (p.endsWith("/orderbook")) {
                    int depth = Math.min(Integer.parseInt(c.param("depth", "20")), 100);
                    ok(c, map("asks", levels(i.book(false, depth)), "bids", levels(i.book(true, depth))));
                } else candles(c, i);
                return;
            }
            if (c.method.equals("DELETE") && p.matches("/api/(conditional_)?orders/\\d+")) {
                String id = p.substring(p.lastIndexOf('/') + 1);
                if (p.contains("conditional")) {
                    Map<String, Object> st = conditionals.get(id);
                    if (st == null || !a.key.equals(st.get("key")) || !"open".equals(st.get("status"))) { err(c, 400, "Order already closed"); return; }
                    st.put("status", "cancelled");
                    st.put("cancelledAt", time(System.currentTimeMillis()));
                    ok(c, "Order cancelled");
                } else {
                    Market.Order o = a.orders.get(id);
                    if (o == null) { err(c, 404, "Order not found"); return; }
                    if (!o.isOpen()) { err(c, 400, "Order already closed"); return; }
                    market.cancel(a, id);
                    ok(c, "Order queued for cancellation");
                }
                return;
            }
            if (p.matches("/api/conditional_orders/\\d+/triggers")) {
                Map<String, Object> st = conditionals.get(p.split("/")[3]);
                if (st == null || !a.key.equals(st.get("key"))) { err(c, 404, "Order not found"); return; }
                List<Object> l = new ArrayList<>();
                if (st.get("orderId") != null) {
                    Market.Order o = a.orders.get(String.valueOf(st.get("orderId")));
                    l.add(map("time", st.get("triggeredAt"), "orderSize", d(o.qty), "filledSize", d(o.filled), "orderId", Long.parseLong(o.id), "error", null));
                }
                ok(c, l);
                return;
            }
            if (p.matches("/api/orders/\\d+")) {
                Market.Order o = a.orders.get(p.substring(p.lastIndexOf('/') + 1));
                if (o == null || name(o) == null) { err(c, 404, "Order not found"); return; }
                ok(c, order(o));
                return;
            }
            switch (p) {
                case "/api/markets" -> {
                    List<Object> l = new ArrayList<>();
                    markets(true, true).forEach((n, i) -> l.add(marketView(n, i)));
                    ok(c, l);
                }
                case "/api/futures" -> {
                    List<Object> l = new ArrayList<>();
                    markets(false, true).forEach((n, i) -> l.add(marketView(n, i)));
                    ok(c, l);
                }
                case "/api/funding_rates" -> {
                    List<Object> l = new ArrayList<>();
                    long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
                    for (int h = 0; h < 24; h++)
                        for (Map.Entry<String, Instrument> e : markets(false, true).entrySet())
                            if (c.param("future") == null || c.param("future").equalsIgnoreCase(e.getKey()))
                                l.add(map("future", e.getKey(), "rate", d(KrakenFuturesAdapter.fundingRate(e.getValue(), hour - h * 3_600_000L)), "time", time(hour - h * 3_600_000L)));
                    ok(c, l);
                }
                case "/api/orders" -> {
                    if (c.method.equals("POST")) { place(c, a, false); return; }
                    List<Object> l = new ArrayList<>();
                    for (Market.Order o : a.openOrders()) if (name(o) != null && (mk == null || mk.equalsIgnoreCase(name(o)))) l.add(order(o));
                    ok(c, l);
                }
                case "/api/conditional_orders" -> {
                    if (c.method.equals("POST")) { place(c, a, true); return; }
                    List<Object> l = new ArrayList<>();
                    for (Map<String, Object> st : conditionals.values())
                        if (a.key.equals(st.get("key")) && "open".equals(st.get("status")) && (mk == null || mk.equalsIgnoreCase((String) st.get("market")))) l.add(view(st));
                    ok(c, l);
                }
                case "/api/orders/history" -> {
                    List<Object> l = new ArrayList<>();
                    for (Market.Order o : a.orders.values()) if (name(o) != null && (mk == null || mk.equalsIgnoreCase(name(o)))) l.add(0, order(o));
                    ok(c, l);
                }
                case "/api/fills" -> {
                    List<Object> l = new ArrayList<>();
                    String oid = c.param("orderId");
                    for (Market.Trade t : a.trades) {
                        String n = name(t.order);
                        if (n == null || (mk != null && !mk.equalsIgnoreCase(n)) || (oid != null && !oid.equals(t.order.id))) continue;
                        l.add(0, fill(t));
                    }
                    ok(c, l);
                }
                case "/api/positions" -> {
                    List<Object> l = new ArrayList<>();
                    for (Market.Position ps : a.positions.values()) {
                        String n = perpName(ps.instrument);
                        if (n != null && ps.qty.signum() != 0) l.add(position(a, n, ps));
                    }
                    ok(c, l);
                }
                case "/api/account" -> ok(c, account(a));
                case "/api/wallet/balances" -> {
                    List<Object> l = new ArrayList<>();
                    for (String x : a.free.keySet()) {
                        BigDecimal total = a.free(x).add(a.locked(x));
                        // spotBorrow is always reported as 0.0 in this stub, and no coin is ever
                        // borrowed.
                        l.add(map("coin", x, "free", d(a.free(x)), "spotBorrow", 0.0, "total", d(total), "usdValue", d(usd(x, total)), "availableWithoutBorrow", d(a.free(x))));
                    }
                    ok(c, l);
                }
                case "/api/funding_payments" -> {
                    List<Object> l = new ArrayList<>();
                    long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
                    for (Market.Position ps : a.positions.values()) {
                        String n = perpName(ps.instrument);
                        if (n == null || ps.qty.signum() == 0) continue;
                        long since = 0;
                        for (Market.Trade t : a.trades) if (t.order.futures && t.order.instrument == ps.instrument) since = Math.max(since, t.time);
                        for (long h = hour; h > since && h > hour - 48 * 3_600_000L; h -= 3_600_000L) {
                            BigDecimal rate = KrakenFuturesAdapter.fundingRate(ps.instrument, h);
                            l.add(map("future", n, "id", h / 3_600_000L * 1000 + Math.floorMod(n.hashCode(), 1000), "payment",
                                    d(ps.qty.multiply(BigDecimal.valueOf(ps.instrument.priceAt(h))).multiply(rate).setScale(8, RoundingMode.HALF_UP)), "time", time(h), "rate", d(rate)));
                        }
                    }
                    ok(c, l);
                }
                default -> err(c, 404, "Not Found");
            }
        } catch (Market.MarketException e) {
            err(c, 400, e.getMessage().startsWith("insufficient") ? "Not enough balances" : e.getMessage());
        }
    }

    private BigDecimal usd(String coin, BigDecimal amount) {
        if (coin.equals("USD") || coin.equals("USDT")) return amount;
        Instrument i = market.instrument(coin, "USD") != null ? market.instrument(coin, "USD") : market.instrument(coin, "USDT");
        return i == null ? BigDecimal.ZERO : amount.multiply(i.last()).setScale(8, RoundingMode.HALF_UP);
    }

    private Map<String, Object> marketView(String n, Instrument i) {
        Instrument.Candle day = i.day();
        boolean perp = n.endsWith("-PERP");
        BigDecimal last = i.last();
        double change = d(last.subtract(day.open).divide(day.open, 8, RoundingMode.HALF_UP));
        Map<String, Object> r = map("name", n, "enabled", true, "postOnly", false, "priceIncrement", d(i.tick), "sizeIncrement", d(i.lot),
                "minProvideSize", d(i.lot), "last", d(last), "bid", d(i.book(true, 1).get(0)[0]), "ask", d(i.book(false, 1).get(0)[0]),
                "price", d(last), "type", perp ? "future" : "spot", "baseCurrency", perp ? null : i.base, "quoteCurrency", perp ? null : i.quote,
                "underlying", perp ? i.base : null, "restricted", false, "highLeverageFeeExempt", perp,
                "change1h", d(last.subtract(i.round(i.priceAt(System.currentTimeMillis() - 3_600_000L))).divide(last, 8, RoundingMode.HALF_UP)),
                "change24h", change, "changeBod", change, "quoteVolume24h", d(day.quoteVolume()), "volumeUsd24h", d(usd(i.quote, day.quoteVolume())));
        if (perp) {
            // index and mark are both the last price, and openInterest is the day's volume,
            // whereas real FTX reports a separate index price, mark price and open interest for
            // each perpetual.
            r.putAll(map("description", i.base + " Perpetual Futures", "expiry", null, "perpetual", true, "expired", false, "index", d(last), "mark", d(last),
                    "imfFactor", 0.002, "lowerBound", d(i.round(last.doubleValue() * 0.95)), "upperBound", d(i.round(last.doubleValue() * 1.05)),
                    "underlyingDescription", i.base, "expiryDescription", "Perpetual", "moveStart", null, "marginPrice", d(last), "positionLimitWeight", 1.0,
                    "group", "perpetual", "volume", d(day.volume), "openInterest", d(day.volume), "openInterestUsd", d(day.quoteVolume())));
        }
        return r;
    }

    private static List<Object> levels(List<BigDecimal[]> book) {
        List<Object> l = new ArrayList<>();
        for (BigDecimal[] b : book) l.add(List.of(d(b[0]), d(b[1])));
        return l;
    }

    private void candles(Call c, Instrument i) throws Exception {
        long res = Long.parseLong(c.param("resolution", "60"));
        if (!(List.of(15L, 60L, 300L, 900L, 3600L, 14400L).contains(res) || res % 86400 == 0 && res > 0 && res <= 30 * 86400L)) { err(c, 400, "Invalid resolution"); return; }
        int limit = Math.min(Integer.parseInt(c.param("limit", "1500")), 5000);
        Long start = c.param("start_time") == null ? null : Long.parseLong(c.param("start_time")) * 1000;
        Long end = c.param("end_time") == null ? null : Long.parseLong(c.param("end_time")) * 1000;
        List<Object> l = new ArrayList<>();
        for (Instrument.Candle k : i.candles(res, start, end, limit))
            l.add(map("close", d(k.close), "high", d(k.high), "low", d(k.low), "open", d(k.open), "startTime", time(k.openTime), "time", k.openTime,
                    "volume", d(k.quoteVolume())));
        ok(c, l);
    }

    private Map<String, Object> order(Market.Order o) {
        // reduceOnly and postOnly are always false in this view, and place never reads postOnly
        // from the request, unlike FTX, which honours post-only orders and echoes both flags as
        // they were sent.
        return map("id", Long.parseLong(o.id), "clientId", o.clientId, "market", name(o), "type", o.market ? "market" : "limit", "side", o.buy ? "buy" : "sell",
                "price", o.market ? null : d(o.price), "size", d(o.qty), "status", o.isOpen() ? "open" : "closed", "filledSize", d(o.filled),
                "remainingSize", o.isOpen() ? d(o.qty.subtract(o.filled)) : 0.0, "reduceOnly", false, "liquidation", false,
                "avgFillPrice", o.filled.signum() == 0 ? null : d(o.avgPrice), "postOnly", false, "ioc", o.market, "createdAt", time(o.time),
                "future", o.futures ? name(o) : null);
    }

    private Map<String, Object> fill(Market.Trade t) {
        Market.Order o = t.order;
        return map("id", Long.parseLong(t.id), "market", name(o), "future", o.futures ? name(o) : null, "baseCurrency", o.futures ? null : o.instrument.base,
                "quoteCurrency", o.futures ? null : o.instrument.quote, "type", "order", "side", o.buy ? "buy" : "sell", "price", d(t.price), "size", d(t.qty),
                "orderId", Long.parseLong(o.id), "time", time(t.time), "tradeId", Long.parseLong(t.id) * 2, "feeRate", d(Market.FEE_RATE), "fee", d(t.fee),
                "feeCurrency", o.instrument.quote, "liquidity", o.market ? "taker" : "maker");
    }

    private Map<String, Object> position(Market.Account a, String n, Market.Position ps) {
        BigDecimal last = ps.instrument.last(), size = ps.qty.abs(), cost = ps.qty.multiply(ps.entryPrice);
        BigDecimal equity = a.free(ps.instrument.quote).add(a.locked(ps.instrument.quote));
        BigDecimal room = equity.divide(size, 8, RoundingMode.HALF_UP);
        BigDecimal liq = (ps.qty.signum() > 0 ? ps.entryPrice.subtract(room) : ps.entryPrice.add(room)).max(BigDecimal.ZERO);
        BigDecimal buys = BigDecimal.ZERO, sells = BigDecimal.ZERO;
        for (Market.Order o : a.openOrders()) if (o.futures && o.instrument == ps.instrument) { if (o.buy) buys = buys.add(o.qty); else sells = sells.add(o.qty); }
        return map("future", n, "size", d(size), "side", ps.qty.signum() > 0 ? "buy" : "sell", "netSize", d(ps.qty), "longOrderSize", d(buys),
                "shortOrderSize", d(sells), "cost", d(cost), "entryPrice", d(ps.entryPrice), "unrealizedPnl", 0.0, "realizedPnl", d(ps.realizedPnl),
                "initialMarginRequirement", 1.0 / LEVERAGE, "maintenanceMarginRequirement", 0.03, "openSize", d(size.add(buys.max(sells))),
                "collateralUsed", d(size.multiply(last).divide(BigDecimal.valueOf(LEVERAGE), 8, RoundingMode.HALF_UP)),
                "estimatedLiquidationPrice", d(ps.instrument.round(liq.doubleValue())), "recentAverageOpenPrice", d(ps.entryPrice),
                "recentPnl", d(ps.unrealizedPnl()), "recentBreakEvenPrice", d(ps.entryPrice));
    }

    private Map<String, Object> account(Market.Account a) {
        BigDecimal collateral = a.free("USD").add(a.locked("USD")).add(a.free("USDT")).add(a.locked("USDT")), pnl = BigDecimal.ZERO, size = BigDecimal.ZERO, used = BigDecimal.ZERO;
        List<Object> ps = new ArrayList<>();
        for (Market.Position p : a.positions.values()) {
            String n = perpName(p.instrument);
            if (n == null || p.qty.signum() == 0) continue;
            ps.add(position(a, n, p));
            pnl = pnl.add(p.unrealizedPnl());
            BigDecimal notional = p.qty.abs().multiply(p.instrument.last());
            size = size.add(notional);
            used = used.add(notional.divide(BigDecimal.valueOf(LEVERAGE), 8, RoundingMode.HALF_UP));
        }
        BigDecimal value = collateral.add(pnl);
        return map("username", a.key, "backstopProvider", false, "collateral", d(collateral), "freeCollateral", d(a.free("USD").add(a.free("USDT")).add(pnl).subtract(used).max(BigDecimal.ZERO)),
                "initialMarginRequirement", 1.0 / LEVERAGE, "leverage", (double) LEVERAGE, "liquidating", false, "maintenanceMarginRequirement", 0.03,
                "makerFee", 0.0002, "takerFee", 0.0007, "marginFraction", size.signum() == 0 ? null : d(value.divide(size, 8, RoundingMode.HALF_UP)),
                "openMarginFraction", size.signum() == 0 ? null : d(value.divide(size, 8, RoundingMode.HALF_UP)), "totalAccountValue", d(value),
                "totalPositionSize", d(size), "positions", ps);
    }

    private void place(Call c, Market.Account a, boolean conditional) throws Exception {
        JsonNode b = JSON.readTree(c.body == null || c.body.isBlank() ? "{}" : c.body);
        String n = b.path("market").asText().toUpperCase();
        Instrument i = markets(true, true).get(n);
        if (i == null) { err(c, 400, "No such market: " + b.path("market").asText()); return; }
        boolean perp = n.endsWith("-PERP"), buy = "buy".equals(b.path("side").asText()), reduce = b.path("reduceOnly").asBoolean();
        BigDecimal size = b.path("size").decimalValue();
        if (size.compareTo(i.lot) < 0) { err(c, 400, "Size too small"); return; }
        // reduceOnly is checked and the size is capped only when the order is placed; the flag is
        // not kept on the resulting order, unlike FTX, which keeps a reduce-only order from ever
        // growing the position.
        if (reduce) {
            Market.Position ps = a.positions.get(i.base + "/" + i.quote);
            if (!perp || ps == null || ps.qty.signum() == 0 || (ps.qty.signum() > 0) == buy) { err(c, 400, "Invalid reduce-only order"); return; }
            size = size.min(ps.qty.abs());
        }
        if (conditional) {
            String id = String.valueOf(market.nextId());
            // Each conditional order here becomes a market order when it fires: orderPrice is
            // never read, and trailing stops are not supported. Whether it fires on a rise or a
            // fall is set by comparing triggerPrice with the last price at placement, instead of
            // by the order's type and side as on FTX.
            Map<String, Object> st = new ConcurrentHashMap<>(map("key", a.key, "id", Long.parseLong(id), "market", n, "future", perp ? n : "", "side", buy ? "buy" : "sell",
                    "type", b.path("type").asText("stop"), "triggerPrice", b.path("triggerPrice").decimalValue(), "size", size, "status", "open",
                    "createdAt", time(System.currentTimeMillis()), "reduceOnly", reduce, "above", b.path("triggerPrice").decimalValue().compareTo(i.last()) > 0));
            conditionals.put(id, st);
            ok(c, view(st));
            return;
        }
        boolean mkt = "market".equals(b.path("type").asText());
        BigDecimal price = mkt ? null : b.path("price").decimalValue();
        if (!mkt && price.signum() <= 0) { err(c, 400, "Invalid price"); return; }
        Market.Order o = market.place(a, i, buy, mkt, mkt ? null : i.round(price.doubleValue()), size, b.path("clientId").isNull() ? null : b.path("clientId").asText(null), perp);
        if (b.path("ioc").asBoolean() && o.isOpen()) market.cancel(a, o.id);
        ok(c, order(o));
    }

    private Map<String, Object> view(Map<String, Object> st) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : List.of("id", "market", "future", "side", "type", "triggerPrice", "size", "status", "createdAt", "reduceOnly")) v.put(k, st.get(k) instanceof BigDecimal bd ? d(bd) : st.get(k));
        v.putAll(map("orderPrice", null, "triggeredAt", st.get("triggeredAt"), "orderId", st.get("orderId"), "error", null, "orderType", "market",
                "filledSize", st.get("orderId") == null ? 0.0 : d(((Market.Order) st.get("order")).filled), "avgFillPrice", null, "retryUntilFilled", true,
                "trailStart", null, "trailValue", null, "cancelledAt", st.get("cancelledAt"), "cancelReason", null));
        if ("".equals(v.get("future"))) v.put("future", null);
        return v;
    }

    @Override
    public void open(Socket socket) {
        listen(this::tick, this::orderChanged);
        sockets.add(socket);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void text(Socket socket, String message) throws Exception {
        JsonNode msg = JSON.readTree(message);
        String op = msg.path("op").asText(), channel = msg.path("channel").asText(), mk = msg.path("market").asText().toUpperCase();
        switch (op) {
            case "ping" -> socket.sendJson(map("type", "pong"));
            // Login only stores the given key; the sign and time arguments that FTX verifies are
            // ignored.
            case "login" -> socket.state.put("key", msg.path("args").path("key").asText());
            case "subscribe", "unsubscribe" -> {
                Map<String, Object> subs = (Map<String, Object>) socket.state.computeIfAbsent("subs", k -> new ConcurrentHashMap<String, Object>());
                if (channel.equals("fills") || channel.equals("orders")) {
                    if (!socket.state.containsKey("key")) { socket.sendJson(map("type", "error", "code", 400, "msg", "Not logged in")); return; }
                } else if (!List.of("ticker", "orderbook", "trades").contains(channel) || markets(true, true).get(mk) == null) {
                    socket.sendJson(map("type", "error", "code", 400, "msg", channel.isEmpty() ? "Invalid channel" : "Invalid market"));
                    return;
                }
                String key = channel + ":" + (channel.equals("fills") || channel.equals("orders") ? "" : mk);
                if (op.equals("subscribe")) subs.put(key, new ConcurrentHashMap<String, Object>()); else subs.remove(key);
                socket.sendJson(channel.equals("fills") || channel.equals("orders") ? map("type", op + "d", "channel", channel) : map("type", op + "d", "channel", channel, "market", mk));
                if (op.equals("subscribe") && channel.equals("orderbook")) book(socket, mk, (Map<String, Object>) subs.get(key));
            }
            default -> socket.sendJson(map("type", "error", "code", 400, "msg", "Invalid op"));
        }
    }

    /** partial on the first call, then the changed levels (size 0 removes one) */
    @SuppressWarnings("unchecked")
    private void book(Socket socket, String mk, Map<String, Object> state) throws Exception {
        Instrument i = markets(true, true).get(mk);
        Map<String, Object> data = map("time", BigDecimal.valueOf(System.currentTimeMillis(), 3), "checksum", 0L, "bids", null, "asks", null, "action", state.isEmpty() ? "partial" : "update");
        CRC32 crc = new CRC32();
        List<List<Double>> sides = new ArrayList<>();
        for (boolean bids : new boolean[]{true, false}) {
            Map<Double, Double> now = new LinkedHashMap<>();
            for (BigDecimal[] l : i.book(bids, 100)) now.put(d(l[0]), d(l[1]));
            Map<Double, Double> before = (Map<Double, Double>) state.getOrDefault(bids ? "bids" : "asks", Map.of());
            List<Object> out = new ArrayList<>();
            now.forEach((p, q) -> { if (!q.equals(before.get(p))) out.add(List.of(p, q)); });
            before.keySet().forEach(p -> { if (!now.containsKey(p)) out.add(List.of(p, 0.0)); });
            state.put(bids ? "bids" : "asks", now);
            data.put(bids ? "bids" : "asks", out);
            List<Double> flat = new ArrayList<>();
            now.forEach((p, q) -> { flat.add(p); flat.add(q); });
            sides.add(flat);
        }
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 200; k += 2) {
            for (List<Double> s : sides) if (k < s.size()) sb.append(sb.length() == 0 ? "" : ":").append(s.get(k)).append(':').append(s.get(k + 1));
        }
        crc.update(sb.toString().getBytes());
        data.put("checksum", crc.getValue());
        socket.sendJson(map("channel", "orderbook", "market", mk, "type", data.get("action"), "data", data));
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Map<String, Object>> e : conditionals.entrySet()) {
            Map<String, Object> st = e.getValue();
            if (!"open".equals(st.get("status"))) continue;
            Instrument i = markets(true, true).get((String) st.get("market"));
            BigDecimal last = i.last(), trigger = (BigDecimal) st.get("triggerPrice");
            if ((Boolean) st.get("above") ? last.compareTo(trigger) < 0 : last.compareTo(trigger) > 0) continue;
            try {
                Market.Order o = market.place(market.account((String) st.get("key")), i, "buy".equals(st.get("side")), true, null, (BigDecimal) st.get("size"), null,
                        ((String) st.get("market")).endsWith("-PERP"));
                st.put("order", o);
                st.put("orderId", Long.parseLong(o.id));
            } catch (Market.MarketException ignored) {
            }
            st.put("status", "triggered");
            st.put("triggeredAt", time(now));
        }
        for (Socket socket : sockets) {
            Map<String, Object> subs = (Map<String, Object>) socket.state.get("subs");
            if (subs == null) continue;
            try {
                for (Map.Entry<String, Object> e : subs.entrySet()) {
                    String[] k = e.getKey().split(":", 2);
                    Instrument i = markets(true, true).get(k[1]);
                    if (i == null) continue;
                    switch (k[0]) {
                        case "ticker" -> {
                            BigDecimal[] bid = i.book(true, 1).get(0), ask = i.book(false, 1).get(0);
                            socket.sendJson(map("channel", "ticker", "market", k[1], "type", "update", "data", map("bid", d(bid[0]), "ask", d(ask[0]),
                                    "bidSize", d(bid[1]), "askSize", d(ask[1]), "last", d(i.last()), "time", BigDecimal.valueOf(now, 3))));
                        }
                        case "orderbook" -> book(socket, k[1], (Map<String, Object>) e.getValue());
                        case "trades" -> {
                            BigDecimal last = i.last(), prev = i.round(i.priceAt(now - 1000));
                            // Each tick sends one made-up trade sized from the 24-hour volume and
                            // the one-second price move, instead of the actual executed trades
                            // that FTX streams on this channel.
                            BigDecimal size = BigDecimal.valueOf(i.volume24h / 86400 * (1 + Math.abs(last.doubleValue() - prev.doubleValue()) / last.doubleValue() * 1000))
                                    .divide(i.lot, 0, RoundingMode.DOWN).max(BigDecimal.ONE).multiply(i.lot);
                            socket.sendJson(map("channel", "trades", "market", k[1], "type", "update", "data", List.of(map("id", now / 1000, "price", d(last),
                                    "size", d(size), "side", last.compareTo(prev) >= 0 ? "buy" : "sell", "liquidation", false, "time", time(now)))));
                        }
                        default -> { }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void orderChanged(Market.Order o) {
        if (name(o) == null) return;
        for (Socket socket : sockets) {
            Map<?, ?> subs = (Map<?, ?>) socket.state.get("subs");
            if (subs == null || !socket.state.containsKey("key") || market.account((String) socket.state.get("key")) != o.account) continue;
            try {
                if (subs.containsKey("orders:")) socket.sendJson(map("channel", "orders", "type", "update", "data", order(o)));
                if (subs.containsKey("fills:") && Market.Order.FILLED.equals(o.status))
                    for (Market.Trade t : o.account.trades) if (t.order == o) socket.sendJson(map("channel", "fills", "type", "update", "data", fill(t)));
            } catch (Exception ignored) {
            }
        }
    }
}
