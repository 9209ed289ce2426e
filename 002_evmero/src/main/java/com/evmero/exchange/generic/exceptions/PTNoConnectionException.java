/*
 * Unchecked exception that carries only a message string.
 */
package com.evmero.exchange.generic.exceptions;

public class PTNoConnectionException extends RuntimeException {
    public PTNoConnectionException(String message) {
        super(message);
    }
}
