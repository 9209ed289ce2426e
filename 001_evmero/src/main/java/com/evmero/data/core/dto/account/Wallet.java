/*
 * Holds a wallet id and its balances keyed by currency, filled once from the constructor's
 * varargs.
 */
package com.evmero.data.core.dto.account;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.knowm.xchange.currency.Currency;
import org.knowm.xchange.dto.account.Balance;

/** A named wallet with its balances by currency. */
@Getter
public class Wallet {
    private final String id;
    private final Map<Currency, Balance> balances = new HashMap<>();

    public Wallet(String id, Balance... balances) {
        this.id = id;
        // A later balance with the same currency replaces an earlier one, and passing no balances
        // leaves the map empty.
        Arrays.stream(balances).forEach(b -> this.balances.put(b.getCurrency(), b));
    }
}
