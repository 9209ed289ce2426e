// Stand-in for the Binance DEX client library's trade page (GET /api/v1/trades).
package binancedex.domain;

import java.util.List;

import lombok.Data;

@Data
public class TradePage {
    private List<Trade> trade;

    @Data
    public static class Trade {
        private String tradeId;
        private String price;
        private String quantity;
        private Long time;
        private String buyerId;
    }
}
