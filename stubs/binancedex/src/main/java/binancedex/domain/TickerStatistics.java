// Stand-in for the Binance DEX client library's 24h ticker (an entry of GET /api/v1/ticker/24hr).
package binancedex.domain;

import lombok.Data;

@Data
public class TickerStatistics {
    private String symbol;
    private String lastPrice;
    private String askPrice;
    private String bidPrice;
    private String priceChangePercent;
    private String quoteVolume;
    private String volume;
}
