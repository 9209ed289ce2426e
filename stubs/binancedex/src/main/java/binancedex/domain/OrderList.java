// Stand-in for the Binance DEX client library's order page (GET /api/v1/orders/open).
package binancedex.domain;

import java.util.List;

import lombok.Data;

@Data
public class OrderList {
    private List<Order> order;
}
