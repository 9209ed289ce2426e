// Stand-in for Bittrex: the REST v3 API of api.bittrex.com and the SignalR hub "c3" of socket-v3.bittrex.com/signalr.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

public class BittrexAdapter extends Adapter {
    private static final Map<String, Long> INTERVALS = Map.of("MINUTE_1", 60L, "MINUTE_5", 300L, "HOUR_1", 3600L, "DAY_1", 86400L);
    private static final Map<String, Integer> RECENT = Map.of("MINUTE_1", 1440, "MINUTE_5", 288, "HOUR_1", 744, "DAY_1", 366);
    private final Map<String, String> timeInForce = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private long ticks;

    @Override
    public String[] hosts() {
        return new String[]{"api.bittrex.com", "global.bittrex.com", "bittrex.com", "socket-v3.bittrex.com"};
    }

    @Override
    public void http(Call call) throws Exception {
        if (call.header("Host").startsWith("socket-v3")) {
            if (call.path.equals("/signalr/negotiate")) call.json(negotiate(call));
            else if (call.path.equals("/signalr/abort")) call.response.setStatus(200);
            else call.json(404, Map.of("code", "NOT_FOUND"));
            return;
        }
        try {
            rest(call);
        } catch (Market.MarketException e) {
            String m = e.getMessage();
            if (m.startsWith("insufficient")) call.json(400, Map.of("code", "INSUFFICIENT_FUNDS"));
            else if (m.startsWith("order not found")) call.json(404, Map.of("code", "NOT_FOUND"));
            else if (m.startsWith("order is")) call.json(409, Map.of("code", "ORDER_NOT_OPEN"));
            else call.json(400, Map.of("code", "INVALID_PARAMETER", "detail", m));
        }
    }

    private void rest(Call call) throws Exception {
        String[] p = call.path.replaceFirst("^/v3/?", "").split("/");
        // Only the Api-Key header is read here, and no request signature is checked, unlike
        // Bittrex v3, which also requires the Api-Timestamp, Api-Content-Hash and Api-Signature
        // headers and rejects requests whose HMAC-SHA512 signature does not match.
        Market.Account acc = market.account(call.header("Api-Key"));
        String first = p[0], second = p.length > 1 ? p[1] : "";
        if (!call.path.startsWith("/v3/")) {
            call.json(404, Map.of("code", "NOT_FOUND"));
        } else if (first.equals("markets") && p.length == 1) {
            List<Object> out = new ArrayList<>();
            for (Instrument in : market.instruments.values())
                out.add(map("symbol", symbol(in), "baseCurrencySymbol", in.base, "quoteCurrencySymbol", in.quote,
                        "minTradeSize", in.lot.toPlainString(), "precision", Math.max(in.tick.stripTrailingZeros().scale(), 0),
                        "status", "ONLINE", "createdAt", iso(market.startMillis - 86_400_000L * 365)));
            call.json(out);
        } else if (first.equals("markets") && (second.equals("summaries") || second.equals("tickers")) && p.length == 2) {
            List<Object> out = new ArrayList<>();
            for (Instrument in : market.instruments.values()) out.add(second.equals("tickers") ? ticker(in) : summary(in));
            call.json(out);
        } else if (first.equals("markets") && p.length >= 3) {
            Instrument in = instrument(second);
            if (in == null) {
                call.json(404, Map.of("code", "MARKET_DOES_NOT_EXIST"));
            } else if (p[2].equals("orderbook") && p.length == 3) {
                // Any integer depth is accepted in this stub, whereas Bittrex v3 allows only the
                // depths 1, 25 and 500 for the order book.
                int depth = Integer.parseInt(call.param("depth", "25"));
                call.json(map("bid", levels(in.book(true, depth)), "ask", levels(in.book(false, depth))));
            } else if (p[2].equals("candles") && p.length >= 5 && INTERVALS.containsKey(p[3])) {
                candles(call, in, p);
            } else {
                call.json(404, Map.of("code", "NOT_FOUND"));
            }
        } else if (first.equals("balances") && p.length == 1) {
            Set<String> assets = new LinkedHashSet<>(acc.free.keySet());
            assets.addAll(acc.locked.keySet());
            List<Object> out = new ArrayList<>();
            for (String a : assets)
                out.add(balance(acc, a));
            call.json(out);
        } else if (first.equals("orders") && p.length == 1 && call.method.equals("POST")) {
            JsonNode b = JSON.readTree(call.body);
            Instrument in = instrument(b.path("marketSymbol").asText());
            if (in == null) {
                call.json(404, Map.of("code", "MARKET_DOES_NOT_EXIST"));
                return;
            }
            boolean isMarket = b.path("type").asText().equals("MARKET");
            String tif = b.path("timeInForce").asText("GOOD_TIL_CANCELLED");
            Market.Order o = market.place(acc, in, b.path("direction").asText().equals("BUY"), isMarket,
                    isMarket ? null : new BigDecimal(b.path("limit").asText("0")), new BigDecimal(b.path("quantity").asText("0")),
                    b.path("clientOrderId").asText(null), false);
            timeInForce.put(o.id, tif);
            // FILL_OR_KILL is handled the same as IMMEDIATE_OR_CANCEL in this stub: any partial
            // fill is kept and only the rest is cancelled, whereas on Bittrex a fill-or-kill order
            // either fills completely or not at all.
            if (o.isOpen() && (tif.equals("IMMEDIATE_OR_CANCEL") || tif.equals("FILL_OR_KILL"))) market.cancel(acc, o.id);
            call.json(201, order(o));
        } else if (first.equals("orders") && p.length == 2 && (second.equals("open") || second.equals("closed"))) {
            boolean open = second.equals("open");
            String filter = call.param("marketSymbol");
            List<Market.Order> list = new ArrayList<>();
            for (Market.Order o : acc.orders.values())
                if (o.isOpen() == open && (filter == null || symbol(o.instrument).equals(filter))) list.add(o);
            list.sort(Comparator.comparingLong((Market.Order o) -> open ? o.time : o.updateTime).reversed());
            List<Object> out = new ArrayList<>();
            // Only pageSize is honoured here, and the list is simply cut after sorting, while
            // Bittrex v3 also takes nextPageToken, previousPageToken, startDate and endDate to
            // page through the results.
            for (Market.Order o : list.subList(0, Math.min(list.size(), Integer.parseInt(call.param("pageSize", "100")))))
                out.add(order(o));
            call.json(out);
        } else if (first.equals("orders") && p.length == 2 && (call.method.equals("GET") || call.method.equals("DELETE"))) {
            Market.Order o = acc.orders.get(second);
            if (o == null) throw new Market.MarketException("order not found");
            call.json(order(call.method.equals("DELETE") ? market.cancel(acc, second) : o));
        } else {
            call.json(404, Map.of("code", "NOT_FOUND"));
        }
    }

