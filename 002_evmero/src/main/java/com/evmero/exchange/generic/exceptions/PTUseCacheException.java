/*
 * Unchecked exception that carries only a message string.
 */
package com.evmero.exchange.generic.exceptions;

public class PTUseCacheException extends RuntimeException {
    public PTUseCacheException(String message) {
        super(message);
    }
}
