/*
 * Order kinds: plain bid and ask, plus two conditional variants.
 */
package com.evmero.data.generic;

public enum GenericOrderType {
    BID, ASK, BID_CONDITIONAL, SELL_CONDITIONAL
}
