// Stand-in for Kraken Futures: /derivatives/api/v3 REST, /api/charts/v1 candles and the /ws/v1 ticker, heartbeat and open_positions feeds on futures.kraken.com and demo-futures.kraken.com.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static standin.adapters.KrakenAdapter.alt;

/**
 * Serves the shared market model as a futures exchange over HTTP and WebSocket. Each order placed
 * is recorded in tags with its symbol, inverse contract count and reduce-only flag, so later
 * replies can turn model quantities back into contracts. Positions are not stored but rebuilt from
 * the account's tagged fills whenever needed. Stop orders wait in stops until tick sees the last
 * price reach their trigger, then go in as market orders. Both http and open register tick and the
 * position listener. Tick also sends heartbeats, positions on every fifth call and the subscribed
 * tickers.
 */
public class KrakenFuturesAdapter extends Adapter {
    static final Map<String, Long> INTERVALS = Map.of("1m", 60L, "5m", 300L, "15m", 900L, "30m", 1800L, "1h", 3600L, "4h", 14400L,
            "12h", 43200L, "1d", 86400L, "1w", 604800L);
    static final double[][] MARGIN_LEVELS = {{0, 0.02, 0.01}, {500000, 0.04, 0.02}, {2000000, 0.1, 0.05}};
    /** model order id -> [symbol, contracts (inverse) or null, reduceOnly] */
    private final Map<String, Object[]> tags = new ConcurrentHashMap<>();
    /** stop orders waiting for their trigger */
    private final Map<String, Map<String, Object>> stops = new ConcurrentHashMap<>();
    /** account key -> symbol -> max leverage (isolated preference) */
    private final Map<String, Map<String, BigDecimal>> preferences = new ConcurrentHashMap<>();
    private final java.util.function.Consumer<Market.Order> positionsChanged = o -> { if (o.futures) pushPositions(o.account); };
    private long ticks;

    @Override
    public String[] hosts() {
        return new String[]{"futures.kraken.com", "demo-futures.kraken.com"};
    }

    private List<String> symbols() {
        List<String> l = new ArrayList<>();
        for (Instrument i : market.instruments.values())
            if (i.quote.equals("USD") && !KrakenAdapter.FIAT.contains(i.base) && KrakenAdapter.plain(i.base)) {
                l.add("PF_" + alt(i.base) + "USD");
                l.add("PI_" + alt(i.base) + "USD");
            }
        return l;
    }

    Instrument inst(String symbol) {
        if (symbol == null || !symbols().contains(symbol.toUpperCase())) return null;
        String p = symbol.toUpperCase().substring(3);
        return market.instrument(KrakenAdapter.model(p.substring(0, p.length() - 3)), "USD");
    }

    static boolean inverse(String symbol) {
        return symbol.toUpperCase().startsWith("PI_");
    }

    static String uuid(String id) {
        return String.format("%08x-%04x-4%03x-8%03x-%012x", Long.parseLong(id) * 2654435761L & 0xffffffffL, 0, 0, 0, Long.parseLong(id));
    }

    static String modelId(String uuid) {
        try {
            return String.valueOf(Long.parseLong(uuid.substring(uuid.lastIndexOf('-') + 1), 16));
        } catch (RuntimeException e) {
            return "?";
        }
    }

