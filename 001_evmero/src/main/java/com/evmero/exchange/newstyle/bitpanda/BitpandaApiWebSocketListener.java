/*
 * Forwards each text frame to the ApiCallback, and forwards failures only until onClosing sets the
 * closing flag, so failures during a requested shutdown are dropped.
 */
package com.evmero.exchange.newstyle.bitpanda;

import com.evmero.data.core.ApiCallback;

import lombok.Getter;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Websocket listener that forwards text messages to the callback
 */
public class BitpandaApiWebSocketListener<T> extends WebSocketListener {

  private ApiCallback callback;
  @Getter
  private boolean closing = false;

  public BitpandaApiWebSocketListener(ApiCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onMessage(WebSocket webSocket, String text) {
    callback.onResponse(text);
  }

  @Override
  public void onClosing(WebSocket webSocket, int code, String reason) {
    closing = true;
  }

  /**
   * Overrides OkHttp's failure callback even without the annotation.
   */
  public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    if (!closing) {
      callback.onFailure(t);
    }
  }
}
