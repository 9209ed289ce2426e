// Stand-in exchanges: one instrument of the market model; its price follows a seeded random walk that gives
// the same history for the same seed, from which candles, 24h figures and the order book are computed.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Instrument {
    private static final double HOUR_SIGMA = 0.004, MINUTE_SIGMA = 0.0006;
    public final String base, quote;
    public final double startPrice, volume24h;
    public final BigDecimal tick, lot;
    private final long key, startHour;
    private double[] forward = new double[0], backward = new double[0];

    Instrument(Market market, String base, String quote, double startPrice, double volume24h, BigDecimal tick, BigDecimal lot) {
        this.base = base; this.quote = quote; this.startPrice = startPrice; this.volume24h = volume24h;
        this.tick = tick; this.lot = lot;
        this.key = market.seed * 0x9E3779B97F4A7C15L ^ (base + "/" + quote).hashCode();
        this.startHour = Math.floorDiv(market.startMillis, 3_600_000L);
    }

    /** A value in [0,1) fixed by the seed, the instrument and the two numbers. */
    double uniform(long a, long b) {
        long z = key + a * 0xBF58476D1CE4E5B9L + b * 0x94D049BB133111EBL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return (z >>> 11) * 0x1.0p-53;
    }

    private double normal(long a, long b) {
        return (uniform(a, b) + uniform(a, b + 7) + uniform(a, b + 13) + uniform(a, b + 29) - 2) / 0.57735;
    }

    /** Log price at the start of an hour, relative to the start price. */
    private synchronized double hourLevel(long hour) {
        long d = hour - startHour;
        if (d >= 0) {
            if (d >= forward.length) {
                int from = forward.length;
                forward = java.util.Arrays.copyOf(forward, (int) Math.max(d + 1, from * 2L));
                for (int i = Math.max(from, 1); i < forward.length; i++) forward[i] = forward[i - 1] + HOUR_SIGMA * normal(1, startHour + i);
            }
            return forward[(int) d];
        }
        long b = -d;
        if (b >= backward.length) {
            int from = backward.length;
            backward = java.util.Arrays.copyOf(backward, (int) Math.max(b + 1, from * 2L));
            for (int i = Math.max(from, 1); i < backward.length; i++) backward[i] = backward[i - 1] - HOUR_SIGMA * normal(1, startHour - i + 1);
        }
        return backward[(int) b];
    }

    /** Log price at the start of a minute: the hour walk with a bridge inside the hour that meets it at both ends. */
    private double minuteLevel(long minute) {
        long hour = Math.floorDiv(minute, 60);
        int m = (int) (minute - hour * 60);
        double h0 = hourLevel(hour), h1 = hourLevel(hour + 1);
        if (m == 0) return h0;
        double walk = 0, total = 0;
        for (int k = 1; k <= 60; k++) {
            double step = MINUTE_SIGMA * normal(2, hour * 64 + k);
            total += step;
            if (k <= m) walk = total;
        }
        return h0 + (h1 - h0) * m / 60.0 + walk - total * m / 60.0;
    }

    public double priceAt(long millis) {
        long minute = Math.floorDiv(millis, 60_000L);
        double f = (millis - minute * 60_000L) / 60_000.0, a = minuteLevel(minute), b = minuteLevel(minute + 1);
        return startPrice * Math.exp(a + (b - a) * f);
    }

    public BigDecimal round(double price) {
        return BigDecimal.valueOf(price).divide(tick, 0, RoundingMode.HALF_UP).multiply(tick).stripTrailingZeros();
    }

    /** The last price now, on the tick. */
    public BigDecimal last() {
        return round(priceAt(System.currentTimeMillis()));
    }

    public static class Candle {
        public final long openTime, closeTime;
        public final BigDecimal open, high, low, close, volume;

        Candle(long openTime, long closeTime, BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal close, BigDecimal volume) {
            this.openTime = openTime; this.closeTime = closeTime; this.open = open; this.high = high; this.low = low;
            this.close = close; this.volume = volume;
        }

        public BigDecimal quoteVolume() { return volume.multiply(close).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros(); }
    }

    /** The candle that starts at openTime (ms) and lasts intervalSeconds; one still running closes at the price now. */
    public Candle candle(long openTime, long intervalSeconds) {
        long now = System.currentTimeMillis(), end = Math.min(openTime + intervalSeconds * 1000, now);
        double open = priceAt(openTime), close = priceAt(end), high = Math.max(open, close), low = Math.min(open, close);
        long step = intervalSeconds <= 6 * 3600 ? 60_000L : 3_600_000L;
        for (long t = (openTime / step + 1) * step; t < end; t += step) {
            double p = priceAt(t);
            high = Math.max(high, p);
            low = Math.min(low, p);
        }
        double share = (end - openTime) / 86_400_000.0;
        double volume = volume24h * share * (0.5 + uniform(3, openTime / 1000 / Math.max(intervalSeconds, 1)));
        return new Candle(openTime, openTime + intervalSeconds * 1000 - 1, round(open), round(high), round(low), round(close),
                BigDecimal.valueOf(volume).divide(lot, 0, RoundingMode.DOWN).multiply(lot).stripTrailingZeros());
    }

    /** Candles aligned on the interval, from start to end (ms, inclusive), at most limit of them (the latest ones). */
    public List<Candle> candles(long intervalSeconds, Long start, Long end, int limit) {
        long ms = intervalSeconds * 1000, now = System.currentTimeMillis();
        long last = Math.floorDiv(Math.min(end == null ? now : end, now), ms) * ms;
        long first = start == null ? last - (long) (Math.max(limit, 1) - 1) * ms : Math.floorDiv(start + ms - 1, ms) * ms;
        if (limit > 0 && (last - first) / ms + 1 > limit) {
            if (start != null && end == null) last = first + (limit - 1) * ms;
            else first = last - (limit - 1) * ms;
        }
        List<Candle> out = new ArrayList<>();
        for (long t = first; t <= last; t += ms) out.add(candle(t, intervalSeconds));
        return out;
    }

    /** The last 24 hours: open, high, low, close and volume from the hourly candles. */
    public Candle day() {
        long now = System.currentTimeMillis();
        List<Candle> hours = candles(3600, now - 86_400_000L + 3_600_000L, now, 24);
        BigDecimal high = hours.get(0).high, low = hours.get(0).low, volume = BigDecimal.ZERO;
        for (Candle c : hours) {
            high = high.max(c.high);
            low = low.min(c.low);
            volume = volume.add(c.volume);
        }
        BigDecimal open = round(priceAt(now - 86_400_000L));
        return new Candle(now - 86_400_000L, now, open, high.max(open), low.min(open), last(), volume);
    }

    /** Price levels around the price now: [price, quantity] pairs, best first. */
    public List<BigDecimal[]> book(boolean bids, int depth) {
        long now = System.currentTimeMillis();
        double mid = priceAt(now);
        List<BigDecimal[]> levels = new ArrayList<>();
        BigDecimal previous = null;
        for (int i = 0; levels.size() < depth && i < depth * 4; i++) {
            double p = mid * (bids ? 1 - 0.0005 * (i + 1) : 1 + 0.0005 * (i + 1));
            BigDecimal price = BigDecimal.valueOf(p).divide(tick, 0, bids ? RoundingMode.DOWN : RoundingMode.UP).multiply(tick).stripTrailingZeros();
            if (price.equals(previous) || price.signum() <= 0) continue;
            previous = price;
            double q = volume24h / 500 * (0.2 + uniform(4, now / 1000 * 64 + i * 2 + (bids ? 0 : 1)));
            BigDecimal qty = BigDecimal.valueOf(q).divide(lot, 0, RoundingMode.DOWN).max(BigDecimal.ONE).multiply(lot).stripTrailingZeros();
            levels.add(new BigDecimal[]{price, qty});
        }
        return levels;
    }
}
