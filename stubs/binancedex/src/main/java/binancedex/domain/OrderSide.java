// Stand-in for the Binance DEX client library's order side, sent as the DEX's code.
package binancedex.domain;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OrderSide {
    BUY(1), SELL(2);

    @JsonValue
    private final int code;

    OrderSide(int code) {
        this.code = code;
    }
}
