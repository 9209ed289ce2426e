// Stand-in for the Oanda v20 REST API (api-fxtrade/api-fxpractice.oanda.com) and its HTTP price stream (stream-fxtrade/stream-fxpractice.oanda.com).
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves part of the Oanda v20 REST API and its streaming price endpoint from the shared simulated
 * market. A request comes into http, which picks the account from the bearer token. route then
 * dispatches on the path segments and builds JSON from the market's instruments, orders and
 * trades. The per-order time in force, position fill and cancel transaction IDs that the market
 * does not keep are held in three maps.
 */
public class OandaAdapter extends Adapter {
    private static final String HOME = "USD";
    /**
     * Every instrument gets the same 20:1 leverage and 0.05 margin rate here, whereas Oanda sets
     * margin rates per instrument and per account.
     */
    private static final int LEVERAGE = 20;
    private static final BigDecimal MARGIN_RATE = BigDecimal.ONE.divide(BigDecimal.valueOf(LEVERAGE));
    private static final Map<String, Long> GRANULARITY = new LinkedHashMap<>();
    private final Map<String, String> positionFill = new ConcurrentHashMap<>(), timeInForce = new ConcurrentHashMap<>(), cancels = new ConcurrentHashMap<>();

    static {
        String[] names = {"S5", "S10", "S15", "S30", "M1", "M2", "M4", "M5", "M10", "M15", "M30", "H1", "H2", "H3", "H4", "H6", "H8", "H12", "D", "W"};
        long[] seconds = {5, 10, 15, 30, 60, 120, 240, 300, 600, 900, 1800, 3600, 7200, 10800, 14400, 21600, 28800, 43200, 86400, 604800};
        for (int i = 0; i < names.length; i++) GRANULARITY.put(names[i], seconds[i]);
    }

    /** An Oanda trade: a fill that opened units, reduced first in first out by later opposite fills. */
    private static class Position {
        final Market.Trade fill;
        final BigDecimal initial;
        BigDecimal current, realized = BigDecimal.ZERO;
        long closeTime;

        Position(Market.Trade fill, BigDecimal units) { this.fill = fill; this.initial = units; this.current = units; }
    }

    @Override
    public String[] hosts() {
        return new String[]{"api-fxtrade.oanda.com", "api-fxpractice.oanda.com", "stream-fxtrade.oanda.com", "stream-fxpractice.oanda.com"};
    }

    static String name(Instrument in) {
        return in.base + "_" + in.quote;
    }

    /** How many home-currency units one unit of the currency is worth, or null when the market cannot convert it. */
    private BigDecimal toHome(String currency) {
        if (currency.equals(HOME)) return BigDecimal.ONE;
        Instrument direct = market.instrument(currency, HOME), inverse = market.instrument(HOME, currency);
        if (direct != null) return direct.last();
        return inverse == null ? null : BigDecimal.ONE.divide(inverse.last(), 10, RoundingMode.HALF_UP);
    }

    private List<Instrument> listed() {
        List<Instrument> list = new ArrayList<>();
        for (Instrument in : market.instruments.values())
            if (fiat(in.base) && fiat(in.quote) && toHome(in.quote) != null) list.add(in);
        return list;
    }

    private Instrument find(String name) {
        for (Instrument in : listed()) if (name(in).equals(name)) return in;
        throw new Market.MarketException("Invalid value specified for 'instrument'");
    }

    private static String price(Instrument in, BigDecimal p) {
        return p.setScale(scale(in.tick), RoundingMode.HALF_UP).toPlainString();
    }

    private static String units(Market.Order o, BigDecimal qty) {
        return (o.buy ? qty : qty.negate()).stripTrailingZeros().toPlainString();
    }

    private List<Position> positions(Market.Account a) {
        List<Position> all = new ArrayList<>();
        for (Market.Trade t : a.trades) {
            if (!t.order.futures || !listed().contains(t.order.instrument)) continue;
            BigDecimal units = t.order.buy ? t.qty : t.qty.negate();
            for (Position p : all) {
                if (units.signum() == 0) break;
                if (p.fill.order.instrument != t.order.instrument || p.current.signum() == 0 || p.current.signum() == units.signum()) continue;
                BigDecimal closed = p.current.abs().min(units.abs()), sign = BigDecimal.valueOf(p.current.signum());
                p.realized = p.realized.add(t.price.subtract(p.fill.price).multiply(closed).multiply(sign).multiply(toHome(t.order.instrument.quote)));
                p.current = p.current.subtract(closed.multiply(sign));
                units = units.add(closed.multiply(sign));
                if (p.current.signum() == 0) p.closeTime = t.time;
            }
            if (units.signum() != 0) all.add(new Position(t, units));
        }
        return all;
    }

