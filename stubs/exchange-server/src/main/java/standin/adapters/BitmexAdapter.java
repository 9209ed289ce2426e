// Stand-in for the Bitmex REST API v1 and realtime websocket (www.bitmex.com, testnet.bitmex.com); XBT stands for BTC.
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

public class BitmexAdapter extends Adapter {
    private static final BigDecimal SATS = BigDecimal.valueOf(100_000_000);
    private static final Map<String, Long> BINS = Map.of("1m", 60L, "5m", 300L, "1h", 3600L, "1d", 86400L);
    private final Map<String, BigDecimal> extraMargin = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"www.bitmex.com", "testnet.bitmex.com"};
    }

    static String symbol(Instrument in) {
        return (in.base.equals("BTC") ? "XBT" : in.base) + in.quote;
    }

    private List<Instrument> listed() {
        List<Instrument> list = new ArrayList<>();
        for (Instrument in : market.instruments.values())
            if (in.base.length() == 3 && (in.quote.equals("USD") || in.quote.equals("USDT"))) list.add(in);
        return list;
    }

    private Instrument find(String symbol) {
        for (Instrument in : listed()) if (symbol(in).equalsIgnoreCase(symbol)) return in;
        return null;
    }

    private static boolean inverse(Instrument in) {
        return in.quote.equals("USD");
    }

    /** Inverse contracts are 1 USD each; linear ones are counted in base units. */
    private static BigDecimal contracts(Instrument in, BigDecimal qty, BigDecimal price) {
        return inverse(in) ? qty.multiply(price).setScale(0, RoundingMode.HALF_UP) : qty.stripTrailingZeros();
    }

    private static void error(Call call, int status, String message) throws IOException {
        call.json(status, map("error", map("message", message, "name", status == 404 ? "NotFoundError" : "ValidationError")));
    }

    private Map<String, Object> instrument(Instrument in) {
        Instrument.Candle d = in.day();
        BigDecimal last = in.last();
        return map("symbol", symbol(in), "state", "Open", "typ", "FFWCSX", "underlying", in.base.equals("BTC") ? "XBT" : in.base,
                "quoteCurrency", in.quote, "settlCurrency", inverse(in) ? "XBt" : "USDt", "lastPrice", last,
                "askPrice", in.book(false, 1).get(0)[0], "bidPrice", in.book(true, 1).get(0)[0],
                "lastChangePcnt", last.divide(d.open, 6, RoundingMode.HALF_UP).subtract(BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP),
                "volume24h", contracts(in, d.volume, last), "turnover24h", inverse(in) ? d.volume.multiply(SATS).setScale(0, RoundingMode.DOWN)
                        : d.quoteVolume().multiply(BigDecimal.valueOf(1_000_000)).setScale(0, RoundingMode.DOWN),
                "fundingRate", 0.0001, "tickSize", in.tick, "lotSize", inverse(in) ? 100 : in.lot, "expiry", null, "timestamp", iso(System.currentTimeMillis()));
    }

    private List<Object> book(Instrument in) {
        List<Object> rows = new ArrayList<>();
        BigDecimal mid = in.last();
        List<BigDecimal[]> asks = in.book(false, 25), bids = in.book(true, 25);
        // Level IDs come from the row index (2000 + i for asks, 1000 + i for bids), so one ID can
        // stand for another price on the next tick. In BitMEX, an orderBookL2 ID stands for one
        // price.
        for (int i = asks.size() - 1; i >= 0; i--) rows.add(level(in, "Sell", 2000 + i, asks.get(i), mid));
        for (int i = 0; i < bids.size(); i++) rows.add(level(in, "Buy", 1000 + i, bids.get(i), mid));
        return rows;
    }

    private static Map<String, Object> level(Instrument in, String side, int id, BigDecimal[] l, BigDecimal mid) {
        return map("symbol", symbol(in), "id", id, "side", side, "size", contracts(in, l[1], mid).max(BigDecimal.ONE), "price", l[0]);
    }

    private static Map<String, Object> bin(Instrument in, Instrument.Candle c, long sec) {
        BigDecimal vwap = c.volume.signum() == 0 ? c.close : in.round(c.open.add(c.high).add(c.low).add(c.close).doubleValue() / 4);
        return map("timestamp", iso(c.openTime + sec * 1000), "symbol", symbol(in), "open", c.open, "high", c.high, "low", c.low, "close", c.close,
                "trades", c.volume.divide(in.lot, 0, RoundingMode.DOWN).longValue() / 13 + (c.volume.signum() == 0 ? 0 : 1),
                "volume", contracts(in, c.volume, c.close), "vwap", vwap, "lastSize", 1,
                "turnover", c.volume.multiply(SATS).setScale(0, RoundingMode.DOWN), "homeNotional", c.volume, "foreignNotional", c.quoteVolume());
    }

    private Map<String, Object> order(Market.Order o, String error) {
        Instrument in = o.instrument;
        String status = o.isOpen() ? "New" : Market.Order.FILLED.equals(o.status) ? "Filled" : "Canceled";
        BigDecimal qty = contracts(in, o.qty, o.price), cum = contracts(in, o.filled, o.filled.signum() == 0 ? o.price : o.avgPrice);
        return map("orderID", o.id, "clOrdID", o.clientId == null ? "" : o.clientId, "symbol", symbol(in),
                "side", o.buy ? "Buy" : "Sell", "orderQty", qty, "price", o.price, "currency", in.quote, "settlCurrency", inverse(in) ? "XBt" : "USDt",
                "orderType", o.market ? "Market" : "Limit", "timeInForce", "GoodTillCancel", "ordStatus", status, "workingIndicator", o.isOpen(),
                "leavesQty", o.isOpen() ? qty.subtract(cum) : BigDecimal.ZERO, "cumQty", cum, "avgPx", o.filled.signum() == 0 ? null : o.avgPrice,
                "text", error == null ? "Submitted via API." : error, "transactTime", iso(o.updateTime), "timestamp", iso(o.time), "error", error);
    }

    private static long account(Market.Account a) {
        return Math.floorMod(a.key.hashCode(), 900_000) + 100_000;
    }

    private Map<String, Object> position(Market.Account a, Instrument in) {
        Market.Position p = a.positions.get(in.base + "/" + in.quote);
        BigDecimal qty = p == null ? BigDecimal.ZERO : p.qty, entry = p == null ? BigDecimal.ZERO : p.entryPrice;
        Integer lever = a.leverage.get(in.base + "/" + in.quote);
        int lev = lever == null ? 0 : lever;
        String key = a.key + symbol(in);
        BigDecimal margin = entry.multiply(qty.abs()).divide(BigDecimal.valueOf(Math.max(lev, 1)), 8, RoundingMode.HALF_UP);
        if (inverse(in)) margin = qty.abs().multiply(SATS).divide(BigDecimal.valueOf(Math.max(lev, 1)), 0, RoundingMode.HALF_UP);
        return map("account", account(a), "symbol", symbol(in), "currency", inverse(in) ? "XBt" : "USDt", "isOpen", qty.signum() != 0,
                "crossMargin", lev == 0, "leverage", lev == 0 ? 100 : lev, "currentQty", contracts(in, qty.abs(), entry).multiply(BigDecimal.valueOf(qty.signum())),
                "posMargin", margin.add(extraMargin.getOrDefault(key, BigDecimal.ZERO)), "avgEntryPrice", qty.signum() == 0 ? null : entry,
                "execComm", 0, "unrealisedPnl", p == null ? 0 : p.unrealizedPnl(), "openingTimestamp", iso(a.trades.isEmpty() ? System.currentTimeMillis() : a.trades.get(0).time),
                "timestamp", iso(System.currentTimeMillis()));
    }

    private Map<String, Object> margin(Market.Account a) {
        BigDecimal wallet = a.free("BTC").add(a.locked("BTC")).multiply(SATS).setScale(0, RoundingMode.DOWN);
        BigDecimal available = a.free("BTC").multiply(SATS).setScale(0, RoundingMode.DOWN);
        return map("account", account(a), "currency", "XBt", "amount", wallet, "walletBalance", wallet, "marginBalance", wallet,
                "availableMargin", available, "withdrawableMargin", available, "excessMargin", available, "riskLimit", 1_000_000_000_000L,
                "state", "", "action", "", "timestamp", iso(System.currentTimeMillis()));
    }

    @Override
    public void http(Call call) throws Exception {
        String p = call.path.replaceFirst("^/api/v1", "");
        JsonNode b = call.body == null || call.body.isBlank() ? JSON.createObjectNode() : JSON.readTree(call.body);
        // The account is taken from the api-key header alone; api-expires and api-signature are
        // not read here, while BitMEX rejects private requests whose signature does not match.
        Market.Account acc = market.account(call.header("api-key"));
        try {
            if (p.equals("/instrument/active")) {
                List<Object> rows = new ArrayList<>();
                for (Instrument in : listed()) rows.add(instrument(in));
                call.json(rows);
            } else if (p.equals("/orderBook/L2")) {
                Instrument in = find(call.param("symbol"));
                if (in == null) { error(call, 404, "Instrument not listed"); return; }
                call.json(book(in));
            } else if (p.equals("/trade/bucketed")) {
                Instrument in = find(call.param("symbol"));
                Long sec = BINS.get(call.param("binSize", ""));
                if (in == null || sec == null) { error(call, 400, "Invalid symbol or binSize"); return; }
                int count = Math.min(Integer.parseInt(call.param("count", "100")), 1000);
                List<Instrument.Candle> candles = in.candles(sec, null, null, count);
                if (!"true".equals(call.param("partial")) && !candles.isEmpty()) candles.remove(candles.size() - 1);
                List<Object> rows = new ArrayList<>();
                for (Instrument.Candle c : candles) rows.add(bin(in, c, sec));
                if ("true".equals(call.param("reverse"))) java.util.Collections.reverse(rows);
                call.json(rows);
            } else if (p.equals("/user/margin")) {
                call.json(List.of(margin(acc)));
            } else if (p.equals("/position") && call.method.equals("GET")) {
                List<Object> rows = new ArrayList<>();
                for (Instrument in : listed()) if (acc.positions.containsKey(in.base + "/" + in.quote) || acc.leverage.containsKey(in.base + "/" + in.quote)) rows.add(position(acc, in));
                call.json(rows);
            } else if (p.equals("/order") && call.method.equals("GET")) {
                Instrument in = call.param("symbol") == null ? null : find(call.param("symbol"));
                // Only the open and orderID keys of filter are applied, and count, reverse,
                // startTime and endTime are ignored. BitMEX filters on any order field and pages
                // its results.
                JsonNode filter = JSON.readTree(call.param("filter", "{}"));
                List<Object> rows = new ArrayList<>();
                for (Market.Order o : acc.orders.values())
                    if (o.futures && listed().contains(o.instrument) && (in == null || o.instrument == in)
                            && (!filter.has("open") || o.isOpen() == filter.get("open").asBoolean())
                            && (!filter.has("orderID") || o.id.equals(filter.get("orderID").asText()))) rows.add(order(o, null));
                call.json(rows);
            } else if (p.equals("/order") && call.method.equals("DELETE")) {
                // Only a single orderID is cancelled and clOrdID is not read, while BitMEX also
                // takes a list of IDs or client IDs.
                String id = b.path("orderID").asText(call.param("orderID", ""));
                Market.Order o = acc.orders.get(id);
                if (o == null) { error(call, 404, "Not Found"); return; }
                String err = o.isOpen() ? null : "Unable to cancel order due to existing state: " + (Market.Order.FILLED.equals(o.status) ? "Filled" : "Canceled");
                if (err == null) market.cancel(acc, id);
                call.json(List.of(order(o, err)));
            } else if (p.equals("/order") && call.method.equals("POST")) {
                Instrument in = find(b.path("symbol").asText());
                if (in == null) { error(call, 404, "Instrument not listed"); return; }
                boolean mkt = b.path("ordType").asText("Limit").equals("Market"), buy = b.path("side").asText().equals("Buy");
                BigDecimal price = mkt ? in.last() : new BigDecimal(b.path("price").asText("0"));
                BigDecimal orderQty = new BigDecimal(b.path("orderQty").asText("0"));
                BigDecimal qty = inverse(in) && price.signum() > 0 ? orderQty.divide(price, Math.max(in.lot.scale(), 0), RoundingMode.DOWN) : orderQty;
                Market.Order o = market.place(acc, in, buy, mkt, mkt ? null : price, qty, b.path("clOrdID").asText(null), true);
                // FillOrKill is handled like ImmediateOrCancel: whatever place already filled
                // stays filled and only the rest is cancelled, whereas BitMEX cancels a FillOrKill
                // order outright unless it fills completely. The reply always says GoodTillCancel.
                if (o.isOpen() && b.path("timeInForce").asText().matches("ImmediateOrCancel|FillOrKill")) market.cancel(acc, o.id);
                call.json(order(o, null));
            } else if (p.equals("/position/leverage") && call.method.equals("POST")) {
                Instrument in = find(b.path("symbol").asText());
                if (in == null) { error(call, 404, "Instrument not listed"); return; }
                // asInt cuts a decimal leverage such as 2.5 down to 2, while BitMEX accepts
                // fractional leverage.
                int lev = b.path("leverage").asInt();
                if (lev < 0 || lev > 100) { error(call, 400, "Leverage out of range"); return; }
                acc.leverage.put(in.base + "/" + in.quote, lev);
                call.json(position(acc, in));
            } else if (p.equals("/position/transferMargin") && call.method.equals("POST")) {
                Instrument in = find(b.path("symbol").asText());
                if (in == null) { error(call, 404, "Instrument not listed"); return; }
                // The amount is only added to the posMargin that position reports; margin still
                // shows the same wallet and available balance, unlike BitMEX, where the transfer
                // moves funds out of available margin.
                extraMargin.merge(acc.key + symbol(in), new BigDecimal(b.path("amount").asText("0")), BigDecimal::add);
                call.json(position(acc, in));
            } else {
                error(call, 404, "Not Found");
            }
        } catch (Market.MarketException e) {
            error(call, 400, e.getMessage().contains("balance") ? "Account has insufficient Available Balance" : e.getMessage());
        }
    }

    @Override
    public synchronized void open(Socket socket) throws Exception {
        Set<String> topics = ConcurrentHashMap.newKeySet();
        socket.state.put("topics", topics);
        socket.state.put("bins", new ConcurrentHashMap<String, Long>());
        sockets.add(socket);
        listen(this::tick, this::orderChanged);
        socket.sendJson(map("info", "Welcome to the BitMEX Realtime API.", "version", "stand-in", "timestamp", iso(System.currentTimeMillis())));
        String q = socket.query == null ? "" : java.net.URLDecoder.decode(socket.query, java.nio.charset.StandardCharsets.UTF_8);
        for (String kv : q.split("&")) if (kv.startsWith("subscribe=")) for (String t : kv.substring(10).split(",")) subscribe(socket, t);
    }

    @Override
    public void text(Socket socket, String message) throws Exception {
        if (message.equals("ping")) { socket.send("pong"); return; }
        JsonNode m = JSON.readTree(message);
        // Any op other than subscribe, including unsubscribe and authKeyExpires, is ignored
        // without a reply. Position and margin data follow the api-key header of the handshake.
        if ("subscribe".equals(m.path("op").asText())) for (JsonNode a : m.path("args")) subscribe(socket, a.asText());
    }

    @SuppressWarnings("unchecked")
    private void subscribe(Socket s, String topic) throws IOException {
        String table = topic.split(":")[0];
        Instrument only = topic.contains(":") ? find(topic.split(":")[1]) : null;
        if (!table.matches("instrument|trade|position|margin|orderBookL2_25|tradeBin(1m|5m|1h|1d)") || topic.contains(":") && only == null) {
            s.sendJson(map("status", 400, "error", "Unknown or expired table: " + topic, "request", map("op", "subscribe", "args", List.of(topic))));
            return;
        }
        ((Set<String>) s.state.get("topics")).add(topic);
        s.sendJson(map("success", true, "subscribe", topic, "request", map("op", "subscribe", "args", List.of(topic))));
        Market.Account acc = market.account(s.headers.get("api-key"));
        List<Object> data = new ArrayList<>();
        for (Instrument in : listed()) {
            if (only != null && in != only) continue;
            switch (table) {
                case "instrument": data.add(instrument(in)); break;
                case "orderBookL2_25": data.addAll(book(in)); break;
                case "position": if (acc.positions.containsKey(in.base + "/" + in.quote)) data.add(position(acc, in)); break;
                default:
                    if (table.startsWith("tradeBin")) {
                        long sec = BINS.get(table.substring(8)), ms = sec * 1000;
                        ((Map<String, Long>) s.state.get("bins")).put(topic, Math.floorDiv(System.currentTimeMillis(), ms) * ms);
                        List<Instrument.Candle> c = in.candles(sec, null, System.currentTimeMillis() - ms, 1);
                        data.add(bin(in, c.get(0), sec));
                    }
            }
        }
        if (table.equals("margin")) data.add(margin(acc));
        s.sendJson(map("table", table, "action", "partial", "keys", List.of("symbol"), "data", data));
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        long now = System.currentTimeMillis();
        eachOpen(s -> {
            for (String topic : (Set<String>) s.state.get("topics")) {
                String table = topic.split(":")[0];
                List<Object> data = new ArrayList<>();
                // For instrument and orderBookL2_25 the symbol after the colon is not applied
                // here, and rows for every listed instrument are sent. The whole book goes out as
                // update actions on each tick, while BitMEX sends only the subscribed symbol's
                // changes.
                if (table.equals("instrument")) {
                    for (Instrument in : listed()) {
                        Map<String, Object> row = instrument(in);
                        row.keySet().retainAll(Set.of("symbol", "lastPrice", "askPrice", "bidPrice", "lastChangePcnt", "volume24h", "turnover24h", "timestamp"));
                        data.add(row);
                    }
                    s.sendJson(map("table", table, "action", "update", "data", data));
                } else if (table.equals("orderBookL2_25")) {
                    for (Instrument in : listed()) data.addAll(book(in));
                    s.sendJson(map("table", table, "action", "update", "data", data));
                } else if (table.startsWith("tradeBin")) {
                    long ms = BINS.get(table.substring(8)) * 1000, current = Math.floorDiv(now, ms) * ms;
                    Map<String, Long> bins = (Map<String, Long>) s.state.get("bins");
                    if (bins.get(topic) >= current) continue;
                    Instrument only = topic.contains(":") ? find(topic.split(":")[1]) : null;
                    for (Instrument in : listed()) if (only == null || in == only) data.add(bin(in, in.candle(current - ms, ms / 1000), ms / 1000));
                    bins.put(topic, current);
                    s.sendJson(map("table", table, "action", "insert", "data", data));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void orderChanged(Market.Order o) {
        if (!o.futures || !listed().contains(o.instrument)) return;
        Market.Trade fill = !o.isOpen() && Market.Order.FILLED.equals(o.status) && !o.account.trades.isEmpty() ? o.account.trades.get(o.account.trades.size() - 1) : null;
        for (Socket s : sockets) {
            Set<String> topics = (Set<String>) s.state.get("topics");
            try {
                // A trade row goes out only when a listed futures order is completely filled, and
                // then only for its last fill, whereas BitMEX streams every public trade.
                if (fill != null && fill.order == o && (topics.contains("trade") || topics.contains("trade:" + symbol(o.instrument))))
                    s.sendJson(map("table", "trade", "action", "insert", "data", List.of(map("timestamp", iso(fill.time), "symbol", symbol(o.instrument),
                            "side", o.buy ? "Buy" : "Sell", "size", contracts(o.instrument, fill.qty, fill.price), "price", fill.price, "trdMatchID", fill.id))));
                if (o.account == market.account(s.headers.get("api-key")) && topics.contains("position"))
                    s.sendJson(map("table", "position", "action", "update", "data", List.of(position(o.account, o.instrument))));
                if (o.account == market.account(s.headers.get("api-key")) && topics.contains("margin"))
                    s.sendJson(map("table", "margin", "action", "update", "data", List.of(margin(o.account))));
            } catch (IOException ignored) {
            }
        }
    }
}
