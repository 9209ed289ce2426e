// Stand-in for the Binance DEX client library's time in force, sent as the DEX's code.
package binancedex.domain;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TimeInForce {
    GTE(1), IOC(3);

    @JsonValue
    private final int code;

    TimeInForce(int code) {
        this.code = code;
    }
}
