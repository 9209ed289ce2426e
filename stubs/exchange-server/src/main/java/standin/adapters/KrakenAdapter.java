// Stand-in for Kraken spot: REST /0/public and /0/private on api.kraken.com (incl. the staking ledger), ticker and ohlc channels on ws.kraken.com.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves Kraken-shaped REST replies and ticker/ohlc WebSocket pushes from the shared Market model.
 * http() dispatches each path and wraps results in the {error, result} envelope. Asset codes are
 * translated to Kraken names (BTC to XBT, X/Z prefixes) and model ids are turned into base-36
 * txids and back. Subscriptions are stored per socket under the "subs" state, and tick(),
 * registered through listen() on each request and connection, sends ticker or current-candle
 * frames for them.
 */
public class KrakenAdapter extends Adapter {
    static final Set<String> LEGACY = Set.of("XBT", "ETH", "XRP", "LTC", "XLM", "ETC", "XMR", "ZEC", "MLN", "REP", "XDG");
    static final Set<String> FIAT = Set.of("USD", "EUR", "GBP", "JPY", "CAD", "CHF", "AUD");
    /** Yearly reward rate of the assets an account stakes (opt-in rewards ".M" for cash and bitcoin, staking ".S" otherwise). */
    static final Map<String, Double> STAKING = Map.of("DOT", 0.12, "ETH", 0.035, "SOL", 0.065, "ADA", 0.025, "BTC", 0.002,
            "EUR", 0.0225, "USD", 0.035, "USDT", 0.055);
    static final long WEEK = 7 * 86_400L;

    @Override
    public String[] hosts() {
        return new String[]{"api.kraken.com", "ws.kraken.com", "ws-auth.kraken.com"};
    }

    static String alt(String asset) {
        return asset.equals("BTC") ? "XBT" : asset.equals("DOGE") ? "XDG" : asset;
    }

    static String model(String alt) {
        return alt.equals("XBT") ? "BTC" : alt.equals("XDG") ? "DOGE" : alt;
    }

    static String key(String asset) {
        String a = alt(asset);
        return FIAT.contains(a) ? "Z" + a : LEGACY.contains(a) ? "X" + a : a;
    }

    static boolean plain(String a) {
        return a.matches("[A-Z0-9]+");
    }

    static String pairKey(Instrument i) {
        String b = key(i.base), q = key(i.quote);
        return b.length() == 4 && !b.equals(alt(i.base)) && q.length() == 4 && !q.equals(alt(i.quote)) ? b + q : alt(i.base) + alt(i.quote);
    }

    static String altname(Instrument i) {
        return alt(i.base) + alt(i.quote);
    }

    static String wsname(Instrument i) {
        return alt(i.base) + "/" + alt(i.quote);
    }

    List<Instrument> pairs() {
        List<Instrument> l = new ArrayList<>();
        for (Instrument i : market.instruments.values()) if (plain(i.base) && plain(i.quote)) l.add(i);
        return l;
    }

    Instrument pair(String name) {
        if (name == null) return null;
        String n = name.toUpperCase().replace("/", "");
        for (Instrument i : pairs()) if (n.equals(pairKey(i)) || n.equals(altname(i))) return i;
        return null;
    }

    private static String money(String asset, BigDecimal v) {
        return v.setScale(FIAT.contains(alt(asset)) ? 4 : 10, RoundingMode.HALF_EVEN).toPlainString();
    }

    /** Kraken-style ids (OXXXXX-XXXXX-XXXXXX) that carry the model's numeric id. */
    static String txid(char prefix, String id) {
        String b = String.format("%16s", Long.toString(Long.parseLong(id), 36).toUpperCase()).replace(' ', '0');
        return prefix + b.substring(0, 5) + "-" + b.substring(5, 10) + "-" + b.substring(10);
    }

    static String modelId(String txid) {
        try {
            return String.valueOf(Long.parseLong(txid.substring(1).replace("-", ""), 36));
        } catch (RuntimeException e) {
            return "?";
        }
    }

