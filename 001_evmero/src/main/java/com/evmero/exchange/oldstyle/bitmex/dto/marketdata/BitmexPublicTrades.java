/*
 * Holds the list of public trades exactly as given to the constructor, exposed through a
 * Lombok-generated getter, with the field final.
 */
package com.evmero.exchange.oldstyle.bitmex.dto.marketdata;

import java.util.List;

import org.knowm.xchange.bitmex.dto.marketdata.BitmexPublicTrade;

import lombok.Getter;

@Getter
public class BitmexPublicTrades {
    private final List<BitmexPublicTrade> trades;

    public BitmexPublicTrades(List<BitmexPublicTrade> trades) {
        this.trades = trades;
    }
}
