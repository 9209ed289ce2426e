// Stand-in for the Binance DEX client library's client factory.
package binancedex;

import okhttp3.OkHttpClient;

public class BinanceDexApiClientFactory {
    private static final OkHttpClient HTTP = new OkHttpClient();

    public static BinanceDexApiClientFactory newInstance() {
        return new BinanceDexApiClientFactory();
    }

    public BinanceDexApiRestClient newRestClient(String baseUrl) {
        return new BinanceDexApiRestClient(baseUrl, HTTP);
    }
}