    private BigDecimal unrealized(Position p) {
        Instrument in = p.fill.order.instrument;
        return in.last().subtract(p.fill.price).multiply(p.current).multiply(toHome(in.quote)).setScale(4, RoundingMode.HALF_UP);
    }

    private BigDecimal margin(Position p) {
        Instrument in = p.fill.order.instrument;
        return in.last().multiply(p.current.abs()).multiply(MARGIN_RATE).multiply(toHome(in.quote)).setScale(4, RoundingMode.HALF_UP);
    }

    private Map<String, Object> trade(Position p) {
        Instrument in = p.fill.order.instrument;
        // financing is fixed at "0.0000" in this stub, whereas Oanda accrues financing on open
        // trades.
        Map<String, Object> m = map("id", p.fill.id, "instrument", name(in), "price", price(in, p.fill.price), "openTime", iso(p.fill.time),
                "initialUnits", p.initial.stripTrailingZeros().toPlainString(), "initialMarginRequired", margin(p),
                "state", p.current.signum() == 0 ? "CLOSED" : "OPEN", "currentUnits", p.current.stripTrailingZeros().toPlainString(),
                "realizedPL", p.realized.setScale(4, RoundingMode.HALF_UP), "financing", "0.0000",
                "unrealizedPL", unrealized(p), "marginUsed", margin(p));
        if (p.current.signum() == 0) m.put("closeTime", iso(p.closeTime));
        return m;
    }

    private Market.Trade fillOf(Market.Order o) {
        for (Market.Trade t : o.account.trades) if (t.order == o) return t;
        return null;
    }

    private Map<String, Object> order(Market.Order o) {
        Market.Trade fill = fillOf(o);
        Map<String, Object> m = map("id", o.id, "createTime", iso(o.time), "type", o.market ? "MARKET" : "LIMIT", "instrument", name(o.instrument),
                "units", units(o, o.qty), "timeInForce", timeInForce.getOrDefault(o.id, o.market ? "FOK" : "GTC"),
                "positionFill", positionFill.getOrDefault(o.id, "DEFAULT"), "triggerCondition", "DEFAULT",
                "state", o.isOpen() ? "PENDING" : fill != null ? "FILLED" : "CANCELLED");
        if (!o.market) m.put("price", price(o.instrument, o.price));
        if (fill != null) {
            m.put("fillingTransactionID", fill.id);
            m.put("filledTime", iso(fill.time));
        } else if (!o.isOpen()) {
            m.put("cancellingTransactionID", cancels.get(o.id));
            m.put("cancelledTime", iso(o.updateTime));
        }
        return m;
    }

    private Map<String, Object> createTransaction(Market.Order o, String account) {
        Map<String, Object> m = map("id", o.id, "accountID", account, "type", o.market ? "MARKET_ORDER" : "LIMIT_ORDER", "instrument", name(o.instrument),
                "units", units(o, o.qty), "timeInForce", timeInForce.get(o.id), "positionFill", positionFill.get(o.id), "reason", "CLIENT_ORDER",
                "time", iso(o.time));
        if (!o.market) m.put("price", price(o.instrument, o.price));
        return m;
    }

    private Map<String, Object> fillTransaction(Market.Trade t, String account) {
        Market.Order o = t.order;
        // pl and financing are fixed at zero here, whereas an Oanda fill that closes trades
        // reports the realized profit or loss.
        return map("id", t.id, "accountID", account, "type", "ORDER_FILL", "orderID", o.id, "instrument", name(o.instrument),
                "units", units(o, t.qty), "requestedUnits", units(o, o.qty), "price", price(o.instrument, t.price), "pl", "0.0000",
                "financing", "0.0000", "commission", t.fee.multiply(toHome(o.instrument.quote)).setScale(4, RoundingMode.HALF_UP),
                "accountBalance", o.account.free(HOME).add(o.account.locked(HOME)), "reason", o.market ? "MARKET_ORDER" : "LIMIT_ORDER", "time", iso(t.time));
    }

