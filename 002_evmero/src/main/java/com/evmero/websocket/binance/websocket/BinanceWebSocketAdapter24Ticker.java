/*
 * Receives 24-hour ticker frames from a Jetty websocket, renames a few short JSON keys, parses the
 * text into Ticker objects and hands them to the subclass's onMessage keyed by currency pair.
 * Closing and handshake failures are dropped silently. A failed message is logged, and one whose
 * error text contains "ERROR: -1003" sets the static BinanceRequest.slowDown flag, which other
 * code shares.
 */
package com.evmero.websocket.binance.websocket;

import com.evmero.data.dto.generic.Ticker;
import com.evmero.exchange.Util;
import com.evmero.websocket.binance.api.BinanceRequest;

import java.io.EOFException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public abstract class BinanceWebSocketAdapter24Ticker extends WebSocketAdapter {
    private static final Logger log = LogManager.getLogger(BinanceWebSocketAdapter24Ticker.class);

    public BinanceWebSocketAdapter24Ticker() {
    }

    public void onWebSocketConnect(Session sess) {
        log.debug("onWebSocketConnect: {}", sess);
    }

    public void onWebSocketError(Throwable cause) {
        if (cause instanceof EOFException || cause instanceof UpgradeException) {
            // skip these two exceptions so they are not in the logs
            return;
        }
        log.debug("onWebSocketError: {}", cause.getMessage());
    }

    public void onWebSocketText(String message) {
        try {

            // Renames the single-letter keys l, A and B to the names the Ticker mapping reads; the
            // match is on the quoted token, so any value equal to it is rewritten too.
            message = message.replace("\"l\"", "\"low\"");
            message = message.replace("\"A\"", "\"AskAmount\"");
            message = message.replace("\"B\"", "\"BidAmount\"");
            List<Ticker> converted = Util.getMapper().readerFor(Util.getTickerListType()).readValue(message);
            Map<String, Ticker> tickerMap = new ConcurrentHashMap<>();
            // When two entries share a currency pair, the later one replaces the earlier, so the
            // map holds one ticker per pair.
            converted.forEach(e -> {
                Ticker ticker = tickerMap.put(e.getCurrencyPair(), e);
            });
            onMessage(tickerMap);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("ERROR: -1003")) {
                // The flag is only set here, never cleared.
                BinanceRequest.slowDown = true;
            }
            log.error("Error in websocket message {}", e.getMessage());
        }
    }

    /**
     * Called once per parsed message; an exception thrown here is caught and logged by
     * onWebSocketText.
     */
    public abstract void onMessage(Map<String, Ticker> tickers);

}
