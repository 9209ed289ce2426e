/*
 * Unchecked exception with no message or fields, so callers need not declare it.
 */
package com.evmero.websocket.core.exception;

public class NotConnectedException extends RuntimeException {}
