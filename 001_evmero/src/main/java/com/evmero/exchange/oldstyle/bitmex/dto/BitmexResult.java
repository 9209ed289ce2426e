/*
 * Empty generic result type that Jackson can build through its no-argument constructor.
 */
package com.evmero.exchange.oldstyle.bitmex.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

public class BitmexResult<V> {
    @JsonCreator()
    public BitmexResult() {
    }
}
