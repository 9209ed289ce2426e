// Stand-in for the Binance DEX client library's trades query (GET /api/v1/trades).
package binancedex.domain.request;

import lombok.Data;

@Data
public class TradesRequest {
    private String address;
    private String symbol;
    private Integer limit;
}
