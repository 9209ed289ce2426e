// Stand-in for the Bitpanda Pro exchange: REST API v1 (api.exchange.bitpanda.com) and websocket (streams.exchange.bitpanda.com).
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
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitpandaAdapter extends Adapter {
    private static final Map<String, Long> UNITS = Map.of("MINUTES", 60L, "HOURS", 3600L, "DAYS", 86400L, "WEEKS", 604800L);
    private static final String PREFIX = "/public/v1/";
    private final Books books = new Books();
    private long ticks;

    /** The order books as last published, one per instrument, renewed each second; updates are the differences. */
    static class Books {
        private final Map<Instrument, List<List<BigDecimal[]>>> last = new ConcurrentHashMap<>();

        List<List<BigDecimal[]>> get(Instrument in) {
            return last.computeIfAbsent(in, k -> List.of(in.book(true, 100), in.book(false, 100)));
        }

        /** Renews every published book; per instrument the changed levels [side 0 bid/1 ask, price, qty] (qty 0 removes). */
        Map<Instrument, List<Object[]>> renew() {
            Map<Instrument, List<Object[]>> changes = new ConcurrentHashMap<>();
            for (Instrument in : last.keySet()) {
                List<List<BigDecimal[]>> before = last.get(in), after = List.of(in.book(true, 100), in.book(false, 100));
                List<Object[]> c = new ArrayList<>();
                for (int side = 0; side < 2; side++) {
                    Map<BigDecimal, BigDecimal> old = new TreeMap<>(), now = new TreeMap<>();
                    for (BigDecimal[] l : before.get(side)) old.put(l[0], l[1]);
                    for (BigDecimal[] l : after.get(side)) now.put(l[0], l[1]);
                    for (BigDecimal p : old.keySet()) if (!now.containsKey(p)) c.add(new Object[]{side, p, BigDecimal.ZERO});
                    for (Map.Entry<BigDecimal, BigDecimal> e : now.entrySet())
                        if (!e.getValue().equals(old.get(e.getKey()))) c.add(new Object[]{side, e.getKey(), e.getValue()});
                }
                last.put(in, after);
                changes.put(in, c);
            }
            return changes;
        }
    }

    @Override
    public String[] hosts() {
        return new String[]{"api.exchange.bitpanda.com", "streams.exchange.bitpanda.com"};
    }

    private List<Instrument> listed() {
        List<Instrument> list = new ArrayList<>();
        for (Instrument in : market.instruments.values())
            if (!fiat(in.base) && Set.of("EUR", "CHF", "GBP", "BTC", "USDT").contains(in.quote)) list.add(in);
        return list;
    }

    private Instrument find(String code) {
        for (Instrument in : listed()) if (code(in).equalsIgnoreCase(code)) return in;
        throw new Market.MarketException("INVALID_INSTRUMENT_CODE");
    }

    static String code(Instrument in) {
        return in.base + "_" + in.quote;
    }

    private static String accountId(Market.Account a) {
        return UUID.nameUUIDFromBytes(a.key.getBytes()).toString();
    }

    private static List<Object> levels(List<BigDecimal[]> side, int depth) {
        List<Object> out = new ArrayList<>();
        for (BigDecimal[] l : side.subList(0, Math.min(depth, side.size()))) out.add(map("price", l[0], "amount", l[1]));
        return out;
    }

    private Map<String, Object> ticker(Instrument in) {
        Instrument.Candle d = in.day();
        BigDecimal last = in.last();
        List<List<BigDecimal[]>> b = books.get(in);
        return map("instrument_code", code(in), "state", "ACTIVE", "symbol", code(in), "last", last, "lowestAsk", b.get(1).get(0)[0],
                "highestBid", b.get(0).get(0)[0], "percentageChange", change(last, d.open), "baseVolume", d.volume,
                "quoteVolume", d.quoteVolume(), "high", d.high, "low", d.low);
    }

    private static BigDecimal change(BigDecimal last, BigDecimal open) {
        return last.subtract(open).multiply(BigDecimal.valueOf(100)).divide(open, 2, RoundingMode.HALF_UP);
    }

    private Map<String, Object> candle(Instrument in, Instrument.Candle c, String unit, int period) {
        return map("last_sequence", c.closeTime / 1000, "instrument_code", code(in), "granularity", map("unit", unit, "period", period),
                "high", c.high, "low", c.low, "open", c.open, "close", c.close, "total_amount", c.volume, "volume", c.quoteVolume(),
                "time", iso(c.openTime));
    }

    private static Map<String, Object> order(Market.Order o) {
        return map("order_id", o.id, "client_id", o.clientId, "account_id", accountId(o.account), "instrument_code", code(o.instrument),
                "time", iso(o.time), "side", o.buy ? "BUY" : "SELL", "price", o.filled.signum() > 0 ? o.avgPrice : o.price, "amount", o.qty,
                "filled_amount", o.filled, "type", o.market ? "MARKET" : "LIMIT", "time_in_force", "GOOD_TILL_CANCELLED",
                "status", o.isOpen() ? "OPEN" : Market.Order.FILLED.equals(o.status) ? "FILLED_FULLY" : "CLOSED", "time_last_updated", iso(o.updateTime));
    }

    private static Map<String, Object> trade(Market.Trade t) {
        Market.Order o = t.order;
        return map("trade", map("trade_id", t.id, "order_id", o.id, "account_id", accountId(o.account), "amount", t.qty, "side", o.buy ? "BUY" : "SELL",
                        "instrument_code", code(o.instrument), "price", t.price, "time", iso(t.time), "sequence", Long.parseLong(t.id)),
                "fee", map("fee_amount", t.fee, "fee_percentage", Market.FEE_RATE.movePointRight(2), "fee_group_id", "default",
                        "running_trading_volume", t.price.multiply(t.qty), "fee_currency", o.instrument.quote, "fee_type", "TAKER"));
    }

    private List<Object> orderTrades(Market.Order o) {
        List<Object> out = new ArrayList<>();
        for (Market.Trade t : o.account.trades) if (t.order == o) out.add(trade(t));
        return out;
    }

    private static String error(String message) {
        return message.startsWith("insufficient") ? "Insufficient funds: " + message : message.toUpperCase().replace(' ', '_');
    }

    @Override
    public void http(Call call) throws Exception {
        listen(this::tick, null);
        String path = call.path.replaceAll("/+$", "");
        if (!path.startsWith(PREFIX.substring(0, PREFIX.length() - 1))) {
            json(call, 404, map("error", "NOT_FOUND"));
            return;
        }
        path = path.substring(Math.min(path.length(), PREFIX.length()));
        String auth = call.header("Authorization");
        Market.Account acc = market.account(auth == null ? null : auth.replaceFirst("(?i)^Bearer\\s+", ""));
        try {
            route(call, path, acc);
        } catch (Market.MarketException e) {
            json(call, e.getMessage().startsWith("order not found") ? 404 : 400, map("error", error(e.getMessage())));
        }
    }

    private void route(Call call, String path, Market.Account acc) throws IOException {
        String[] p = path.split("/");
        long now = System.currentTimeMillis();
        if (call.method.equals("GET") && path.equals("instruments")) {
            List<Object> out = new ArrayList<>();
            for (Instrument in : listed()) {
                BigDecimal min = in.lot.multiply(in.last()).setScale(scale(in.tick), RoundingMode.UP);
                out.add(map("state", "ACTIVE", "base", map("code", in.base, "precision", 8), "quote", map("code", in.quote, "precision", scale(in.tick)),
                        "amount_precision", scale(in.lot), "market_precision", scale(in.tick), "min_size", min.max(in.tick)));
            }
            json(call, out);
        } else if (call.method.equals("GET") && path.equals("market-ticker")) {
            List<Object> out = new ArrayList<>();
            for (Instrument in : listed()) out.add(ticker(in));
            json(call, out);
        } else if (call.method.equals("GET") && p.length == 2 && p[0].equals("market-ticker")) {
            json(call, ticker(find(p[1])));
        } else if (call.method.equals("GET") && p.length == 2 && p[0].equals("order-book")) {
            Instrument in = find(p[1]);
            int depth = Integer.parseInt(call.param("depth", "100"));
            List<List<BigDecimal[]>> b = books.get(in);
            if ("1".equals(call.param("level"))) depth = 1;
            json(call, map("instrument_code", code(in), "time", iso(now), "bids", levels(b.get(0), depth), "asks", levels(b.get(1), depth)));
        } else if (call.method.equals("GET") && p.length == 2 && p[0].equals("candlesticks")) {
            Instrument in = find(p[1]);
            String unit = call.param("unit", "").toUpperCase();
            int period = Integer.parseInt(call.param("period", "1"));
            if (!UNITS.containsKey(unit)) throw new Market.MarketException("invalid time granularity");
            // from and to are optional here, whereas Bitpanda requires both for candlesticks.
            Long from = call.param("from") == null ? null : Instant.parse(call.param("from")).toEpochMilli();
            Long to = call.param("to") == null ? null : Instant.parse(call.param("to")).toEpochMilli();
            List<Object> out = new ArrayList<>();
            for (Instrument.Candle c : in.candles(UNITS.get(unit) * period, from, to, 1500)) out.add(candle(in, c, unit, period));
            json(call, out);
        } else if (call.method.equals("GET") && path.equals("account/balances")) {
            List<Object> out = new ArrayList<>();
            Set<String> assets = new java.util.TreeSet<>(acc.free.keySet());
            assets.addAll(acc.locked.keySet());
            for (String c : assets)
                out.add(map("account_id", accountId(acc), "currency_code", c, "change", "0", "available", acc.free(c), "locked", acc.locked(c),
                        "sequence", market.nextId(), "time", iso(now)));
            json(call, map("account_id", accountId(acc), "balances", out));
        } else if (call.method.equals("GET") && path.equals("account/orders")) {
            // Every matching order is listed, newest first, with max_page_size fixed at 100 and no
            // cursor; from, to and cursor are not read, unlike Bitpanda, which pages the order
            // history.
            List<Object> out = new ArrayList<>();
            String only = call.param("instrument_code");
            for (Market.Order o : acc.orders.values())
                if (!o.futures && listed().contains(o.instrument) && (o.isOpen() || "true".equals(call.param("with_cancelled_and_rejected")))
                        && (only == null || code(o.instrument).equals(only))) out.add(0, map("order", order(o), "trades", orderTrades(o)));
            json(call, map("order_history", out, "max_page_size", 100));
        } else if (call.method.equals("GET") && path.equals("account/trades")) {
            List<Object> out = new ArrayList<>();
            // instrument_code, from and to are not read, so the whole spot trade history of the
            // listed instruments comes back in one reply.
            for (Market.Trade t : acc.trades) if (!t.order.futures && listed().contains(t.order.instrument)) out.add(0, trade(t));
            json(call, map("trade_history", out, "max_page_size", 100));
        } else if (p.length == 3 && path.startsWith("account/orders/")) {
            Market.Order o = acc.orders.get(p[2]);
            if (o == null) throw new Market.MarketException("order not found");
            if (call.method.equals("DELETE")) {
                // The cancel is answered with status 200 and a success body, while Bitpanda
                // answers it with 204 and no body.
                market.cancel(acc, o.id);
                json(call, map("success", 1));
            } else json(call, map("order", order(o), "trades", orderTrades(o)));
        } else if (call.method.equals("POST") && path.equals("account/orders")) {
            JsonNode b = JSON.readTree(call.body);
            boolean marketOrder = "MARKET".equalsIgnoreCase(b.path("type").asText());
            // Only MARKET and LIMIT are accepted, so STOP orders are refused. time_in_force is not
            // read, and every order is reported as GOOD_TILL_CANCELLED.
            if (!marketOrder && !"LIMIT".equalsIgnoreCase(b.path("type").asText())) throw new Market.MarketException("invalid order type");
            Market.Order o = market.place(acc, find(b.path("instrument_code").asText()), "BUY".equalsIgnoreCase(b.path("side").asText()), marketOrder,
                    marketOrder ? null : new BigDecimal(b.path("price").asText("0")), new BigDecimal(b.path("amount").asText("0")),
                    b.hasNonNull("client_id") ? b.get("client_id").asText() : null, false);
            json(call, 201, order(o));
        } else {
            json(call, 404, map("error", "NOT_FOUND"));
        }
    }

    @Override
    public void open(Socket socket) {
        listen(this::tick, null);
        sockets.add(socket);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void text(Socket socket, String message) throws Exception {
        JsonNode m = JSON.readTree(message);
        String type = m.path("type").asText();
        long now = System.currentTimeMillis();
        // An AUTHENTICATE message also gets this error, so the account channels that Bitpanda
        // opens after authentication are not available here.
        if (!type.equals("SUBSCRIBE") && !type.equals("UNSUBSCRIBE")) {
            send(socket, map("type", "ERROR", "error", "MALFORMED_JSON", "time", iso(now)));
            return;
        }
        List<Object> channels = new ArrayList<>(), snapshots = new ArrayList<>();
        List<Runnable> adds = new ArrayList<>();
        for (JsonNode c : m.path("channels")) {
            String name = c.isTextual() ? c.asText() : c.path("name").asText();
            if (type.equals("UNSUBSCRIBE")) {
                socket.state.remove(name);
                send(socket, map("type", "UNSUBSCRIBED", "channel_name", name, "time", iso(now)));
                continue;
            }
            if (name.equals("CANDLESTICKS")) {
                List<Object[]> props = (List<Object[]>) socket.state.computeIfAbsent(name, k -> new CopyOnWriteArrayList<Object[]>());
                List<Object> echo = new ArrayList<>();
                for (JsonNode pr : c.path("properties")) {
                    Instrument in = find(pr.path("instrument_code").asText());
                    String unit = pr.path("time_granularity").path("unit").asText();
                    int period = pr.path("time_granularity").path("period").asInt();
                    if (!UNITS.containsKey(unit)) continue;
                    adds.add(() -> props.add(new Object[]{in, unit, period}));
                    echo.add(map("instrument_code", code(in), "time_granularity", map("unit", unit, "period", period)));
                }
                channels.add(map("name", name, "properties", echo));
            } else if (Set.of("PRICE_TICKS", "MARKET_TICKER", "ORDER_BOOK").contains(name)) {
                Set<Instrument> subscribed = (Set<Instrument>) socket.state.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet());
                List<String> codes = new ArrayList<>();
                for (JsonNode code : c.path("instrument_codes")) {
                    Instrument in = find(code.asText());
                    codes.add(code(in));
                    adds.add(() -> subscribed.add(in));
                    if (!name.equals("ORDER_BOOK")) continue;
                    List<List<BigDecimal[]>> b = books.get(in);
                    // The snapshot always carries up to 100 levels per side; a depth property in
                    // the request is not read.
                    snapshots.add(map("type", "ORDER_BOOK_SNAPSHOT", "channel_name", name, "instrument_code", code(in), "time", iso(now),
                            "bids", levels(b.get(0), 100), "asks", levels(b.get(1), 100)));
                }
                channels.add(map("name", name, "instrument_codes", codes));
            } else send(socket, map("type", "ERROR", "error", "INVALID_CHANNEL_NAME", "time", iso(now)));
        }
        if (!channels.isEmpty()) send(socket, map("type", "SUBSCRIPTIONS", "channels", channels, "time", iso(now)));
        for (Object snapshot : snapshots) send(socket, snapshot);
        adds.forEach(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    private synchronized void tick() {
        Map<Instrument, List<Object[]>> changes = books.renew();
        long now = System.currentTimeMillis();
        ticks++;
        for (Socket s : sockets) {
            try {
                if (!s.isOpen()) { sockets.remove(s); continue; }
                Set<Instrument> prices = (Set<Instrument>) s.state.getOrDefault("PRICE_TICKS", Set.of());
                // A PRICE_TICK goes out for each subscribed instrument on every tick, whether or
                // not a trade took place, with its amount derived from volume24h. Bitpanda sends
                // one per executed trade.
                for (Instrument in : prices) {
                    List<List<BigDecimal[]>> b = books.get(in);
                    BigDecimal last = in.last(), amount = BigDecimal.valueOf(in.volume24h / 86400).divide(in.lot, 0, RoundingMode.DOWN).max(BigDecimal.ONE).multiply(in.lot);
                    send(s, map("type", "PRICE_TICK", "channel_name", "PRICE_TICKS", "instrument_code", code(in), "price", last, "amount", amount,
                            "taker_side", last.compareTo(in.round(in.priceAt(now - 1000))) >= 0 ? "BUY" : "SELL", "volume", last.multiply(amount),
                            "best_bid", b.get(0).get(0)[0], "best_ask", b.get(1).get(0)[0], "time", iso(now)));
                }
                Set<Instrument> tickers = (Set<Instrument>) s.state.getOrDefault("MARKET_TICKER", Set.of());
                if (!tickers.isEmpty()) {
                    List<Object> updates = new ArrayList<>();
                    for (Instrument in : tickers) {
                        Instrument.Candle d = in.day();
                        updates.add(map("instrument", code(in), "last_price", d.close, "price_change", d.close.subtract(d.open),
                                "price_change_percentage", change(d.close, d.open), "high", d.high, "low", d.low, "volume", d.volume));
                    }
                    send(s, map("type", "MARKET_TICKER_UPDATES", "channel_name", "MARKET_TICKER", "ticker_updates", updates, "time", iso(now)));
                }
                for (Instrument in : (Set<Instrument>) s.state.getOrDefault("ORDER_BOOK", Set.of())) {
                    List<Object> c = new ArrayList<>();
                    for (Object[] ch : changes.getOrDefault(in, List.of())) c.add(map("side", (int) ch[0] == 0 ? "BUY" : "SELL", "price", ch[1], "amount", ch[2]));
                    if (!c.isEmpty()) send(s, map("type", "ORDER_BOOK_UPDATE", "channel_name", "ORDER_BOOK", "instrument_code", code(in), "changes", c, "time", iso(now)));
                }
                for (Object[] pr : (List<Object[]>) s.state.getOrDefault("CANDLESTICKS", List.of())) {
                    Instrument in = (Instrument) pr[0];
                    long ms = UNITS.get((String) pr[1]) * (int) pr[2] * 1000;
                    Map<String, Object> c = candle(in, in.candle(Math.floorDiv(now, ms) * ms, ms / 1000), (String) pr[1], (int) pr[2]);
                    c.put("type", "CANDLESTICK");
                    c.put("channel_name", "CANDLESTICKS");
                    send(s, c);
                }
                if (ticks % 5 == 0) send(s, map("subscription", "SYSTEM", "channel_name", "SYSTEM", "type", "HEARTBEAT", "time", iso(now)));
            } catch (IOException | RuntimeException e) {
                sockets.remove(s);
            }
        }
    }
}
