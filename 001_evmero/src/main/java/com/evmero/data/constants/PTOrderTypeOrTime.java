package com.evmero.data.constants;

/**
 * Holds order types and time-in-force values in one enum.
 */
public enum PTOrderTypeOrTime {
    IOC, // Immediate or Cancel (used as TIME)
    GTC, // Good Till Cancelled
    MARKET,
    STOP_MARKET;
}
