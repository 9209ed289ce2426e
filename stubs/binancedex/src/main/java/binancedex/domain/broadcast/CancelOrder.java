// Stand-in for the Binance DEX client library's cancel-order message, sent to POST /api/v1/broadcast.
package binancedex.domain.broadcast;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class CancelOrder {
    private String symbol;
    @JsonProperty("refid")
    private String refId;
}
