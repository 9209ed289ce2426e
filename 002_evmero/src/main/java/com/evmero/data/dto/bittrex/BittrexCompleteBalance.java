/*
 * Pairs one currency's balance record with that currency's metadata record, both as immutable
 * public fields, and prints any of the three objects as JSON through Gson.
 */
package com.evmero.data.dto.bittrex;

import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;

public class BittrexCompleteBalance implements Serializable {

    /**
     * Each field shares its name with its nested type; in expressions inside this class the name
     * resolves to the field, since Java prefers a variable over a type.
     */
    public final Balance Balance;
    public final Currency Currency;

    /**
     * Stores both references as given; nulls are accepted.
     */
    public BittrexCompleteBalance(Balance balance, Currency currency) {
        Balance = balance;
        Currency = currency;
    }

    @Override
    public String toString() {
        Gson g = new Gson();
        return g.toJson(this);
    }

    /**
     * A non-static inner class, so an instance needs an enclosing BittrexCompleteBalance, written
     * outer.new Balance(...), and keeps a hidden reference to it.
     */
    public class Balance {
        public final String Currency;
        public final BigDecimal Balance;
        public final BigDecimal Available;
        public final BigDecimal Pending;
        public final String CryptoAddress;
        public final Boolean Requested;

        public Balance(String currency, BigDecimal balance, BigDecimal available, BigDecimal pending, String cryptoAddress, Boolean requested) {
            Currency = currency;
            Balance = balance;
            Available = available;
            Pending = pending;
            CryptoAddress = cryptoAddress;
            Requested = requested;
        }

        @Override
        public String toString() {
            Gson g = new Gson();
            return g.toJson(this);
        }
    }

    /**
     * Also non-static, with the same enclosing-instance requirement as Balance.
     */
    public class Currency {
        public final String Currency;
        public final String CurrencyLong;
        public final Integer MinConfirmation;
        public final BigDecimal TxFee;
        public final Boolean IsActive;
        public final String CoinType;
        public final String BaseAddress;

        public Currency(String currency, String currencyLong, Integer minConfirmation, BigDecimal txFee, Boolean isActive, String coinType, String baseAddress) {
            Currency = currency;
            CurrencyLong = currencyLong;
            MinConfirmation = minConfirmation;
            TxFee = txFee;
            IsActive = isActive;
            CoinType = coinType;
            BaseAddress = baseAddress;
        }

        @Override
        public String toString() {
            Gson g = new Gson();
            return g.toJson(this);
        }
    }
}
