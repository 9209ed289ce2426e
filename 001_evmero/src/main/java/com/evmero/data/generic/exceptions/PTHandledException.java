/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.evmero.data.generic.exceptions;

public class PTHandledException extends RuntimeException {

    public PTHandledException(String message) {
        super(message);
    }
}
