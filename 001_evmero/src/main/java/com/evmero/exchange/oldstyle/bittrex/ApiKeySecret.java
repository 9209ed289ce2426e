/*
 * Immutable pair of an API key and its secret, read through generated getters.
 */
package com.evmero.exchange.oldstyle.bittrex;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ApiKeySecret {
    private final String key;
    private final String secret;
}
