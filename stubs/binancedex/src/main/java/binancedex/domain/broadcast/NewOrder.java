// Stand-in for the Binance DEX client library's new-order message, sent to POST /api/v1/broadcast.
package binancedex.domain.broadcast;

import binancedex.domain.OrderSide;
import binancedex.domain.OrderType;
import binancedex.domain.TimeInForce;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class NewOrder {
    private String symbol;
    @JsonProperty("ordertype")
    private OrderType orderType;
    private OrderSide side;
    private String price;
    private String quantity;
    @JsonProperty("timeinforce")
    private TimeInForce timeInForce;
}
