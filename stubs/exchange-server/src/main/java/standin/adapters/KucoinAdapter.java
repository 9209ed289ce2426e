// Stand-in for Kucoin spot (api.kucoin.com, openapi-sandbox) and Kucoin futures (api-futures, api-sandbox-futures) REST, the bullet token flow and their websockets.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class KucoinAdapter extends Adapter {
    static final Map<String, Long> TYPES = new LinkedHashMap<>();
    static {
        String[] names = {"1min", "3min", "5min", "15min", "30min", "1hour", "2hour", "4hour", "6hour", "8hour", "12hour", "1day", "1week"};
        long[] secs = {60, 180, 300, 900, 1800, 3600, 7200, 14400, 21600, 28800, 43200, 86400, 604800};
        for (int i = 0; i < names.length; i++) TYPES.put(names[i], secs[i]);
    }
    private static final String SPOT_WS = "ws-api-spot.kucoin.com", FUT_WS = "ws-api-futures.kucoin.com";
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Placed> placed = new ConcurrentHashMap<>();
    private final Map<String, String> aliases = new ConcurrentHashMap<>();
    private final Map<String, Boolean> autoDeposit = new ConcurrentHashMap<>();
    private final List<Stop> stops = new CopyOnWriteArrayList<>();

    private record Placed(String symbol, String tif, int leverage) { }

    private record Stop(String id, Market.Account acc, Instrument in, boolean buy, boolean down, BigDecimal stopPrice, BigDecimal size,
                        String clientId, int leverage, long time) { }

    @Override
    public String[] hosts() {
        return new String[]{"api.kucoin.com", "openapi-sandbox.kucoin.com", "api-futures.kucoin.com", "api-sandbox-futures.kucoin.com", SPOT_WS, FUT_WS};
    }

    static String spot(Instrument in) { return in.base + "-" + in.quote; }

    static String contract(Instrument in) { return (in.base.equals("BTC") ? "XBT" : in.base) + in.quote + "M"; }

    /** A spot symbol (BTC-USDT) or a contract (XBTUSDTM). */
    Instrument resolve(String s) {
        if (s == null || s.isEmpty()) return null;
        Instrument in = market.find(s);
        String u = s.toUpperCase();
        return in != null || !u.endsWith("M") ? in : market.find(u.substring(0, u.length() - 1).replaceFirst("^XBT", "BTC"));
    }

    private List<Instrument> contracts() {
        List<Instrument> list = new ArrayList<>();
        for (Instrument in : market.instruments.values()) if (in.quote.equals("USDT")) list.add(in);
        return list;
    }

    private static BigDecimal lots(Instrument in, BigDecimal qty) { return qty.divide(in.lot, 0, RoundingMode.HALF_UP); }

    private static Map<String, Object> ok(Object data) { return map("code", "200000", "data", data); }

    private static void error(Call call, int status, String code, String msg) throws IOException { call.json(status, map("code", code, "msg", msg)); }

    private static Map<String, Object> page(List<?> all, Call call, int size) {
        int cur = Math.max(1, Integer.parseInt(call.param("currentPage", "1"))), ps = Integer.parseInt(call.param("pageSize", String.valueOf(size)));
        int from = Math.min(all.size(), (cur - 1) * ps), to = Math.min(all.size(), from + ps);
        return map("currentPage", cur, "pageSize", ps, "totalNum", all.size(), "totalPage", (all.size() + ps - 1) / ps, "items", all.subList(from, to));
    }

    private String symbolOf(Market.Order o) {
        Placed p = placed.get(o.id);
        return p != null ? p.symbol : o.futures ? contract(o.instrument) : spot(o.instrument);
    }

    private Market.Order order(Market.Account acc, String id) {
        return acc.orders.get(aliases.getOrDefault(id, id));
    }

    private BigDecimal fees(Market.Order o) {
        BigDecimal f = BigDecimal.ZERO;
        for (Market.Trade t : o.account.trades) if (t.order == o) f = f.add(t.fee);
        return f;
    }

    @Override
    public void http(Call call) throws Exception {
        String host = String.valueOf(call.header("Host"));
        boolean fut = host.contains("futures");
        Market.Account acc = market.account(call.header("KC-API-KEY"));
        try {
            if (call.path.equals("/api/v1/timestamp")) call.json(ok(System.currentTimeMillis()));
            else if (call.path.matches("/api/v1/bullet-(public|private)") && call.method.equals("POST")) {
                String token = UUID.randomUUID().toString().replace("-", "") + Long.toString(market.nextId(), 36);
                boolean priv = call.path.endsWith("private");
                tokens.put(token, priv ? "K" + (call.header("KC-API-KEY") == null ? "" : call.header("KC-API-KEY")) : "P");
                call.json(ok(map("token", token, "instanceServers", List.of(map("endpoint", "wss://" + (fut ? FUT_WS : SPOT_WS) + "/", "encrypt", true,
                        "protocol", "websocket", "pingInterval", 18000, "pingTimeout", 10000)))));
            } else if (fut) futures(call, acc);
            else spot(call, acc);
        } catch (Market.MarketException e) {
            boolean funds = e.getMessage().contains("balance");
            if (fut) error(call, 200, funds ? "300003" : "100004", e.getMessage());
            else error(call, 400, funds ? "200004" : "400100", e.getMessage());
        }
    }

    private void spot(Call call, Market.Account acc) throws Exception {
        String p = call.path;
        if (p.equals("/api/v1/symbols")) {
            List<Object> data = new ArrayList<>();
            for (Instrument in : market.instruments.values())
                data.add(map("symbol", spot(in), "name", spot(in), "baseCurrency", in.base, "quoteCurrency", in.quote, "feeCurrency", in.quote,
                        "market", in.quote, "baseMinSize", plain(in.lot), "quoteMinSize", plain(in.tick), "baseMaxSize", "10000000000",
                        "quoteMaxSize", "99999999", "baseIncrement", plain(in.lot), "quoteIncrement", plain(in.tick), "priceIncrement", plain(in.tick),
                        "priceLimitRate", "0.1", "isMarginEnabled", false, "enableTrading", true));
            call.json(ok(data));
        } else if (p.equals("/api/v1/markets")) {
            Set<String> quotes = new LinkedHashSet<>();
            for (Instrument in : market.instruments.values()) quotes.add(in.quote);
            call.json(ok(new ArrayList<>(quotes)));
        } else if (p.equals("/api/v1/market/allTickers")) {
            List<Object> data = new ArrayList<>();
            for (Instrument in : market.instruments.values()) {
                Instrument.Candle d = in.day();
                BigDecimal change = d.close.subtract(d.open);
                data.add(map("symbol", spot(in), "symbolName", spot(in), "buy", plain(in.book(true, 1).get(0)[0]), "sell", plain(in.book(false, 1).get(0)[0]),
                        "changeRate", plain(change.divide(d.open, 4, RoundingMode.HALF_UP)), "changePrice", plain(change), "high", plain(d.high),
                        "low", plain(d.low), "vol", plain(d.volume), "volValue", plain(d.quoteVolume()), "last", plain(d.close),
                        "averagePrice", plain(d.open.add(d.close).divide(BigDecimal.valueOf(2), in.tick.scale(), RoundingMode.HALF_UP)),
                        "takerFeeRate", plain(Market.FEE_RATE), "makerFeeRate", plain(Market.FEE_RATE), "takerCoefficient", "1", "makerCoefficient", "1"));
            }
            call.json(ok(map("time", System.currentTimeMillis(), "ticker", data)));
        } else if (p.equals("/api/v1/market/candles")) {
            Instrument in = market.find(call.param("symbol"));
            Long sec = TYPES.get(call.param("type", ""));
            if (in == null || sec == null) { error(call, 400, "400100", "Unsupported trading pair or type"); return; }
            long start = Long.parseLong(call.param("startAt", "0")), end = Long.parseLong(call.param("endAt", "0"));
            List<Instrument.Candle> candles = in.candles(sec, start > 0 ? start * 1000 : null, end > 0 ? end * 1000 : null, 1500);
            List<Object> data = new ArrayList<>();
            for (int i = candles.size() - 1; i >= 0; i--) data.add(spotCandle(candles.get(i)));
            call.json(ok(data));
        } else if (p.matches("/api/v1/market/orderbook/level2_(20|100)")) {
            Instrument in = market.find(call.param("symbol"));
            if (in == null) { error(call, 400, "400100", "Unsupported trading pair"); return; }
            int depth = p.endsWith("20") ? 20 : 100;
            long now = System.currentTimeMillis();
            call.json(ok(map("time", now, "sequence", String.valueOf(now), "bids", levels(in.book(true, depth), null), "asks", levels(in.book(false, depth), null))));
        } else if (p.equals("/api/v1/accounts")) {
            List<Object> data = new ArrayList<>();
            Set<String> assets = new java.util.TreeSet<>(acc.free.keySet());
            assets.addAll(acc.locked.keySet());
            // Balances are listed only for type trade, which is also the default here. Any other
            // type, such as main or margin, gives an empty list in this stub, unlike Kucoin, which
            // keeps separate main and trade accounts.
            if (call.param("type", "trade").equals("trade"))
                for (String c : assets)
                    data.add(map("id", Integer.toHexString((acc.key + c).hashCode()), "currency", c, "type", "trade", "balance", plain(acc.free(c).add(acc.locked(c))),
                            "available", plain(acc.free(c)), "holds", plain(acc.locked(c))));
            call.json(ok(data));
        } else if (p.equals("/api/v1/orders") && call.method.equals("GET")) {
            Instrument in = resolve(call.param("symbol"));
            boolean active = !"done".equals(call.param("status"));
            List<Object> items = new ArrayList<>();
            List<Market.Order> all = new ArrayList<>(acc.orders.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                Market.Order o = all.get(i);
                if (!o.futures && o.isOpen() == active && (in == null || o.instrument == in)) items.add(spotOrder(o));
            }
            call.json(ok(page(items, call, 50)));
        } else if (p.equals("/api/v1/orders") && call.method.equals("POST")) {
            JsonNode b = JSON.readTree(call.body);
            String symbol = b.path("symbol").asText();
            Instrument in = resolve(symbol);
            if (in == null) { error(call, 400, "400100", "Unsupported trading pair " + symbol); return; }
            boolean mkt = b.path("type").asText("limit").equals("market");
            String tif = b.path("timeInForce").asText("GTC");
            // A body with funds but no size is turned into a base size at the last price, rounded
            // down to the lot scale. The amount spent can therefore differ from funds, unlike
            // Kucoin, which fills a funds order against that quote amount.
            BigDecimal size = b.hasNonNull("size") ? new BigDecimal(b.path("size").asText())
                    : new BigDecimal(b.path("funds").asText("0")).divide(in.last(), Math.max(in.lot.scale(), 0), RoundingMode.DOWN);
            // Body fields such as postOnly, hidden, iceberg and stp are not read here, and
            // spotOrder always reports them as false or empty. Kucoin honours them.
            Market.Order o = market.place(acc, in, b.path("side").asText().equals("buy"), mkt, mkt ? null : new BigDecimal(b.path("price").asText("0")),
                    size, b.path("clientOid").asText(null), false);
            placed.put(o.id, new Placed(symbol, mkt ? "GTC" : tif, 1));
            // IOC and FOK are both handled by cancelling whatever is still open after placement.
            // Anything already filled stays filled, whereas a Kucoin FOK order fills in full or
            // not at all.
            if (o.isOpen() && (tif.equals("IOC") || tif.equals("FOK"))) market.cancel(acc, o.id);
            call.json(ok(map("orderId", o.id)));
        } else if (p.matches("/api/v1/orders/[^/]+")) {
            String id = p.substring(p.lastIndexOf('/') + 1);
            Market.Order o = order(acc, id);
            if (o == null || o.futures) { error(call, 404, "400100", "order not exist."); return; }
            if (call.method.equals("DELETE")) {
                market.cancel(acc, o.id);
                call.json(ok(map("cancelledOrderIds", List.of(id))));
            } else call.json(ok(spotOrder(o)));
        } else if (p.equals("/api/v1/fills")) {
            Instrument in = resolve(call.param("symbol"));
            String orderId = call.param("orderId");
            List<Object> items = new ArrayList<>();
            for (int i = acc.trades.size() - 1; i >= 0; i--) {
                Market.Trade t = acc.trades.get(i);
                if (t.order.futures || in != null && t.order.instrument != in || orderId != null && !t.order.id.equals(orderId)) continue;
                // Every fill here is reported as taker with an empty counterOrderId, while Kucoin
                // reports maker or taker for each fill.
                items.add(map("symbol", symbolOf(t.order), "tradeId", t.id, "orderId", t.order.id, "counterOrderId", "", "side", t.order.buy ? "buy" : "sell",
                        "liquidity", "taker", "forceTaker", false, "price", plain(t.price), "size", plain(t.qty), "funds", plain(t.price.multiply(t.qty)),
                        "fee", plain(t.fee), "feeRate", plain(Market.FEE_RATE), "feeCurrency", t.order.instrument.quote, "stop", "",
                        "type", t.order.market ? "market" : "limit", "createdAt", t.time, "tradeType", "TRADE"));
            }
            call.json(ok(page(items, call, 50)));
        } else error(call, 404, "404000", "Url Not Found " + p);
    }

    private Map<String, Object> spotOrder(Market.Order o) {
        Placed pl = placed.get(o.id);
        return map("id", o.id, "symbol", symbolOf(o), "opType", "DEAL", "type", o.market ? "market" : "limit", "side", o.buy ? "buy" : "sell",
                "price", o.market ? "0" : plain(o.price), "size", plain(o.qty), "funds", "0", "dealFunds", plain(o.filled.multiply(o.avgPrice)),
                "dealSize", plain(o.filled), "fee", plain(fees(o)), "feeCurrency", o.instrument.quote, "stp", "", "stop", "",
                "timeInForce", pl == null ? "GTC" : pl.tif, "postOnly", false, "hidden", false, "iceberg", false, "isActive", o.isOpen(),
                "cancelExist", Market.Order.CANCELED.equals(o.status), "createdAt", o.time, "clientOid", o.clientId, "channel", "API", "tradeType", "TRADE");
    }

    private static List<String> spotCandle(Instrument.Candle c) {
        return List.of(String.valueOf(c.openTime / 1000), plain(c.open), plain(c.close), plain(c.high), plain(c.low), plain(c.volume), plain(c.quoteVolume()));
    }

    /** Levels as [price, qty] strings (spot) or [price, contracts] numbers (futures, in given). */
    private static List<List<Object>> levels(List<BigDecimal[]> book, Instrument contractOf) {
        List<List<Object>> out = new ArrayList<>();
        for (BigDecimal[] l : book)
            out.add(contractOf == null ? List.of(plain(l[0]), plain(l[1])) : List.of(l[0], lots(contractOf, l[1]).max(BigDecimal.ONE)));
        return out;
    }

    private static double funding(Instrument in) {
        Instrument.Candle d = in.day();
        double change = d.close.subtract(d.open).doubleValue() / d.open.doubleValue();
        return Math.round(Math.max(-0.00375, Math.min(0.00375, change / 100)) * 1e6) / 1e6;
    }

    private void futures(Call call, Market.Account acc) throws Exception {
        String p = call.path;
        if (p.equals("/api/v1/contracts/active")) {
            List<Object> data = new ArrayList<>();
            for (Instrument in : contracts()) data.add(contractInfo(in));
            call.json(ok(data));
            return;
        }
        Instrument in = resolve(call.param("symbol"));
        if (in != null && !in.quote.equals("USDT")) in = null;
        if (p.equals("/api/v1/ticker") || p.equals("/api/v1/kline/query") || p.equals("/api/v1/level2/snapshot") || p.equals("/api/v1/position")) {
            if (in == null) { error(call, 200, "300000", "contract " + call.param("symbol") + " does not exist"); return; }
        }
        long now = System.currentTimeMillis();
        if (p.equals("/api/v1/ticker")) {
            BigDecimal[] bid = in.book(true, 1).get(0), ask = in.book(false, 1).get(0);
            call.json(ok(map("sequence", now, "symbol", contract(in), "side", in.last().doubleValue() >= in.priceAt(now - 1000) ? "buy" : "sell",
                    "size", tradeSize(in), "price", plain(in.last()), "bestBidSize", lots(in, bid[1]).max(BigDecimal.ONE), "bestBidPrice", plain(bid[0]),
                    "bestAskPrice", plain(ask[0]), "tradeId", Long.toHexString(now), "ts", now * 1_000_000L, "bestAskSize", lots(in, ask[1]).max(BigDecimal.ONE))));
        } else if (p.equals("/api/v1/kline/query")) {
            long sec = Long.parseLong(call.param("granularity", "1")) * 60;
            String to = call.param("to"), from = call.param("from");
            List<Object> data = new ArrayList<>();
            for (Instrument.Candle c : in.candles(sec, from == null ? null : Long.parseLong(from), to == null ? null : Long.parseLong(to) - 1, 200))
                data.add(List.of(c.openTime, c.open, c.high, c.low, c.close, lots(in, c.volume)));
            call.json(ok(data));
        } else if (p.equals("/api/v1/level2/snapshot")) {
            call.json(ok(map("symbol", contract(in), "sequence", now, "asks", levels(in.book(false, 100), in), "bids", levels(in.book(true, 100), in),
                    "ts", now * 1_000_000L)));
        } else if (p.equals("/api/v1/account-overview")) {
            String cur = call.param("currency", "USDT").toUpperCase();
            BigDecimal upnl = BigDecimal.ZERO, posMargin = BigDecimal.ZERO, orderMargin = BigDecimal.ZERO;
            for (Market.Position pos : acc.positions.values())
                if (pos.instrument.quote.equals(cur)) {
                    upnl = upnl.add(pos.unrealizedPnl());
                    posMargin = posMargin.add(pos.qty.abs().multiply(pos.entryPrice).divide(BigDecimal.valueOf(acc.leverage(pos.instrument)), 8, RoundingMode.UP));
                }
            for (Market.Order o : acc.openOrders()) if (o.futures && o.instrument.quote.equals(cur)) orderMargin = orderMargin.add(o.locked);
            BigDecimal free = acc.free(cur);
            call.json(ok(map("accountEquity", free.add(orderMargin).add(upnl), "unrealisedPNL", upnl, "marginBalance", free.add(orderMargin),
                    "positionMargin", posMargin, "orderMargin", orderMargin, "frozenFunds", BigDecimal.ZERO,
                    "availableBalance", free.subtract(posMargin).max(BigDecimal.ZERO), "currency", cur)));
        } else if (p.equals("/api/v1/orders") && call.method.equals("GET")) {
            boolean active = !"done".equals(call.param("status"));
            List<Object> items = new ArrayList<>();
            List<Market.Order> all = new ArrayList<>(acc.orders.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                Market.Order o = all.get(i);
                if (o.futures && o.isOpen() == active && (in == null || o.instrument == in)) items.add(futuresOrder(o));
            }
            call.json(ok(page(items, call, 50)));
        } else if (p.equals("/api/v1/stopOrders")) {
            List<Object> items = new ArrayList<>();
            for (Stop s : stops)
                if (s.acc == acc && (in == null || s.in == in))
                    items.add(map("id", s.id, "symbol", contract(s.in), "type", "market", "side", s.buy ? "buy" : "sell", "price", s.stopPrice, "size", s.size,
                            "value", s.stopPrice.multiply(s.size).multiply(s.in.lot), "stop", s.down ? "down" : "up", "stopPriceType", "TP",
                            "stopTriggered", false, "stopPrice", s.stopPrice, "leverage", String.valueOf(s.leverage), "clientOid", s.clientId,
                            "isActive", false, "createdAt", s.time, "status", "open", "settleCurrency", s.in.quote));
            call.json(ok(page(items, call, 50)));
        } else if (p.equals("/api/v1/orders") && call.method.equals("POST")) {
            JsonNode b = JSON.readTree(call.body);
            Instrument c = resolve(b.path("symbol").asText());
            if (c == null || !c.quote.equals("USDT")) { error(call, 200, "300000", "contract " + b.path("symbol").asText() + " does not exist"); return; }
            int lev = b.path("leverage").asInt(0);
            if (lev > 0) acc.leverage.put(c.base + "/" + c.quote, lev);
            boolean buy = b.path("side").asText().equals("buy"), mkt = b.path("type").asText("limit").equals("market");
            BigDecimal size = new BigDecimal(b.path("size").asText("0"));
            if (size.signum() <= 0) { error(call, 200, "100001", "size must be positive"); return; }
            String tif = b.path("timeInForce").asText(""), clientId = b.path("clientOid").asText(null);
            // Any stop order is held in stops and later placed by tick as a market order, whatever
            // its type or price. Kucoin also accepts stop-limit orders. The stopPriceType in the
            // body is also ignored, and the stop order listing always shows TP.
            if (!b.path("stop").asText("").isEmpty()) {
                Stop s = new Stop(String.valueOf(market.nextId()), acc, c, buy, b.path("stop").asText().equals("down"),
                        new BigDecimal(b.path("stopPrice").asText()), size, clientId, acc.leverage(c), now);
                stops.add(s);
                listen(this::tick, this::orderEvent);
                call.json(ok(map("orderId", s.id)));
                return;
            }
            // The reduceOnly and closeOrder fields in the body are not read, and futuresOrder
            // always reports them as false. On Kucoin they restrict an order to reducing or
            // closing a position.
            Market.Order o = market.place(acc, c, buy, mkt, mkt ? null : new BigDecimal(b.path("price").asText("0")), size.multiply(c.lot), clientId, true);
            placed.put(o.id, new Placed(contract(c), tif.isEmpty() ? "GTC" : tif, acc.leverage(c)));
            if (o.isOpen() && (tif.equals("IOC") || tif.equals("FOK"))) market.cancel(acc, o.id);
            call.json(ok(map("orderId", o.id)));
        } else if (p.matches("/api/v1/orders/[^/]+")) {
            String id = p.substring(p.lastIndexOf('/') + 1);
            if (call.method.equals("DELETE") && stops.removeIf(s -> s.id.equals(id) && s.acc == acc)) {
                call.json(ok(map("cancelledOrderIds", List.of(id))));
                return;
            }
            Market.Order o = order(acc, id);
            if (o == null || !o.futures) { error(call, 200, "100004", "order not exist"); return; }
            if (call.method.equals("DELETE")) {
                market.cancel(acc, o.id);
                call.json(ok(map("cancelledOrderIds", List.of(id))));
            } else call.json(ok(futuresOrder(o)));
        } else if (p.equals("/api/v1/fills")) {
            long start = Long.parseLong(call.param("startAt", "0")), end = Long.parseLong(call.param("endAt", String.valueOf(Long.MAX_VALUE)));
            List<Object> items = new ArrayList<>();
            for (int i = acc.trades.size() - 1; i >= 0; i--) {
                Market.Trade t = acc.trades.get(i);
                Instrument ti = t.order.instrument;
                if (!t.order.futures || t.time < start || t.time > end || in != null && ti != in) continue;
                // Liquidity is always taker and forceTaker always true in this stub, while Kucoin
                // reports the actual role of each fill.
                items.add(map("symbol", contract(ti), "tradeId", t.id, "orderId", t.order.id, "side", t.order.buy ? "buy" : "sell", "liquidity", "taker",
                        "forceTaker", true, "price", t.price, "size", lots(ti, t.qty), "value", t.price.multiply(t.qty), "feeRate", Market.FEE_RATE,
                        "fixFee", 0, "feeCurrency", ti.quote, "stop", "", "fee", t.fee, "orderType", t.order.market ? "market" : "limit",
                        "tradeType", "trade", "createdAt", t.time, "settleCurrency", ti.quote, "tradeTime", t.time * 1_000_000L));
            }
            call.json(ok(page(items, call, 50)));
        } else if (p.equals("/api/v1/position")) {
            call.json(ok(position(acc, in)));
        } else if (p.equals("/api/v1/positions")) {
            List<Object> data = new ArrayList<>();
            for (Market.Position pos : acc.positions.values()) if (pos.qty.signum() != 0) data.add(position(acc, pos.instrument));
            call.json(ok(data));
        } else if (p.equals("/api/v1/position/margin/auto-deposit-status") && call.method.equals("POST")) {
            JsonNode b = JSON.readTree(call.body);
            Instrument c = resolve(b.path("symbol").asText());
            if (c == null) { error(call, 200, "300000", "contract " + b.path("symbol").asText() + " does not exist"); return; }
            autoDeposit.put(acc.key + "|" + contract(c), b.path("status").asBoolean());
            call.json(ok(true));
        } else error(call, 404, "404000", "Url Not Found " + p);
    }

    private BigDecimal tradeSize(Instrument in) {
        return BigDecimal.valueOf(in.volume24h / 86400).divide(in.lot, 0, RoundingMode.UP).max(BigDecimal.ONE);
    }

    private Map<String, Object> contractInfo(Instrument in) {
        Instrument.Candle d = in.day();
        long now = System.currentTimeMillis();
        BigDecimal open = BigDecimal.ZERO;
        for (Market.Account a : market.accounts.values()) {
            Market.Position pos = a.positions.get(in.base + "/" + in.quote);
            if (pos != null) open = open.add(lots(in, pos.qty.abs()));
        }
        return map("symbol", contract(in), "rootSymbol", in.quote, "type", "FFWCSX", "firstOpenDate", market.startMillis - 86_400_000L * 365,
                "expireDate", null, "settleDate", null, "baseCurrency", in.base.equals("BTC") ? "XBT" : in.base, "quoteCurrency", in.quote,
                "settleCurrency", in.quote, "maxOrderQty", 1_000_000, "maxPrice", in.round(in.startPrice * 100), "lotSize", 1, "tickSize", in.tick,
                "indexPriceTickSize", in.tick, "multiplier", in.lot, "initialMargin", 0.01, "maintainMargin", 0.005, "maxRiskLimit", 200000,
                "minRiskLimit", 200000, "riskStep", 100000, "makerFeeRate", Market.FEE_RATE, "takerFeeRate", Market.FEE_RATE, "takerFixFee", 0,
                "makerFixFee", 0, "settlementFee", null, "isDeleverage", true, "isQuanto", false, "isInverse", false, "markMethod", "FairPrice",
                "fairMethod", "FundingRate", "fundingBaseSymbol", ".XBTINT8H", "fundingQuoteSymbol", ".USDTINT8H", "fundingRateSymbol", "." + contract(in) + "FPI8H",
                "indexSymbol", "." + contract(in).replaceAll("M$", ""), "status", "Open", "fundingFeeRate", funding(in), "predictedFundingFeeRate", funding(in),
                "openInterest", plain(open), "turnoverOf24h", d.quoteVolume(), "volumeOf24h", d.volume, "markPrice", d.close, "indexPrice", d.close,
                "lastTradePrice", d.close, "nextFundingRateTime", 28_800_000L - now % 28_800_000L, "maxLeverage", 100,
                "priceChgPct", d.close.subtract(d.open).divide(d.open, 4, RoundingMode.HALF_UP));
    }

    private Map<String, Object> futuresOrder(Market.Order o) {
        Instrument in = o.instrument;
        Placed pl = placed.get(o.id);
        BigDecimal price = o.market ? o.avgPrice : o.price;
        return map("id", o.id, "symbol", contract(in), "type", o.market ? "market" : "limit", "side", o.buy ? "buy" : "sell", "price", price,
                "size", lots(in, o.qty), "value", price.multiply(o.qty), "dealValue", o.filled.multiply(o.avgPrice), "dealSize", lots(in, o.filled),
                "stp", "", "stop", "", "stopPriceType", "", "stopTriggered", false, "stopPrice", null, "timeInForce", pl == null ? "GTC" : pl.tif,
                "postOnly", false, "hidden", false, "iceberg", false, "leverage", String.valueOf(pl == null ? 1 : pl.leverage), "forceHold", false,
                "closeOrder", false, "visibleSize", null, "clientOid", o.clientId, "remark", null, "tags", null, "isActive", o.isOpen(),
                "cancelExist", Market.Order.CANCELED.equals(o.status), "createdAt", o.time, "updatedAt", o.updateTime, "endAt", o.isOpen() ? null : o.updateTime,
                "orderTime", o.time * 1_000_000L, "settleCurrency", in.quote, "status", o.isOpen() ? "open" : "done", "filledSize", lots(in, o.filled),
                "filledValue", o.filled.multiply(o.avgPrice), "reduceOnly", false);
    }

    private Map<String, Object> position(Market.Account acc, Instrument in) {
        Market.Position pos = acc.positions.get(in.base + "/" + in.quote);
        BigDecimal qty = pos == null ? BigDecimal.ZERO : pos.qty, entry = pos == null ? BigDecimal.ZERO : pos.entryPrice, last = in.last();
        BigDecimal realised = pos == null ? BigDecimal.ZERO : pos.realizedPnl, upnl = pos == null ? BigDecimal.ZERO : pos.unrealizedPnl();
        int lev = acc.leverage(in);
        long opened = 0;
        BigDecimal running = BigDecimal.ZERO, comm = BigDecimal.ZERO;
        for (Market.Trade t : acc.trades) {
            if (!t.order.futures || t.order.instrument != in) continue;
            if (running.signum() == 0) { opened = t.time; comm = BigDecimal.ZERO; }
            running = running.add(t.order.buy ? t.qty : t.qty.negate());
            comm = comm.add(t.fee);
        }
        BigDecimal cost = qty.multiply(entry), init = cost.abs().divide(BigDecimal.valueOf(lev), 8, RoundingMode.UP);
        BigDecimal liq = qty.signum() == 0 ? BigDecimal.ZERO : in.round(entry.doubleValue() * (1 - qty.signum() * (1.0 / lev - 0.005)));
        BigDecimal bankrupt = qty.signum() == 0 ? BigDecimal.ZERO : in.round(entry.doubleValue() * (1 - qty.signum() * (1.0 / lev)));
        return map("id", Integer.toHexString((acc.key + contract(in)).hashCode()), "symbol", contract(in), "autoDeposit",
                autoDeposit.getOrDefault(acc.key + "|" + contract(in), false), "maintMarginReq", 0.005, "riskLimit", 200000, "realLeverage", lev,
                "crossMode", false, "delevPercentage", 0.0, "openingTimestamp", opened, "currentTimestamp", System.currentTimeMillis(),
                "currentQty", lots(in, qty).longValue(), "currentCost", cost, "currentComm", comm, "unrealisedCost", cost, "realisedGrossCost", 0,
                "realisedCost", realised.negate().add(comm), "isOpen", qty.signum() != 0, "markPrice", last, "markValue", qty.multiply(last), "posCost", cost,
                "posCross", 0, "posInit", init, "posComm", comm, "posLoss", 0, "posMargin", init.add(comm), "posMaint", cost.abs().multiply(new BigDecimal("0.005")),
                "maintMargin", init.add(upnl), "realisedGrossPnl", realised, "realisedPnl", realised.subtract(comm), "unrealisedPnl", upnl,
                "unrealisedPnlPcnt", cost.signum() == 0 ? 0 : upnl.divide(cost.abs(), 4, RoundingMode.HALF_UP),
                "unrealisedRoePcnt", init.signum() == 0 ? 0 : upnl.divide(init, 4, RoundingMode.HALF_UP), "avgEntryPrice", entry,
                "liquidationPrice", liq, "bankruptPrice", bankrupt, "settleCurrency", in.quote);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void open(Socket s) throws Exception {
        String token = s.query == null ? null : s.query.replaceAll("(^|.*&)token=([^&]*).*", "$2");
        String kind = token == null ? null : tokens.get(token);
        if (kind == null) {
            s.sendJson(map("id", String.valueOf(market.nextId()), "type", "error", "code", 401, "data", "token is invalid"));
            s.close();
            return;
        }
        s.state.put("fut", s.host.startsWith(FUT_WS));
        s.state.put("private", kind.startsWith("K"));
        if (kind.startsWith("K")) s.state.put("acc", market.account(kind.length() > 1 ? kind.substring(1) : null));
        s.state.put("subs", ConcurrentHashMap.newKeySet());
        sockets.add(s);
        listen(this::tick, this::orderEvent);
        s.sendJson(map("id", token.substring(0, 12), "type", "welcome"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void text(Socket s, String message) throws Exception {
        JsonNode msg = JSON.readTree(message);
        String type = msg.path("type").asText(), id = msg.path("id").asText();
        if (type.equals("ping")) { s.sendJson(map("id", id, "type", "pong", "timestamp", System.currentTimeMillis() * 1000)); return; }
        if (!type.equals("subscribe") && !type.equals("unsubscribe")) {
            s.sendJson(map("id", id, "type", "error", "code", 400, "data", "unknown message type " + type));
            return;
        }
        String topic = msg.path("topic").asText();
        String problem = check(s, topic);
        if (problem != null) { s.sendJson(map("id", id, "type", "error", "code", 404, "data", problem)); return; }
        Set<String> subs = (Set<String>) s.state.get("subs");
        if (type.equals("unsubscribe")) subs.remove(topic);
        else subs.add(topic);
        if (msg.path("response").asBoolean()) s.sendJson(map("id", id, "type", "ack"));
        if (type.equals("subscribe")) push(s, topic, true);
    }

    /** Null when the topic is one this socket serves, else the reason. */
    private String check(Socket s, String topic) {
        int colon = topic.indexOf(':');
        String channel = colon < 0 ? topic : topic.substring(0, colon), args = colon < 0 ? "" : topic.substring(colon + 1);
        boolean fut = (Boolean) s.state.get("fut"), priv = (Boolean) s.state.get("private");
        if (channel.equals(fut ? "/contractMarket/tradeOrders" : "/spotMarket/tradeOrders")) return priv ? null : "topic " + topic + " needs a private token";
        Set<String> known = fut ? Set.of("/contractMarket/tickerV2", "/contract/instrument", "/contractMarket/execution", "/contractMarket/level2")
                : Set.of("/market/ticker", "/market/candles");
        if (!known.contains(channel) || args.isEmpty()) return "topic " + topic + " is not found";
        if (channel.equals("/market/ticker")) return args.equals("all") || args.split(",").length > 0 && allKnown(args, false) ? null : "topic " + topic + " is not found";
        if (channel.equals("/market/candles")) {
            int u = args.lastIndexOf('_');
            return u > 0 && market.find(args.substring(0, u)) != null && TYPES.containsKey(args.substring(u + 1)) ? null : "topic " + topic + " is not found";
        }
        return allKnown(args, true) ? null : "topic " + topic + " is not found";
    }

    private boolean allKnown(String symbols, boolean fut) {
        for (String sym : symbols.split(",")) {
            Instrument in = fut ? resolve(sym) : market.find(sym);
            if (in == null || fut && !(in.quote.equals("USDT") && sym.equalsIgnoreCase(contract(in)))) return false;
        }
        return true;
    }

    private void push(Socket s, String topic, boolean first) throws IOException {
        int colon = topic.indexOf(':');
        if (colon < 0 || topic.endsWith("tradeOrders")) return;
        String channel = topic.substring(0, colon), args = topic.substring(colon + 1);
        long now = System.currentTimeMillis();
        if (channel.equals("/market/ticker")) {
            for (Instrument in : market.instruments.values()) {
                if (!args.equals("all") && !List.of(args.split(",")).contains(spot(in))) continue;
                BigDecimal[] bid = in.book(true, 1).get(0), ask = in.book(false, 1).get(0);
                s.sendJson(map("type", "message", "topic", topic, "subject", args.equals("all") ? spot(in) : "trade.ticker", "data",
                        map("sequence", String.valueOf(now), "price", plain(in.last()), "size", plain(tradeSize(in).multiply(in.lot)), "bestAsk", plain(ask[0]),
                                "bestAskSize", plain(ask[1]), "bestBid", plain(bid[0]), "bestBidSize", plain(bid[1]), "time", now)));
            }
        } else if (channel.equals("/market/candles")) {
            int u = args.lastIndexOf('_');
            Instrument in = market.find(args.substring(0, u));
            long ms = TYPES.get(args.substring(u + 1)) * 1000;
            s.sendJson(map("type", "message", "topic", topic, "subject", "trade.candles.update", "data",
                    map("symbol", args.substring(0, u), "candles", spotCandle(in.candle(Math.floorDiv(now, ms) * ms, ms / 1000)), "time", now * 1_000_000L)));
        } else {
            for (String sym : args.split(",")) {
                Instrument in = resolve(sym);
                String t = channel + ":" + sym;
                if (channel.equals("/contractMarket/tickerV2")) {
                    BigDecimal[] bid = in.book(true, 1).get(0), ask = in.book(false, 1).get(0);
                    s.sendJson(map("type", "message", "topic", t, "subject", "tickerV2", "data", map("symbol", sym, "sequence", now,
                            "bestBidSize", lots(in, bid[1]).max(BigDecimal.ONE), "bestBidPrice", plain(bid[0]), "bestAskPrice", plain(ask[0]),
                            "bestAskSize", lots(in, ask[1]).max(BigDecimal.ONE), "ts", now * 1_000_000L)));
                } else if (channel.equals("/contract/instrument")) {
                    s.sendJson(map("type", "message", "topic", t, "subject", "mark.index.price", "data",
                            map("granularity", 1000, "indexPrice", in.last(), "markPrice", in.last(), "timestamp", now)));
                    if (first || now / 1000 % 60 == 0)
                        s.sendJson(map("type", "message", "topic", t, "subject", "funding.rate", "data", map("granularity", 60000, "fundingRate", funding(in), "timestamp", now)));
                } else if (channel.equals("/contractMarket/execution")) {
                    if (first) continue;
                    s.sendJson(map("type", "message", "topic", t, "subject", "match", "data", map("symbol", sym, "sequence", now,
                            "side", in.last().doubleValue() >= in.priceAt(now - 1000) ? "buy" : "sell", "size", tradeSize(in), "price", plain(in.last()),
                            "takerOrderId", Long.toHexString(now * 31), "makerOrderId", Long.toHexString(now * 17), "tradeId", Long.toHexString(now), "ts", now * 1_000_000L)));
                } else {
                    // Each level2 message here carries only the best bid as a buy change. Kucoin
                    // sends every book change on either side.
                    s.sendJson(map("type", "message", "topic", t, "subject", "level2", "data", map("sequence", now,
                            "change", plain(in.book(true, 1).get(0)[0]) + ",buy," + lots(in, in.book(true, 1).get(0)[1]).max(BigDecimal.ONE), "timestamp", now)));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        for (Stop st : stops) {
            BigDecimal last = st.in.last();
            if (st.down ? last.compareTo(st.stopPrice) > 0 : last.compareTo(st.stopPrice) < 0) continue;
            stops.remove(st);
            st.acc.leverage.put(st.in.base + "/" + st.in.quote, st.leverage);
            try {
                Market.Order o = market.place(st.acc, st.in, st.buy, true, null, st.size.multiply(st.in.lot), st.clientId, true);
                aliases.put(st.id, o.id);
                placed.put(o.id, new Placed(contract(st.in), "GTC", st.leverage));
            } catch (Market.MarketException ignored) {
            }
        }
        eachOpen(s -> {
            for (String topic : (Set<String>) s.state.get("subs")) push(s, topic, false);
        });
    }

    private void orderEvent(Market.Order o) {
        String topic = o.futures ? "/contractMarket/tradeOrders" : "/spotMarket/tradeOrders";
        for (Socket s : sockets) {
            if (!Boolean.TRUE.equals(s.state.get("private")) || s.state.get("acc") != o.account || !((Set<?>) s.state.get("subs")).contains(topic)) continue;
            try {
                if (Market.Order.FILLED.equals(o.status)) {
                    s.sendJson(orderMessage(o, topic, "match"));
                    s.sendJson(orderMessage(o, topic, "filled"));
                } else s.sendJson(orderMessage(o, topic, o.isOpen() ? "open" : "canceled"));
            } catch (IOException ignored) {
            }
        }
    }

    private Map<String, Object> orderMessage(Market.Order o, String topic, String type) {
        Instrument in = o.instrument;
        java.util.function.Function<BigDecimal, Object> size = q -> o.futures ? lots(in, q) : plain(q);
        Map<String, Object> data = map("symbol", symbolOf(o), "orderType", o.market ? "market" : "limit", "side", o.buy ? "buy" : "sell", "orderId", o.id,
                "type", type, "orderTime", o.futures ? o.time * 1_000_000L : o.time, "size", size.apply(o.qty), "filledSize", size.apply(o.filled),
                "price", plain(o.market ? o.avgPrice : o.price), "clientOid", o.clientId, "remainSize", size.apply(o.isOpen() ? o.qty.subtract(o.filled) : BigDecimal.ZERO),
                "status", type.equals("match") ? "match" : o.isOpen() ? "open" : "done", "ts", System.currentTimeMillis() * 1_000_000L);
        if (type.equals("match")) {
            String tradeId = "";
            for (Market.Trade t : o.account.trades) if (t.order == o) tradeId = t.id;
            // matchPrice and matchSize here are the order's average price and total filled size,
            // and tradeId is that of its latest trade. Kucoin's match message carries the price
            // and size of that single match.
            data.putAll(map("matchPrice", plain(o.avgPrice), "matchSize", size.apply(o.filled), "tradeId", tradeId, "liquidity", "taker"));
        }
        return map("type", "message", "topic", topic, "subject", "orderChange", "channelType", "private", "data", data);
    }
}
