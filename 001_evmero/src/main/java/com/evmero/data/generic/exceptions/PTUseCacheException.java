/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.evmero.data.generic.exceptions;

public class PTUseCacheException extends RuntimeException {

    public PTUseCacheException(String message) {
        super(message);
    }
}