    private Map<String, Object> account(Market.Account a, String id) {
        List<Position> open = new ArrayList<>();
        for (Position p : positions(a)) if (p.current.signum() != 0) open.add(p);
        BigDecimal balance = a.free(HOME).add(a.locked(HOME)), unrealized = BigDecimal.ZERO, used = BigDecimal.ZERO;
        Map<Instrument, Map<String, Object>> byInstrument = new LinkedHashMap<>();
        List<Object> trades = new ArrayList<>();
        for (Position p : open) {
            unrealized = unrealized.add(unrealized(p));
            used = used.add(margin(p));
            trades.add(trade(p));
            Map<String, Object> holder = byInstrument.computeIfAbsent(p.fill.order.instrument, in -> map("instrument", name(in),
                    "long", side(), "short", side(), "unrealizedPL", BigDecimal.ZERO));
            holder.put("unrealizedPL", ((BigDecimal) holder.get("unrealizedPL")).add(unrealized(p)));
            @SuppressWarnings("unchecked") Map<String, Object> s = (Map<String, Object>) holder.get(p.current.signum() > 0 ? "long" : "short");
            BigDecimal before = (BigDecimal) s.get("units"), after = before.add(p.current);
            s.put("averagePrice", ((BigDecimal) s.get("averagePrice")).multiply(before).add(p.fill.price.multiply(p.current))
                    .divide(after, scale(p.fill.order.instrument.tick) + 1, RoundingMode.HALF_UP));
            s.put("units", after);
            s.put("unrealizedPL", ((BigDecimal) s.get("unrealizedPL")).add(unrealized(p)));
            @SuppressWarnings("unchecked") List<Long> ids = (List<Long>) s.get("tradeIDs");
            ids.add(Long.parseLong(p.fill.id));
        }
        BigDecimal nav = balance.add(unrealized);
        return map("id", id, "alias", "Primary", "currency", HOME, "balance", balance, "NAV", nav, "unrealizedPL", unrealized,
                "marginRate", MARGIN_RATE, "marginUsed", used, "marginAvailable", nav.subtract(used), "positionValue", used.multiply(BigDecimal.valueOf(LEVERAGE)),
                "openTradeCount", open.size(), "openPositionCount", byInstrument.size(), "pendingOrderCount", pending(a).size(), "hedgingEnabled", false,
                "positions", new ArrayList<>(byInstrument.values()), "trades", trades, "orders", pending(a), "lastTransactionID", String.valueOf(market.nextId()));
    }

    private static Map<String, Object> side() {
        return map("units", BigDecimal.ZERO, "averagePrice", BigDecimal.ZERO, "tradeIDs", new ArrayList<Long>(), "unrealizedPL", BigDecimal.ZERO);
    }

    private List<Object> pending(Market.Account a) {
        List<Object> out = new ArrayList<>();
        for (Market.Order o : a.orders.values()) if (o.futures && o.isOpen() && listed().contains(o.instrument)) out.add(0, order(o));
        return out;
    }

    private Map<String, Object> pricing(Instrument in, long now) {
        List<Object> bids = new ArrayList<>(), asks = new ArrayList<>();
        for (BigDecimal[] l : in.book(true, 3)) bids.add(map("price", price(in, l[0]), "liquidity", l[1].intValue()));
        for (BigDecimal[] l : in.book(false, 3)) asks.add(map("price", price(in, l[0]), "liquidity", l[1].intValue()));
        BigDecimal home = toHome(in.quote).setScale(8, RoundingMode.HALF_UP);
        // status is always tradeable in this stub, whereas Oanda marks prices as non-tradeable
        // while the market is closed.
        return map("type", "PRICE", "instrument", name(in), "time", iso(now), "status", "tradeable", "tradeable", true, "bids", bids, "asks", asks,
                "closeoutBid", ((Map<?, ?>) bids.get(0)).get("price"), "closeoutAsk", ((Map<?, ?>) asks.get(0)).get("price"),
                "quoteHomeConversionFactors", map("positiveUnits", home, "negativeUnits", home));
    }

