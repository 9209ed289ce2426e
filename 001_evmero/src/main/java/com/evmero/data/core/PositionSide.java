/*
 * Marks a position as long, short, or of unknown side.
 */
package com.evmero.data.core;

public enum PositionSide {
    LONG, SHORT, UNKNOWN
}
