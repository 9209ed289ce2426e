/*
 * Immutable record of a SignalR connection moving between two ConnectionState values, holding both
 * the old and the new state.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.github.signalr4j.client.ConnectionState;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConnectionStateChange {
    private final ConnectionState oldState;
    private final ConnectionState newState;
}
