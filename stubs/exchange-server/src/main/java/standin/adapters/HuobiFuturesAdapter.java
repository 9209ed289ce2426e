// Stand-in for the Huobi (HTX) swap APIs on api.hbdm.com: USDT-margined (/linear-swap-*, /v5) and coin-margined (/swap-*), REST and gzip websocket.
package standin.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static standin.adapters.HuobiAdapter.gzip;

public class HuobiFuturesAdapter extends Adapter {
    private static final int[] LEVERS = {1, 2, 3, 5, 10, 20, 50, 75};

    @Override
    public String[] hosts() {
        return new String[]{"api.hbdm.com"};
    }

    private static boolean linear(Instrument in) {
        return in.quote.equals("USDT");
    }

    static String code(Instrument in) {
        return in.base + "-" + in.quote;
    }

    private Instrument contract(String code, boolean linear) {
        Instrument in = code == null ? null : market.find(code);
        return in != null && linear(in) == linear && (linear || in.quote.equals("USD")) && code.contains("-") ? in : null;
    }

    private List<Instrument> contracts(boolean linear) {
        List<Instrument> list = new ArrayList<>();
        for (Instrument in : market.instruments.values()) if (linear ? linear(in) : in.quote.equals("USD")) list.add(in);
        return list;
    }

    /** Linear: base units per contract (a power of ten near 100 USDT); coin-margined: USD per contract. */
    static BigDecimal size(Instrument in) {
        if (!linear(in)) return BigDecimal.valueOf(in.base.equals("BTC") ? 100 : 10);
        // Huobi fixes each linear contract's size. Here it is derived from the start price: a
        // start price of 30,000 gives log10(0.00333) = -2.48, which floors to -3, so the size is
        // 0.001.
        return BigDecimal.ONE.scaleByPowerOfTen((int) Math.floor(Math.log10(100 / in.startPrice))).stripTrailingZeros();
    }

    private static BigDecimal toQty(Instrument in, BigDecimal contracts, BigDecimal price) {
        BigDecimal q = linear(in) ? contracts.multiply(size(in)) : contracts.multiply(size(in)).divide(price, Math.max(in.lot.scale(), 0), RoundingMode.DOWN);
        return q.stripTrailingZeros();
    }

    private static long toContracts(Instrument in, BigDecimal qty, BigDecimal price) {
        BigDecimal c = linear(in) ? qty.divide(size(in), 0, RoundingMode.HALF_UP) : qty.multiply(price).divide(size(in), 0, RoundingMode.HALF_UP);
        return c.longValue();
    }

    private static List<Object> levels(Instrument in, boolean bids, int depth) {
        List<Object> out = new ArrayList<>();
        BigDecimal mid = in.last();
        for (BigDecimal[] l : in.book(bids, depth)) out.add(List.of(l[0], Math.max(1, toContracts(in, l[1], mid))));
        return out;
    }

    private static Map<String, Object> detail(Instrument in) {
        Instrument.Candle d = in.day();
        BigDecimal last = in.last();
        List<Object> bid = levels(in, true, 1), ask = levels(in, false, 1);
        Map<String, Object> t = map("id", System.currentTimeMillis() / 1000, "ts", System.currentTimeMillis(), "open", d.open, "close", d.close,
                "high", d.high, "low", d.low, "amount", d.volume, "vol", toContracts(in, d.volume, last),
                "count", d.volume.divide(in.lot, 0, RoundingMode.DOWN).longValue() / 11 + 1, "ask", ask.get(0), "bid", bid.get(0));
        if (linear(in)) t.put("trade_turnover", d.quoteVolume());
        return t;
    }

    private static Map<String, Object> kline(Instrument in, Instrument.Candle c) {
        Map<String, Object> k = map("id", c.openTime / 1000, "open", c.open, "close", c.close, "low", c.low, "high", c.high, "amount", c.volume,
                "vol", toContracts(in, c.volume, c.close), "count", c.volume.divide(in.lot, 0, RoundingMode.DOWN).longValue() / 11 + 1);
        if (linear(in)) k.put("trade_turnover", c.quoteVolume());
        return k;
    }