    private void ok(Call c, Object result) throws java.io.IOException {
        c.json(map("error", List.of(), "result", result));
    }

    private void err(Call c, String error) throws java.io.IOException {
        c.json(map("error", List.of(error)));
    }

    @Override
    public void http(Call c) throws Exception {
        listen(this::tick, null);
        // Private calls find the account from the API-Key header alone, whereas Kraken also
        // requires a nonce and an API-Sign signature; this stub checks neither.
        Market.Account a = market.account(c.header("API-Key"));
        try {
            switch (c.path) {
                case "/0/public/Time" -> ok(c, map("unixtime", System.currentTimeMillis() / 1000));
                case "/0/public/Assets" -> {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (Instrument i : pairs()) for (String x : List.of(i.base, i.quote)) r.put(key(x), asset(x));
                    for (Market.Account acc : market.accounts.values()) for (String x : acc.free.keySet()) if (plain(x)) r.put(key(x), asset(x));
                    ok(c, r);
                }
                case "/0/public/AssetPairs", "/0/public/Ticker", "/0/public/Depth", "/0/public/OHLC" -> publicPair(c);
                case "/0/private/Balance" -> {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (String x : a.free.keySet()) if (plain(x)) r.put(key(x), money(x, a.free(x).add(a.locked(x))));
                    ok(c, r);
                }
                case "/0/private/OpenOrders" -> {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (Market.Order o : a.openOrders()) if (!o.futures) r.put(txid('O', o.id), order(o));
                    ok(c, map("open", r));
                }
                case "/0/private/QueryOrders" -> {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (String t : c.param("txid", "").split(",")) {
                        Market.Order o = a.orders.get(modelId(t.trim()));
                        if (o == null || o.futures) { err(c, "EOrder:Invalid order"); return; }
                        r.put(t.trim(), order(o));
                    }
                    ok(c, r);
                }
                case "/0/private/CancelOrder" -> {
                    Market.Order o = a.orders.get(modelId(c.param("txid", "")));
                    if (o == null || !o.isOpen()) { err(c, "EOrder:Unknown order"); return; }
                    market.cancel(a, o.id);
                    ok(c, map("count", 1));
                }
                case "/0/private/AddOrder" -> addOrder(c, a);
                case "/0/private/TradesHistory" -> {
                    List<Market.Trade> l = new ArrayList<>();
                    for (Market.Trade t : a.trades) if (!t.order.futures) l.add(t);
                    l.sort(Comparator.comparingLong((Market.Trade t) -> t.time).reversed());
                    int ofs = Integer.parseInt(c.param("ofs", "0"));
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (Market.Trade t : l.subList(Math.min(ofs, l.size()), Math.min(ofs + 50, l.size()))) {
                        Instrument i = t.order.instrument;
                        r.put(txid('T', t.id), map("ordertxid", txid('O', t.order.id), "postxid", txid('P', t.id), "pair", pairKey(i),
                                "time", BigDecimal.valueOf(t.time, 3), "type", t.order.buy ? "buy" : "sell", "ordertype", t.order.market ? "market" : "limit",
                                "price", plain(t.price), "cost", plain(t.price.multiply(t.qty)), "fee", plain(t.fee), "vol", plain(t.qty), "margin", "0.00000", "misc", ""));
                    }
                    ok(c, map("trades", r, "count", l.size()));
                }
                case "/0/private/Ledgers" -> ledgers(c, a);
                default -> c.json(404, map("error", List.of("EGeneral:Unknown method")));
            }
        } catch (Market.MarketException e) {
            err(c, e.getMessage().startsWith("insufficient") ? "EOrder:Insufficient funds" : "EGeneral:Invalid arguments");
        }
    }

    private Map<String, Object> asset(String x) {
        boolean fiat = FIAT.contains(alt(x));
        return map("aclass", "currency", "altname", alt(x), "decimals", fiat ? 4 : 10, "display_decimals", fiat ? 2 : 5, "status", "enabled");
    }

