/*
 * Creates Coinbase web-socket clients; the constructor is private, so instances come only from the
 * static newInstance methods, one storing the given API key and one storing null.
 */
package com.evmero.exchange.newstyle.coinbase;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class CoinbaseApiClientFactory {

	private String apiKey;

	private CoinbaseApiClientFactory(String apiKey) {
		this.apiKey = apiKey;
	}

	public static CoinbaseApiClientFactory newInstance(String apiKey) {
		return new CoinbaseApiClientFactory(apiKey);
	}

	public static CoinbaseApiClientFactory newInstance() {
		return new CoinbaseApiClientFactory(null);
	}

	/**
	 * Create new web socket client from the factory.
	 *
	 * @return a new {@link ApiWebSocketClient} instance.
	 */
	public ApiWebSocketClient newWebSocketClient(CoinbasePublicAPIClient coinbasePublicAPIClient) {
		// Each call builds a new client over the shared HTTP client.
		return new CoinbaseApiWebSocketClientImpl(ApiServiceGenerator.getSharedClient(), coinbasePublicAPIClient);
	}
}
