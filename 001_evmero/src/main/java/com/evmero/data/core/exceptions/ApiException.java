/*
 * Unchecked exception that carries only a message, used when an API call fails.
 */
package com.evmero.data.core.exceptions;

public class ApiException extends RuntimeException {

    public ApiException(String message) {
        super(message);
    }
}
