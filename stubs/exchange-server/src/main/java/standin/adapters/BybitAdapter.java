// Stand-in for Bybit v5: REST on api.bybit.com (spot, linear, inverse), public and private websockets on stream.bybit.com.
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

public class BybitAdapter extends Adapter {
    /**
     * One fixed funding rate and an 8-hour interval apply to every linear and inverse symbol in
     * this stub, whereas the real exchange sets rates per symbol and they change over time.
     */
    static final BigDecimal FUNDING_RATE = new BigDecimal("0.0001");
    static final long FUNDING_MS = 8 * 3_600_000L;
    private final Map<String, Map<String, Object>> conditionals = new ConcurrentHashMap<>();
    private final Map<String, String> tif = new ConcurrentHashMap<>();
    private final Set<String> reduce = ConcurrentHashMap.newKeySet(), hedged = ConcurrentHashMap.newKeySet(), sent = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"api.bybit.com", "api-testnet.bybit.com", "stream.bybit.com"};
    }

    private List<Instrument> list(String cat) {
        List<Instrument> l = new ArrayList<>();
        for (Instrument i : market.instruments.values())
            if (cat.equals("spot") || (cat.equals("linear") ? i.quote.equals("USDT") : i.quote.equals("USD"))) l.add(i);
        return l;
    }

    private Instrument inst(String cat, String symbol) {
        Instrument i = market.find(symbol);
        return i != null && list(cat).contains(i) && symbol.equalsIgnoreCase(i.base + i.quote) ? i : null;
    }

    private static String cat(Market.Order o) {
        return !o.futures ? "spot" : o.instrument.quote.equals("USD") ? "inverse" : "linear";
    }

    private void ok(Call c, Object result) throws java.io.IOException {
        c.json(map("retCode", 0, "retMsg", "OK", "result", result, "retExtInfo", Map.of(), "time", System.currentTimeMillis()));
    }

    private void err(Call c, int code, String msg) throws java.io.IOException {
        c.json(map("retCode", code, "retMsg", msg, "result", Map.of(), "retExtInfo", Map.of(), "time", System.currentTimeMillis()));
    }

    @Override
    public void http(Call c) throws Exception {
        listen(this::tick, this::orderChanged);
        JsonNode body = c.body == null || !c.body.trim().startsWith("{") ? JSON.createObjectNode() : JSON.readTree(c.body);
        String cat = body.has("category") ? body.path("category").asText() : c.param("category", "spot");
        String symbol = body.has("symbol") ? body.path("symbol").asText() : c.param("symbol");
        // The API key header alone selects the account in this stub. No request signature or
        // timestamp is checked, unlike the real API.
        Market.Account a = market.account(c.header("X-BAPI-API-KEY"));
        try {
            switch (c.path) {
                case "/v3/public/time" -> ok(c, map("timeSecond", String.valueOf(System.currentTimeMillis() / 1000), "timeNano", String.valueOf(System.currentTimeMillis() * 1_000_000)));
                case "/v5/market/instruments-info" -> instruments(c, cat);
                case "/v5/market/tickers" -> {
                    List<Object> l = new ArrayList<>();
                    for (Instrument i : list(cat)) if (symbol == null || i == inst(cat, symbol)) l.add(ticker(i, cat));
                    ok(c, map("category", cat, "list", l));
                }
                case "/v5/market/orderbook" -> {
                    Instrument i = inst(cat, symbol);
                    if (i == null) { err(c, 10001, "params error: symbol invalid"); return; }
                    int n = Integer.parseInt(c.param("limit", "25"));
                    ok(c, map("s", symbol, "b", levels(i.book(true, n)), "a", levels(i.book(false, n)), "ts", System.currentTimeMillis(), "u", market.nextId()));
                }
                case "/v5/market/kline" -> kline(c, cat, symbol);
                // Account info returns fixed values here, regardless of the account's actual
                // settings.
                case "/v5/account/info" -> ok(c, map("unifiedMarginStatus", 3, "marginMode", "REGULAR_MARGIN", "isMasterTrader", false, "spotHedgingStatus", "OFF", "updatedTime", String.valueOf(market.startMillis)));
                case "/v5/account/wallet-balance" -> wallet(c, a, c.param("accountType", "UNIFIED"));
                case "/v5/position/list" -> positions(c, a, cat, symbol, c.param("settleCoin"));
                case "/v5/position/set-leverage" -> {
                    Instrument i = inst(cat, symbol);
                    if (i == null || cat.equals("spot")) { err(c, 10001, "params error: symbol invalid"); return; }
                    // Only buyLeverage is read in this stub. Any sellLeverage in the body is
                    // ignored, and the integer part of the value becomes the leverage for both
                    // directions.
                    int lev = new BigDecimal(body.path("buyLeverage").asText()).intValue();
                    if (lev == a.leverage(i)) { err(c, 110043, "leverage not modified"); return; }
                    a.leverage.put(i.base + "/" + i.quote, lev);
                    ok(c, Map.of());
                }
                case "/v5/position/switch-mode" -> {
                    if (body.path("mode").asInt() == 3) hedged.add(a.key + symbol); else hedged.remove(a.key + symbol);
                    ok(c, Map.of());
                }
                case "/v5/order/realtime" -> {
                    List<Object> l = new ArrayList<>();
                    for (Market.Order o : a.openOrders()) if (cat(o).equals(cat) && (symbol == null || symbol.equals(o.instrument.base + o.instrument.quote))) l.add(order(o));
                    for (Map<String, Object> o : conditionals.values()) if (a.key.equals(o.get("key")) && cat.equals(o.get("category")) && (symbol == null || symbol.equals(o.get("symbol")))) l.add(o);
                    ok(c, map("category", cat, "list", l, "nextPageCursor", ""));
                }
                case "/v5/order/history" -> {
                    List<Object> l = new ArrayList<>();
                    List<Market.Order> all = new ArrayList<>(a.orders.values());
                    Collections.reverse(all);
                    for (Market.Order o : all)
                        if (cat(o).equals(cat) && (symbol == null || symbol.equals(o.instrument.base + o.instrument.quote)) && (c.param("orderId") == null || c.param("orderId").equals(o.id))) l.add(order(o));
                    page(c, cat, l);
                }
                case "/v5/execution/list" -> executions(c, a, cat, symbol);
                case "/v5/order/create" -> create(c, a, cat, symbol, body);
                case "/v5/order/cancel" -> {
                    String id = body.path("orderId").asText();
                    Map<String, Object> cond = conditionals.get(id);
                    if (cond != null && a.key.equals(cond.get("key"))) conditionals.remove(id);
                    else if (!a.orders.containsKey(id) || !cat(a.orders.get(id)).equals(cat)) { err(c, 110001, "Order does not exist."); return; }
                    else market.cancel(a, id);
                    ok(c, map("orderId", id, "orderLinkId", ""));
                }
                default -> c.json(404, map("retCode", 10001, "retMsg", "Not Found: " + c.path));
            }
        } catch (Market.MarketException e) {
            err(c, e.getMessage().startsWith("insufficient") ? 110007 : 110001, e.getMessage());
        }
    }

    private void page(Call c, String cat, List<Object> l) throws java.io.IOException {
        // The cursor here is a plain list offset. For example, with limit 50 and 120 results, the
        // first page returns cursor "50", the second "100", and the third an empty string.
        int from = c.param("cursor", "").isEmpty() ? 0 : Integer.parseInt(c.param("cursor")), n = Integer.parseInt(c.param("limit", "50"));
        int to = Math.min(l.size(), from + n);
        ok(c, map("category", cat, "list", from >= l.size() ? List.of() : l.subList(from, to), "nextPageCursor", to < l.size() ? String.valueOf(to) : ""));
    }

    private static List<List<String>> levels(List<BigDecimal[]> book) {
        List<List<String>> l = new ArrayList<>();
        for (BigDecimal[] b : book) l.add(List.of(plain(b[0]), plain(b[1])));
        return l;
    }

    static int maxLeverage(Instrument i) {
        double notional = i.volume24h * i.startPrice;
        return notional >= 1e8 ? 100 : notional >= 1e6 ? 50 : 25;
    }

    private void instruments(Call c, String cat) throws java.io.IOException {
        List<Object> l = new ArrayList<>();
        for (Instrument i : list(cat)) {
            BigDecimal max = BigDecimal.valueOf(i.volume24h / 10).divide(i.lot, 0, RoundingMode.DOWN).multiply(i.lot);
            Map<String, Object> o = map("symbol", i.base + i.quote, "baseCoin", i.base, "quoteCoin", i.quote, "status", "Trading");
            if (cat.equals("spot")) {
                o.put("priceFilter", map("tickSize", plain(i.tick)));
                o.put("lotSizeFilter", map("basePrecision", plain(i.lot), "quotePrecision", plain(i.tick), "minOrderQty", plain(i.lot), "maxOrderQty", plain(max)));
            } else {
                o.put("contractType", cat.equals("linear") ? "LinearPerpetual" : "InversePerpetual");
                o.put("settleCoin", i.quote);
                o.put("priceScale", String.valueOf(Math.max(0, i.tick.stripTrailingZeros().scale())));
                o.put("leverageFilter", map("minLeverage", "1", "maxLeverage", maxLeverage(i) + ".00", "leverageStep", "0.01"));
                o.put("priceFilter", map("minPrice", plain(i.tick), "maxPrice", plain(i.round(i.startPrice * 100)), "tickSize", plain(i.tick)));
                o.put("lotSizeFilter", map("maxOrderQty", plain(max), "minOrderQty", plain(i.lot), "qtyStep", plain(i.lot)));
                o.put("fundingInterval", FUNDING_MS / 60000);
            }
            l.add(o);
        }
        ok(c, map("category", cat, "list", l, "nextPageCursor", ""));
    }

    private Map<String, Object> ticker(Instrument i, String cat) {
        Instrument.Candle day = i.day();
        BigDecimal last = i.last(), bid = i.book(true, 1).get(0)[0], ask = i.book(false, 1).get(0)[0];
        String pct = plain(last.divide(day.open, 6, RoundingMode.HALF_UP).subtract(BigDecimal.ONE));
        Map<String, Object> t = map("symbol", i.base + i.quote, "lastPrice", plain(last), "bid1Price", plain(bid), "bid1Size", plain(i.book(true, 1).get(0)[1]),
                "ask1Price", plain(ask), "ask1Size", plain(i.book(false, 1).get(0)[1]), "prevPrice24h", plain(day.open), "price24hPcnt", pct,
                "highPrice24h", plain(day.high), "lowPrice24h", plain(day.low), "turnover24h", plain(day.quoteVolume()), "volume24h", plain(day.volume),
                "last", plain(last), "bidPrice", plain(bid), "askPrice", plain(ask), "percentageChange", pct, "baseVolume", plain(day.volume), "quoteVolume", plain(day.quoteVolume()));
        if (!cat.equals("spot")) {
            // Mark and index price are both reported as the last trade price in this stub, whereas
            // the real exchange publishes them separately.
            t.put("markPrice", plain(last));
            t.put("indexPrice", plain(last));
            t.put("fundingRate", plain(FUNDING_RATE));
            t.put("nextFundingTime", String.valueOf((System.currentTimeMillis() / FUNDING_MS + 1) * FUNDING_MS));
        }
        return t;
    }

    static long seconds(String interval) {
        return switch (interval) {
            case "D" -> 86400;
            case "W" -> 604800;
            // A month interval is taken as a fixed 28 days here, not a calendar month.
            case "M" -> 2419200;
            default -> Long.parseLong(interval) * 60;
        };
    }

    private void kline(Call c, String cat, String symbol) throws java.io.IOException {
        Instrument i = inst(cat, symbol);
        if (i == null) { err(c, 10001, "params error: symbol invalid"); return; }
        long sec;
        try { sec = seconds(c.param("interval", "")); } catch (NumberFormatException e) { err(c, 10001, "params error: interval invalid"); return; }
        Long start = c.param("start") == null ? null : Long.valueOf(c.param("start")), end = c.param("end") == null ? null : Long.valueOf(c.param("end"));
        List<Object> l = new ArrayList<>();
        for (Instrument.Candle k : i.candles(sec, start, end, Math.min(1000, Integer.parseInt(c.param("limit", "200")))))
            l.add(0, List.of(String.valueOf(k.openTime), plain(k.open), plain(k.high), plain(k.low), plain(k.close), plain(k.volume), plain(k.quoteVolume())));
        ok(c, map("category", cat, "symbol", symbol, "list", l));
    }

    private static BigDecimal usd(Market market, String coin) {
        if (coin.equals("USDT") || coin.equals("USD")) return BigDecimal.ONE;
        Instrument i = market.instrument(coin, "USDT");
        if (i == null) i = market.instrument(coin, "USD");
        return i == null ? BigDecimal.ZERO : i.last();
    }

    static BigDecimal im(Market.Account a, String coin) {
        BigDecimal im = BigDecimal.ZERO;
        for (Market.Position p : a.positions.values())
            if (p.instrument.quote.equals(coin))
                im = im.add(p.qty.abs().multiply(p.entryPrice).divide(BigDecimal.valueOf(a.leverage(p.instrument)), 8, RoundingMode.HALF_UP));
        return im;
    }

    private static BigDecimal upl(Market.Account a, String coin) {
        BigDecimal u = BigDecimal.ZERO;
        for (Market.Position p : a.positions.values()) if (p.instrument.quote.equals(coin)) u = u.add(p.unrealizedPnl());
        return u;
    }

    private void wallet(Call c, Market.Account a, String type) throws java.io.IOException {
        Set<String> coins = new java.util.LinkedHashSet<>(a.free.keySet());
        coins.addAll(a.locked.keySet());
        List<Object> l = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO, equity = BigDecimal.ZERO, imTotal = BigDecimal.ZERO;
        for (String coin : coins) {
            BigDecimal wallet = a.free(coin).add(a.locked(coin)), im = im(a, coin), eq = wallet.add(upl(a, coin));
            if (wallet.signum() == 0 && im.signum() == 0) continue;
            BigDecimal px = usd(market, coin);
            total = total.add(wallet.multiply(px));
            equity = equity.add(eq.multiply(px));
            imTotal = imTotal.add(im.multiply(px));
            l.add(map("coin", coin, "equity", plain(eq), "usdValue", plain(eq.multiply(px)), "walletBalance", plain(wallet), "free", plain(a.free(coin)),
                    "locked", plain(a.locked(coin)), "availableToWithdraw", plain(a.free(coin).subtract(im).max(BigDecimal.ZERO)), "totalPositionIM", plain(im),
                    "unrealisedPnl", plain(upl(a, coin))));
        }
        ok(c, map("list", List.of(map("accountType", type, "totalEquity", plain(equity), "totalWalletBalance", plain(total), "totalMarginBalance", plain(equity),
                "totalAvailableBalance", plain(equity.subtract(imTotal)), "totalInitialMargin", plain(imTotal), "totalPerpUPL", plain(equity.subtract(total)),
                "accountIMRate", "0", "accountMMRate", "0", "totalMaintenanceMargin", "0", "coin", l))));
    }

    private void positions(Call c, Market.Account a, String cat, String symbol, String settle) throws java.io.IOException {
        List<Object> l = new ArrayList<>();
        if (!cat.equals("spot"))
            for (Instrument i : list(cat)) {
                if ((symbol != null && i != inst(cat, symbol)) || (settle != null && !settle.equals(i.quote))) continue;
                Market.Position p = a.positions.get(i.base + "/" + i.quote);
                BigDecimal q = p == null ? BigDecimal.ZERO : p.qty;
                if (!hedged.contains(a.key + i.base + i.quote)) {
                    if (symbol != null || q.signum() != 0) l.add(position(a, i, p, q, 0));
                } else
                    for (int idx = 1; idx <= 2; idx++) {
                        BigDecimal part = idx == 1 ? q.max(BigDecimal.ZERO) : q.negate().max(BigDecimal.ZERO);
                        if (symbol != null || part.signum() != 0) l.add(position(a, i, p, idx == 1 ? part : part.negate(), idx));
                    }
            }
        ok(c, map("category", cat, "list", l, "nextPageCursor", ""));
    }

    private Map<String, Object> position(Market.Account a, Instrument i, Market.Position p, BigDecimal q, int idx) {
        int lev = a.leverage(i);
        BigDecimal entry = q.signum() == 0 ? BigDecimal.ZERO : p.entryPrice, size = q.abs(), last = i.last();
        // The liquidation price uses only leverage, with no maintenance margin: entry × (1 −
        // sign/leverage). For example, a short with entry 200 at 20x gives 210. bustPrice repeats
        // this value, and positionMM is always "0", unlike the real exchange.
        BigDecimal liq = q.signum() == 0 ? BigDecimal.ZERO : i.round(entry.doubleValue() * (1 - q.signum() / (double) lev)).max(BigDecimal.ZERO);
        return map("positionIdx", idx, "riskId", 1, "riskLimitValue", "2000000", "symbol", i.base + i.quote,
                "side", q.signum() > 0 ? "Buy" : q.signum() < 0 ? "Sell" : "", "size", plain(size), "avgPrice", plain(entry),
                "positionValue", plain(size.multiply(entry)), "tradeMode", 0, "positionStatus", "Normal", "leverage", String.valueOf(lev),
                "markPrice", plain(last), "liqPrice", q.signum() == 0 ? "" : plain(liq), "bustPrice", q.signum() == 0 ? "" : plain(liq),
                "positionIM", plain(size.multiply(entry).divide(BigDecimal.valueOf(lev), 8, RoundingMode.HALF_UP)), "positionMM", "0",
                "tpslMode", "Full", "takeProfit", "0", "stopLoss", "0", "trailingStop", "0",
                "unrealisedPnl", plain(last.subtract(entry).multiply(q)), "cumRealisedPnl", plain(p == null ? BigDecimal.ZERO : p.realizedPnl),
                "createdTime", String.valueOf(market.startMillis), "updatedTime", String.valueOf(System.currentTimeMillis()));
    }

    private Map<String, Object> order(Market.Order o) {
        BigDecimal leaves = o.isOpen() ? o.qty.subtract(o.filled) : BigDecimal.ZERO, fee = BigDecimal.ZERO;
        for (Market.Trade t : o.account.trades) if (t.order == o) fee = fee.add(t.fee);
        // Open orders are always reported as New in this stub, even after partial fills. The real
        // API distinguishes a PartiallyFilled status.
        String status = o.isOpen() ? "New" : Market.Order.FILLED.equals(o.status) ? "Filled" : "Cancelled";
        return map("category", cat(o), "symbol", o.instrument.base + o.instrument.quote, "orderId", o.id, "orderLinkId", o.clientId == null ? "" : o.clientId,
                "side", o.buy ? "Buy" : "Sell", "orderType", o.market ? "Market" : "Limit", "stopOrderType", "UNKNOWN", "price", o.market ? "0" : plain(o.price),
                "avgPrice", plain(o.avgPrice), "qty", plain(o.qty), "timeInForce", tif.getOrDefault(o.id, o.market ? "IOC" : "GTC"), "orderStatus", status,
                "leavesQty", plain(leaves), "leavesValue", plain(leaves.multiply(o.price)), "cumExecQty", plain(o.filled), "cumExecValue", plain(o.filled.multiply(o.avgPrice)),
                "cumExecFee", plain(fee), "reduceOnly", reduce.contains(o.id), "createdTime", String.valueOf(o.time), "updatedTime", String.valueOf(o.updateTime));
    }

    private void create(Call c, Market.Account a, String cat, String symbol, JsonNode b) throws java.io.IOException {
        Instrument i = inst(cat, symbol);
        if (i == null) { err(c, 10001, "params error: symbol invalid"); return; }
        boolean buy = b.path("side").asText().equalsIgnoreCase("Buy"), mkt = b.path("orderType").asText().equalsIgnoreCase("Market"), fut = !cat.equals("spot");
        BigDecimal qty = new BigDecimal(b.path("qty").asText("0"));
        String link = b.path("orderLinkId").asText(""), t = b.path("timeInForce").asText("");
        if (fut && b.path("reduceOnly").asBoolean()) {
            Market.Position p = a.positions.get(i.base + "/" + i.quote);
            BigDecimal pq = p == null ? BigDecimal.ZERO : p.qty;
            if (pq.signum() == 0 || pq.signum() > 0 == buy) { err(c, 110017, "Reduce-only rule not satisfied"); return; }
            qty = qty.min(pq.abs());
        }
        if (b.hasNonNull("triggerPrice")) {
            String id = String.valueOf(market.nextId());
            conditionals.put(id, map("key", a.key, "category", cat, "symbol", symbol, "orderId", id, "orderLinkId", link, "side", buy ? "Buy" : "Sell",
                    "orderType", mkt ? "Market" : "Limit", "stopOrderType", "Stop", "price", b.path("price").asText("0"), "avgPrice", "0", "qty", plain(qty),
                    "timeInForce", t, "orderStatus", "Untriggered", "leavesQty", plain(qty), "leavesValue", "0", "cumExecQty", "0", "cumExecValue", "0",
                    "cumExecFee", "0", "reduceOnly", b.path("reduceOnly").asBoolean(), "triggerPrice", b.path("triggerPrice").asText(),
                    "triggerDirection", b.path("triggerDirection").asInt(), "createdTime", String.valueOf(System.currentTimeMillis()),
                    "updatedTime", String.valueOf(System.currentTimeMillis())));
            ok(c, map("orderId", id, "orderLinkId", link));
            return;
        }
        BigDecimal price = b.hasNonNull("price") ? new BigDecimal(b.path("price").asText()) : null;
        Market.Order o = market.place(a, i, buy, mkt, price, qty, link, fut);
        if (!t.isEmpty()) tif.put(o.id, t);
        if (b.path("reduceOnly").asBoolean()) reduce.add(o.id);
        if ((t.equals("IOC") || t.equals("FOK")) && o.isOpen()) market.cancel(a, o.id);
        ok(c, map("orderId", o.id, "orderLinkId", link));
    }

    private Map<String, Object> exec(Market.Trade t, BigDecimal closed) {
        Market.Order o = t.order;
        // Every execution is reported as taker (isMaker false) with a single fee rate in this
        // stub, whatever the order type.
        return map("symbol", o.instrument.base + o.instrument.quote, "orderId", o.id, "orderLinkId", o.clientId == null ? "" : o.clientId,
                "side", o.buy ? "Buy" : "Sell", "orderPrice", plain(o.price), "orderQty", plain(o.qty), "leavesQty", "0", "orderType", o.market ? "Market" : "Limit",
                "stopOrderType", "UNKNOWN", "execFee", plain(t.fee), "execId", t.id, "execPrice", plain(t.price), "execQty", plain(t.qty), "execType", "Trade",
                "execValue", plain(t.price.multiply(t.qty)), "execTime", String.valueOf(t.time), "isMaker", false, "feeRate", plain(Market.FEE_RATE),
                "markPrice", plain(t.price), "indexPrice", plain(t.price), "closedSize", plain(closed), "category", cat(o));
    }

    /** Replays an account's futures trades of one instrument: the closed size of each trade and its funding executions every 8 hours. */
    static List<Object[]> replay(Market.Account a, Instrument i, boolean funding) {
        List<Object[]> out = new ArrayList<>();
        BigDecimal pos = BigDecimal.ZERO;
        long next = Long.MAX_VALUE, now = System.currentTimeMillis();
        List<Market.Trade> trades = new ArrayList<>();
        for (Market.Trade t : a.trades) if (t.order.futures && t.order.instrument == i) trades.add(t);
        Market.Position held = a.positions.get(i.base + "/" + i.quote);
        if (held != null) pos = held.qty;
        for (Market.Trade t : trades) pos = pos.subtract(t.order.buy ? t.qty : t.qty.negate());
        if (pos.signum() != 0) next = (a.trades.isEmpty() ? now : Math.min(now, a.trades.get(0).time)) / FUNDING_MS * FUNDING_MS;
        for (int k = 0; k <= trades.size(); k++) {
            long until = k < trades.size() ? trades.get(k).time : now;
            for (; funding && next <= until; next += FUNDING_MS)
                if (pos.signum() != 0) {
                    BigDecimal px = i.round(i.priceAt(next));
                    out.add(new Object[]{next, pos, px, pos.abs().multiply(px).multiply(FUNDING_RATE).multiply(BigDecimal.valueOf(pos.signum())).setScale(8, RoundingMode.HALF_UP)});
                }
            if (k == trades.size()) break;
            Market.Trade t = trades.get(k);
            BigDecimal signed = t.order.buy ? t.qty : t.qty.negate();
            BigDecimal closed = pos.signum() != 0 && pos.signum() != signed.signum() ? pos.abs().min(t.qty) : BigDecimal.ZERO;
            if (pos.signum() == 0) next = (t.time / FUNDING_MS + 1) * FUNDING_MS;
            pos = pos.add(signed);
            if (!funding) out.add(new Object[]{t, closed});
        }
        return out;
    }

    private void executions(Call c, Market.Account a, String cat, String symbol) throws java.io.IOException {
        List<Object> l = new ArrayList<>();
        String type = c.param("execType", "Trade"), orderId = c.param("orderId");
        for (Instrument i : list(cat)) {
            if (symbol != null && i != inst(cat, symbol)) continue;
            if (cat.equals("spot")) {
                if (type.equals("Trade")) for (Market.Trade t : a.trades) if (!t.order.futures && t.order.instrument == i) l.add(exec(t, BigDecimal.ZERO));
            } else if (type.equals("Trade")) {
                for (Object[] r : replay(a, i, false)) l.add(exec((Market.Trade) r[0], (BigDecimal) r[1]));
            } else if (type.equals("Funding"))
                for (Object[] r : replay(a, i, true)) {
                    BigDecimal pos = (BigDecimal) r[1], px = (BigDecimal) r[2];
                    l.add(map("symbol", i.base + i.quote, "orderId", "funding-" + r[0], "orderLinkId", "", "side", pos.signum() > 0 ? "Buy" : "Sell",
                            "orderPrice", "0", "orderQty", "0", "leavesQty", "0", "orderType", "UNKNOWN", "stopOrderType", "UNKNOWN", "execFee", plain((BigDecimal) r[3]),
                            "execId", "funding-" + r[0], "execPrice", plain(px), "execQty", plain(pos.abs()), "execType", "Funding", "execValue", plain(pos.abs().multiply(px)),
                            "execTime", String.valueOf(r[0]), "isMaker", false, "feeRate", plain(FUNDING_RATE), "markPrice", plain(px), "indexPrice", plain(px), "closedSize", "0"));
                }
        }
        if (orderId != null) l.removeIf(o -> !orderId.equals(((Map<?, ?>) o).get("orderId")));
        Collections.reverse(l);
        page(c, cat, l);
    }

    @Override
    public void open(Socket socket) {
        listen(this::tick, this::orderChanged);
        sockets.add(socket);
    }

    @SuppressWarnings("unchecked")
    private Set<String> topics(Socket socket) {
        return (Set<String>) socket.state.computeIfAbsent("topics", k -> ConcurrentHashMap.newKeySet());
    }

    @Override
    public void text(Socket socket, String message) throws Exception {
        JsonNode msg = JSON.readTree(message);
        String op = msg.path("op").asText(), conn = String.valueOf(socket.hashCode());
        boolean priv = socket.path.endsWith("/private");
        switch (op) {
            case "ping" -> socket.sendJson(priv ? map("req_id", "", "op", "pong", "args", List.of(String.valueOf(System.currentTimeMillis())), "conn_id", conn)
                    : map("success", true, "ret_msg", "pong", "conn_id", conn, "req_id", "", "op", "ping"));
            case "auth" -> {
                // The first auth argument is stored as the account key without verifying the
                // signature or expiry, unlike the real private stream.
                socket.state.put("key", msg.path("args").path(0).asText());
                socket.sendJson(map("success", true, "ret_msg", "", "op", "auth", "conn_id", conn));
            }
            case "subscribe" -> {
                String cat = socket.path.replaceAll(".*/", ""), bad = null;
                for (JsonNode arg : msg.path("args")) {
                    String topic = arg.asText();
                    String[] parts = topic.split("\\.");
                    if (!priv && (parts.length < 2 || inst(cat, parts[parts.length - 1]) == null)) bad = topic;
                    else topics(socket).add(topic);
                }
                socket.sendJson(map("success", bad == null, "ret_msg", bad == null ? "" : "Invalid symbol :[" + bad + "]", "conn_id", conn, "req_id", "", "op", "subscribe"));
            }
            default -> socket.sendJson(map("success", false, "ret_msg", "Invalid op", "conn_id", conn, "op", op));
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (Map<String, Object> o : conditionals.values()) {
            Instrument i = inst((String) o.get("category"), (String) o.get("symbol"));
            BigDecimal trigger = new BigDecimal((String) o.get("triggerPrice")), last = i.last();
            if ((int) o.get("triggerDirection") == 1 ? last.compareTo(trigger) >= 0 : last.compareTo(trigger) <= 0) {
                conditionals.remove((String) o.get("orderId"));
                try {
                    // A triggered conditional order is always placed as a market order in this
                    // stub, ignoring a Limit orderType and its price.
                    market.place(market.account((String) o.get("key")), i, "Buy".equals(o.get("side")), true, null, new BigDecimal((String) o.get("qty")), (String) o.get("orderLinkId"), !"spot".equals(o.get("category")));
                } catch (Market.MarketException ignored) { }
            }
        }
        for (Socket socket : sockets) {
            if (socket.path.endsWith("/private")) continue;
            String cat = socket.path.replaceAll(".*/", "");
            for (String topic : topics(socket)) {
                try {
                    String[] parts = topic.split("\\.");
                    Instrument i = inst(cat, parts[parts.length - 1]);
                    boolean first = socket.state.putIfAbsent("seen:" + topic, true) == null;
                    Object data;
                    String type = first || cat.equals("spot") ? "snapshot" : "delta";
                    if (parts[0].equals("tickers")) data = ticker(i, cat);
                    else if (parts[0].equals("orderbook")) {
                        int n = Integer.parseInt(parts[1]);
                        data = map("s", i.base + i.quote, "b", levels(i.book(true, n)), "a", levels(i.book(false, n)), "u", market.nextId(), "seq", now);
                    } else {
                        long sec = seconds(parts[1]);
                        Instrument.Candle k = i.candle(now / (sec * 1000) * sec * 1000, sec);
                        type = "snapshot";
                        data = List.of(map("start", k.openTime, "end", k.closeTime, "interval", parts[1], "open", plain(k.open), "close", plain(k.close),
                                "high", plain(k.high), "low", plain(k.low), "volume", plain(k.volume), "turnover", plain(k.quoteVolume()), "confirm", false, "timestamp", now));
                    }
                    socket.sendJson(map("topic", topic, "type", type, "ts", now, "data", data));
                } catch (Exception ignored) { }
            }
        }
    }

    private void orderChanged(Market.Order o) {
        for (Socket socket : sockets) {
            if (!socket.path.endsWith("/private") || !o.account.key.equals(socket.state.get("key"))) continue;
            try {
                if (topics(socket).contains("order"))
                    socket.sendJson(map("id", String.valueOf(market.nextId()), "topic", "order", "creationTime", System.currentTimeMillis(), "data", List.of(order(o))));
                if (topics(socket).contains("execution") && Market.Order.FILLED.equals(o.status) && sent.add(socket.hashCode() + o.id)) {
                    List<Object> l = new ArrayList<>();
                    if (o.futures) { for (Object[] r : replay(o.account, o.instrument, false)) if (((Market.Trade) r[0]).order == o) l.add(exec((Market.Trade) r[0], (BigDecimal) r[1])); }
                    else for (Market.Trade t : o.account.trades) if (t.order == o) l.add(exec(t, BigDecimal.ZERO));
                    socket.sendJson(map("id", String.valueOf(market.nextId()), "topic", "execution", "creationTime", System.currentTimeMillis(), "data", l));
                }
            } catch (Exception ignored) { }
        }
    }
}
