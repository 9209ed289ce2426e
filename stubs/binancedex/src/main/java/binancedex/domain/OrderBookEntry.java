// Stand-in for the Binance DEX client library's order book level, sent as ["price","quantity"].
package binancedex.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.Data;

@Data
@JsonFormat(shape = JsonFormat.Shape.ARRAY)
@JsonPropertyOrder({"price", "quantity"})
public class OrderBookEntry {
    private String price;
    private String quantity;
}
