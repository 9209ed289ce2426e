/*
 * Three-valued state adding UNKNOWN alongside plain TRUE and FALSE.
 */
package com.evmero.data.core;

public enum DustState {
    TRUE,
    FALSE,
    UNKNOWN
}