    static BigDecimal fundingRate(Instrument i, long ms) {
        long hour = ms / 3_600_000L * 3_600_000L;
        double r = (i.priceAt(hour) / i.priceAt(hour - 3_600_000L) - 1) * 0.05;
        return BigDecimal.valueOf(r).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private void ok(Call c, Object... kv) throws java.io.IOException {
        Map<String, Object> r = map("result", "success");
        r.putAll(map(kv));
        r.put("serverTime", iso(System.currentTimeMillis()));
        c.json(r);
    }

    private void err(Call c, int status, String error) throws java.io.IOException {
        c.json(status, map("result", "error", "error", error, "serverTime", iso(System.currentTimeMillis())));
    }

    @Override
    public void http(Call c) throws Exception {
        listen(this::tick, positionsChanged);
        // The account is picked from the APIKey header alone. Real Kraken Futures also requires an
        // Authent signature on private endpoints, and this stub never checks one.
        Market.Account a = market.account(c.header("APIKey"));
        String p = c.path.startsWith("/derivatives") ? c.path.substring("/derivatives".length()) : c.path;
        if (p.startsWith("/api/charts/v1/trade/")) { charts(c, p.substring("/api/charts/v1/trade/".length()).split("/")); return; }
        switch (p) {
            case "/api/v3/instruments" -> {
                List<Object> l = new ArrayList<>();
                for (String sym : symbols()) l.add(instrument(sym, inst(sym)));
                ok(c, "instruments", l);
            }
            case "/api/v3/tickers" -> {
                List<Object> l = new ArrayList<>();
                for (String sym : symbols()) l.add(ticker(sym, inst(sym)));
                ok(c, "tickers", l);
            }
            case "/api/v3/orderbook" -> {
                Instrument i = inst(c.param("symbol"));
                if (i == null) { err(c, 400, "invalidArgument: symbol"); return; }
                ok(c, "orderBook", map("bids", levels(c.param("symbol"), i.book(true, 50)), "asks", levels(c.param("symbol"), i.book(false, 50))));
            }
            case "/api/v3/accounts" -> ok(c, "accounts", accounts(a));
            case "/api/v3/openpositions" -> {
                List<Object> l = new ArrayList<>();
                for (Map.Entry<String, BigDecimal[]> e : positions(a).entrySet()) {
                    BigDecimal[] v = e.getValue();
                    Map<String, Object> r = map("side", v[0].signum() < 0 ? "short" : "long", "symbol", e.getKey(), "price", plain(v[1]), "fillTime", iso(v[2].longValue()),
                            "size", plain(v[0].abs()), "unrealizedFunding", "0", "pnlCurrency", inverse(e.getKey()) ? "XBT" : "USD");
                    BigDecimal pref = preferences.getOrDefault(a.key, Map.of()).get(e.getKey());
                    if (pref != null) r.put("maxFixedLeverage", pref);
                    l.add(r);
                }
                ok(c, "openPositions", l);
            }
            case "/api/v3/openorders" -> {
                List<Object> l = new ArrayList<>();
                for (Market.Order o : a.openOrders()) if (o.futures && tags.containsKey(o.id)) l.add(openOrder(o));
                for (Map<String, Object> st : stops.values()) if (a.key.equals(st.get("key"))) l.add(st.get("view"));
                ok(c, "openOrders", l);
            }
            case "/api/v3/fills" -> {
                List<Object> l = new ArrayList<>();
                for (int k = a.trades.size() - 1; k >= 0 && l.size() < 100; k--) {
                    Market.Trade t = a.trades.get(k);
                    Object[] tag = tags.get(t.order.id);
                    if (tag == null) continue;
                    l.add(map("fill_id", uuid(t.id), "symbol", tag[0], "side", t.order.buy ? "buy" : "sell", "order_id", uuid(t.order.id),
                            "size", plain(size(tag, t.qty)), "price", plain(t.price), "fillTime", iso(t.time), "fillType", t.order.market ? "taker" : "maker",
                            "feePaid", plain(t.fee), "cliOrdId", t.order.clientId));
                }
                ok(c, "fills", l);
            }
            case "/api/v3/leveragepreferences" -> {
                Map<String, BigDecimal> pref = preferences.computeIfAbsent(a.key, k -> new ConcurrentHashMap<>());
                if (c.method.equals("PUT")) {
                    Instrument i = inst(c.param("symbol"));
                    if (i == null) { err(c, 400, "invalidArgument: symbol"); return; }
                    String sym = c.param("symbol").toUpperCase(), max = c.param("maxLeverage");
                    if (max == null) { pref.remove(sym); a.leverage.remove(i.base + "/" + i.quote); }
                    else { pref.put(sym, new BigDecimal(max)); a.leverage.put(i.base + "/" + i.quote, new BigDecimal(max).intValue()); }
                    ok(c);
                } else {
                    List<Object> l = new ArrayList<>();
                    pref.forEach((sym, v) -> l.add(map("symbol", sym, "maxLeverage", v)));
                    ok(c, "leveragePreferences", l);
                }
            }
            case "/api/v3/sendorder" -> sendOrder(c, a);
            case "/api/v3/cancelorder" -> {
                String id = modelId(c.param("order_id", ""));
                Market.Order o = a.orders.get(id);
                String status = "notFound";
                if (stops.containsKey(id) && a.key.equals(stops.get(id).get("key"))) { stops.remove(id); status = "cancelled"; }
                else if (o != null && o.isOpen() && tags.containsKey(id)) { market.cancel(a, id); status = "cancelled"; }
                ok(c, "cancelStatus", map("status", status, "order_id", c.param("order_id"), "receivedTime", iso(System.currentTimeMillis())));
            }
            case "/api/v3/orders/status" -> {
                List<Object> l = new ArrayList<>();
                for (String u : c.param("orderIds", "").split(",")) {
                    String id = modelId(u.trim());
                    Market.Order o = a.orders.get(id);
                    if (stops.containsKey(id)) l.add(map("order", stops.get(id).get("view"), "status", "ENTERED_BOOK"));
                    else if (o != null && tags.containsKey(id)) {
                        Object[] tag = tags.get(id);
                        l.add(map("order", map("type", "ORDER", "orderId", uuid(id), "cliOrdId", o.clientId, "symbol", tag[0], "side", o.buy ? "buy" : "sell",
                                "quantity", plain(size(tag, o.qty)), "filled", plain(size(tag, o.filled)), "limitPrice", plain(o.price), "reduceOnly", tag[2],
                                "timestamp", iso(o.time), "lastUpdateTimestamp", iso(o.updateTime)),
                                "status", o.isOpen() ? "ENTERED_BOOK" : Market.Order.FILLED.equals(o.status) ? "FULLY_EXECUTED" : "CANCELLED"));
                    }
                }
                ok(c, "orders", l);
            }
            default -> err(c, 404, "Not Found");
        }
    }

    private static BigDecimal size(Object[] tag, BigDecimal qty) {
        return tag[1] == null ? qty : ((BigDecimal) tag[1]).multiply(qty).divide(((BigDecimal) tag[3]), 0, RoundingMode.HALF_UP);
    }

    private Map<String, Object> instrument(String sym, Instrument i) {
        boolean inv = inverse(sym);
        List<Object> levels = new ArrayList<>();
        for (double[] l : MARGIN_LEVELS) levels.add(map(inv ? "contracts" : "numNonContractUnits", (long) l[0], "initialMargin", l[1], "maintenanceMargin", l[2]));
        return map("symbol", sym, "type", inv ? "futures_inverse" : "flexible_futures", "underlying", inv ? "rr_" + sym.substring(3).toLowerCase() : null,
                "tickSize", i.tick, "contractSize", 1, "tradeable", true, "impactMidSize", 1, "maxPositionSize", 1000000,
                "openingDate", iso(market.startMillis - 365L * 86_400_000L), "marginLevels", levels, "fundingRateCoefficient", 8,
                "maxRelativeFundingRate", 0.001, "contractValueTradePrecision", inv ? 0 : Math.max(i.lot.stripTrailingZeros().scale(), 0),
                "postOnly", false, "feeScheduleUid", "eef90775-995b-4596-9257-0917f6134766", "base", alt(i.base), "quote", "USD",
                "pair", alt(i.base) + ":USD", "category", "", "tags", List.of());
    }

    private Map<String, Object> ticker(String sym, Instrument i) {
        Instrument.Candle d = i.day();
        BigDecimal bid = i.book(true, 1).get(0)[0], ask = i.book(false, 1).get(0)[0], last = i.last();
        BigDecimal vol = inverse(sym) ? d.quoteVolume().setScale(0, RoundingMode.DOWN) : d.volume;
        // Here openInterest is set to the 24h volume, and markPrice and indexPrice are both the
        // last trade price. The real service reports open interest, mark and index as separate
        // values.
        return map("tag", "perpetual", "pair", alt(i.base) + ":USD", "symbol", sym, "markPrice", last, "bid", bid, "bidSize", i.book(true, 1).get(0)[1],
                "ask", ask, "askSize", i.book(false, 1).get(0)[1], "vol24h", vol, "volumeQuote", d.quoteVolume(), "openInterest", vol,
                "open24h", d.open, "high24h", d.high, "low24h", d.low, "last", last, "lastTime", iso(System.currentTimeMillis()), "lastSize", i.lot,
                "suspended", false, "fundingRate", fundingRate(i, System.currentTimeMillis()),
                "fundingRatePrediction", fundingRate(i, System.currentTimeMillis() + 3_600_000L), "indexPrice", last, "postOnly", false,
                "change24h", last.subtract(d.open).multiply(BigDecimal.valueOf(100)).divide(d.open, 4, RoundingMode.HALF_UP));
    }

    private List<Object> levels(String sym, List<BigDecimal[]> book) {
        List<Object> l = new ArrayList<>();
        for (BigDecimal[] b : book) l.add(List.of(b[0], inverse(sym) ? b[1].multiply(b[0]).setScale(0, RoundingMode.DOWN) : b[1]));
        return l;
    }

    private void charts(Call c, String[] parts) throws Exception {
        Instrument i = parts.length == 2 ? inst(parts[0]) : null;
        Long iv = parts.length == 2 ? INTERVALS.get(parts[1]) : null;
        if (i == null || iv == null) { c.json(400, map("error", "Invalid symbol or resolution")); return; }
        long now = System.currentTimeMillis() / 1000;
        long to = Long.parseLong(c.param("to", String.valueOf(now))), from = Long.parseLong(c.param("from", String.valueOf(to - iv * 100)));
        List<Instrument.Candle> all = i.candles(iv, from * 1000, to * 1000, 0);
        boolean more = all.size() > 2000;
        List<Object> l = new ArrayList<>();
        for (Instrument.Candle k : more ? all.subList(all.size() - 2000, all.size()) : all)
            l.add(map("time", k.openTime, "open", plain(k.open), "high", plain(k.high), "low", plain(k.low), "close", plain(k.close),
                    "volume", inverse(parts[0]) ? k.quoteVolume().setScale(0, RoundingMode.DOWN) : k.volume));
        c.json(map("candles", l, "more_candles", more));
    }

    /** symbol -> [signed size, entry price, last entry fill time] from the account's futures fills, inverse ones in contracts. */
    Map<String, BigDecimal[]> positions(Market.Account a) {
        Map<String, BigDecimal[]> r = new java.util.LinkedHashMap<>();
        for (Market.Trade t : a.trades) {
            Object[] tag = tags.get(t.order.id);
            if (tag == null) continue;
            BigDecimal q = t.order.buy ? size(tag, t.qty) : size(tag, t.qty).negate();
            BigDecimal[] p = r.computeIfAbsent((String) tag[0], k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            if (p[0].signum() == 0 || p[0].signum() == q.signum()) {
                p[1] = p[1].multiply(p[0].abs()).add(t.price.multiply(q.abs())).divide(p[0].abs().add(q.abs()), 8, RoundingMode.HALF_UP).stripTrailingZeros();
                p[2] = BigDecimal.valueOf(t.time);
            } else if (q.abs().compareTo(p[0].abs()) > 0) {
                p[1] = t.price;
                p[2] = BigDecimal.valueOf(t.time);
            }
            p[0] = p[0].add(q);
        }
        r.values().removeIf(p -> p[0].signum() == 0);
        return r;
    }

    private BigDecimal unrealized(String sym, BigDecimal[] p) {
        Instrument i = inst(sym);
        BigDecimal last = i.last();
        return inverse(sym) ? p[0].multiply(BigDecimal.ONE.divide(p[1], 12, RoundingMode.HALF_UP).subtract(BigDecimal.ONE.divide(last, 12, RoundingMode.HALF_UP))).setScale(8, RoundingMode.HALF_UP)
                : last.subtract(p[1]).multiply(p[0]).setScale(8, RoundingMode.HALF_UP);
    }

    private Map<String, Object> accounts(Market.Account a) {
        Map<String, BigDecimal[]> pos = positions(a);
        BigDecimal pnl = BigDecimal.ZERO, im = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal[]> e : pos.entrySet())
            if (!inverse(e.getKey())) {
                pnl = pnl.add(unrealized(e.getKey(), e.getValue()));
                im = im.add(e.getValue()[0].abs().multiply(e.getValue()[1]).multiply(BigDecimal.valueOf(0.02)));
            }
        BigDecimal usd = a.free("USD"), balance = usd.add(a.locked("USD"));
        Map<String, Object> currencies = new java.util.LinkedHashMap<>();
        for (String x : a.free.keySet())
            if (KrakenAdapter.plain(x) && a.free(x).add(a.locked(x)).signum() != 0) {
                Instrument i = market.instrument(x, "USD");
                BigDecimal q = a.free(x).add(a.locked(x)), v = x.equals("USD") || x.equals("USDT") ? q : i == null ? null : q.multiply(i.last());
                if (v != null) currencies.put(alt(x), map("quantity", q, "value", v, "collateral", v, "available", a.free(x)));
            }
        Map<String, Object> r = new java.util.LinkedHashMap<>();
        r.put("flex", map("type", "multiCollateralMarginAccount", "currencies", currencies, "initialMargin", im, "initialMarginWithOrders", im.add(a.locked("USD")),
                "maintenanceMargin", im.divide(BigDecimal.valueOf(2), 8, RoundingMode.HALF_UP), "balanceValue", balance, "portfolioValue", balance.add(pnl),
                "collateralValue", balance, "pnl", pnl, "unrealizedFunding", 0, "totalUnrealized", pnl, "totalUnrealizedAsMargin", pnl,
                "availableMargin", usd.add(pnl).subtract(im).max(BigDecimal.ZERO), "marginEquity", balance.add(pnl)));
        for (String sym : symbols())
            if (inverse(sym)) {
                Instrument i = inst(sym);
                BigDecimal coin = a.free(i.base).add(a.locked(i.base)), upnl = pos.containsKey(sym) ? unrealized(sym, pos.get(sym)) : BigDecimal.ZERO;
                r.put("fi_" + sym.substring(3).toLowerCase(), map("type", "marginAccount", "currency", alt(i.base).toLowerCase(),
                        "balances", map(alt(i.base).toLowerCase(), coin), "auxiliary", map("usd", 0, "pv", coin.add(upnl), "pnl", upnl, "af", a.free(i.base), "funding", 0),
                        "availableMargin", a.free(i.base), "portfolioValue", coin.add(upnl)));
            }
        return r;
    }

    private Map<String, Object> openOrder(Market.Order o) {
        Object[] tag = tags.get(o.id);
        // Every open order is reported with status "untouched", even after a partial fill. The
        // real service reports such an order as partiallyFilled.
        return map("order_id", uuid(o.id), "cliOrdId", o.clientId, "symbol", tag[0], "side", o.buy ? "buy" : "sell", "orderType", "lmt",
                "limitPrice", o.price, "unfilledSize", size(tag, o.qty.subtract(o.filled)), "receivedTime", iso(o.time), "status", "untouched",
                "filledSize", size(tag, o.filled), "reduceOnly", tag[2], "lastUpdateTime", iso(o.updateTime));
    }

    private void sendOrder(Call c, Market.Account a) throws Exception {
        String sym = c.param("symbol", "").toUpperCase(), type = c.param("orderType", "lmt");
        Instrument i = inst(sym);
        if (i == null) { err(c, 400, "invalidArgument: symbol"); return; }
        boolean buy = "buy".equals(c.param("side")), reduce = Boolean.parseBoolean(c.param("reduceOnly", "false"));
        BigDecimal size, price = null;
        try {
            size = new BigDecimal(c.param("size", ""));
            if (c.param("limitPrice") != null) price = new BigDecimal(c.param("limitPrice"));
            // For a stop order, any triggerSignal parameter is ignored. The order always triggers
            // on the last price, as its view states.
            if (c.param("stopPrice") != null) price = new BigDecimal(c.param("stopPrice"));
        } catch (NumberFormatException e) { err(c, 400, "invalidArgument: size"); return; }
        long now = System.currentTimeMillis();
        int sizeScale = inverse(sym) ? 0 : Math.max(i.lot.stripTrailingZeros().scale(), 0);
        String status = null;
        if (size.signum() <= 0 || size.stripTrailingZeros().scale() > sizeScale) status = "invalidSize";
        else if (!type.equals("mkt") && (price == null || price.signum() <= 0 || price.remainder(i.tick).signum() != 0)) status = "invalidPrice";
        BigDecimal[] pos = positions(a).get(sym);
        if (status == null && reduce) {
            if (pos == null || (pos[0].signum() > 0) == buy) status = "wouldNotReducePosition";
            else size = size.min(pos[0].abs());
        }
        BigDecimal last = i.last();
        if (status == null && type.equals("post") && (buy ? price.compareTo(last) >= 0 : price.compareTo(last) <= 0)) status = "postWouldExecute";
        if (status == null && type.equals("stp")) {
            String id = String.valueOf(market.nextId());
            stops.put(id, map("key", a.key, "symbol", sym, "buy", buy, "size", size, "trigger", price, "reduce", reduce, "above", price.compareTo(last) > 0,
                    "view", map("order_id", uuid(id), "symbol", sym, "side", buy ? "buy" : "sell", "orderType", "stop", "stopPrice", price,
                            "unfilledSize", size, "receivedTime", iso(now), "status", "untouched", "filledSize", 0, "reduceOnly", reduce,
                            "triggerSignal", "last", "lastUpdateTime", iso(now))));
            ok(c, "sendStatus", map("order_id", uuid(id), "status", "placed", "receivedTime", iso(now), "orderEvents", List.of()));
            return;
        }
        if (status != null) { ok(c, "sendStatus", map("status", status, "receivedTime", iso(now))); return; }
        try {
            Market.Order o = place(a, i, sym, buy, type.equals("mkt"), price, size, c.param("cliOrdId"), reduce);
            if (type.equals("ioc") && o.isOpen()) {
                market.cancel(a, o.id);
                ok(c, "sendStatus", map("order_id", uuid(o.id), "status", "iocWouldNotExecute", "receivedTime", iso(now), "orderEvents", List.of()));
                return;
            }
            ok(c, "sendStatus", map("order_id", uuid(o.id), "status", "placed", "receivedTime", iso(now), "orderEvents",
                    List.of(map("type", o.isOpen() ? "PLACE" : "EXECUTION", "order", openOrder(o)))));
        } catch (Market.MarketException e) {
            ok(c, "sendStatus", map("status", "insufficientAvailableFunds", "receivedTime", iso(now)));
        }
    }

    /** Inverse sizes are USD contracts: the model trades their value in the base coin. */
    private Market.Order place(Market.Account a, Instrument i, String sym, boolean buy, boolean mkt, BigDecimal price, BigDecimal size, String cli, boolean reduce) {
        BigDecimal ref = mkt ? i.last() : price;
        BigDecimal qty = inverse(sym) ? size.divide(ref, 8, RoundingMode.HALF_UP) : size;
        synchronized (market) {
            Market.Order o = market.place(a, i, buy, mkt, price, qty, cli, true);
            tags.put(o.id, new Object[]{sym, inverse(sym) ? size : null, reduce, qty});
            if (!o.isOpen()) pushPositions(a);
            return o;
        }
    }

    @Override
    public void open(Socket socket) throws Exception {
        listen(this::tick, positionsChanged);
        sockets.add(socket);
        socket.sendJson(map("event", "info", "version", 1));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void text(Socket socket, String message) throws Exception {
        JsonNode msg = JSON.readTree(message);
        String event = msg.path("event").asText(), feed = msg.path("feed").asText();
        if (event.equals("challenge")) {
            String challenge = UUID.randomUUID().toString();
            socket.state.put("challenge", challenge);
            socket.sendJson(map("event", "challenge", "message", challenge));
            return;
        }
        if (!event.equals("subscribe")) return;
        if (feed.equals("open_positions")) {
            // The stub only checks that original_challenge matches the challenge it issued and
            // that signed_challenge is not empty. Real Kraken Futures verifies the signature
            // against the account's API secret before subscribing to open_positions.
            if (!msg.path("original_challenge").asText().equals(socket.state.get("challenge")) || msg.path("signed_challenge").asText().isEmpty()) {
                socket.sendJson(map("event", "error", "message", "Invalid challenge"));
                return;
            }
            socket.state.put("key", msg.path("api_key").asText());
            socket.sendJson(map("event", "subscribed", "feed", feed, "api_key", msg.path("api_key").asText(),
                    "original_challenge", msg.path("original_challenge").asText(), "signed_challenge", msg.path("signed_challenge").asText()));
            sendPositions(socket);
            return;
        }
        if (feed.equals("heartbeat")) { socket.state.put("heartbeat", true); socket.sendJson(map("event", "subscribed", "feed", feed)); return; }
        if (!feed.equals("ticker")) { socket.sendJson(map("event", "error", "message", "Invalid feed")); return; }
        List<String> ids = (List<String>) socket.state.computeIfAbsent("tickers", k -> new CopyOnWriteArrayList<String>());
        List<String> ok = new ArrayList<>();
        for (JsonNode p : msg.path("product_ids")) if (inst(p.asText()) != null && !ids.contains(p.asText().toUpperCase())) { ids.add(p.asText().toUpperCase()); ok.add(p.asText()); }
        socket.sendJson(map("event", "subscribed", "feed", feed, "product_ids", ok));
    }

    private void pushPositions(Market.Account a) {
        for (Socket socket : sockets) if (socket.state.containsKey("key") && market.account((String) socket.state.get("key")) == a) sendPositions(socket);
    }

    private void sendPositions(Socket socket) {
        try {
            Market.Account a = market.account((String) socket.state.get("key"));
            BigDecimal equity = a.free("USD").add(a.locked("USD"));
            List<Object> l = new ArrayList<>();
            for (Map.Entry<String, BigDecimal[]> e : positions(a).entrySet()) {
                String sym = e.getKey();
                BigDecimal[] p = e.getValue();
                Instrument i = inst(sym);
                BigDecimal mark = i.last(), upnl = unrealized(sym, p);
                BigDecimal notional = inverse(sym) ? p[0].abs() : p[0].abs().multiply(mark);
                BigDecimal base = inverse(sym) ? p[0].abs().divide(mark, 8, RoundingMode.HALF_UP) : p[0].abs();
                BigDecimal room = (inverse(sym) ? a.free(i.base).multiply(mark) : equity).divide(base, 8, RoundingMode.HALF_UP);
                BigDecimal liq = (p[0].signum() > 0 ? p[1].subtract(room) : p[1].add(room)).max(BigDecimal.ZERO);
                BigDecimal lev = equity.signum() == 0 ? BigDecimal.ZERO : notional.divide(inverse(sym) ? equity.max(BigDecimal.ONE) : equity, 4, RoundingMode.HALF_UP);
                l.add(map("instrument", sym, "balance", p[0], "pnl", upnl, "entry_price", p[1], "mark_price", mark, "index_price", mark,
                        "liquidation_threshold", i.round(liq.doubleValue()), "effective_leverage", lev, "return_on_equity", BigDecimal.ZERO,
                        "unrealized_funding", 0, "initial_margin", notional.multiply(BigDecimal.valueOf(0.02)).setScale(8, RoundingMode.HALF_UP),
                        "pnl_currency", inverse(sym) ? "XBT" : "USD"));
            }
            socket.sendJson(map("feed", "open_positions", "account", a.key, "positions", l, "seq", market.nextId(), "timestamp", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        long now = System.currentTimeMillis();
        ticks++;
        for (Map.Entry<String, Map<String, Object>> e : stops.entrySet()) {
            Map<String, Object> st = e.getValue();
            Instrument i = inst((String) st.get("symbol"));
            BigDecimal last = i.last(), trigger = (BigDecimal) st.get("trigger");
            if ((Boolean) st.get("above") ? last.compareTo(trigger) < 0 : last.compareTo(trigger) > 0) continue;
            stops.remove(e.getKey());
            try {
                place(market.account((String) st.get("key")), i, (String) st.get("symbol"), (Boolean) st.get("buy"), true, null, (BigDecimal) st.get("size"), null, (Boolean) st.get("reduce"));
            } catch (Market.MarketException ignored) {
            }
        }
        for (Socket socket : sockets) {
            try {
                if (socket.state.containsKey("heartbeat")) socket.sendJson(map("feed", "heartbeat", "time", now));
                if (socket.state.containsKey("key") && ticks % 5 == 0) sendPositions(socket);
                List<String> ids = (List<String>) socket.state.get("tickers");
                if (ids == null) continue;
                for (String sym : ids) {
                    Instrument i = inst(sym);
                    Map<String, Object> t = ticker(sym, i);
                    // Leverage is always "50x", and dtm, premium and maturityTime are always 0,
                    // whatever the instrument.
                    socket.sendJson(map("time", now, "product_id", sym, "funding_rate", t.get("fundingRate"), "funding_rate_prediction", t.get("fundingRatePrediction"),
                            "relative_funding_rate", t.get("fundingRate"), "feed", "ticker", "bid", t.get("bid"), "ask", t.get("ask"), "bid_size", t.get("bidSize"),
                            "ask_size", t.get("askSize"), "volume", t.get("vol24h"), "dtm", 0, "leverage", "50x", "index", t.get("indexPrice"), "premium", 0,
                            "last", t.get("last"), "change", t.get("change24h"), "suspended", false, "tag", "perpetual", "pair", t.get("pair"),
                            "openInterest", t.get("openInterest"), "markPrice", t.get("markPrice"), "maturityTime", 0, "post_only", false, "volumeQuote", t.get("volumeQuote")));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