    @Override
    public void http(Call call) throws Exception {
        String auth = call.header("Authorization");
        Market.Account acc = market.account(auth == null ? null : auth.replaceFirst("(?i)^Bearer\\s+", ""));
        try {
            if (!route(call, call.path.replaceAll("/+$", "").split("/"), acc))
                json(call, 404, map("errorMessage", "The requested resource " + call.path + " does not exist"));
        } catch (Market.MarketException e) {
            boolean missing = e.getMessage().startsWith("order not found");
            json(call, missing ? 404 : 400, map("errorCode", missing ? "ORDER_DOESNT_EXIST" : "INVALID_REQUEST",
                    "errorMessage", missing ? "The Order specified does not exist" : e.getMessage()));
        }
    }

    private boolean route(Call call, String[] p, Market.Account acc) throws IOException {
        long now = System.currentTimeMillis();
        boolean get = call.method.equals("GET");
        if (p.length < 3 || !p[1].equals("v3")) return false;
        if (p[2].equals("instruments") && p.length == 5 && get) {
            Instrument in = find(p[3]);
            if (p[4].equals("candles")) {
                Long sec = GRANULARITY.get(call.param("granularity", "S5"));
                int count = Integer.parseInt(call.param("count", "500"));
                if (sec == null || count < 1 || count > 5000) throw new Market.MarketException("Invalid value specified for 'granularity' or 'count'");
                Long from = call.param("from") == null ? null : Instant.parse(call.param("from")).toEpochMilli();
                Long to = call.param("to") == null ? null : Instant.parse(call.param("to")).toEpochMilli();
                String prices = call.param("price", "M");
                List<Object> candles = new ArrayList<>();
                for (Instrument.Candle c : in.candles(sec, from, to, count)) {
                    Map<String, Object> m = map("complete", c.closeTime < now, "volume", c.volume.intValue(), "time", iso(c.openTime));
                    for (String[] kind : new String[][]{{"M", "mid", "0"}, {"B", "bid", "-1"}, {"A", "ask", "1"}}) {
                        if (!prices.contains(kind[0])) continue;
                        // Bid and ask candles here are the mid candle scaled down or up by 0.05%,
                        // whereas Oanda builds them from actual bid and ask quotes.
                        double f = 1 + 0.0005 * Integer.parseInt(kind[2]);
                        m.put(kind[1], map("o", price(in, c.open.multiply(BigDecimal.valueOf(f))), "h", price(in, c.high.multiply(BigDecimal.valueOf(f))),
                                "l", price(in, c.low.multiply(BigDecimal.valueOf(f))), "c", price(in, c.close.multiply(BigDecimal.valueOf(f)))));
                    }
                    candles.add(m);
                }
                json(call, map("instrument", name(in), "granularity", call.param("granularity", "S5"), "candles", candles));
            } else if (p[4].equals("orderBook")) {
                List<BigDecimal[]> bids = in.book(true, 20), asks = in.book(false, 20);
                BigDecimal total = BigDecimal.ZERO;
                for (BigDecimal[] l : bids) total = total.add(l[1]);
                for (BigDecimal[] l : asks) total = total.add(l[1]);
                List<Object> buckets = new ArrayList<>();
                for (int i = bids.size() - 1; i >= 0; i--) buckets.add(map("price", price(in, bids.get(i)[0]),
                        "longCountPercent", bids.get(i)[1].multiply(BigDecimal.valueOf(100)).divide(total, 4, RoundingMode.HALF_UP), "shortCountPercent", "0.0000"));
                for (BigDecimal[] l : asks) buckets.add(map("price", price(in, l[0]), "longCountPercent", "0.0000",
                        "shortCountPercent", l[1].multiply(BigDecimal.valueOf(100)).divide(total, 4, RoundingMode.HALF_UP)));
                json(call, map("orderBook", map("instrument", name(in), "time", iso(now), "unixTime", String.valueOf(now / 1000), "price", price(in, in.last()),
                        "bucketWidth", price(in, bids.get(0)[0].subtract(bids.get(1)[0])), "buckets", buckets)));
            } else return false;
            return true;
        }
        if (!p[2].equals("accounts")) return false;
        if (p.length == 3 && get) {
            json(call, map("accounts", List.of(map("id", String.format("101-001-%07d-001", Math.floorMod(acc.key.hashCode(), 10_000_000)), "tags", List.of()))));
            return true;
        }
        // The account ID in the path is only echoed back, because the account comes from the token
        // alone; Oanda rejects account IDs that the token cannot access.
        String id = p[3];
        if (p.length == 4 && get) json(call, map("account", account(acc, id), "lastTransactionID", String.valueOf(market.nextId())));
        else if (p.length == 5 && get && p[4].equals("instruments")) {
            List<Object> out = new ArrayList<>();
            for (Instrument in : listed())
                out.add(map("name", name(in), "type", "CURRENCY", "displayName", in.base + "/" + in.quote, "pipLocation", 1 - scale(in.tick),
                        "displayPrecision", scale(in.tick), "tradeUnitsPrecision", scale(in.lot), "minimumTradeSize", in.lot,
                        "maximumTrailingStopDistance", price(in, in.last()), "minimumTrailingStopDistance", price(in, in.tick.multiply(BigDecimal.valueOf(50))),
                        "maximumPositionSize", "0", "maximumOrderUnits", "100000000", "marginRate", MARGIN_RATE, "guaranteedStopLossOrderMode", "DISABLED"));
            json(call, map("instruments", out, "lastTransactionID", String.valueOf(market.nextId())));
        } else if (p.length == 5 && get && p[4].equals("pricing")) {
            List<Object> out = new ArrayList<>();
            for (String name : call.param("instruments", "").split(",")) if (!name.isEmpty()) out.add(pricing(find(name), now));
            json(call, map("prices", out, "time", iso(now)));
        } else if (p.length == 6 && get && p[4].equals("pricing") && p[5].equals("stream")) {
            stream(call);
        } else if (p.length == 5 && get && p[4].equals("pendingOrders")) {
            json(call, map("orders", pending(acc), "lastTransactionID", String.valueOf(market.nextId())));
        } else if (p.length == 5 && get && p[4].equals("orders")) {
            String state = call.param("state", "PENDING"), only = call.param("instrument");
            List<Object> out = new ArrayList<>();
            for (Market.Order o : acc.orders.values()) {
                Map<String, Object> m = order(o);
                if (o.futures && listed().contains(o.instrument) && (state.equals("ALL") || state.equals(m.get("state"))) && (only == null || only.equals(m.get("instrument"))))
                    out.add(0, m);
            }
            json(call, map("orders", out, "lastTransactionID", String.valueOf(market.nextId())));
        } else if (p.length == 5 && call.method.equals("POST") && p[4].equals("orders")) {
            place(call, acc, id);
        } else if (p.length >= 6 && p[4].equals("orders")) {
            Market.Order o = acc.orders.get(p[5]);
            if (o == null || !o.futures) throw new Market.MarketException("order not found");
            if (p.length == 6 && get) json(call, map("order", order(o), "lastTransactionID", String.valueOf(market.nextId())));
            else if (p.length == 7 && p[6].equals("cancel") && call.method.equals("PUT")) {
                if (!o.isOpen()) {
                    json(call, 404, map("errorCode", "ORDER_DOESNT_EXIST", "errorMessage", "The Order specified does not exist or is not pending"));
                    return true;
                }
                market.cancel(acc, o.id);
                String tx = String.valueOf(market.nextId());
                cancels.put(o.id, tx);
                json(call, map("orderCancelTransaction", map("id", tx, "accountID", id, "type", "ORDER_CANCEL", "orderID", o.id, "reason", "CLIENT_REQUEST",
                        "time", iso(o.updateTime)), "relatedTransactionIDs", List.of(tx), "lastTransactionID", tx));
            } else return false;
        } else if (p.length == 5 && get && p[4].equals("trades")) {
            String state = call.param("state", "OPEN"), only = call.param("instrument");
            List<Object> out = new ArrayList<>();
            for (Position t : positions(acc)) {
                Map<String, Object> m = trade(t);
                if ((state.equals("ALL") || state.equals(m.get("state"))) && (only == null || only.equals(m.get("instrument")))) out.add(0, m);
            }
            json(call, map("trades", out, "lastTransactionID", String.valueOf(market.nextId())));
        } else if (p.length == 6 && get && p[4].equals("transactions")) {
            // Only order creations and fills can be fetched by ID here, so cancel transaction IDs
            // give 404, whereas Oanda returns any transaction of the account.
            Market.Order o = acc.orders.get(p[5]);
            Map<String, Object> tx = o != null && o.futures ? createTransaction(o, id) : null;
            for (Market.Trade t : acc.trades) if (t.id.equals(p[5]) && t.order.futures) tx = fillTransaction(t, id);
            if (tx == null) json(call, 404, map("errorCode", "NO_SUCH_TRANSACTION", "errorMessage", "The transaction ID specified does not exist"));
            else json(call, map("transaction", tx, "lastTransactionID", String.valueOf(market.nextId())));
        } else return false;
        return true;
    }

