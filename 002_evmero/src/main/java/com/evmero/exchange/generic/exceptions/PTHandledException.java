/*
 * Unchecked exception that carries only a message string.
 */
package com.evmero.exchange.generic.exceptions;

public class PTHandledException extends RuntimeException {
    public PTHandledException(String message) {
        super(message);
    }
}
