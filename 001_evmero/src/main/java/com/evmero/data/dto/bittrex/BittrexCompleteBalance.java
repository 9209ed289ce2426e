/*
 * Immutable pairing of an account balance with the metadata of its currency, each exposed through
 * public final fields that the constructors set once. Both nested types are inner (non-static)
 * classes. Each must therefore be created through an existing outer instance, as in outer.new
 * Balance(...). The outer constructor then takes the two parts and stores them as given.
 */
package com.evmero.data.dto.bittrex;

import java.io.Serializable;
import java.math.BigDecimal;

public class BittrexCompleteBalance implements Serializable {
    public final Balance Balance;
    public final Currency Currency;

    public BittrexCompleteBalance(Balance Balance, Currency Currency) {
        this.Balance = Balance;
        this.Currency = Currency;
    }

    /**
     * Inner class: amounts are BigDecimal and Requested is a boxed Boolean that may be null. The
     * String field Currency holds the currency code and is separate from the nested Currency type.
     */
    public class Balance {
        public final String Currency;
        public final BigDecimal Balance;
        public final BigDecimal Available;
        public final BigDecimal Pending;
        public final String CryptoAddress;
        public final Boolean Requested;

        public Balance(String Currency,
                       BigDecimal Balance,
                       BigDecimal Available,
                       BigDecimal Pending,
                       String CryptoAddress,
                       Boolean Requested) {
            this.Currency = Currency;
            this.Balance = Balance;
            this.Available = Available;
            this.Pending = Pending;
            this.CryptoAddress = CryptoAddress;
            this.Requested = Requested;
        }
    }

    /**
     * Inner class holding currency metadata such as fee and confirmation count. Every field is a
     * boxed or reference type, so any of them can be null.
     */
    public class Currency {
        public final String Currency;
        public final String CurrencyLong;
        public final Integer MinConfirmation;
        public final BigDecimal TxFee;
        public final Boolean IsActive;
        public final String CoinType;
        public final String BaseAddress;

        public Currency(String Currency,
                        String CurrencyLong,
                        Integer MinConfirmation,
                        BigDecimal TxFee,
                        Boolean IsActive,
                        String CoinType,
                        String BaseAddress) {
            this.Currency = Currency;
            this.CurrencyLong = CurrencyLong;
            this.MinConfirmation = MinConfirmation;
            this.TxFee = TxFee;
            this.IsActive = IsActive;
            this.CoinType = CoinType;
            this.BaseAddress = BaseAddress;
        }
    }
}
