// Stand-in for BloFin: USDT perpetual swaps (REST incl. copy-trading paths) and the public websocket on openapi.blofin.com.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BlofinAdapter extends Adapter {
    private final Map<String, String> types = new ConcurrentHashMap<>(), marginMode = new ConcurrentHashMap<>();
    private final Set<String> reduce = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"openapi.blofin.com"};
    }

    private List<Instrument> swaps() {
        List<Instrument> l = new ArrayList<>();
        for (Instrument i : market.instruments.values()) if (i.quote.equals("USDT")) l.add(i);
        return l;
    }

    private Instrument inst(String id) {
        Instrument i = market.find(id);
        return i != null && i.quote.equals("USDT") && id.equalsIgnoreCase(i.base + "-" + i.quote) ? i : null;
    }

    private static String id(Instrument i) {
        return i.base + "-" + i.quote;
    }

    private static BigDecimal contracts(Instrument i, BigDecimal qty) {
        return qty.divide(i.lot, 8, RoundingMode.HALF_UP);
    }

    private void ok(Call c, Object data) throws java.io.IOException {
        c.json(map("code", "0", "msg", "success", "data", data));
    }

    private void fail(Call c, String code, String msg) throws java.io.IOException {
        c.json(map("code", "1", "msg", "Operation failed", "data", List.of(map("code", code, "msg", msg))));
    }

    @Override
    public void http(Call c) throws Exception {
        JsonNode b = c.body == null || !c.body.trim().startsWith("{") ? JSON.createObjectNode() : JSON.readTree(c.body);
        // Paths under /copytrading/ are mapped onto the regular handlers in this stub, so
        // copy-trading requests read and change the same account state as normal trading. The only
        // difference is the response shape of order placement.
        boolean copy = c.path.contains("/copytrading/");
        String p = c.path.replace("/copytrading/", "/"), inst = c.param("instId", b.path("instId").asText(null));
        Market.Account a = market.account(c.header("ACCESS-KEY"));
        try {
            switch (p) {
                case "/api/v1/instruments" -> {
                    List<String> l = new ArrayList<>();
                    for (Instrument i : swaps()) l.add(id(i));
                    ok(c, map("instIdList", l));
                }
                case "/api/v1/market/instruments" -> {
                    List<Object> l = new ArrayList<>();
                    for (Instrument i : swaps())
                        l.add(map("instId", id(i), "baseCurrency", i.base, "quoteCurrency", i.quote, "contractValue", plain(i.lot), "listTime", String.valueOf(market.startMillis),
                                "expireTime", "0", "maxLeverage", String.valueOf(BybitAdapter.maxLeverage(i)), "minSize", "1", "lotSize", "1", "tickSize", plain(i.tick),
                                "instType", "SWAP", "contractType", "linear", "maxLimitSize", plain(contracts(i, BigDecimal.valueOf(i.volume24h / 10)).setScale(0, RoundingMode.DOWN)),
                                "maxMarketSize", plain(contracts(i, BigDecimal.valueOf(i.volume24h / 20)).setScale(0, RoundingMode.DOWN)), "state", "live"));
                    ok(c, l);
                }
                case "/api/v1/market/tickers" -> {
                    List<Object> l = new ArrayList<>();
                    for (Instrument i : swaps()) if (inst == null || i == inst(inst)) l.add(ticker(i));
                    ok(c, l);
                }
                case "/api/v1/market/funding-rate" -> {
                    List<Object> l = new ArrayList<>();
                    // Every instrument reports the same fixed funding rate in this stub, whereas
                    // the real exchange's rate varies. The funding time is the next multiple of 8
                    // hours after now; for example, at 10:00 UTC it gives 16:00 UTC.
                    for (Instrument i : swaps()) if (inst == null || i == inst(inst))
                        l.add(map("instId", id(i), "fundingRate", plain(BybitAdapter.FUNDING_RATE), "fundingTime", String.valueOf((System.currentTimeMillis() / BybitAdapter.FUNDING_MS + 1) * BybitAdapter.FUNDING_MS)));
                    ok(c, l);
                }
                case "/api/v1/market/books" -> {
                    Instrument i = inst == null ? null : inst(inst);
                    if (i == null) { fail(c, "152002", "Instrument ID does not exist."); return; }
                    int n = Integer.parseInt(c.param("size", "1"));
                    ok(c, List.of(map("asks", levels(i, i.book(false, n)), "bids", levels(i, i.book(true, n)), "ts", String.valueOf(System.currentTimeMillis()))));
                }
                case "/api/v1/market/candles" -> {
                    Instrument i = inst == null ? null : inst(inst);
                    long sec = seconds(c.param("bar", "1m"));
                    if (i == null || sec == 0) { fail(c, "152002", "Instrument ID or bar does not exist."); return; }
                    List<Object> l = new ArrayList<>();
                    for (Instrument.Candle k : i.candles(sec, null, c.param("after") == null ? null : Long.parseLong(c.param("after")) - 1, Math.min(1440, Integer.parseInt(c.param("limit", "500")))))
                        l.add(0, candle(i, k));
                    ok(c, l);
                }
                // The position mode is always reported as net in this stub, whatever the account
                // has set.
                case "/api/v1/account/position-mode" -> ok(c, map("positionMode", "net_mode"));
                case "/api/v1/account/margin-mode" -> ok(c, map("marginMode", marginMode.getOrDefault(a.key, "cross")));
                case "/api/v1/account/set-margin-mode" -> {
                    marginMode.put(a.key, b.path("marginMode").asText("cross"));
                    ok(c, map("marginMode", marginMode.get(a.key)));
                }
                case "/api/v1/account/balance" -> {
                    BigDecimal wallet = a.free("USDT").add(a.locked("USDT")), im = BybitAdapter.im(a, "USDT"), upl = BigDecimal.ZERO;
                    for (Market.Position pos : a.positions.values()) if (pos.instrument.quote.equals("USDT")) upl = upl.add(pos.unrealizedPnl());
                    BigDecimal equity = wallet.add(upl);
                    ok(c, map("ts", String.valueOf(System.currentTimeMillis()), "totalEquity", plain(equity), "isolatedEquity", "0", "details", List.of(map("currency", "USDT",
                            "equity", plain(equity), "balance", plain(wallet), "ts", String.valueOf(System.currentTimeMillis()), "isolatedEquity", "0",
                            "available", plain(a.free("USDT").subtract(im)), "availableEquity", plain(equity.subtract(im).subtract(a.locked("USDT"))),
                            "frozen", plain(a.locked("USDT").add(im)), "orderFrozen", plain(a.locked("USDT")), "equityUsd", plain(equity), "isolatedUnrealizedPnl", "0", "bonus", "0"))));
                }
                case "/api/v1/account/positions", "/api/v1/account/positions-by-contract" -> {
                    List<Object> l = new ArrayList<>();
                    for (Instrument i : swaps()) {
                        Market.Position pos = a.positions.get(i.base + "/" + i.quote);
                        if ((inst != null && i != inst(inst)) || pos == null || pos.qty.signum() == 0) continue;
                        BigDecimal value = pos.qty.abs().multiply(pos.entryPrice);
                        int lev = a.leverage(i);
                        // Several fields are fixed or simplified in this stub, unlike the real
                        // exchange. marginRatio and maintenanceMargin are always "0", and adl is
                        // always 1. markPrice is the last trade price. The liquidation price is
                        // entry × (1 − sign/leverage), floored at zero; for example, a long with
                        // entry 100 at 10x gives 90.
                        l.add(map("positionId", String.valueOf(Math.abs((a.key + id(i)).hashCode())), "instId", id(i), "instType", "SWAP", "marginMode", marginMode.getOrDefault(a.key, "cross"),
                                "positionSide", "net", "adl", 1, "positions", plain(contracts(i, pos.qty)), "availablePositions", plain(contracts(i, pos.qty.abs())),
                                "averagePrice", plain(pos.entryPrice), "margin", plain(value.divide(BigDecimal.valueOf(lev), 8, RoundingMode.HALF_UP)), "markPrice", plain(i.last()),
                                "marginRatio", "0", "liquidationPrice", plain(i.round(pos.entryPrice.doubleValue() * (1 - pos.qty.signum() / (double) lev)).max(BigDecimal.ZERO)),
                                "unrealizedPnl", plain(pos.unrealizedPnl()), "unrealizedPnlRatio", plain(pos.unrealizedPnl().multiply(BigDecimal.valueOf(lev)).divide(value, 6, RoundingMode.HALF_UP)),
                                "maintenanceMargin", "0", "createTime", String.valueOf(market.startMillis), "updateTime", String.valueOf(System.currentTimeMillis()), "leverage", String.valueOf(lev)));
                    }
                    ok(c, l);
                }
                case "/api/v1/account/batch-leverage-info", "/api/v1/account/leverage-info" -> {
                    Instrument i = inst == null ? null : inst(inst);
                    if (i == null) { fail(c, "152002", "Instrument ID does not exist."); return; }
                    ok(c, List.of(map("instId", id(i), "leverage", String.valueOf(a.leverage(i)), "marginMode", c.param("marginMode", "cross"), "positionSide", "net")));
                }
                case "/api/v1/account/set-leverage" -> {
                    Instrument i = inst == null ? null : inst(inst);
                    int lev = b.path("leverage").asInt();
                    if (i == null || lev < 1 || lev > BybitAdapter.maxLeverage(i)) { fail(c, "152003", "Leverage or instrument is invalid."); return; }
                    a.leverage.put(i.base + "/" + i.quote, lev);
                    ok(c, map("instId", id(i), "leverage", String.valueOf(lev), "marginMode", b.path("marginMode").asText("cross"), "positionSide", b.path("positionSide").asText("net")));
                }
                case "/api/v1/account/funding-fees" -> {
                    long begin = Long.parseLong(c.param("begin", "0")), end = Long.parseLong(c.param("end", String.valueOf(Long.MAX_VALUE)));
                    List<Object> l = new ArrayList<>();
                    for (Instrument i : swaps())
                        for (Object[] r : BybitAdapter.replay(a, i, true))
                            if ((long) r[0] >= begin && (long) r[0] <= end)
                                l.add(map("instId", id(i), "currency", "USDT", "fundingFee", plain(((BigDecimal) r[3]).negate()), "fundingTime", String.valueOf(r[0]), "billId", id(i) + "-" + r[0]));
                    ok(c, l);
                }
                case "/api/v1/trade/orders-pending", "/api/v1/trade/orders-history" -> {
                    boolean open = p.endsWith("pending");
                    List<Object> l = new ArrayList<>();
                    List<Market.Order> all = new ArrayList<>(a.orders.values());
                    Collections.reverse(all);
                    for (Market.Order o : all)
                        if (o.futures && o.instrument.quote.equals("USDT") && o.isOpen() == open && (inst == null || o.instrument == inst(inst))) l.add(order(o));
                    ok(c, l.subList(0, Math.min(l.size(), Integer.parseInt(c.param("limit", "20")))));
                }
                case "/api/v1/trade/fills-history" -> {
                    List<Object> l = new ArrayList<>();
                    for (Instrument i : swaps()) {
                        if (inst != null && i != inst(inst)) continue;
                        for (Object[] r : BybitAdapter.replay(a, i, false)) {
                            Market.Trade t = (Market.Trade) r[0];
                            if (c.param("orderId") != null && !c.param("orderId").equals(t.order.id)) continue;
                            Market.Position pos = a.positions.get(i.base + "/" + i.quote);
                            BigDecimal pnl = ((BigDecimal) r[1]).multiply(t.order.buy ? pos.entryPrice.subtract(t.price) : t.price.subtract(pos.entryPrice));
                            l.add(0, map("instId", id(i), "tradeId", t.id, "orderId", t.order.id, "fillPrice", plain(t.price), "fillSize", plain(contracts(i, t.qty)),
                                    "fillPnl", plain(r[1].equals(BigDecimal.ZERO) ? BigDecimal.ZERO : pnl), "positionSide", "net", "side", t.order.buy ? "buy" : "sell",
                                    "fee", plain(t.fee), "ts", String.valueOf(t.time), "brokerId", ""));
                        }
                    }
                    ok(c, l.subList(0, Math.min(l.size(), Integer.parseInt(c.param("limit", "20")))));
                }
                case "/api/v1/trade/order", "/api/v1/trade/place-order" -> place(c, a, b, copy);
                case "/api/v1/trade/cancel-order" -> {
                    String id = b.path("orderId").asText();
                    Market.Order o = a.orders.get(id);
                    if (o == null || !o.isOpen()) { fail(c, "102038", o == null ? "Order does not exist." : "Order has been filled or canceled."); return; }
                    market.cancel(a, id);
                    ok(c, List.of(map("orderId", id, "clientOrderId", o.clientId == null ? "" : o.clientId, "code", "0", "msg", "success")));
                }
                default -> c.json(404, map("code", "152001", "msg", "Not Found: " + c.path));
            }
        } catch (Market.MarketException e) {
            fail(c, e.getMessage().startsWith("insufficient") ? "102005" : "102038", e.getMessage());
        }
    }

    private void place(Call c, Market.Account a, JsonNode b, boolean copy) throws java.io.IOException {
        Instrument i = inst(b.path("instId").asText());
        if (i == null) { fail(c, "152002", "Instrument ID does not exist."); return; }
        BigDecimal size = new BigDecimal(b.path("size").asText("0"));
        if (size.signum() <= 0 || size.stripTrailingZeros().scale() > 0) { fail(c, "102015", "Order size must be a positive multiple of the lot size 1."); return; }
        boolean buy = b.path("side").asText().equals("buy"), ro = b.path("reduceOnly").asText().equals("true");
        String type = b.path("orderType").asText("limit");
        BigDecimal qty = size.multiply(i.lot);
        if (ro) {
            Market.Position pos = a.positions.get(i.base + "/" + i.quote);
            BigDecimal pq = pos == null ? BigDecimal.ZERO : pos.qty;
            if (pq.signum() == 0 || pq.signum() > 0 == buy) { fail(c, "102022", "Reduce-only order would not reduce the position."); return; }
            qty = qty.min(pq.abs());
        }
        BigDecimal price = b.hasNonNull("price") ? new BigDecimal(b.path("price").asText()) : null;
        Market.Order o = market.place(a, i, buy, type.equals("market"), price, qty, b.path("clientOrderId").asText(null), true);
        types.put(o.id, type);
        if (ro) reduce.add(o.id);
        if ((type.equals("ioc") || type.equals("fok")) && o.isOpen()) market.cancel(a, o.id);
        if (copy) ok(c, map("orderId", o.id, "clientOrderId", o.clientId == null ? "" : o.clientId));
        else ok(c, List.of(map("orderId", o.id, "clientOrderId", o.clientId == null ? "" : o.clientId, "msg", "", "code", "0")));
    }

    private Map<String, Object> order(Market.Order o) {
        BigDecimal fee = BigDecimal.ZERO;
        for (Market.Trade t : o.account.trades) if (t.order == o) fee = fee.add(t.fee);
        // Order pnl is always "0" in this stub, even for orders that closed part of a position.
        return map("orderId", o.id, "clientOrderId", o.clientId == null ? "" : o.clientId, "instId", id(o.instrument), "marginMode", marginMode.getOrDefault(o.account.key, "cross"),
                "positionSide", "net", "side", o.buy ? "buy" : "sell", "orderType", types.getOrDefault(o.id, o.market ? "market" : "limit"), "price", plain(o.price),
                "size", plain(contracts(o.instrument, o.qty)), "reduceOnly", String.valueOf(reduce.contains(o.id)), "leverage", o.account.leverage(o.instrument),
                "state", o.isOpen() ? "live" : Market.Order.FILLED.equals(o.status) ? "filled" : "canceled", "filledSize", plain(contracts(o.instrument, o.filled)),
                "averagePrice", plain(o.avgPrice), "fee", plain(fee), "pnl", "0", "createTime", o.time, "updateTime", o.updateTime, "orderCategory", "normal");
    }

    private static List<List<String>> levels(Instrument i, List<BigDecimal[]> book) {
        List<List<String>> l = new ArrayList<>();
        for (BigDecimal[] x : book) l.add(List.of(plain(x[0]), plain(contracts(i, x[1]))));
        return l;
    }

    static long seconds(String bar) {
        long n;
        try { n = Long.parseLong(bar.substring(0, bar.length() - 1)); } catch (RuntimeException e) { return 0; }
        return switch (bar.charAt(bar.length() - 1)) {
            case 'm' -> n * 60;
            case 'H' -> n * 3600;
            case 'D' -> n * 86400;
            case 'W' -> n * 604800;
            // A month bar is taken as a fixed 28 days here, not a calendar month.
            case 'M' -> n * 2419200;
            default -> 0;
        };
    }

    private static List<String> candle(Instrument i, Instrument.Candle k) {
        return List.of(String.valueOf(k.openTime), plain(k.open), plain(k.high), plain(k.low), plain(k.close), plain(contracts(i, k.volume)), plain(k.volume), plain(k.quoteVolume()),
                k.closeTime < System.currentTimeMillis() ? "1" : "0");
    }

    private Map<String, Object> ticker(Instrument i) {
        Instrument.Candle day = i.day();
        BigDecimal[] bid = i.book(true, 1).get(0), ask = i.book(false, 1).get(0);
        return map("instId", id(i), "last", plain(i.last()), "lastSize", "1", "askPrice", plain(ask[0]), "askSize", plain(contracts(i, ask[1])), "bidPrice", plain(bid[0]),
                "bidSize", plain(contracts(i, bid[1])), "open24h", plain(day.open), "high24h", plain(day.high), "low24h", plain(day.low), "volCurrency24h", plain(day.volume),
                "vol24h", plain(contracts(i, day.volume)), "ts", String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void open(Socket socket) {
        listen(this::tick, null);
        sockets.add(socket);
    }

    @SuppressWarnings("unchecked")
    private Set<String> subs(Socket socket) {
        return (Set<String>) socket.state.computeIfAbsent("subs", k -> ConcurrentHashMap.newKeySet());
    }

    @Override
    public void text(Socket socket, String message) throws Exception {
        if (message.equals("ping")) { socket.send("pong"); return; }
        JsonNode msg = JSON.readTree(message);
        for (JsonNode arg : msg.path("args")) {
            String channel = arg.path("channel").asText(), instId = arg.path("instId").asText();
            if (inst(instId) == null || !(channel.equals("tickers") || channel.startsWith("candle") && seconds(channel.substring(6)) > 0)) {
                socket.sendJson(map("event", "error", "code", "60018", "msg", "Unknown channel or instrument " + channel + ":" + instId));
                continue;
            }
            if (msg.path("op").asText().equals("unsubscribe")) subs(socket).remove(channel + " " + instId); else subs(socket).add(channel + " " + instId);
            socket.sendJson(map("event", msg.path("op").asText(), "arg", map("channel", channel, "instId", instId)));
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (Socket socket : sockets)
            for (String sub : subs(socket)) {
                try {
                    String channel = sub.split(" ")[0];
                    Instrument i = inst(sub.split(" ")[1]);
                    Object data;
                    if (channel.equals("tickers")) data = List.of(ticker(i));
                    else {
                        long sec = seconds(channel.substring(6));
                        data = List.of(candle(i, i.candle(now / (sec * 1000) * sec * 1000, sec)));
                    }
                    socket.sendJson(map("arg", map("channel", channel, "instId", id(i)), "data", data));
                } catch (Exception ignored) { }
            }
    }
}
