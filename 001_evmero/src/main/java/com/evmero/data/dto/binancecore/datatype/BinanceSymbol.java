/*
 * Wraps a validated, upper-cased trading pair symbol; construction or valueOf throws ApiException
 * on blank input or any space. contains and getOpposite then treat a coin as the symbol's prefix
 * or suffix.
 */
package com.evmero.data.dto.binancecore.datatype;

import com.evmero.data.core.exceptions.ApiException;

import org.apache.commons.lang3.StringUtils;

public class BinanceSymbol {
    String symbol;

    public BinanceSymbol(String symbol) throws ApiException {
        this.symbol = "";
        if(StringUtils.isBlank(symbol))
            throw new ApiException("Symbol cannot be empty. Example: BQXBTC");
        if(symbol.contains(" "))
            throw new ApiException("Symbol cannot contain spaces. Example: BQXBTC");
        this.symbol = symbol.toUpperCase();

    }



    public String get() {
        return symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        return this.get();
    }

    public static BinanceSymbol valueOf(String symbol) throws ApiException {
        return new BinanceSymbol(symbol);
    }

    public boolean contains(String coin) {
        return (symbol.endsWith(coin.toUpperCase()) || symbol.startsWith(coin.toUpperCase()));
    }

    /**
     * Cuts coin from the start, else the end, of the symbol, so BQXBTC with BTC gives BQX; coin is
     * matched without upper-casing, and no match returns an empty string.
     */
    public String getOpposite(String coin) {
        if(symbol.startsWith(coin)) {
            return symbol.substring(coin.length());
        } else if(symbol.endsWith(coin)) {
            int index = symbol.length()-coin.length();
            return symbol.substring(0, index);
        }
        return "";
    }
}
