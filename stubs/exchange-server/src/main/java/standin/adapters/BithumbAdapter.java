// Stand-in for Bithumb's REST API on api.bithumb.com: public ticker, order book and candles, signed /info and /trade calls.
package standin.adapters;

import standin.Adapter;
import standin.Instrument;
import standin.Market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BithumbAdapter extends Adapter {
    private static final Map<String, Long> INTERVALS = Map.of("1m", 60L, "3m", 180L, "5m", 300L, "10m", 600L, "30m", 1800L, "1h", 3600L, "6h", 21600L, "12h", 43200L, "24h", 86400L);

    @Override
    public String[] hosts() {
        return new String[]{"api.bithumb.com"};
    }

    private static String oid(String id) {
        return "C0101" + String.format("%015d", Long.parseLong(id));
    }

    private static String modelId(String id) {
        return id == null ? "" : id.replaceFirst("^C\\d{4}0*", "");
    }

    private List<Instrument> quoted(String quote) {
        List<Instrument> l = new ArrayList<>();
        for (Instrument i : market.instruments.values()) if (i.quote.equals(quote)) l.add(i);
        return l;
    }

    private Instrument pair(String order, String payment) {
        return order == null || payment == null ? null : market.instrument(order, payment);
    }

    private void status(Call c, String status, String message) throws java.io.IOException {
        c.json(map("status", status, "message", message));
    }

    @Override
    public void http(Call c) throws Exception {
        String[] p = c.path.split("/");
        // The account is taken from the Api-Key header alone, and no Api-Sign or Api-Nonce header
        // is read here. Bithumb rejects private calls without a valid signature. The HTTP method
        // is not checked either, while Bithumb takes its /info and /trade calls as POST.
        Market.Account a = market.account(c.header("Api-Key"));
        Instrument in = pair(c.param("order_currency"), c.param("payment_currency"));
        long now = System.currentTimeMillis();
        try {
            if (p.length == 4 && p[1].equals("public") && (p[2].equals("ticker") || p[2].equals("orderbook"))) {
                boolean book = p[2].equals("orderbook");
                String[] sym = p[3].toUpperCase().split("_");
                if (sym.length != 2) { status(c, "5500", "Invalid Parameter"); return; }
                Map<String, Object> data = new LinkedHashMap<>();
                if (book) { data.put("timestamp", String.valueOf(now)); data.put("payment_currency", sym[1]); }
                if (sym[0].equals("ALL")) {
                    for (Instrument i : quoted(sym[1])) data.put(i.base, book ? book(i, c) : ticker(i));
                } else {
                    Instrument i = market.instrument(sym[0], sym[1]);
                    if (i == null) { status(c, "5500", "Invalid Parameter"); return; }
                    if (book) data.putAll(book(i, c)); else data.putAll(ticker(i));
                }
                if (!book) data.put("date", String.valueOf(now));
                c.json(map("status", "0000", "data", data));
            } else if (p.length == 5 && p[1].equals("public") && p[2].equals("candlestick")) {
                String[] sym = p[3].toUpperCase().split("_");
                Instrument i = sym.length == 2 ? market.instrument(sym[0], sym[1]) : null;
                Long sec = INTERVALS.get(p[4]);
                if (i == null || sec == null) { status(c, "5600", "Invalid Parameter"); return; }
                List<Object> l = new ArrayList<>();
                for (Instrument.Candle k : i.candles(sec, null, null, 1500))
                    l.add(List.of(k.openTime, plain(k.open), plain(k.close), plain(k.high), plain(k.low), plain(k.volume)));
                c.json(map("status", "0000", "data", l));
            } else switch (c.path) {
                case "/info/balance" -> {
                    Map<String, Object> data = new LinkedHashMap<>();
                    List<String> coins = new ArrayList<>(List.of("KRW"));
                    for (Instrument i : quoted("KRW")) coins.add(i.base);
                    String only = c.param("currency", "ALL").toUpperCase();
                    for (String coin : coins) {
                        if (!only.equals("ALL") && !only.equals(coin)) continue;
                        String k = coin.toLowerCase();
                        data.put("total_" + k, plain(a.free(coin).add(a.locked(coin))));
                        data.put("in_use_" + k, plain(a.locked(coin)));
                        data.put("available_" + k, plain(a.free(coin)));
                        if (!coin.equals("KRW")) data.put("xcoin_last_" + k, plain(market.instrument(coin, "KRW").last()));
                    }
                    c.json(map("status", "0000", "data", data));
                }
                // offset and searchGb are not read, so the list always starts at the newest trade
                // and is not filtered by type, unlike Bithumb, which pages with offset and filters
                // by searchGb.
                case "/info/user_transactions" -> {
                    if (in == null) { status(c, "5500", "Invalid Parameter"); return; }
                    List<Object> l = new ArrayList<>();
                    BigDecimal base = a.free(in.base).add(a.locked(in.base)), quote = a.free(in.quote).add(a.locked(in.quote));
                    for (int k = a.trades.size() - 1; k >= 0; k--) {
                        Market.Trade t = a.trades.get(k);
                        if (t.order.futures || t.order.instrument != in) continue;
                        BigDecimal amount = t.price.multiply(t.qty);
                        l.add(map("search", t.order.buy ? "1" : "2", "transfer_date", String.valueOf(t.time * 1000), "order_currency", in.base,
                                "payment_currency", in.quote, "units", plain(t.qty), "price", plain(t.price), "amount", plain(amount),
                                "fee_currency", in.quote, "fee", plain(t.fee), "order_balance", plain(base), "payment_balance", plain(quote)));
                        base = base.subtract(t.order.buy ? t.qty : t.qty.negate());
                        quote = quote.add(t.order.buy ? amount.add(t.fee) : amount.subtract(t.fee).negate());
                    }
                    c.json(map("status", "0000", "data", l.subList(0, Math.min(l.size(), Integer.parseInt(c.param("count", "20"))))));
                }
                case "/info/orders" -> {
                    List<Object> l = new ArrayList<>();
                    for (Market.Order o : a.openOrders())
                        if (!o.futures && (in == null || o.instrument == in))
                            l.add(map("order_currency", o.instrument.base, "payment_currency", o.instrument.quote, "order_id", oid(o.id), "order_date", String.valueOf(o.time * 1000),
                                    "type", o.buy ? "bid" : "ask", "watch_price", "0", "units", plain(o.qty), "units_remaining", plain(o.qty.subtract(o.filled)), "price", plain(o.price)));
                    if (l.isEmpty()) status(c, "5600", "거래 진행중인 내역이 존재하지 않습니다.");
                    else c.json(map("status", "0000", "data", l));
                }
                case "/info/order_detail" -> {
                    Market.Order o = a.orders.get(modelId(c.param("order_id")));
                    if (o == null || o.futures) { status(c, "5600", "주문 내역이 존재하지 않습니다."); return; }
                    List<Object> contract = new ArrayList<>();
                    for (Market.Trade t : a.trades)
                        if (t.order == o) contract.add(map("transaction_date", String.valueOf(t.time * 1000), "price", plain(t.price), "units", plain(t.qty),
                                "fee_currency", o.instrument.quote, "fee", plain(t.fee), "total", plain(t.price.multiply(t.qty).setScale(0, RoundingMode.DOWN))));
                    c.json(map("status", "0000", "data", map("order_date", String.valueOf(o.time * 1000), "type", o.buy ? "bid" : "ask",
                            "order_status", o.isOpen() ? "Pending" : Market.Order.FILLED.equals(o.status) ? "Completed" : "Cancel",
                            "order_currency", o.instrument.base, "payment_currency", o.instrument.quote, "watch_price", "0", "order_price", plain(o.price),
                            "order_qty", plain(o.qty), "cancel_date", o.isOpen() || Market.Order.FILLED.equals(o.status) ? "" : String.valueOf(o.updateTime * 1000),
                            "cancel_type", "", "contract", contract)));
                }
                case "/trade/market_buy", "/trade/market_sell" -> {
                    if (in == null) { status(c, "5500", "Invalid Parameter"); return; }
                    Market.Order o = market.place(a, in, c.path.endsWith("buy"), true, null, new BigDecimal(c.param("units", "0")), null, false);
                    c.json(map("status", "0000", "order_id", oid(o.id)));
                }
                case "/trade/cancel" -> {
                    Market.Order o = a.orders.get(modelId(c.param("order_id")));
                    if (o == null || o.futures || !o.isOpen() || o.instrument != in || o.buy != "bid".equals(c.param("type"))) { status(c, "3000", "대기주문이 없습니다."); return; }
                    market.cancel(a, o.id);
                    status(c, "0000", "");
                }
                // /trade/place, Bithumb's limit-order call, is not routed here, so it gets this
                // 404 reply.
                default -> c.json(404, map("status", "5100", "message", "Bad Request.(Request Api Not Found)"));
            }
        } catch (Market.MarketException e) {
            status(c, "5600", e.getMessage().startsWith("insufficient") ? "주문량이 사용가능 잔고를 초과하였습니다." : e.getMessage());
        }
    }

    private Map<String, Object> ticker(Instrument i) {
        Instrument.Candle day = i.day();
        long midnight = System.currentTimeMillis() / 86_400_000L * 86_400_000L;
        Instrument.Candle today = i.candle(midnight, 86400);
        BigDecimal change = day.close.subtract(day.open);
        // prev_closing_price repeats today's opening price instead of the previous day's close
        // that Bithumb reports.
        return map("opening_price", plain(today.open), "closing_price", plain(i.last()), "min_price", plain(today.low), "max_price", plain(today.high),
                "units_traded", plain(today.volume), "acc_trade_value", plain(today.quoteVolume()), "prev_closing_price", plain(today.open),
                "units_traded_24H", plain(day.volume), "acc_trade_value_24H", plain(day.quoteVolume()), "fluctate_24H", plain(change),
                "fluctate_rate_24H", plain(change.multiply(BigDecimal.valueOf(100)).divide(day.open, 2, RoundingMode.HALF_UP)));
    }

    private Map<String, Object> book(Instrument i, Call c) {
        // count is used as given with no upper bound, while Bithumb caps the order book at 30
        // levels.
        int n = Integer.parseInt(c.param("count", "30"));
        Map<String, Object> o = map("order_currency", i.base);
        for (String side : new String[]{"bids", "asks"}) {
            List<Object> l = new ArrayList<>();
            for (BigDecimal[] x : i.book(side.equals("bids"), n)) l.add(map("quantity", plain(x[1]), "price", plain(x[0])));
            o.put(side, l);
        }
        return o;
    }
}
