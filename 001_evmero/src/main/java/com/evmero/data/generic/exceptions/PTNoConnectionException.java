/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.evmero.data.generic.exceptions;

public class PTNoConnectionException extends RuntimeException {

    public PTNoConnectionException(String message) {
        super(message);
    }
}
