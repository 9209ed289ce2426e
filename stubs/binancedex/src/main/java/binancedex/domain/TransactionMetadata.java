// Stand-in for the Binance DEX client library's broadcast result (an entry of POST /api/v1/broadcast).
package binancedex.domain;

import lombok.Data;

@Data
public class TransactionMetadata {
    private boolean ok;
    private String data;
}
