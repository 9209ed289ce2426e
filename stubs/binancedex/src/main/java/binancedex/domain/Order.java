// Stand-in for the Binance DEX client library's order (GET /api/v1/orders/{id} and the entries of /api/v1/orders/open).
package binancedex.domain;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.time.Instant;

import lombok.Data;

@Data
public class Order {
    private String orderId;
    private String symbol;
    private OrderSide side;
    private String price;
    private String quantity;
    private String cumulateQuantity;
    private Time orderCreateTime;

    /** An ISO-8601 UTC time such as "2019-04-01T10:00:00.000Z". */
    public record Time(long millis) {
        public long getMillis() {
            return millis;
        }

        @JsonCreator
        public static Time parse(String iso) {
            return new Time(Instant.parse(iso).toEpochMilli());
        }
    }
}