    private static Map<String, Object> ok(Object data) {
        return map("status", "ok", "data", data, "ts", System.currentTimeMillis());
    }

    private static Map<String, Object> v5(Object data) {
        return map("code", 200, "message", "Success", "data", data, "ts", System.currentTimeMillis());
    }

    private static void fail(Call call, boolean v5, int code, String msg) throws IOException {
        call.json(v5 ? map("code", code, "message", msg, "ts", System.currentTimeMillis())
                : map("status", "error", "err_code", code, "err_msg", msg, "ts", System.currentTimeMillis()));
    }

    @Override
    public void http(Call call) throws Exception {
        String p = call.path;
        boolean v5 = p.startsWith("/v5/") || p.contains("-api/v3/");
        boolean linear = p.startsWith("/v5/") || p.startsWith("/linear-swap");
        boolean cross = p.contains("_cross_");
        String op = p.replaceAll("^/(linear-swap|swap)-(api|ex)/", "").replace("_cross", "");
        JsonNode b = call.body == null || call.body.isBlank() ? JSON.createObjectNode() : JSON.readTree(call.body);
        // Only AccessKeyId is read; the request signature that Huobi checks on private endpoints
        // is never verified here.
        Market.Account acc = market.account(call.param("AccessKeyId"));
        try {
            if (op.equals("v1/swap_contract_info")) {
                List<Object> data = new ArrayList<>();
                for (Instrument in : contracts(linear))
                    data.add(map("symbol", in.base, "contract_code", code(in), "contract_size", size(in), "price_tick", in.tick,
                            "settlement_date", "", "create_date", "20200101", "contract_status", 1, "support_margin_mode", linear ? "all" : "isolated",
                            "pair", code(in), "contract_type", "swap", "business_type", "swap"));
                call.json(ok(data));
            } else if (op.startsWith("market/")) {
                Instrument in = contract(call.param("contract_code"), linear);
                if (in == null) { fail(call, false, 1332, "Contract does not exist"); return; }
                String ch = "market." + code(in);
                if (op.equals("market/detail/merged")) {
                    call.json(map("ch", ch + ".detail.merged", "status", "ok", "tick", detail(in), "ts", System.currentTimeMillis()));
                } else if (op.equals("market/depth")) {
                    long now = System.currentTimeMillis();
                    call.json(map("ch", ch + ".depth." + call.param("type", "step0"), "status", "ok", "ts", now, "tick",
                            map("asks", levels(in, false, 150), "bids", levels(in, true, 150), "id", now / 1000, "mrid", now, "ts", now, "version", now / 1000)));
                } else if (op.equals("market/history/kline")) {
                    Long sec = HuobiAdapter.PERIODS.get(call.param("period", ""));
                    if (sec == null) { fail(call, false, 1014, "period invalid"); return; }
                    String from = call.param("from"), to = call.param("to");
                    List<Object> data = new ArrayList<>();
                    for (Instrument.Candle c : in.candles(sec, from == null ? null : Long.parseLong(from) * 1000, to == null ? null : Long.parseLong(to) * 1000,
                            Math.min(Integer.parseInt(call.param("size", "150")), 2000))) data.add(kline(in, c));
                    call.json(map("ch", ch + ".kline." + call.param("period"), "status", "ok", "data", data, "ts", System.currentTimeMillis()));
                } else fail(call, false, 404, "not found " + p);
            } else if (op.equals("v1/swap_adjustfactor")) {
                List<Object> data = new ArrayList<>();
                for (Instrument in : contracts(linear)) {
                    List<Object> list = new ArrayList<>();
                    // Every contract gets one ladder whose adjust factor is 0.005 times the
                    // leverage, where Huobi publishes several size ladders per contract.
                    for (int l : LEVERS) list.add(map("lever_rate", l, "ladders", List.of(map("ladder", 0, "min_size", 0, "adjust_factor", 0.005 * l))));
                    data.add(map("symbol", in.base, "contract_code", code(in), "margin_mode", cross ? "cross" : "isolated", "list", list));
                }
                call.json(ok(data));
            } else if (p.equals("/v5/account/balance")) {
                BigDecimal equity = acc.free("USDT").add(acc.locked("USDT")).add(unrealized(acc, true));
                call.json(v5(map("equity", equity, "details", List.of(map("currency", "USDT", "equity", equity,
                        "withdraw_available", acc.free("USDT"), "frozen", acc.locked("USDT"), "profit_unreal", unrealized(acc, true))))));
            } else if (p.equals("/v5/position/mode")) {
                // No margin or position mode is stored. The requested margin_mode, or cross when
                // none is sent, is echoed back, and position_mode is always single_side.
                call.json(v5(map("margin_mode", call.param("margin_mode", "cross"), "position_mode", "single_side")));
            } else if (p.equals("/v5/trade/position/opens") || op.equals("v1/swap_position_info")) {
                Instrument only = market.find(v5 ? call.param("contract_code") : b.path("contract_code").asText(null));
                List<Object> data = new ArrayList<>();
                for (Market.Position pos : acc.positions.values())
                    if (pos.qty.signum() != 0 && linear(pos.instrument) == linear && (only == null || only == pos.instrument)) data.add(position(acc, pos, cross));
                call.json(v5 ? v5(data) : ok(data));
            } else if (op.equals("v1/swap_account_info")) {
                List<Object> data = new ArrayList<>();
                if (linear) {
                    data.add(map("symbol", "USDT", "margin_asset", "USDT", "margin_account", "USDT", "margin_mode", cross ? "cross" : "isolated",
                            "margin_balance", acc.free("USDT").add(acc.locked("USDT")).add(unrealized(acc, true)), "margin_frozen", acc.locked("USDT"),
                            "withdraw_available", acc.free("USDT"), "profit_unreal", unrealized(acc, true), "contract_code", cross ? null : "USDT"));
                } else {
                    for (Instrument in : contracts(false))
                        data.add(map("symbol", in.base, "margin_asset", in.base, "contract_code", code(in), "margin_balance", acc.free(in.base).add(acc.locked(in.base)),
                                "margin_frozen", acc.locked(in.base), "withdraw_available", acc.free(in.base), "lever_rate", acc.leverage(in)));
                }
                call.json(ok(data));
            } else if (p.equals("/v5/trade/order/opens") || op.equals("v1/swap_openorders")) {
                Instrument only = market.find(v5 ? call.param("contract_code") : b.path("contract_code").asText(null));
                List<Object> orders = new ArrayList<>();
                for (Market.Order o : acc.openOrders()) if (o.futures && linear(o.instrument) == linear && (only == null || o.instrument == only)) orders.add(order(o, v5));
                call.json(v5 ? v5(orders) : ok(map("orders", orders, "total_page", 1, "current_page", 1, "total_size", orders.size())));
            } else if (p.equals("/v5/trade/order/details") || op.equals("v3/swap_matchresults")) {
                Instrument only = market.find(v5 && p.startsWith("/v5") ? call.param("contract_code") : b.path("contract").asText(null));
                List<Object> data = new ArrayList<>();
                for (Market.Trade t : acc.trades)
                    if (t.order.futures && linear(t.order.instrument) == linear && (only == null || t.order.instrument == only)) data.add(fill(t, p.startsWith("/v5")));
                call.json(p.startsWith("/v5") ? v5(data) : ok(data));
            } else if (p.equals("/v5/trade/order") && call.method.equals("GET") || op.equals("v1/swap_order_info")) {
                String id = v5 ? call.param("order_id") : b.path("order_id").asText();
                Market.Order o = acc.orders.get(id);
                if (o == null || !o.futures) { fail(call, v5, 1071, "The order does not exist"); return; }
                call.json(v5 ? v5(order(o, true)) : ok(List.of(order(o, false))));
            } else if (p.equals("/v5/trade/order") || op.equals("v1/swap_order")) {
                Instrument in = contract(b.path("contract_code").asText(null), linear);
                if (in == null) { fail(call, v5, 1332, "Contract does not exist"); return; }
                // The offset and lever_rate fields that Huobi reads on v1 orders are ignored here,
                // so every order just trades by side and is reported with offset open.
                String type = (v5 ? b.path("type").asText("limit") + "_" + b.path("time_in_force").asText("gtc") : b.path("order_price_type").asText("limit")).toLowerCase();
                boolean mkt = type.startsWith("market") || type.startsWith("optimal") || type.startsWith("opponent");
                boolean buy = (v5 ? b.path("side") : b.path("direction")).asText().equalsIgnoreCase("buy");
                BigDecimal price = mkt ? in.last() : new BigDecimal(b.path("price").asText("0"));
                BigDecimal qty = toQty(in, new BigDecimal(b.path("volume").asText("0")), price.signum() > 0 ? price : in.last());
                Market.Order o = market.place(acc, in, buy, mkt, mkt ? null : price, qty, b.path("client_order_id").asText(null), true);
                // IOC and FOK are imitated by cancelling whatever rests after placing, so a FOK
                // can end partly filled, which Huobi never allows.
                if (o.isOpen() && (type.contains("ioc") || type.contains("fok"))) market.cancel(acc, o.id);
                Map<String, Object> data = map("order_id", Long.parseLong(o.id), "order_id_str", o.id);
                call.json(v5 ? v5(data) : ok(data));
            } else if (p.equals("/v5/trade/cancel_order") || op.equals("v1/swap_cancel")) {
                // Huobi's v1 cancel accepts several comma-separated order ids. Here the whole
                // field is looked up as one id, so a list gets the not-found error.
                String id = b.path("order_id").asText();
                Market.Order o = acc.orders.get(id);
                if (o == null || !o.futures || !o.isOpen()) {
                    if (v5) { fail(call, true, 1071, "Repeated cancellation or the order has been finished"); return; }
                    call.json(ok(map("errors", List.of(map("order_id", id, "err_code", 1071, "err_msg", "The order has been finished or does not exist")), "successes", "")));
                    return;
                }
                market.cancel(acc, id);
                call.json(v5 ? v5(map("order_id", Long.parseLong(id), "order_id_str", id)) : ok(map("errors", List.of(), "successes", id)));
            } else if (p.equals("/v5/position/lever") || op.equals("v1/swap_switch_lever_rate")) {
                Instrument in = contract(b.path("contract_code").asText(null), linear);
                int lever = b.path("lever_rate").asInt();
                if (in == null || java.util.Arrays.stream(LEVERS).noneMatch(l -> l == lever)) { fail(call, v5, 1045, "Unable to switch the leverage"); return; }
                acc.leverage.put(in.base + "/" + in.quote, lever);
                Map<String, Object> data = map("contract_code", code(in), "lever_rate", lever, "margin_mode", cross || p.startsWith("/v5") && "cross".equals(b.path("margin_mode").asText()) ? "cross" : "isolated");
                call.json(v5 ? v5(data) : ok(data));
            } else {
                fail(call, v5, 404, "not found " + p);
            }
        } catch (Market.MarketException e) {
            fail(call, v5, e.getMessage().contains("balance") ? 1047 : 1067, e.getMessage());
        }
    }