    private void publicPair(Call c) throws Exception {
        List<Instrument> l = new ArrayList<>();
        String p = c.param("pair");
        if (p == null) l.addAll(pairs());
        else for (String n : p.split(",")) {
            Instrument i = pair(n.trim());
            if (i == null) { err(c, "EQuery:Unknown asset pair"); return; }
            l.add(i);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (Instrument i : l) {
            switch (c.path) {
                case "/0/public/AssetPairs" -> {
                    boolean cash = FIAT.contains(alt(i.quote)) || i.quote.startsWith("USD");
                    r.put(pairKey(i), map("altname", altname(i), "wsname", wsname(i), "aclass_base", "currency", "base", key(i.base),
                            "aclass_quote", "currency", "quote", key(i.quote), "lot", "unit", "cost_decimals", scale(i.tick) + 3,
                            "pair_decimals", scale(i.tick), "lot_decimals", scale(i.lot), "lot_multiplier", 1, "leverage_buy", List.of(), "leverage_sell", List.of(),
                            "fees", List.of(List.of(0, 0.26), List.of(50000, 0.24)), "fees_maker", List.of(List.of(0, 0.16), List.of(50000, 0.14)),
                            "fee_volume_currency", "ZUSD", "margin_call", 80, "margin_stop", 40, "ordermin", plain(i.lot), "costmin", cash ? "0.5" : "0.00002",
                            "tick_size", plain(i.tick), "status", "online"));
                }
                case "/0/public/Ticker" -> r.put(pairKey(i), ticker(i));
                case "/0/public/Depth" -> {
                    int n = Math.min(Integer.parseInt(c.param("count", "100")), 500);
                    long ts = System.currentTimeMillis() / 1000;
                    r.put(pairKey(i), map("asks", levels(i.book(false, n), ts), "bids", levels(i.book(true, n), ts)));
                }
                default -> {
                    int minutes = Integer.parseInt(c.param("interval", "1"));
                    if (!List.of(1, 5, 15, 30, 60, 240, 1440, 10080, 21600).contains(minutes)) { err(c, "EGeneral:Invalid arguments"); return; }
                    long since = Long.parseLong(c.param("since", "0"));
                    List<Object> rows = new ArrayList<>();
                    long last = 0;
                    for (Instrument.Candle k : i.candles(minutes * 60L, null, null, 720)) {
                        if (k.openTime / 1000 <= since) continue;
                        rows.add(candle(i, k, k.openTime / 1000));
                        last = k.openTime / 1000;
                    }
                    r.put(pairKey(i), rows);
                    r.put("last", last);
                    ok(c, r);
                    return;
                }
            }
        }
        ok(c, r);
    }

    private static List<Object> candle(Instrument i, Instrument.Candle k, Object time) {
        BigDecimal vwap = i.round(k.high.add(k.low).add(k.close).doubleValue() / 3);
        int count = 1 + (int) (k.volume.doubleValue() / Math.max(i.volume24h / 10000, 1e-9));
        return List.of(time, plain(k.open), plain(k.high), plain(k.low), plain(k.close), plain(vwap), k.volume.setScale(8, RoundingMode.DOWN).toPlainString(), count);
    }

    private static List<Object> levels(List<BigDecimal[]> book, long ts) {
        List<Object> l = new ArrayList<>();
        for (BigDecimal[] b : book) l.add(List.of(plain(b[0]), b[1].setScale(3, RoundingMode.DOWN).toPlainString(), ts));
        return l;
    }

    /** Today (since 00:00 UTC) and the last 24 hours, from the hourly candles. */
    private Map<String, Object> ticker(Instrument i) {
        long now = System.currentTimeMillis(), midnight = now - Math.floorMod(now, 86_400_000L);
        BigDecimal[] today = stats(i.candles(3600, midnight, now, 24)), day = stats(i.candles(3600, now - 82_800_000L, now, 24));
        BigDecimal bid = i.book(true, 1).get(0)[0], ask = i.book(false, 1).get(0)[0];
        // The ask and bid lot volumes are fixed at "1" and "1.000", where Kraken reports the
        // volume resting at that price.
        return map("a", List.of(plain(ask), "1", "1.000"), "b", List.of(plain(bid), "1", "1.000"), "c", List.of(plain(i.last()), plain(i.lot)),
                "v", List.of(plain(today[0]), plain(day[0])), "p", List.of(plain(today[1]), plain(day[1])),
                "t", List.of(today[4].intValue(), day[4].intValue()), "l", List.of(plain(today[3]), plain(day[3])), "h", List.of(plain(today[2]), plain(day[2])),
                "o", plain(i.round(i.priceAt(midnight))));
    }

    /** volume, vwap, high, low, trade count */
    private static BigDecimal[] stats(List<Instrument.Candle> l) {
        BigDecimal v = BigDecimal.ZERO, q = BigDecimal.ZERO, h = l.get(0).high, lo = l.get(0).low;
        for (Instrument.Candle k : l) {
            v = v.add(k.volume);
            q = q.add(k.volume.multiply(k.close));
            h = h.max(k.high);
            lo = lo.min(k.low);
        }
        BigDecimal vwap = v.signum() == 0 ? l.get(l.size() - 1).close : q.divide(v, l.get(0).close.scale() + 2, RoundingMode.HALF_UP);
        // The trade count is a fixed 417 per hourly candle, unlike Kraken, which reports the
        // trades actually made.
        return new BigDecimal[]{v, vwap, h, lo, BigDecimal.valueOf(l.size() * 417L)};
    }

    private Map<String, Object> order(Market.Order o) {
        Instrument i = o.instrument;
        String status = o.isOpen() ? "open" : Market.Order.FILLED.equals(o.status) ? "closed" : "canceled";
        String type = o.buy ? "buy" : "sell", ordertype = o.market ? "market" : "limit";
        BigDecimal price = o.market ? BigDecimal.ZERO : o.price;
        Map<String, Object> r = map("refid", null, "userref", 0, "status", status, "opentm", BigDecimal.valueOf(o.time, 3), "starttm", 0, "expiretm", 0,
                "descr", map("pair", altname(i), "type", type, "ordertype", ordertype, "price", plain(price), "price2", "0", "leverage", "none",
                        "order", type + " " + plain(o.qty) + " " + altname(i) + " @ " + ordertype + " " + plain(price), "close", ""),
                "vol", plain(o.qty), "vol_exec", plain(o.filled), "cost", plain(o.filled.multiply(o.avgPrice)),
                "fee", plain(o.filled.multiply(o.avgPrice).multiply(Market.FEE_RATE)), "price", plain(o.avgPrice), "stopprice", "0", "limitprice", "0",
                "misc", "", "oflags", "fciq");
        if (!o.isOpen()) r.put("closetm", BigDecimal.valueOf(o.updateTime, 3));
        return r;
    }

    private void addOrder(Call c, Market.Account a) throws Exception {
        Instrument i = pair(c.param("pair"));
        if (i == null) { err(c, "EQuery:Unknown asset pair"); return; }
        BigDecimal vol;
        try { vol = new BigDecimal(c.param("volume", "")); } catch (NumberFormatException e) { err(c, "EGeneral:Invalid arguments:volume"); return; }
        if (vol.stripTrailingZeros().scale() > scale(i.lot)) { err(c, "EGeneral:Invalid arguments:volume"); return; }
        if (vol.compareTo(i.lot) < 0) { err(c, "EOrder:Order minimum not met"); return; }
        // Any ordertype other than "market" is handled as a limit order, and a validate flag is
        // ignored so the order is always placed. Kraken also offers stop-loss and take-profit
        // types, and with validate it only checks the order without submitting it.
        boolean mkt = "market".equals(c.param("ordertype"));
        BigDecimal price = null;
        if (!mkt) {
            try { price = new BigDecimal(c.param("price", "")); } catch (NumberFormatException e) { err(c, "EGeneral:Invalid arguments:price"); return; }
            if (price.stripTrailingZeros().scale() > scale(i.tick)) {
                err(c, "EOrder:Invalid price:" + wsname(i) + " price can only be specified up to " + scale(i.tick) + " decimals.");
                return;
            }
        }
        String type = c.param("type", "");
        Market.Order o = market.place(a, i, "buy".equals(type), mkt, price, vol, c.param("userref"), false);
        if ("IOC".equals(c.param("timeinforce")) && o.isOpen()) market.cancel(a, o.id);
        ok(c, map("descr", map("order", type + " " + plain(vol) + " " + altname(i) + " @ " + (mkt ? "market" : "limit " + plain(price))), "txid", List.of(txid('O', o.id))));
    }

    /** Weekly staking rewards of each staked asset the account holds, newest first, Kraken's 50 a page. */
    private void ledgers(Call c, Market.Account a) throws Exception {
        String type = c.param("type", "all");
        long start = Long.parseLong(c.param("start", "0")), end = Long.parseLong(c.param("end", String.valueOf(Long.MAX_VALUE / 2000)));
        int ofs = Integer.parseInt(c.param("ofs", "0"));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (type.equals("all") || type.equals("staking")) rows.addAll(stakingRewards(a));
        if (type.equals("all") || type.equals("trade"))
            for (Market.Trade t : a.trades) {
                if (t.order.futures) continue;
                BigDecimal cost = t.price.multiply(t.qty);
                String base = t.order.instrument.base, quote = t.order.instrument.quote;
                rows.add(map("id", txid('L', t.id), "refid", txid('T', t.id), "time", BigDecimal.valueOf(t.time, 3), "type", "trade", "subtype", "", "aclass", "currency",
                        "asset", key(base), "amount", money(base, t.order.buy ? t.qty : t.qty.negate()), "fee", money(base, BigDecimal.ZERO), "balance", money(base, a.free(base))));
                rows.add(map("id", txid('L', t.id + "1"), "refid", txid('T', t.id), "time", BigDecimal.valueOf(t.time, 3), "type", "trade", "subtype", "", "aclass", "currency",
                        "asset", key(quote), "amount", money(quote, t.order.buy ? cost.negate() : cost), "fee", money(quote, t.fee), "balance", money(quote, a.free(quote))));
            }
        rows.removeIf(r -> ((Number) r.get("time")).doubleValue() <= start || ((Number) r.get("time")).doubleValue() > end);
        rows.sort(Comparator.comparingDouble((Map<String, Object> r) -> ((Number) r.get("time")).doubleValue()).reversed());
        Map<String, Object> ledger = new LinkedHashMap<>();
        for (Map<String, Object> r : rows.subList(Math.min(ofs, rows.size()), Math.min(ofs + 50, rows.size()))) {
            Map<String, Object> e = new LinkedHashMap<>(r);
            ledger.put((String) e.remove("id"), e);
        }
        ok(c, map("ledger", ledger, "count", rows.size()));
    }

    /** Rewards paid each week (Monday, at an hour fixed by the asset) for the last two years, on the amount held now. */
    List<Map<String, Object>> stakingRewards(Market.Account a) {
        List<Map<String, Object>> rows = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000, monday = LocalDate.of(1970, 1, 5).toEpochDay() * 86_400L;
        // Rewards are generated for the 104 weeks before the market start, using today's holding
        // and a fixed rate, so past rows change whenever the balance does. Kraken's ledger instead
        // lists the rewards that were actually paid.
        long first = monday + ((market.startMillis / 1000 - monday) / WEEK - 104) * WEEK;
        for (Map.Entry<String, Double> st : STAKING.entrySet()) {
            String asset = st.getKey();
            BigDecimal held = a.free(asset).add(a.locked(asset));
            if (held.signum() <= 0) continue;
            boolean optIn = FIAT.contains(alt(asset)) || asset.equals("BTC") || asset.equals("USDT");
            String code = alt(asset) + (optIn ? ".M" : ".S");
            BigDecimal reward = held.multiply(BigDecimal.valueOf(st.getValue() * 7 / 365)).setScale(FIAT.contains(alt(asset)) ? 4 : 10, RoundingMode.DOWN);
            BigDecimal balance = held;
            long offset = Math.floorMod(asset.hashCode(), 3600) + 3600L * (Math.floorMod(asset.hashCode(), 5) + 1);
            for (long t = first + offset; t <= now; t += WEEK) {
                balance = balance.add(reward);
                String id = txid('L', String.valueOf(t * 16 + Math.floorMod(asset.hashCode(), 16)));
                rows.add(map("id", id, "refid", txid('S', String.valueOf(t * 16 + Math.floorMod(code.hashCode(), 16))), "time", BigDecimal.valueOf(t * 10000 + 4521, 4),
                        "type", "staking", "subtype", "", "aclass", "currency", "asset", code, "amount", reward.toPlainString(),
                        "fee", "0.0000000000", "balance", balance.toPlainString()));
            }
        }
        return rows;
    }

    @Override
    public void open(Socket socket) throws Exception {
        listen(this::tick, null);
        sockets.add(socket);
        socket.sendJson(map("connectionID", market.nextId(), "event", "systemStatus", "status", "online", "version", "1.9.1"));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void text(Socket socket, String message) throws Exception {
        JsonNode msg = JSON.readTree(message);
        String event = msg.path("event").asText();
        if (event.equals("ping")) { socket.sendJson(map("event", "pong", "reqid", msg.path("reqid").asLong())); return; }
        if (!event.equals("subscribe") && !event.equals("unsubscribe")) return;
        JsonNode sub = msg.path("subscription");
        String name = sub.path("name").asText();
        // The interval is not checked against the allowed set here, while Kraken rejects
        // unsupported ohlc intervals.
        int interval = sub.path("interval").asInt(1);
        String channel = name.equals("ohlc") ? "ohlc-" + interval : name;
        Map<String, Object[]> subs = (Map<String, Object[]>) socket.state.computeIfAbsent("subs", k -> new ConcurrentHashMap<String, Object[]>());
        for (JsonNode p : msg.path("pair")) {
            Instrument i = pair(p.asText());
            if (i == null || !(name.equals("ticker") || name.equals("ohlc"))) {
                socket.sendJson(map("errorMessage", i == null ? "Currency pair not supported " + p.asText() : "Subscription name invalid",
                        "event", "subscriptionStatus", "pair", p.asText(), "status", "error", "subscription", sub));
                continue;
            }
            if (event.equals("unsubscribe")) subs.remove(channel + p.asText());
            else subs.putIfAbsent(channel + p.asText(), new Object[]{market.nextId(), channel, i, p.asText(), interval});
            Object[] s = subs.getOrDefault(channel + p.asText(), new Object[]{0L});
            socket.sendJson(map("channelID", s[0], "channelName", channel, "event", "subscriptionStatus", "pair", p.asText(),
                    "status", event.equals("subscribe") ? "subscribed" : "unsubscribed", "subscription", sub));
        }
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        long now = System.currentTimeMillis();
        for (Socket socket : sockets) {
            Map<String, Object[]> subs = (Map<String, Object[]>) socket.state.get("subs");
            if (subs == null) continue;
            try {
                for (Object[] s : subs.values()) {
                    Instrument i = (Instrument) s[2];
                    if (s[1].equals("ticker")) {
                        socket.sendJson(List.of(s[0], ticker(i), "ticker", s[3]));
                    } else {
                        long iv = (int) s[4] * 60L, open = now / (iv * 1000) * iv * 1000;
                        List<Object> k = new ArrayList<>(candle(i, i.candle(open, iv), String.format("%.6f", now / 1000.0)));
                        k.add(1, String.format("%.6f", (open + iv * 1000) / 1000.0));
                        socket.sendJson(List.of(s[0], k, s[1], s[3]));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
