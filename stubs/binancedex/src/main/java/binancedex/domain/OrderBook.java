// Stand-in for the Binance DEX client library's order book (GET /api/v1/depth).
package binancedex.domain;

import java.util.List;

import lombok.Data;

@Data
public class OrderBook {
    private List<OrderBookEntry> asks;
    private List<OrderBookEntry> bids;
}
