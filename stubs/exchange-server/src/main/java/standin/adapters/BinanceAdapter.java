// Stand-in for Binance spot, USD-M and COIN-M futures (incl. testnet) and Binance US: REST (api, fapi, dapi, sapi) and streams.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class BinanceAdapter extends Adapter {
    static final int SPOT = 0, USDM = 1, COINM = 2;
    static final Map<String, Long> INTERVALS = new LinkedHashMap<>();
    static final int[] LEVERAGE = {50, 20, 10, 5, 2};
    static final double[] CAP = {0.0005, 0.002, 0.01, 0.05, 0.2}, MMR = {0.01, 0.025, 0.05, 0.1, 0.125};

    static {
        String[] n = {"1m", "3m", "5m", "15m", "30m", "1h", "2h", "4h", "6h", "8h", "12h", "1d", "3d", "1w"};
        long[] s = {60, 180, 300, 900, 1800, 3600, 7200, 14400, 21600, 28800, 43200, 86400, 259200, 604800};
        for (int i = 0; i < n.length; i++) INTERVALS.put(n[i], s[i]);
    }

    private final Map<String, Boolean> dual = new ConcurrentHashMap<>();
    private final Map<String, String> marginTypes = new ConcurrentHashMap<>(), listenKeys = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> orderParams = new ConcurrentHashMap<>();
    private final Map<Instrument, Object[]> books = new ConcurrentHashMap<>(), days = new ConcurrentHashMap<>();

    static class Err extends RuntimeException {
        final int status, code;

        Err(int status, int code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    @Override
    public String[] hosts() {
        return new String[]{"api.binance.com", "fapi.binance.com", "dapi.binance.com", "www.binance.com", "testnet.binancefuture.com",
                "stream.binance.com", "fstream.binance.com", "dstream.binance.com", "stream.binancefuture.com", "api.binance.us", "stream.binance.us"};
    }

    static int flavor(String host) {
        host = String.valueOf(host);
        return host.contains("dapi") || host.contains("dstream") ? COINM : host.contains("fapi") || host.contains("fstream") || host.contains("binancefuture") ? USDM : SPOT;
    }

    List<Instrument> list(int f) {
        return market.instruments.values().stream().filter(i -> f == SPOT || i.quote.equals(f == USDM ? "USDT" : "USD")).collect(Collectors.toList());
    }

    static String sym(Instrument i, int f) { return i.base + i.quote + (f == COINM ? "_PERP" : ""); }

    Instrument inst(String s, int f) {
        Instrument i = s == null ? null : market.find(s.toUpperCase().replace("_PERP", ""));
        if (i == null || !list(f).contains(i)) throw new Err(400, -1121, "Invalid symbol.");
        return i;
    }

    static BigDecimal dec(String v) {
        try { return v == null ? null : new BigDecimal(v); } catch (NumberFormatException e) { throw new Err(400, -1100, "Illegal characters found in a parameter."); }
    }

    @Override
    public void http(Call c) throws Exception {
        listen(this::tick, this::orderUpdate);
        int f = flavor(c.header("Host"));
        try {
            String[] p = c.path.split("/", 4);
            if (p.length < 4) throw new Err(404, -1000, "Unknown path " + c.path);
            Object r = p[1].equals("exchange") ? product() : p[1].equals("sapi") ? sapi(c, p[3]) : rest(c, p[3], p[2], f);
            if (r == null) throw new Err(404, -1000, "Unknown path " + c.path);
            c.json(r);
        } catch (Err e) {
            c.json(e.status, Map.of("code", e.code, "msg", e.getMessage()));
        } catch (Market.MarketException e) {
            String m = e.getMessage();
            c.json(400, m.startsWith("insufficient") ? (f == SPOT ? err(-2010, "Account has insufficient balance for requested action.") : err(-2019, "Margin is insufficient."))
                    : m.startsWith("invalid") ? err(-1013, "Filter failure: LOT_SIZE") : m.startsWith("order not") ? err(-2013, "Order does not exist.") : err(-2011, "Unknown order sent."));
        }
    }

    static Map<String, Object> err(int code, String msg) { return Map.of("code", code, "msg", msg); }

    private Object rest(Call c, String path, String version, int f) {
        String m = c.method;
        // The account is picked by the API key header alone, with no signature, timestamp or
        // recvWindow check, unlike Binance, which rejects a signed endpoint's request without a
        // valid signature.
        Market.Account a = market.account(c.header("X-MBX-APIKEY"));
        long now = System.currentTimeMillis();
        switch (path) {
            case "ping": return Map.of();
            case "time": return Map.of("serverTime", now);
            case "exchangeInfo": return exchangeInfo(f);
            case "depth": {
                Instrument in = inst(c.param("symbol"), f);
                Object[] b = book(in, false);
                // Any limit value is accepted, unlike Binance futures, which allow only a fixed
                // set of depth limits. The book keeps at most 50 levels per side, so a larger
                // limit still returns at most 50, where Binance can return thousands.
                int limit = Integer.parseInt(c.param("limit", f == SPOT ? "100" : "500"));
                Map<String, Object> r = map("lastUpdateId", b[0]);
                if (f != SPOT) { r.put("E", now); r.put("T", now); }
                if (f == COINM) { r.put("symbol", sym(in, f)); r.put("pair", in.base + in.quote); }
                r.put("bids", levels((Map<?, ?>) b[2], limit));
                r.put("asks", levels((Map<?, ?>) b[3], limit));
                return r;
            }
            case "klines": {
                Instrument in = inst(c.param("symbol"), f);
                Long sec = INTERVALS.get(c.param("interval"));
                if (sec == null) throw new Err(400, -1120, "Invalid interval.");
                List<Object> r = new ArrayList<>();
                for (Instrument.Candle k : in.candles(sec, lng(c.param("startTime")), lng(c.param("endTime")), Integer.parseInt(c.param("limit", "500"))))
                    r.add(List.of(k.openTime, plain(k.open), plain(k.high), plain(k.low), plain(k.close), plain(k.volume), k.closeTime, plain(k.quoteVolume()),
                            trades(k, in), "0", "0", "0"));
                return r;
            }
            case "ticker/24hr": return c.param("symbol") != null ? ticker(inst(c.param("symbol"), f), f, false)
                    : list(f).stream().map(i -> ticker(i, f, false)).collect(Collectors.toList());
            case "ticker/price": case "ticker/allPrices":
                return list(f).stream().map(i -> map("symbol", sym(i, f), "price", plain(i.last()), "time", now)).collect(Collectors.toList());
            case "ticker/bookTicker": return c.param("symbol") != null ? bookTicker(inst(c.param("symbol"), f), f, false)
                    : list(f).stream().map(i -> bookTicker(i, f, false)).collect(Collectors.toList());
            case "account": return f == SPOT ? spotAccount(a) : futuresAccount(a, f);
            case "balance": return balances(a, f);
            case "positionRisk": return positions(a, f, c.param("symbol"));
            case "openOrders": return orders(a, f, c.param("symbol"), true, null, 1000);
            case "allOrders": return orders(a, f, c.param("symbol"), false, lng(c.param("orderId")), Integer.parseInt(c.param("limit", "500")));
            case "myTrades": case "userTrades": return trades(a, f, inst(c.param("symbol"), f), lng(c.param("orderId")), Integer.parseInt(c.param("limit", "500")));
            // Always returns an empty object without checking the order, unlike Binance, which
            // validates the test order's parameters and rejects bad ones even though it never
            // matches the order.
            case "order/test": return Map.of();
            case "order": {
                if (m.equals("POST")) return place(c, a, f);
                Market.Order o = find(a, f, c);
                if (m.equals("DELETE")) {
                    if (o == null || !o.isOpen()) throw new Err(400, -2011, "Unknown order sent.");
                    market.cancel(a, o.id);
                }
                if (o == null) throw new Err(400, -2013, "Order does not exist.");
                return order(o, f, false);
            }
            case "leverage": {
                Instrument in = inst(c.param("symbol"), f);
                int lev = Integer.parseInt(c.param("leverage", "0"));
                if (lev < 1 || lev > LEVERAGE[0]) throw new Err(400, -4028, "Leverage " + lev + " is not valid");
                a.leverage.put(in.base + "/" + in.quote, lev);
                return map("leverage", lev, "maxNotionalValue", plain(maxNotional(in, lev, f)), "symbol", sym(in, f));
            }
            case "marginType": {
                Instrument in = inst(c.param("symbol"), f);
                String t = String.valueOf(c.param("marginType")).toUpperCase(), k = a.key + "|" + sym(in, f);
                if (!t.equals("ISOLATED") && !t.equals("CROSSED")) throw new Err(400, -1102, "Mandatory parameter 'marginType' was not sent, was empty/null, or malformed.");
                if (t.equals(marginTypes.getOrDefault(k, "CROSSED"))) throw new Err(400, -4046, "No need to change margin type.");
                Market.Position pos = a.positions.get(in.base + "/" + in.quote);
                if (pos != null && pos.qty.signum() != 0) throw new Err(400, -4048, "Margin type cannot be changed if there exists position.");
                marginTypes.put(k, t);
                return err(200, "success");
            }
            case "positionMargin": {
                Instrument in = inst(c.param("symbol"), f);
                Market.Position pos = a.positions.get(in.base + "/" + in.quote);
                if (!"ISOLATED".equals(marginTypes.get(a.key + "|" + sym(in, f))) || pos == null || pos.qty.signum() == 0)
                    throw new Err(400, -4046, "Margin is only modified on an isolated position.");
                // Only echoes the amount and type back and moves no funds, unlike Binance, which
                // adds margin to or removes margin from the isolated position.
                return map("amount", dec(c.param("amount")), "code", 200, "msg", "Successfully modify position margin.", "type", Integer.parseInt(c.param("type", "1")));
            }
            case "positionSide/dual": {
                if (m.equals("GET")) return Map.of("dualSidePosition", dual.getOrDefault(a.key, false));
                boolean to = Boolean.parseBoolean(c.param("dualSidePosition"));
                if (to == dual.getOrDefault(a.key, false)) throw new Err(400, -4059, "No need to change position side.");
                if (a.positions.values().stream().anyMatch(p -> p.qty.signum() != 0) || a.openOrders().stream().anyMatch(o -> o.futures))
                    throw new Err(400, -4068, "Position side cannot be changed if there exists position.");
                dual.put(a.key, to);
                return err(200, "success");
            }
            case "income": return income(a, f, c.param("incomeType"), lng(c.param("startTime")), lng(c.param("endTime")));
            case "leverageBracket": return list(f).stream().map(i -> brackets(i, f, version.equals("v2"))).collect(Collectors.toList());
            // Always empty, unlike Binance, which lists the account's forced liquidation orders.
            case "forceOrders": return List.of();
            case "apiReferral/ifNewUser": return map("brokerId", c.param("brokerid"), "rebateWorking", false, "ifNewUser", a.trades.isEmpty());
            case "userDataStream": {
                if (m.equals("POST")) {
                    // Each POST mints a new key, unlike Binance, which returns the account's
                    // active listen key and extends its life.
                    String k = Long.toHexString(market.nextId() * 0x9E3779B97F4A7C15L) + Long.toHexString(now) + Integer.toHexString(a.key.hashCode());
                    listenKeys.put(k, a.key + "|" + f);
                    return Map.of("listenKey", k);
                }
                if (!listenKeys.containsKey(String.valueOf(c.param("listenKey")))) throw new Err(400, -1125, "This listenKey does not exist.");
                if (m.equals("DELETE")) listenKeys.remove(c.param("listenKey"));
                // PUT does nothing, and a key stays valid until it is deleted, unlike Binance,
                // where a key expires unless it is kept alive.
                return Map.of();
            }
            default: return null;
        }
    }

    static Long lng(String v) { return v == null || v.isEmpty() ? null : Long.valueOf(v); }

    /** A trade count for a candle: one trade per hundred lots traded. */
    static long trades(Instrument.Candle k, Instrument i) { return Math.max(1, k.volume.divide(i.lot.multiply(BigDecimal.valueOf(100)), 0, RoundingMode.DOWN).longValue()); }

    private Object sapi(Call c, String path) {
        Market.Account a = market.account(c.header("X-MBX-APIKEY"));
        switch (path) {
            case "futures/transfer": {
                BigDecimal amount = dec(c.param("amount"));
                if (amount == null || amount.signum() <= 0 || a.free(String.valueOf(c.param("asset"))).compareTo(amount) < 0)
                    throw new Err(400, -5013, "Asset transfer failed: insufficient balance");
                // Only checks the free balance and returns a new id, with no funds moved, unlike
                // Binance, which moves the asset between the spot and futures wallets.
                return Map.of("tranId", market.nextId());
            }
            case "capital/deposit/address": {
                String coin = String.valueOf(c.param("coin")).toUpperCase(), net = c.param("network", coin);
                String addr = Long.toHexString((a.key + coin + net).hashCode() * 0x9E3779B97F4A7C15L) + Long.toHexString((net + coin + a.key).hashCode() * 0xBF58476D1CE4E5B9L);
                return map("coin", coin, "address", addr, "tag", "", "url", "https://explorer.example/" + net.toLowerCase() + "/address/" + addr);
            }
            case "capital/config/getall": {
                Set<String> coins = new TreeSet<>(a.free.keySet());
                coins.addAll(a.locked.keySet());
                return coins.stream().map(k -> map("coin", k, "depositAllEnable", true, "withdrawAllEnable", true, "name", k, "free", plain(a.free(k)),
                        "locked", plain(a.locked(k)), "freeze", "0", "withdrawing", "0", "ipoing", "0", "ipoable", "0", "storage", "0",
                        "isLegalMoney", Set.of("USD", "EUR", "KRW", "JPY", "GBP").contains(k), "trading", true,
                        "networkList", List.of(map("network", k, "coin", k, "name", k, "isDefault", true, "depositEnable", true, "withdrawEnable", true,
                                "withdrawFee", "0", "withdrawMin", "0", "withdrawMax", "9999999999")))).collect(Collectors.toList());
            }
            default: return null;
        }
    }

    private Object product() {
        return Map.of("data", list(SPOT).stream().map(i -> {
            Instrument.Candle d = day(i);
            return map("symbol", sym(i, SPOT), "baseAsset", i.base, "quoteAsset", i.quote, "open", plain(d.open), "high", plain(d.high), "low", plain(d.low),
                    "close", plain(d.close), "volume", plain(d.volume), "tradedMoney", plain(d.quoteVolume()), "tickSize", plain(i.tick), "minTrade", plain(i.lot),
                    "status", "TRADING", "active", true);
        }).collect(Collectors.toList()));
    }

    private Object exchangeInfo(int f) {
        List<Object> symbols = new ArrayList<>();
        for (Instrument i : list(f)) {
            int pp = Math.max(0, i.tick.stripTrailingZeros().scale()), qp = Math.max(0, i.lot.stripTrailingZeros().scale());
            List<Object> filters = new ArrayList<>(List.of(map("filterType", "PRICE_FILTER", "minPrice", plain(i.tick), "maxPrice", "1000000000", "tickSize", plain(i.tick)),
                    map("filterType", "LOT_SIZE", "minQty", plain(i.lot), "maxQty", "90000000", "stepSize", plain(i.lot)),
                    map("filterType", "MARKET_LOT_SIZE", "minQty", plain(i.lot), "maxQty", "90000000", "stepSize", plain(i.lot))));
            filters.add(f == SPOT ? map("filterType", "NOTIONAL", "minNotional", plain(minNotional(i)), "applyMinToMarket", true, "maxNotional", "9000000", "avgPriceMins", 5)
                    : map("filterType", "MIN_NOTIONAL", "notional", plain(minNotional(i))));
            Map<String, Object> e = map("symbol", sym(i, f), "status", "TRADING", "baseAsset", i.base, "quoteAsset", i.quote);
            if (f == SPOT) {
                e.putAll(map("baseAssetPrecision", 8, "quotePrecision", 8, "quoteAssetPrecision", 8, "orderTypes", List.of("LIMIT", "MARKET"),
                        "isSpotTradingAllowed", true, "isMarginTradingAllowed", true, "permissions", List.of("SPOT", "MARGIN")));
            } else {
                e.putAll(map("pair", i.base + i.quote, "contractType", "PERPETUAL", "deliveryDate", 4133404800000L, "onboardDate", market.startMillis,
                        "marginAsset", f == COINM ? i.base : i.quote, "pricePrecision", pp, "quantityPrecision", qp, "baseAssetPrecision", 8,
                        "quotePrecision", 8, "underlyingType", "COIN", "orderTypes", List.of("LIMIT", "MARKET"), "timeInForce", List.of("GTC", "IOC", "FOK")));
                if (f == COINM) { e.put("contractStatus", "TRADING"); e.put("contractSize", 1); }
            }
            e.put("filters", filters);
            symbols.add(e);
        }
        // The rate-limit list is always empty, unlike Binance, which lists its request and order
        // limits here.
        return map("timezone", "UTC", "serverTime", System.currentTimeMillis(), "rateLimits", List.of(), "exchangeFilters", List.of(), "symbols", symbols);
    }

    /** Five US dollars' worth of the quote asset, from the quote's price in USDT where the market has one. */
    private BigDecimal minNotional(Instrument i) {
        if (i.quote.startsWith("USD")) return BigDecimal.valueOf(5);
        Instrument q = market.instrument(i.quote, "USDT");
        return q == null ? BigDecimal.ZERO : BigDecimal.valueOf(5).divide(q.last(), 8, RoundingMode.UP);
    }

    private synchronized Instrument.Candle day(Instrument i) {
        long sec = System.currentTimeMillis() / 1000;
        Object[] d = days.get(i);
        if (d == null || (long) d[0] != sec) days.put(i, d = new Object[]{sec, i.day()});
        return (Instrument.Candle) d[1];
    }

    private Map<String, Object> ticker(Instrument i, int f, boolean stream) {
        Instrument.Candle d = day(i);
        BigDecimal change = d.close.subtract(d.open), pct = d.open.signum() == 0 ? BigDecimal.ZERO : change.multiply(BigDecimal.valueOf(100)).divide(d.open, 3, RoundingMode.HALF_UP);
        BigDecimal avg = d.volume.signum() == 0 ? d.close : i.round(d.quoteVolume().doubleValue() / d.volume.doubleValue());
        BigDecimal[] bid = i.book(true, 1).get(0), ask = i.book(false, 1).get(0);
        long n = trades(d, i), first = d.openTime / 1000;
        if (stream) {
            Map<String, Object> m = map("e", "24hrTicker", "E", System.currentTimeMillis(), "s", sym(i, f), "p", plain(change), "P", plain(pct), "w", plain(avg));
            if (f == SPOT) m.putAll(map("x", plain(d.open), "c", plain(d.close), "Q", plain(i.lot), "b", plain(bid[0]), "B", plain(bid[1]), "a", plain(ask[0]), "A", plain(ask[1])));
            else m.putAll(map("c", plain(d.close), "Q", plain(i.lot)));
            m.putAll(map("o", plain(d.open), "h", plain(d.high), "l", plain(d.low), "v", plain(d.volume), "q", plain(d.quoteVolume()), "O", d.openTime, "C", d.closeTime,
                    "F", first, "L", first + n - 1, "n", n));
            return m;
        }
        Map<String, Object> m = map("symbol", sym(i, f), "priceChange", plain(change), "priceChangePercent", plain(pct), "weightedAvgPrice", plain(avg));
        if (f == SPOT) m.putAll(map("prevClosePrice", plain(d.open), "lastPrice", plain(d.close), "lastQty", plain(i.lot), "bidPrice", plain(bid[0]), "bidQty", plain(bid[1]),
                "askPrice", plain(ask[0]), "askQty", plain(ask[1])));
        else m.putAll(map("lastPrice", plain(d.close), "lastQty", plain(i.lot)));
        m.putAll(map("openPrice", plain(d.open), "highPrice", plain(d.high), "lowPrice", plain(d.low), f == COINM ? "baseVolume" : "volume", plain(d.volume),
                f == COINM ? "volume" : "quoteVolume", plain(f == COINM ? d.volume : d.quoteVolume()), "openTime", d.openTime, "closeTime", d.closeTime,
                "firstId", first, "lastId", first + n - 1, "count", n));
        return m;
    }

    private Map<String, Object> bookTicker(Instrument i, int f, boolean stream) {
        BigDecimal[] bid = i.book(true, 1).get(0), ask = i.book(false, 1).get(0);
        long now = System.currentTimeMillis(), u = (long) book(i, false)[0];
        if (stream) return map("e", "bookTicker", "u", u, "s", sym(i, f), "b", plain(bid[0]), "B", plain(bid[1]), "a", plain(ask[0]), "A", plain(ask[1]), "T", now, "E", now);
        Map<String, Object> m = map("symbol", sym(i, f), "bidPrice", plain(bid[0]), "bidQty", plain(bid[1]), "askPrice", plain(ask[0]), "askQty", plain(ask[1]));
        if (f != SPOT) { m.put("time", now); m.put("lastUpdateId", u); }
        if (f == COINM) m.put("pair", i.base + i.quote);
        return m;
    }

    private Map<String, Object> markPrice(Instrument i, int f) {
        long now = System.currentTimeMillis();
        String mark = plain(i.last());
        // Mark, index and estimated settle price are all the last trade price, and the funding
        // rate is a fixed string, unlike Binance, where these values differ and the funding rate
        // changes over time.
        return map("e", "markPriceUpdate", "E", now, "s", sym(i, f), "p", mark, "i", mark, "P", mark, "r", "0.00010000", "T", (now / 28_800_000L + 1) * 28_800_000L);
    }

    // ---- order book state: one id sequence per instrument; every change is pushed to depth subscribers ----

    private synchronized Object[] book(Instrument in, boolean refresh) {
        Object[] old = books.get(in);
        long now = System.currentTimeMillis();
        if (old != null && !refresh && now - (long) old[1] < 1000) return old;
        Map<BigDecimal, BigDecimal> b = side(in.book(true, 50)), a = side(in.book(false, 50));
        List<Object> db = old == null ? List.of() : diff((Map<BigDecimal, BigDecimal>) old[2], b), da = old == null ? List.of() : diff((Map<BigDecimal, BigDecimal>) old[3], a);
        long id0 = old == null ? now / 100 : (long) old[0], id = id0 + Math.max(1, db.size() + da.size());
        Object[] nb = {id, now, b, a};
        books.put(in, nb);
        if (old != null) for (Socket s : sockets) {
            int f = (int) s.state.get("f");
            String st = subscribed(s, sym(in, f).toLowerCase() + "@depth");
            if (st == null || !list(f).contains(in)) continue;
            Map<String, Object> e = map("e", "depthUpdate", "E", now, "T", now, "s", sym(in, f), "U", id0 + 1, "u", id, "pu", id0, "b", db, "a", da);
            if (f == SPOT) { e.remove("T"); e.remove("pu"); }
            push(s, st, e);
        }
        return nb;
    }

    static Map<BigDecimal, BigDecimal> side(List<BigDecimal[]> levels) {
        Map<BigDecimal, BigDecimal> m = new LinkedHashMap<>();
        for (BigDecimal[] l : levels) m.put(l[0], l[1]);
        return m;
    }

    static List<Object> diff(Map<BigDecimal, BigDecimal> old, Map<BigDecimal, BigDecimal> now) {
        List<Object> r = new ArrayList<>();
        now.forEach((p, q) -> { if (!q.equals(old.get(p))) r.add(List.of(plain(p), plain(q))); });
        old.keySet().forEach(p -> { if (!now.containsKey(p)) r.add(List.of(plain(p), "0")); });
        return r;
    }

    static List<Object> levels(Map<?, ?> side, int limit) {
        return side.entrySet().stream().limit(limit).map(e -> List.of(plain((BigDecimal) e.getKey()), plain((BigDecimal) e.getValue()))).collect(Collectors.toList());
    }

    // ---- accounts, orders, trades ----

    private List<String> marginAssets(Market.Account a, int f) {
        Set<String> r = new LinkedHashSet<>();
        list(f).forEach(i -> r.add(i.quote));
        if (f == USDM && a.free.containsKey("BNB")) r.add("BNB");
        return new ArrayList<>(r);
    }

    private BigDecimal upnl(Market.Account a, int f, String asset) {
        return list(f).stream().filter(i -> i.quote.equals(asset)).map(i -> a.positions.get(i.base + "/" + i.quote)).filter(Objects::nonNull)
                .map(Market.Position::unrealizedPnl).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private Object spotAccount(Market.Account a) {
        Set<String> assets = new TreeSet<>(a.free.keySet());
        assets.addAll(a.locked.keySet());
        return map("makerCommission", 10, "takerCommission", 10, "buyerCommission", 0, "sellerCommission", 0, "canTrade", true, "canWithdraw", true,
                "canDeposit", true, "updateTime", System.currentTimeMillis(), "accountType", "SPOT",
                "balances", assets.stream().map(k -> map("asset", k, "free", plain(a.free(k)), "locked", plain(a.locked(k)))).collect(Collectors.toList()),
                "permissions", List.of("SPOT"));
    }

    private Object futuresAccount(Market.Account a, int f) {
        List<Object> assets = new ArrayList<>();
        BigDecimal wallet = BigDecimal.ZERO, pnl = BigDecimal.ZERO, free = BigDecimal.ZERO;
        for (String k : marginAssets(a, f)) {
            BigDecimal w = a.free(k).add(a.locked(k)), u = upnl(a, f, k);
            assets.add(map("asset", k, "walletBalance", plain(w), "unrealizedProfit", plain(u), "marginBalance", plain(w.add(u)), "maintMargin", "0",
                    "initialMargin", plain(a.locked(k)), "positionInitialMargin", "0", "openOrderInitialMargin", plain(a.locked(k)), "maxWithdrawAmount", plain(a.free(k)),
                    "crossWalletBalance", plain(w), "crossUnPnl", plain(u), "availableBalance", plain(a.free(k)), "marginAvailable", true, "updateTime", System.currentTimeMillis()));
            if (k.startsWith("USD")) { wallet = wallet.add(w); pnl = pnl.add(u); free = free.add(a.free(k)); }
        }
        List<Object> positions = new ArrayList<>();
        for (Object o : positions(a, f, null)) {
            Map<?, ?> p = (Map<?, ?>) o;
            // Initial and maintenance margin are fixed at zero here, unlike Binance, which
            // computes them from the position.
            positions.add(map("symbol", p.get("symbol"), "initialMargin", "0", "maintMargin", "0", "unrealizedProfit", p.get("unRealizedProfit"),
                    "leverage", p.get("leverage"), "isolated", p.get("marginType").equals("isolated"), "entryPrice", p.get("entryPrice"),
                    "maxNotional", p.get("maxNotionalValue"), "positionSide", p.get("positionSide"), "positionAmt", p.get("positionAmt"), "updateTime", 0));
        }
        return map("feeTier", 0, "canTrade", true, "canDeposit", true, "canWithdraw", true, "updateTime", 0, "totalWalletBalance", plain(wallet),
                "totalUnrealizedProfit", plain(pnl), "totalMarginBalance", plain(wallet.add(pnl)), "availableBalance", plain(free), "maxWithdrawAmount", plain(free),
                "assets", assets, "positions", positions);
    }

    private Object balances(Market.Account a, int f) {
        String alias = "S" + Integer.toHexString(a.key.hashCode() & 0xffff) + "fT";
        return marginAssets(a, f).stream().map(k -> map("accountAlias", alias, "asset", k, "balance", plain(a.free(k).add(a.locked(k))),
                "crossWalletBalance", plain(a.free(k).add(a.locked(k))), "crossUnPnl", plain(upnl(a, f, k)), "availableBalance", plain(a.free(k)),
                "maxWithdrawAmount", plain(a.free(k)), "marginAvailable", true, "updateTime", System.currentTimeMillis())).collect(Collectors.toList());
    }

    private List<Object> positions(Market.Account a, int f, String symbol) {
        List<Object> r = new ArrayList<>();
        boolean hedge = dual.getOrDefault(a.key, false);
        for (Instrument i : symbol == null ? list(f) : List.of(inst(symbol, f))) {
            Market.Position p = a.positions.get(i.base + "/" + i.quote);
            BigDecimal qty = p == null ? BigDecimal.ZERO : p.qty, entry = p == null ? BigDecimal.ZERO : p.entryPrice;
            int lev = a.leverage(i);
            for (String side : hedge ? List.of("LONG", "SHORT") : List.of("BOTH")) {
                BigDecimal q = side.equals("LONG") ? qty.max(BigDecimal.ZERO) : side.equals("SHORT") ? qty.min(BigDecimal.ZERO) : qty;
                BigDecimal mark = i.last(), liq = q.signum() == 0 ? BigDecimal.ZERO
                        : i.round(entry.doubleValue() * (1 - q.signum() * (1.0 / lev - MMR[0]))).max(BigDecimal.ZERO);
                r.add(map("symbol", sym(i, f), "positionAmt", plain(q), "entryPrice", plain(q.signum() == 0 ? BigDecimal.ZERO : entry), "markPrice", plain(mark),
                        "unRealizedProfit", plain(q.signum() == 0 ? BigDecimal.ZERO : mark.subtract(entry).multiply(q)), "liquidationPrice", plain(liq),
                        "leverage", String.valueOf(lev), "maxNotionalValue", plain(maxNotional(i, lev, f)),
                        "marginType", marginTypes.getOrDefault(a.key + "|" + sym(i, f), "CROSSED").equals("ISOLATED") ? "isolated" : "cross",
                        "isolatedMargin", "0", "isAutoAddMargin", "false", "positionSide", side, "notional", plain(q.multiply(mark)),
                        "isolatedWallet", "0", "updateTime", 0));
            }
        }
        return r;
    }

    /** Brackets scaled by the instrument's 24h turnover: caps rise as leverage falls. */
    private Map<String, Object> brackets(Instrument i, int f, boolean v2) {
        double turnover = day(i).quoteVolume().doubleValue(), floor = 0, cum = 0, price = i.last().doubleValue();
        List<Object> r = new ArrayList<>();
        for (int k = 0; k < LEVERAGE.length; k++) {
            double cap = Math.max(1, Math.round(turnover * CAP[k] / 1000)) * 1000;
            if (k > 0) cum = Math.round((cum + floor * (MMR[k] - MMR[k - 1])) * 100) / 100.0;
            Map<String, Object> b = map("bracket", k + 1, "initialLeverage", LEVERAGE[k]);
            if (f == COINM) { b.put("qtyCap", Math.ceil(cap / price)); b.put("qtyFloor", Math.ceil(floor / price)); }
            else { b.put("notionalCap", cap); b.put("notionalFloor", floor); }
            b.put("maintMarginRatio", MMR[k]);
            b.put("cum", cum);
            r.add(b);
            floor = cap;
        }
        return map(f == COINM && !v2 ? "pair" : "symbol", f == COINM && !v2 ? i.base + i.quote : sym(i, f), "brackets", r);
    }

    private BigDecimal maxNotional(Instrument i, int lev, int f) {
        double cap = 0;
        for (Object o : (List<?>) brackets(i, USDM, true).get("brackets")) {
            Map<?, ?> b = (Map<?, ?>) o;
            if ((int) b.get("initialLeverage") >= lev) cap = (double) b.get("notionalCap");
        }
        return BigDecimal.valueOf(cap);
    }

    private Object place(Call c, Market.Account a, int f) {
        Instrument in = inst(c.param("symbol"), f);
        String side = String.valueOf(c.param("side")).toUpperCase(), type = String.valueOf(c.param("type")).toUpperCase();
        String tif = c.param("timeInForce", "GTC"), ps = c.param("positionSide", "BOTH").toUpperCase();
        if (!side.equals("BUY") && !side.equals("SELL")) throw new Err(400, -1102, "Mandatory parameter 'side' was not sent, was empty/null, or malformed.");
        // Only LIMIT and MARKET orders are accepted, unlike Binance, which also takes stop,
        // take-profit and, on spot, LIMIT_MAKER types.
        if (!type.equals("LIMIT") && !type.equals("MARKET")) throw new Err(400, -1116, "Invalid orderType.");
        BigDecimal qty = dec(c.param("quantity")), price = type.equals("MARKET") ? null : dec(c.param("price"));
        if (qty == null) throw new Err(400, -1102, "Mandatory parameter 'quantity' was not sent, was empty/null, or malformed.");
        if (type.equals("LIMIT") && price == null) throw new Err(400, -1102, "Mandatory parameter 'price' was not sent, was empty/null, or malformed.");
        if (qty.remainder(in.lot).signum() != 0 || qty.compareTo(in.lot) < 0) throw f == SPOT ? new Err(400, -1013, "Filter failure: LOT_SIZE") : new Err(400, -1111, "Precision is over the maximum defined for this asset.");
        if (price != null && price.remainder(in.tick).signum() != 0) throw f == SPOT ? new Err(400, -1013, "Filter failure: PRICE_FILTER") : new Err(400, -1111, "Precision is over the maximum defined for this asset.");
        boolean buy = side.equals("BUY"), reduce = Boolean.parseBoolean(c.param("reduceOnly"));
        if (qty.multiply(price == null ? in.last() : price).compareTo(minNotional(in)) < 0 && !reduce)
            throw f == SPOT ? new Err(400, -1013, "Filter failure: NOTIONAL") : new Err(400, -4164, "Order's notional must be no smaller than " + plain(minNotional(in)) + " (unless you choose reduce only).");
        if (f != SPOT) {
            boolean hedge = dual.getOrDefault(a.key, false);
            if (hedge == ps.equals("BOTH")) throw new Err(400, -4061, "Order's position side does not match user's setting.");
            if (hedge && c.param("reduceOnly") != null) throw new Err(400, -1106, "Parameter 'reduceonly' sent when not required.");
            Market.Position p = a.positions.get(in.base + "/" + in.quote);
            if (reduce && (p == null || p.qty.signum() == 0 || p.qty.signum() == (buy ? 1 : -1) || p.qty.abs().compareTo(qty) < 0))
                throw new Err(400, -2022, "ReduceOnly Order is rejected.");
        }
        String cid = c.param("newClientOrderId");
        if (cid != null && a.orders.values().stream().anyMatch(o -> cid.equals(o.clientId) && o.isOpen())) throw new Err(400, -2010, "Duplicate order sent.");
        Market.Order o = market.place(a, in, buy, type.equals("MARKET"), price, qty, cid, f != SPOT);
        orderParams.put(o.id, Map.of("timeInForce", tif, "positionSide", f == SPOT ? "BOTH" : ps, "reduceOnly", String.valueOf(reduce)));
        // FOK is handled like IOC here: whatever filled on placement stays filled and the rest is
        // canceled. On Binance, an FOK order either fills in full or does not fill at all.
        if (o.isOpen() && (tif.equals("IOC") || tif.equals("FOK"))) {
            market.cancel(a, o.id);
            orderParams.put(o.id, Map.of("timeInForce", tif, "positionSide", f == SPOT ? "BOTH" : ps, "reduceOnly", String.valueOf(reduce), "expired", "true"));
        }
        return order(o, f, true);
    }

    private Market.Order find(Market.Account a, int f, Call c) {
        String id = c.param("orderId"), cid = c.param("origClientOrderId");
        inst(c.param("symbol"), f);
        for (Market.Order o : a.orders.values())
            if ((id != null ? o.id.equals(id) : cid != null && cid.equals(o.clientId)) && o.futures == (f != SPOT) && sym(o.instrument, f).equalsIgnoreCase(c.param("symbol")))
                return o;
        return null;
    }

    private Map<String, Object> order(Market.Order o, int f, boolean placed) {
        Map<String, String> x = orderParams.getOrDefault(o.id, Map.of());
        String status = x.containsKey("expired") ? "EXPIRED" : o.status, type = o.market ? "MARKET" : "LIMIT";
        BigDecimal cum = o.avgPrice.multiply(o.filled), price = o.market ? BigDecimal.ZERO : o.price;
        Map<String, Object> m = map("symbol", sym(o.instrument, f), "orderId", Long.parseLong(o.id));
        if (f == SPOT) m.put("orderListId", -1);
        m.put("clientOrderId", o.clientId != null ? o.clientId : "standin" + o.id);
        if (f == SPOT && placed) m.put("transactTime", o.updateTime);
        m.putAll(map("price", plain(price), "origQty", plain(o.qty), "executedQty", plain(o.filled)));
        if (f == SPOT) m.put("cummulativeQuoteQty", plain(cum));
        else m.putAll(map("cumQty", plain(o.filled), "cumQuote", plain(cum), "avgPrice", plain(o.avgPrice)));
        m.putAll(map("status", status, "timeInForce", x.getOrDefault("timeInForce", "GTC"), "type", type, "side", o.buy ? "BUY" : "SELL"));
        if (f != SPOT) m.putAll(map("positionSide", x.getOrDefault("positionSide", "BOTH"), "reduceOnly", Boolean.parseBoolean(x.get("reduceOnly")),
                "stopPrice", "0", "closePosition", false, "origType", type, "workingType", "CONTRACT_PRICE", "priceProtect", false));
        else m.putAll(map("stopPrice", "0", "icebergQty", "0", "isWorking", true));
        if (!placed) m.put("time", o.time);
        m.put("updateTime", o.updateTime);
        if (f == SPOT && placed) m.put("fills", fills(o));
        return m;
    }

    private List<Object> fills(Market.Order o) {
        List<Object> r = new ArrayList<>();
        for (Market.Trade t : o.account.trades) if (t.order == o) r.add(map("price", plain(t.price), "qty", plain(t.qty), "commission", plain(commission(t)),
                "commissionAsset", t.order.buy ? o.instrument.base : o.instrument.quote, "tradeId", Long.parseLong(t.id)));
        return r;
    }

    /** Spot buyers pay the fee in the base asset, sellers in the quote asset. */
    static BigDecimal commission(Market.Trade t) {
        return t.order.buy && !t.order.futures ? t.qty.multiply(Market.FEE_RATE) : t.fee;
    }

    private List<Object> orders(Market.Account a, int f, String symbol, boolean open, Long fromId, int limit) {
        Instrument in = symbol == null ? null : inst(symbol, f);
        List<Object> r = new ArrayList<>();
        for (Market.Order o : new ArrayList<>(a.orders.values()))
            if (o.futures == (f != SPOT) && list(f).contains(o.instrument) && (in == null || o.instrument == in) && (!open || o.isOpen())
                    && (fromId == null || Long.parseLong(o.id) >= fromId)) r.add(order(o, f, false));
        return fromId == null ? r.subList(Math.max(0, r.size() - limit), r.size()) : r.subList(0, Math.min(limit, r.size()));
    }

    private List<Object> trades(Market.Account a, int f, Instrument in, Long orderId, int limit) {
        List<Object> r = new ArrayList<>();
        BigDecimal pos = BigDecimal.ZERO, entry = BigDecimal.ZERO;
        for (Market.Trade t : a.trades) {
            Market.Order o = t.order;
            if (o.instrument != in || o.futures == (f == SPOT)) continue;
            BigDecimal pnl = BigDecimal.ZERO, signed = o.buy ? t.qty : t.qty.negate();
            if (pos.signum() != 0 && pos.signum() != signed.signum())
                pnl = t.price.subtract(entry).multiply(pos.abs().min(t.qty)).multiply(BigDecimal.valueOf(pos.signum()));
            else entry = entry.multiply(pos.abs()).add(t.price.multiply(t.qty)).divide(pos.abs().add(t.qty), 8, RoundingMode.HALF_UP);
            pos = pos.add(signed);
            if (pos.signum() == 0) entry = BigDecimal.ZERO;
            if (orderId != null && !o.id.equals(String.valueOf(orderId))) continue;
            // Maker status is guessed from the order type and a 500 ms delay between order and
            // fill, unlike Binance, which reports whether each fill actually took the maker side.
            boolean maker = !o.market && t.time - o.time > 500;
            String ca = o.buy && f == SPOT ? in.base : in.quote;
            r.add(f == SPOT ? map("symbol", sym(in, f), "id", Long.parseLong(t.id), "orderId", Long.parseLong(o.id), "orderListId", -1, "price", plain(t.price),
                    "qty", plain(t.qty), "quoteQty", plain(t.price.multiply(t.qty)), "commission", plain(commission(t)), "commissionAsset", ca, "time", t.time,
                    "isBuyer", o.buy, "isMaker", maker, "isBestMatch", true)
                    : map("buyer", o.buy, "commission", plain(t.fee), "commissionAsset", ca, "id", Long.parseLong(t.id), "maker", maker,
                    "orderId", Long.parseLong(o.id), "price", plain(t.price), "qty", plain(t.qty), "quoteQty", plain(t.price.multiply(t.qty)), "realizedPnl", plain(pnl),
                    "side", o.buy ? "BUY" : "SELL", "positionSide", orderParams.getOrDefault(o.id, Map.of()).getOrDefault("positionSide", "BOTH"),
                    "symbol", sym(in, f), "time", t.time));
        }
        return r.subList(Math.max(0, r.size() - limit), r.size());
    }

    /** Realized profit and commission records from the account's futures fills; the model has no funding or rebates. */
    private List<Object> income(Market.Account a, int f, String type, Long start, Long end) {
        List<Object> r = new ArrayList<>();
        for (Instrument i : list(f))
            for (Object o : trades(a, f, i, null, Integer.MAX_VALUE)) {
                Map<?, ?> t = (Map<?, ?>) o;
                long time = (long) t.get("time");
                if (start != null && time < start || end != null && time > end) continue;
                BigDecimal pnl = new BigDecimal((String) t.get("realizedPnl"));
                if (pnl.signum() != 0 && (type == null || type.equals("REALIZED_PNL")))
                    r.add(map("symbol", t.get("symbol"), "incomeType", "REALIZED_PNL", "income", plain(pnl), "asset", t.get("commissionAsset"), "info", "",
                            "time", time, "tranId", t.get("id"), "tradeId", String.valueOf(t.get("id"))));
                if (type == null || type.equals("COMMISSION"))
                    r.add(map("symbol", t.get("symbol"), "incomeType", "COMMISSION", "income", "-" + t.get("commission"), "asset", t.get("commissionAsset"),
                            "info", "", "time", time, "tranId", t.get("id"), "tradeId", String.valueOf(t.get("id"))));
            }
        return r;
    }

    // ---- streams ----

    @Override
    public void open(Socket s) {
        listen(this::tick, this::orderUpdate);
        int f = flavor(s.host);
        s.state.put("f", f);
        s.state.put("combined", s.path.endsWith("/stream"));
        Set<String> streams = ConcurrentHashMap.newKeySet();
        String q = s.query == null ? "" : URLDecoder.decode(s.query, StandardCharsets.UTF_8);
        String list = q.startsWith("streams=") ? q.substring(8) : s.path.contains("/ws/") ? URLDecoder.decode(s.path.substring(s.path.indexOf("/ws/") + 4), StandardCharsets.UTF_8) : "";
        for (String st : list.split("/")) {
            if (listenKeys.containsKey(st)) s.state.put("account", listenKeys.get(st));
            else if (!st.isEmpty()) streams.add(st.toLowerCase());
        }
        s.state.put("streams", streams);
        sockets.add(s);
    }

    @Override
    public void text(Socket s, String message) throws Exception {
        JsonNode n = JSON.readTree(message);
        Set<String> streams = streams(s);
        String method = n.path("method").asText();
        List<String> params = new ArrayList<>();
        n.path("params").forEach(p -> params.add(p.asText().toLowerCase()));
        if (method.equals("SUBSCRIBE")) streams.addAll(params);
        else if (method.equals("UNSUBSCRIBE")) streams.removeAll(params);
        else if (!method.equals("LIST_SUBSCRIPTIONS")) {
            s.sendJson(map("error", map("code", 2, "msg", "Invalid request: unknown variant '" + method + "'"), "id", n.path("id")));
            return;
        }
        s.sendJson(map("result", method.equals("LIST_SUBSCRIPTIONS") ? new ArrayList<>(streams) : null, "id", n.path("id")));
    }

    @SuppressWarnings("unchecked")
    static Set<String> streams(Socket s) { return (Set<String>) s.state.get("streams"); }

    static String subscribed(Socket s, String prefix) {
        for (String st : streams(s)) if (st.startsWith(prefix)) return st;
        return null;
    }

    private void push(Socket s, String stream, Object data) {
        try {
            s.sendJson(Boolean.TRUE.equals(s.state.get("combined")) ? map("stream", stream, "data", data) : data);
        } catch (Exception ignored) {
        }
    }

    void tick() {
        Set<Instrument> depth = new HashSet<>();
        long now = System.currentTimeMillis();
        for (Socket s : sockets) {
            if (!s.isOpen()) { sockets.remove(s); continue; }
            int f = (int) s.state.get("f");
            for (String st : streams(s)) {
                String[] p = st.split("@", 2);
                if (st.startsWith("!")) {
                    if (st.equals("!bookticker")) list(f).forEach(i -> push(s, "!bookTicker", bookTicker(i, f, true)));
                    else if (st.startsWith("!miniticker@arr")) push(s, "!miniTicker@arr", list(f).stream().map(i -> mini(i, f)).collect(Collectors.toList()));
                    else if (st.startsWith("!markprice@arr")) push(s, st.replace("markprice", "markPrice"), list(f).stream().map(i -> markPrice(i, f)).collect(Collectors.toList()));
                    else if (st.equals("!ticker@arr")) push(s, "!ticker@arr", list(f).stream().map(i -> ticker(i, f, true)).collect(Collectors.toList()));
                    continue;
                }
                Instrument in = market.find(p[0].toUpperCase().replace("_PERP", ""));
                if (in == null || p.length < 2 || !list(f).contains(in)) continue;
                if (p[1].startsWith("depth")) depth.add(in);
                else if (p[1].equals("ticker")) push(s, st, ticker(in, f, true));
                else if (p[1].equals("bookticker")) push(s, st, bookTicker(in, f, true));
                else if (p[1].equals("miniticker")) push(s, st, mini(in, f));
                else if (p[1].startsWith("markprice")) push(s, st, markPrice(in, f));
                else if (p[1].startsWith("kline_") && INTERVALS.containsKey(p[1].substring(6))) {
                    long sec = INTERVALS.get(p[1].substring(6)), open = now / 1000 / sec * sec * 1000;
                    if (now - open < 1000) push(s, st, kline(in, f, in.candle(open - sec * 1000, sec), p[1].substring(6), true));
                    push(s, st, kline(in, f, in.candle(open, sec), p[1].substring(6), false));
                }
            }
        }
        depth.forEach(i -> book(i, true));
    }

    private Map<String, Object> mini(Instrument i, int f) {
        Instrument.Candle d = day(i);
        return map("e", "24hrMiniTicker", "E", System.currentTimeMillis(), "s", sym(i, f), "c", plain(d.close), "o", plain(d.open), "h", plain(d.high),
                "l", plain(d.low), "v", plain(d.volume), "q", plain(d.quoteVolume()));
    }

    private Map<String, Object> kline(Instrument i, int f, Instrument.Candle k, String interval, boolean closed) {
        long n = trades(k, i), first = k.openTime / 1000;
        return map("e", "kline", "E", System.currentTimeMillis(), "s", sym(i, f), "k", map("t", k.openTime, "T", k.closeTime, "s", sym(i, f), "i", interval,
                "f", first, "L", first + n - 1, "o", plain(k.open), "c", plain(k.close), "h", plain(k.high), "l", plain(k.low), "v", plain(k.volume), "n", n, "x", closed,
                "q", plain(k.quoteVolume()), "V", "0", "Q", "0", "B", "0"));
    }

    /** User data streams: executionReport on spot, ORDER_TRADE_UPDATE on futures, for the listen key's account. */
    void orderUpdate(Market.Order o) {
        for (Socket s : sockets) {
            String owner = (String) s.state.get("account");
            int f = (int) s.state.get("f");
            if (owner == null || !owner.equals(o.account.key + "|" + f) || o.futures == (f == SPOT) || !list(f).contains(o.instrument)) continue;
            Map<String, Object> r = order(o, f, false);
            long now = System.currentTimeMillis();
            // A partial fill is reported with execution type NEW, unlike Binance, which sends
            // TRADE for each fill.
            String x = o.status.equals(Market.Order.FILLED) ? "TRADE" : o.status.equals(Market.Order.CANCELED) ? "CANCELED" : "NEW";
            Map<String, Object> e = map("s", r.get("symbol"), "c", r.get("clientOrderId"), "S", r.get("side"), "o", r.get("type"), "f", r.get("timeInForce"),
                    "q", r.get("origQty"), "p", r.get("price"), "x", x, "X", r.get("status"), "i", r.get("orderId"), "z", r.get("executedQty"),
                    "L", plain(o.avgPrice), "T", o.updateTime);
            // On a combined stream, the event is wrapped with an empty stream name, unlike
            // Binance, which uses the listen key as the stream name for user data.
            push(s, "", f == SPOT ? withEvent(e, "executionReport", now) : map("e", "ORDER_TRADE_UPDATE", "E", now, "T", now, "o", e));
        }
    }

    static Map<String, Object> withEvent(Map<String, Object> e, String type, long now) {
        Map<String, Object> m = map("e", type, "E", now);
        m.putAll(e);
        return m;
    }
}
