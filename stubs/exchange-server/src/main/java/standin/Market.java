// Stand-in exchanges: the one market model that every adapter renders (price walk, candles, books, accounts, orders).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class Market {
    /**
     * Every account pays one flat fee rate on each fill, with no maker or taker tiers, and the fee
     * is rounded up to 8 decimal places.
     */
    public static final BigDecimal FEE_RATE = new BigDecimal("0.001");
    public final long seed;
    public final long startMillis = System.currentTimeMillis();
    public final Map<String, Instrument> instruments = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    private final String defaultKey;
    private final AtomicLong ids = new AtomicLong(100000);
    /** Called once a second, after resting orders were matched. */
    public final List<Runnable> tickListeners = new CopyOnWriteArrayList<>();
    /** Called whenever an order is placed, filled or cancelled. */
    public final List<Consumer<Order>> orderListeners = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService timer;

    public Market(JsonNode file) {
        seed = file.path("seed").asLong(42);
        for (JsonNode i : file.path("instruments")) {
            Instrument in = new Instrument(this, i.path("base").asText().toUpperCase(), i.path("quote").asText().toUpperCase(),
                    i.path("price").asDouble(), i.path("volume").asDouble(1000), new BigDecimal(i.path("tick").asText("0.01")),
                    new BigDecimal(i.path("lot").asText("0.001")));
            instruments.put(in.base + "/" + in.quote, in);
        }
        String first = null;
        for (JsonNode a : file.path("accounts")) {
            Account acc = new Account(a.path("key").asText());
            a.path("balances").fields().forEachRemaining(e -> acc.free.put(e.getKey().toUpperCase(), new BigDecimal(e.getValue().asText())));
            a.path("positions").fields().forEachRemaining(e -> {
                Instrument in = find(e.getKey());
                Position p = acc.positions.computeIfAbsent(in.base + "/" + in.quote, k -> new Position(in));
                p.qty = new BigDecimal(e.getValue().path("qty").asText());
                p.entryPrice = new BigDecimal(e.getValue().path("entryPrice").asText(String.valueOf(in.startPrice)));
            });
            accounts.put(acc.key, acc);
            if (first == null) first = acc.key;
        }
        defaultKey = file.path("defaultAccount").asText(first);
    }

    public static Market load(Path file) throws Exception {
        return new Market(new ObjectMapper().readTree(file.toFile()));
    }

    public synchronized void startTimer() {
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "market-timer"); t.setDaemon(true); return t; });
        timer.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public Instrument instrument(String base, String quote) {
        return instruments.get(base.toUpperCase() + "/" + quote.toUpperCase());
    }

    /** Finds an instrument by a symbol in any of the usual forms: BTCUSDT, BTC-USDT, BTC_USDT, BTC/USDT, btcusdt. */
    public Instrument find(String symbol) {
        if (symbol == null) return null;
        String s = symbol.toUpperCase().replaceAll("[-_/:]", "");
        for (Instrument i : instruments.values()) if ((i.base + i.quote).equals(s)) return i;
        return null;
    }

    /** The account of an API key; an unknown or missing key gets the market file's default account. */
    public Account account(String key) {
        Account a = key == null ? null : accounts.get(key);
        return a != null ? a : accounts.get(defaultKey);
    }

    public synchronized Order place(Account a, Instrument in, boolean buy, boolean market, BigDecimal price, BigDecimal qty,
                                    String clientId, boolean futures) {
        // Only the sign of the quantity and, for limit orders, of the price is checked. Neither is
        // checked against the instrument's tick or lot step.
        if (qty == null || qty.signum() <= 0) throw new MarketException("invalid quantity");
        BigDecimal now = in.last();
        if (!market && (price == null || price.signum() <= 0)) throw new MarketException("invalid price");
        Order o = new Order(String.valueOf(nextId()), a, in, buy, market, market ? now : price, qty, clientId, futures);
        BigDecimal notional = o.price.multiply(qty);
        if (futures) {
            o.locked = notional.divide(BigDecimal.valueOf(a.leverage(in)), 8, RoundingMode.UP).add(fee(notional));
            lock(a, in.quote, o.locked);
        } else if (buy) {
            o.locked = notional.add(fee(notional));
            lock(a, in.quote, o.locked);
        } else {
            o.locked = qty;
            lock(a, in.base, qty);
        }
        a.orders.put(o.id, o);
        // A market order, or a limit order that already crosses the last price, fills whole at
        // once at the last price. There is no book depth, no slippage and no partial fill.
        if (market || (buy ? now.compareTo(price) <= 0 : now.compareTo(price) >= 0)) fill(o, now);
        fire(o);
        return o;
    }

    public synchronized Order cancel(Account a, String id) {
        Order o = a.orders.get(id);
        if (o == null) throw new MarketException("order not found");
        if (!o.isOpen()) throw new MarketException("order is " + o.status);
        unlock(a, o.futures || o.buy ? o.instrument.quote : o.instrument.base, o.locked);
        o.locked = BigDecimal.ZERO;
        o.status = Order.CANCELED;
        o.updateTime = System.currentTimeMillis();
        fire(o);
        return o;
    }

    void tick() {
        List<Order> changed = new ArrayList<>();
        synchronized (this) {
            for (Account a : accounts.values())
                for (Order o : a.orders.values()) {
                    if (!o.isOpen()) continue;
                    BigDecimal now = o.instrument.last();
                    // Resting orders fill whole, at their own limit price, on the first tick where
                    // the last price reaches them. A buy at 100 fills once the last price is 100
                    // or lower.
                    if (o.buy ? now.compareTo(o.price) <= 0 : now.compareTo(o.price) >= 0) {
                        fill(o, o.price);
                        changed.add(o);
                    }
                }
        }
        changed.forEach(this::fire);
        tickListeners.forEach(r -> { try { r.run(); } catch (RuntimeException ignored) { } });
    }

    private void fire(Order o) {
        orderListeners.forEach(l -> { try { l.accept(o); } catch (RuntimeException ignored) { } });
    }

    private static BigDecimal fee(BigDecimal notional) {
        return notional.multiply(FEE_RATE).setScale(8, RoundingMode.UP);
    }

    private void fill(Order o, BigDecimal price) {
        Account a = o.account;
        Instrument in = o.instrument;
        BigDecimal qty = o.qty.subtract(o.filled), notional = price.multiply(qty), fee = fee(notional);
        // Futures positions gain realized and unrealized profit and loss but are never liquidated
        // and pay no funding, whatever the leverage.
        if (o.futures) {
            unlock(a, in.quote, o.locked);
            Position p = a.positions.computeIfAbsent(in.base + "/" + in.quote, k -> new Position(in));
            BigDecimal signed = o.buy ? qty : qty.negate();
            if (p.qty.signum() != 0 && p.qty.signum() != signed.signum()) {
                BigDecimal closed = p.qty.abs().min(qty);
                BigDecimal pnl = price.subtract(p.entryPrice).multiply(closed).multiply(BigDecimal.valueOf(p.qty.signum()));
                a.add(in.quote, pnl);
                p.realizedPnl = p.realizedPnl.add(pnl);
            } else if (signed.signum() != 0) {
                BigDecimal total = p.qty.abs().add(qty);
                p.entryPrice = p.entryPrice.multiply(p.qty.abs()).add(price.multiply(qty)).divide(total, 8, RoundingMode.HALF_UP);
            }
            p.qty = p.qty.add(signed);
            if (p.qty.signum() == 0) p.entryPrice = BigDecimal.ZERO;
            a.add(in.quote, fee.negate());
        } else if (o.buy) {
            unlock(a, in.quote, o.locked);
            a.add(in.quote, notional.add(fee).negate());
            a.add(in.base, qty);
        } else {
            unlock(a, in.base, o.locked);
            a.add(in.base, qty.negate());
            a.add(in.quote, notional.subtract(fee));
        }
        o.locked = BigDecimal.ZERO;
        o.filled = o.qty;
        o.avgPrice = price;
        o.status = Order.FILLED;
        o.updateTime = System.currentTimeMillis();
        a.trades.add(new Trade(String.valueOf(nextId()), o, price, qty, fee, o.updateTime));
    }

    private static void lock(Account a, String asset, BigDecimal amount) {
        if (a.free(asset).compareTo(amount) < 0) throw new MarketException("insufficient balance of " + asset);
        a.add(asset, amount.negate());
        a.locked.merge(asset, amount, BigDecimal::add);
    }

    private static void unlock(Account a, String asset, BigDecimal amount) {
        a.locked.merge(asset, amount.negate(), BigDecimal::add);
        a.add(asset, amount);
    }

    /** A refusal that an adapter renders in its exchange's error shape. */
    public static class MarketException extends RuntimeException {
        public MarketException(String message) { super(message); }
    }

    public static class Account {
        public final String key;
        public final Map<String, BigDecimal> free = new LinkedHashMap<>();
        public final Map<String, BigDecimal> locked = new LinkedHashMap<>();
        public final Map<String, Order> orders = new LinkedHashMap<>();
        public final List<Trade> trades = new CopyOnWriteArrayList<>();
        public final Map<String, Position> positions = new LinkedHashMap<>();
        public final Map<String, Integer> leverage = new HashMap<>();

        Account(String key) { this.key = key; }

        public BigDecimal free(String asset) { return free.getOrDefault(asset.toUpperCase(), BigDecimal.ZERO); }

        public BigDecimal locked(String asset) { return locked.getOrDefault(asset.toUpperCase(), BigDecimal.ZERO); }

        public int leverage(Instrument in) { return leverage.getOrDefault(in.base + "/" + in.quote, 1); }

        void add(String asset, BigDecimal amount) { free.merge(asset.toUpperCase(), amount, BigDecimal::add); }

        public List<Order> openOrders() {
            List<Order> open = new ArrayList<>();
            for (Order o : orders.values()) if (o.isOpen()) open.add(o);
            return open;
        }
    }

    public static class Position {
        public final Instrument instrument;
        public BigDecimal qty = BigDecimal.ZERO, entryPrice = BigDecimal.ZERO, realizedPnl = BigDecimal.ZERO;

        Position(Instrument instrument) { this.instrument = instrument; }

        public BigDecimal unrealizedPnl() { return instrument.last().subtract(entryPrice).multiply(qty); }
    }

    public static class Order {
        public static final String NEW = "NEW", FILLED = "FILLED", CANCELED = "CANCELED";
        public final String id, clientId;
        public final Account account;
        public final Instrument instrument;
        public final boolean buy, market, futures;
        public final BigDecimal price, qty;
        public BigDecimal filled = BigDecimal.ZERO, avgPrice = BigDecimal.ZERO, locked = BigDecimal.ZERO;
        public String status = NEW;
        public final long time = System.currentTimeMillis();
        public long updateTime = time;

        Order(String id, Account account, Instrument instrument, boolean buy, boolean market, BigDecimal price, BigDecimal qty,
              String clientId, boolean futures) {
            this.id = id; this.account = account; this.instrument = instrument; this.buy = buy; this.market = market;
            this.price = price; this.qty = qty; this.clientId = clientId; this.futures = futures;
        }

        public boolean isOpen() { return NEW.equals(status); }
    }

    public static class Trade {
        public final String id;
        public final Order order;
        public final BigDecimal price, qty, fee;
        public final long time;

        Trade(String id, Order order, BigDecimal price, BigDecimal qty, BigDecimal fee, long time) {
            this.id = id; this.order = order; this.price = price; this.qty = qty; this.fee = fee; this.time = time;
        }
    }
}