    private void place(Call call, Market.Account acc, String id) throws IOException {
        JsonNode o = JSON.readTree(call.body).path("order");
        Instrument in = find(o.path("instrument").asText());
        BigDecimal units = new BigDecimal(o.path("units").asText("0"));
        boolean marketOrder = o.path("type").asText("MARKET").equals("MARKET");
        String tif = o.path("timeInForce").asText("");
        if (tif.isEmpty()) tif = marketOrder ? "FOK" : "GTC";
        if (units.signum() == 0) {
            json(call, 400, map("errorCode", "UNITS_INVALID", "errorMessage", "Order units specified are invalid"));
            return;
        }
        acc.leverage.putIfAbsent(in.base + "/" + in.quote, LEVERAGE);
        Market.Order order;
        try {
            order = market.place(acc, in, units.signum() > 0, marketOrder, marketOrder ? null : new BigDecimal(o.path("price").asText("0")),
                    units.abs(), o.path("clientExtensions").path("id").asText(null), true);
        } catch (Market.MarketException e) {
            if (!e.getMessage().startsWith("insufficient")) throw e;
            String tx = String.valueOf(market.nextId()), cancel = String.valueOf(market.nextId());
            json(call, 201, map("orderCreateTransaction", map("id", tx, "accountID", id, "type", marketOrder ? "MARKET_ORDER" : "LIMIT_ORDER",
                            "instrument", name(in), "units", units.toPlainString(), "timeInForce", tif, "reason", "CLIENT_ORDER", "time", iso(System.currentTimeMillis())),
                    "orderCancelTransaction", map("id", cancel, "accountID", id, "type", "ORDER_CANCEL", "orderID", tx, "reason", "INSUFFICIENT_MARGIN",
                            "time", iso(System.currentTimeMillis())), "relatedTransactionIDs", List.of(tx, cancel), "lastTransactionID", cancel));
            return;
        }
        // positionFill is only stored and echoed, and the order is placed the same way whatever
        // its value; in Oanda, REDUCE_ONLY and OPEN_ONLY change how the order fills.
        positionFill.put(order.id, o.path("positionFill").asText("DEFAULT"));
        timeInForce.put(order.id, tif);
        Map<String, Object> out = map("orderCreateTransaction", createTransaction(order, id));
        Market.Trade fill = fillOf(order);
        if (fill != null) out.put("orderFillTransaction", fillTransaction(fill, id));
        else if (!tif.equals("GTC")) {
            market.cancel(acc, order.id);
            String tx = String.valueOf(market.nextId());
            cancels.put(order.id, tx);
            out.put("orderCancelTransaction", map("id", tx, "accountID", id, "type", "ORDER_CANCEL", "orderID", order.id,
                    "reason", marketOrder ? "FOK_CANCEL" : "IOC_CANCEL", "time", iso(order.updateTime)));
        }
        out.put("lastTransactionID", String.valueOf(market.nextId()));
        json(call, 201, out);
    }

    /** The price stream: a held-open response of JSON lines, prices every second and a heartbeat every five. */
    private void stream(Call call) throws IOException {
        List<Instrument> instruments = new ArrayList<>();
        for (String name : call.param("instruments", "").split(",")) if (!name.isEmpty()) instruments.add(find(name));
        call.response.setStatus(200);
        call.response.setContentType("application/octet-stream");
        try {
            OutputStream out = call.response.getOutputStream();
            // Every listed instrument gets a price line each second whether or not its price
            // changed, whereas Oanda sends prices only as they change.
            for (int n = 0; ; n++) {
                long now = System.currentTimeMillis();
                StringBuilder lines = new StringBuilder();
                for (Instrument in : instruments) lines.append(STRINGS.writeValueAsString(pricing(in, now))).append('\n');
                if (n % 5 == 0) lines.append(STRINGS.writeValueAsString(map("type", "HEARTBEAT", "time", iso(now)))).append('\n');
                out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
                call.response.flushBuffer();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }
}
