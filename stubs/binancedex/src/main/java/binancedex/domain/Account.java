// Stand-in for the Binance DEX client library's account (GET /api/v1/account/{address}).
package binancedex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class Account {
    @JsonProperty("account_number")
    private Long accountNumber;
    private Long sequence;
    private List<Balance> balances;

    @Data
    public static class Balance {
        private String symbol;
        private String free;
        private String frozen;
    }
}