    private BigDecimal unrealized(Market.Account acc, boolean linear) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Market.Position pos : acc.positions.values()) if (linear(pos.instrument) == linear) sum = sum.add(pos.unrealizedPnl());
        return sum.setScale(8, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private Map<String, Object> position(Market.Account acc, Market.Position pos, boolean cross) {
        Instrument in = pos.instrument;
        long volume = toContracts(in, pos.qty.abs(), pos.entryPrice);
        int lever = acc.leverage(in);
        // The liquidation price is just entry times one minus side over leverage, ignoring the
        // maintenance margin and fees Huobi includes. For example, a long entered at 100 with 10x
        // leverage gives 100 × (1 − 0.1) = 90.
        BigDecimal liq = pos.entryPrice.multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(pos.qty.signum()).divide(BigDecimal.valueOf(lever), 8, RoundingMode.HALF_UP)));
        return map("symbol", in.base, "contract_code", code(in), "volume", volume, "available", volume, "frozen", 0, "cost_open", pos.entryPrice,
                "cost_hold", pos.entryPrice, "open_avg_price", pos.entryPrice, "profit_unreal", pos.unrealizedPnl(), "unrealized_pnl", pos.unrealizedPnl(),
                "lever_rate", lever, "position_margin", pos.entryPrice.multiply(pos.qty.abs()).divide(BigDecimal.valueOf(lever), 8, RoundingMode.HALF_UP),
                "direction", pos.qty.signum() > 0 ? "buy" : "sell", "position_side", pos.qty.signum() > 0 ? "long" : "short",
                "liquidation_price", in.round(liq.doubleValue()), "margin_mode", cross ? "cross" : "isolated");
    }

    private Map<String, Object> order(Market.Order o, boolean v5) {
        Instrument in = o.instrument;
        BigDecimal fee = BigDecimal.ZERO;
        for (Market.Trade t : o.account.trades) if (t.order == o) fee = fee.add(t.fee);
        // Only codes 3, 6 and 7 appear; Huobi also uses 4 for partial fills and 5 for partial
        // fills that were cancelled.
        int status = o.isOpen() ? 3 : Market.Order.FILLED.equals(o.status) ? 6 : 7;
        return map("order_id", Long.parseLong(o.id), "order_id_str", o.id, "client_order_id", o.clientId, "contract_code", code(in), "symbol", in.base,
                "volume", toContracts(in, o.qty, o.price), "trade_volume", toContracts(in, o.filled, o.price), "price", o.price,
                "trade_avg_price", o.filled.signum() == 0 ? null : o.avgPrice, "fee", fee.negate(), "lever_rate", o.account.leverage(in),
                v5 ? "side" : "direction", o.buy ? "buy" : "sell", v5 ? "type" : "order_price_type", o.market ? (v5 ? "market" : "optimal_10") : "limit",
                v5 ? "created_time" : "created_at", o.time, "status", status, "offset", "open",
                v5 ? "state" : "order_source", v5 ? (status == 3 ? "new" : status == 6 ? "filled" : "canceled") : "api");
    }

    private Map<String, Object> fill(Market.Trade t, boolean v5) {
        Instrument in = t.order.instrument;
        long vol = toContracts(in, t.qty, t.price);
        if (v5) return map("trade_id", t.id, "order_id", t.order.id, "contract_code", code(in), "side", t.order.buy ? "buy" : "sell",
                "position_side", t.order.buy ? "long" : "short", "price", t.price, "volume", vol, "fee", t.fee.negate(), "created_time", t.time);
        return map("match_id", Long.parseLong(t.id), "id", t.id, "order_id", Long.parseLong(t.order.id), "order_id_str", t.order.id, "symbol", in.base,
                "contract_code", code(in), "direction", t.order.buy ? "buy" : "sell", "offset", "open", "trade_volume", vol, "trade_price", t.price,
                "trade_turnover", t.price.multiply(t.qty), "trade_fee", t.fee.negate(), "create_date", t.time, "role", "taker", "fee_asset", in.quote);
    }

    @Override
    public synchronized void open(Socket socket) {
        socket.state.put("subs", ConcurrentHashMap.newKeySet());
        socket.state.put("books", new ConcurrentHashMap<String, Map<String, Object>>());
        sockets.add(socket);
        listen(this::tick, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void text(Socket socket, String message) throws Exception {
        JsonNode m = JSON.readTree(message);
        String sub = m.path("sub").asText(null), id = m.path("id").asText("");
        // Pongs, unsub and req messages have no sub and get no reply, and missed pongs never close
        // the socket, unlike on Huobi.
        if (sub == null) return;
        String[] parts = sub.split("\\.");
        Instrument in = parts.length >= 3 ? contract(parts[1], socket.path.startsWith("/linear")) : null;
        boolean known = in != null && (parts[2].equals("detail") && parts.length == 3 || parts[2].equals("depth") && sub.endsWith(".high_freq")
                || parts[2].equals("kline") && parts.length == 4 && HuobiAdapter.PERIODS.containsKey(parts[3]));
        if (!known) {
            socket.send(gzip(map("id", id, "status", "error", "err-code", "bad-request", "err-msg", "invalid topic " + sub, "ts", System.currentTimeMillis())));
            return;
        }
        ((Set<String>) socket.state.get("subs")).add(sub);
        socket.send(gzip(map("id", id, "status", "ok", "subbed", sub, "ts", System.currentTimeMillis())));
        push(socket, sub);
    }

    @SuppressWarnings("unchecked")
    private void push(Socket socket, String sub) throws IOException {
        String[] parts = sub.split("\\.");
        Instrument in = market.find(parts[1]);
        long now = System.currentTimeMillis();
        Object tick;
        if (parts[2].equals("detail")) {
            tick = detail(in);
        } else if (parts[2].equals("kline")) {
            long ms = HuobiAdapter.PERIODS.get(parts[3]) * 1000;
            tick = kline(in, in.candle(Math.floorDiv(now, ms) * ms, ms / 1000));
        } else {
            Map<String, Map<String, Object>> books = (Map<String, Map<String, Object>>) socket.state.get("books");
            Map<String, Object> asks = book(levels(in, false, 150)), bids = book(levels(in, true, 150));
            Map<String, Object> last = books.put(sub, map("asks", asks, "bids", bids));
            List<Object> da = diff(last == null ? null : (Map<String, Object>) last.get("asks"), asks);
            List<Object> db = diff(last == null ? null : (Map<String, Object>) last.get("bids"), bids);
            boolean snapshot = last == null || da.size() > 100 || db.size() > 100;
            tick = map("asks", snapshot ? levels(in, false, 150) : da, "bids", snapshot ? levels(in, true, 150) : db, "ch", sub, "event",
                    snapshot ? "snapshot" : "update", "id", now, "mrid", now, "ts", now, "version", now / 1000);
        }
        socket.send(gzip(map("ch", sub, "ts", now, "tick", tick)));
    }

    private static Map<String, Object> book(List<Object> levels) {
        Map<String, Object> m = new HashMap<>();
        for (Object l : levels) m.put(((List<?>) l).get(0).toString(), ((List<?>) l).get(1));
        return m;
    }

    private static List<Object> diff(Map<String, Object> before, Map<String, Object> now) {
        List<Object> out = new ArrayList<>();
        if (before != null) for (String p : before.keySet()) if (!now.containsKey(p)) out.add(List.of(new BigDecimal(p), 0));
        now.forEach((p, q) -> { if (before == null || !q.equals(before.get(p))) out.add(List.of(new BigDecimal(p), q)); });
        return out;
    }

    @SuppressWarnings("unchecked")
    private void tick() {
        long now = System.currentTimeMillis();
        eachOpen(s -> {
            if (now / 1000 % 5 == 0) s.send(gzip(map("ping", now)));
            for (String sub : (Set<String>) s.state.get("subs")) push(s, sub);
        });
    }
}
