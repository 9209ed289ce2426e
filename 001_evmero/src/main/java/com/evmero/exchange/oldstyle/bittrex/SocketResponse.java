package com.evmero.exchange.oldstyle.bittrex;

/**
 * Result of a hub invocation, as the hub names its fields.
 */
public class SocketResponse {
    public boolean Success;
    public String ErrorCode;
}
