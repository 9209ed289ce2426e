// Stand-in for the Binance DEX client library's open-orders query (GET /api/v1/orders/open).
package binancedex.domain.request;

import lombok.Data;

@Data
public class OpenOrdersRequest {
    private String address;
}
