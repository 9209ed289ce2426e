// Stand-in for the Binance DEX client library's order type, sent as the DEX's code.
package binancedex.domain;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OrderType {
    LIMIT(2);

    @JsonValue
    private final int code;

    OrderType(int code) {
        this.code = code;
    }
}
