package com.evmero.data.core.dto.account;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/** Wallets by id; a later wallet with the same id replaces an earlier one. */
@Getter
public class AccountInfo {
    private final Map<String, Wallet> wallets = new HashMap<>();

    public AccountInfo(Collection<Wallet> wallets) {
        wallets.forEach(w -> this.wallets.put(w.getId(), w));
    }
}
