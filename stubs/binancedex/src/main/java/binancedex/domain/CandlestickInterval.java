// Stand-in for the Binance DEX client library's kline intervals and their API ids.
package binancedex.domain;

import lombok.Getter;

@Getter
public enum CandlestickInterval {
    ONE_MINUTE("1m"), THREE_MINUTES("3m"), FIVE_MINUTES("5m"), FIFTEEN_MINUTES("15m"), HALF_HOURLY("30m"),
    HOURLY("1h"), TWO_HOURLY("2h"), FOUR_HOURLY("4h"), SIX_HOURLY("6h"), EIGHT_HOURLY("8h"), TWELVE_HOURLY("12h"),
    DAILY("1d"), THREE_DAILY("3d"), WEEKLY("1w");

    private final String intervalId;

    CandlestickInterval(String intervalId) {
        this.intervalId = intervalId;
    }
}
