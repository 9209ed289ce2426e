// Stand-in for the Binance DEX client library's environment (REST base URL and address prefix per network).
package binancedex;

import lombok.Getter;

@Getter
public enum BinanceDexEnvironment {
    PROD("https://dex.binance.org", "bnb"),
    TEST_NET("https://testnet-dex.binance.org", "tbnb");

    private final String baseUrl;
    private final String hrp;

    BinanceDexEnvironment(String baseUrl, String hrp) {
        this.baseUrl = baseUrl;
        this.hrp = hrp;
    }
}
