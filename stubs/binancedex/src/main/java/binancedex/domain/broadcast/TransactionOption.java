// Stand-in for the Binance DEX client library's transaction options (memo and source of a broadcast).
package binancedex.domain.broadcast;

import lombok.Value;

@Value
public class TransactionOption {
    public static final TransactionOption DEFAULT_INSTANCE = new TransactionOption("", 0);

    String memo;
    int source;
}