    /** recent: the last day (minutes), 31 days (hours) or 366 days; historical/Y[/M[/D]]: that year, month or day. */
    private void candles(Call call, Instrument in, String[] p) throws Exception {
        long sec = INTERVALS.get(p[3]);
        List<Instrument.Candle> list;
        if (p[4].equals("recent") && p.length == 5) {
            list = in.candles(sec, null, null, RECENT.get(p[3]));
        } else if (p[4].equals("historical") && p.length == (sec == 86400 ? 6 : sec == 3600 ? 7 : 8)) {
            LocalDate from = LocalDate.of(Integer.parseInt(p[5]), p.length > 6 ? Integer.parseInt(p[6]) : 1, p.length > 7 ? Integer.parseInt(p[7]) : 1);
            LocalDate to = p.length == 6 ? from.plusYears(1) : p.length == 7 ? from.plusMonths(1) : from.plusDays(1);
            long start = from.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), end = to.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            list = start > System.currentTimeMillis() ? List.of() : in.candles(sec, start, end - 1, 0);
        } else {
            call.json(400, Map.of("code", "INVALID_PARAMETER"));
            return;
        }
        List<Object> out = new ArrayList<>();
        for (Instrument.Candle c : list) out.add(candle(c));
        call.json(out);
    }

    private Instrument instrument(String symbol) {
        String[] s = symbol.split("-");
        return s.length == 2 ? market.instrument(s[0], s[1]) : null;
    }

    private static String symbol(Instrument in) {
        return in.base + "-" + in.quote;
    }

    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> levels(List<BigDecimal[]> book) {
        List<Object> out = new ArrayList<>();
        for (BigDecimal[] l : book) out.add(map("quantity", plain(l[1]), "rate", plain(l[0])));
        return out;
    }

    private Map<String, Object> ticker(Instrument in) {
        return map("symbol", symbol(in), "lastTradeRate", plain(in.last()), "bidRate", plain(in.book(true, 1).get(0)[0]),
                "askRate", plain(in.book(false, 1).get(0)[0]));
    }

    private Map<String, Object> summary(Instrument in) {
        Instrument.Candle d = in.day();
        BigDecimal change = d.close.subtract(d.open).multiply(BigDecimal.valueOf(100)).divide(d.open, 2, RoundingMode.HALF_UP);
        return map("symbol", symbol(in), "high", plain(d.high), "low", plain(d.low), "volume", plain(d.volume),
                "quoteVolume", plain(d.quoteVolume()), "percentChange", plain(change), "updatedAt", iso(d.closeTime));
    }

    private static Map<String, Object> candle(Instrument.Candle c) {
        return map("startsAt", iso(c.openTime), "open", plain(c.open), "high", plain(c.high), "low", plain(c.low),
                "close", plain(c.close), "volume", plain(c.volume), "quoteVolume", plain(c.quoteVolume()));
    }

    private static Map<String, Object> balance(Market.Account acc, String asset) {
        BigDecimal free = acc.free(asset);
        return map("currencySymbol", asset, "total", plain(free.add(acc.locked(asset))), "available", plain(free),
                "updatedAt", iso(System.currentTimeMillis()));
    }

    private Map<String, Object> order(Market.Order o) {
        BigDecimal fee = BigDecimal.ZERO;
        for (Market.Trade t : o.account.trades) if (t.order == o) fee = fee.add(t.fee);
        return map("id", o.id, "marketSymbol", symbol(o.instrument), "direction", o.buy ? "BUY" : "SELL",
                "type", o.market ? "MARKET" : "LIMIT", "quantity", plain(o.qty), "limit", o.market ? null : plain(o.price),
                "timeInForce", timeInForce.getOrDefault(o.id, "GOOD_TIL_CANCELLED"), "clientOrderId", o.clientId,
                "fillQuantity", plain(o.filled), "commission", plain(fee), "proceeds", plain(o.filled.multiply(o.avgPrice)),
                "status", o.isOpen() ? "OPEN" : "CLOSED", "createdAt", iso(o.time), "updatedAt", iso(o.updateTime),
                "closedAt", o.isOpen() ? null : iso(o.updateTime));
    }

    // SignalR 1.x: negotiate over HTTP, then one websocket carrying hub invocations, their results and pushed messages.
    private Map<String, Object> negotiate(Call call) {
        return map("Url", "/signalr", "ConnectionToken", UUID.randomUUID().toString(), "ConnectionId", UUID.randomUUID().toString(),
                "KeepAliveTimeout", 20.0, "DisconnectTimeout", 30.0, "ConnectionTimeout", 110.0, "TryWebSockets", true,
                "ProtocolVersion", call.param("clientProtocol", "1.5"), "TransportConnectTimeout", 5.0, "LongPollDelay", 0.0);
    }

    @Override
    public synchronized void open(Socket socket) throws Exception {
        listen(this::tick, this::pushOrder);
        if (!socket.path.matches("/signalr/(re)?connect") || socket.query == null || !socket.query.contains("connectionToken=")) {
            socket.close();
            return;
        }
        socket.state.put("channels", ConcurrentHashMap.newKeySet());
        sockets.add(socket);
        socket.sendJson(map("C", "s-0," + sequence.get(), "S", 1, "M", List.of()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void text(Socket socket, String message) throws Exception {
        JsonNode m = JSON.readTree(message);
        if (!m.has("I")) return;
        String method = m.path("M").asText(), id = m.path("I").asText();
        JsonNode args = m.path("A");
        Set<String> channels = (Set<String>) socket.state.get("channels");
        Object result;
        if (method.equalsIgnoreCase("Authenticate")) {
            // Only the first argument is taken as the API key and the account is attached without
            // any check, unlike Bittrex, whose Authenticate call also takes a timestamp, random
            // content and an HMAC-SHA512 signature and verifies them.
            socket.state.put("account", market.account(args.path(0).asText(null)));
            result = map("Success", true, "ErrorCode", null);
        } else if (method.equalsIgnoreCase("Subscribe") || method.equalsIgnoreCase("Unsubscribe")) {
            List<Object> out = new ArrayList<>();
            for (JsonNode c : args.path(0)) {
                String error = channelError(socket, c.asText());
                if (error == null && method.equalsIgnoreCase("Subscribe")) channels.add(c.asText());
                else if (error == null) channels.remove(c.asText());
                out.add(map("Success", error == null, "ErrorCode", error));
            }
            result = out;
        } else {
            socket.sendJson(map("I", id, "E", "'" + method + "' method could not be resolved."));
            return;
        }
        socket.sendJson(map("R", result, "I", id));
    }

    private String channelError(Socket socket, String c) {
        if (c.equals("balance") || c.equals("order")) return socket.state.containsKey("account") ? null : "UNAUTHORIZED";
        if (c.equals("heartbeat") || c.equals("tickers") || c.equals("market_summaries")) return null;
        String[] s = c.split("_");
        boolean known;
        if (c.startsWith("market_summary_")) known = instrument(c.substring(15)) != null;
        else if (s[0].equals("candle")) known = s.length == 4 && instrument(s[1]) != null && INTERVALS.containsKey(s[2] + "_" + s[3]);
        else known = s.length == 2 && (s[0].equals("ticker") || s[0].equals("trade")) && instrument(s[1]) != null;
        return known ? null : "INVALID_CHANNEL";
    }

    private void push(Socket socket, String name, Object value) throws Exception {
        List<Object> args = new ArrayList<>();
        if (value != null) {
            Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            d.setInput(JSON.writeValueAsBytes(value));
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) out.write(buf, 0, d.deflate(buf));
            d.end();
            args.add(Base64.getEncoder().encodeToString(out.toByteArray()));
        }
        socket.sendJson(map("C", "d-" + sequence.incrementAndGet(), "M", List.of(map("H", "c3", "M", name, "A", args))));
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        long n = ++ticks, now = System.currentTimeMillis();
        for (Socket socket : sockets) {
            try {
                Set<String> channels = (Set<String>) socket.state.get("channels");
                if (n % 10 == 0) socket.send("{}");
                for (String c : channels) {
                    String[] s = c.split("_");
                    if (c.equals("heartbeat") && n % 5 == 0) push(socket, "heartbeat", null);
                    else if (c.equals("tickers")) {
                        List<Object> deltas = new ArrayList<>();
                        for (Instrument in : market.instruments.values()) deltas.add(ticker(in));
                        push(socket, "tickers", map("sequence", n, "deltas", deltas));
                    } else if (c.equals("market_summaries") && n % 5 == 0) {
                        List<Object> deltas = new ArrayList<>();
                        for (Instrument in : market.instruments.values()) deltas.add(summary(in));
                        push(socket, "marketSummaries", map("sequence", n, "deltas", deltas));
                    } else if (c.startsWith("market_summary_") && n % 5 == 0) {
                        push(socket, "marketSummary", summary(instrument(c.substring(15))));
                    } else if (s[0].equals("ticker")) {
                        push(socket, "ticker", ticker(instrument(s[1])));
                    } else if (s[0].equals("trade")) {
                        Instrument in = instrument(s[1]);
                        BigDecimal qty = in.candle(Math.floorDiv(now, 60_000L) * 60_000L, 60).volume.divide(BigDecimal.valueOf(60), 12, RoundingMode.DOWN)
                                .divide(in.lot, 0, RoundingMode.DOWN).max(BigDecimal.ONE).multiply(in.lot), last = in.last();
                        push(socket, "trade", map("sequence", n, "marketSymbol", s[1], "deltas", List.of(map("id", UUID.randomUUID().toString(),
                                "executedAt", iso(now), "quantity", plain(qty), "rate", plain(last),
                                "takerSide", last.compareTo(in.round(in.priceAt(now - 1000))) >= 0 ? "BUY" : "SELL"))));
                    } else if (s[0].equals("candle")) {
                        long sec = INTERVALS.get(s[2] + "_" + s[3]), open = Math.floorDiv(now, sec * 1000) * sec * 1000;
                        push(socket, "candle", map("sequence", n, "marketSymbol", s[1], "interval", s[2] + "_" + s[3],
                                "delta", candle(instrument(s[1]).candle(open, sec))));
                    }
                }
            } catch (Exception e) {
                sockets.remove(socket);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void pushOrder(Market.Order o) {
        for (Socket socket : sockets) {
            if (socket.state.get("account") != o.account) continue;
            Set<String> channels = (Set<String>) socket.state.get("channels");
            try {
                if (channels.contains("order")) push(socket, "order", map("accountId", o.account.key, "sequence", sequence.get(), "delta", order(o)));
                if (channels.contains("balance"))
                    for (String asset : List.of(o.instrument.base, o.instrument.quote))
                        push(socket, "balance", map("accountId", o.account.key, "sequence", sequence.get(), "delta", balance(o.account, asset)));
            } catch (Exception e) {
                sockets.remove(socket);
            }
        }
    }
}
