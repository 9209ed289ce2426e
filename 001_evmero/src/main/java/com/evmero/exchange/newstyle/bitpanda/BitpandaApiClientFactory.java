/*
 * Builds Bitpanda clients from an optional API key, and the no-argument factory leaves that key
 * null. Each WebSocket client it returns wraps the shared client from ApiServiceGenerator together
 * with the public API client the caller passes in.
 */
package com.evmero.exchange.newstyle.bitpanda;

import com.evmero.data.core.ApiServiceGenerator;
import com.evmero.data.core.ApiWebSocketClient;

public class BitpandaApiClientFactory {

  private String apiKey;

  // Private to enforce the factory method newInstance()
  private BitpandaApiClientFactory(String apiKey) {
    this.apiKey = apiKey;
  }

  public static BitpandaApiClientFactory newInstance(String apiKey) {
    return new BitpandaApiClientFactory(apiKey);
  }

  public static BitpandaApiClientFactory newInstance() {
    return new BitpandaApiClientFactory(null);
  }

  public ApiWebSocketClient newWebSocketClient(BitpandaPublicAPIClient bitpandaPublicAPIClient) {
    return new BitpandaApiWebSocketClientImpl(ApiServiceGenerator.getSharedClient(),bitpandaPublicAPIClient);
  }

}
