/*
 * Holds one market's order-book update as Jackson reads it from JSON, accepting either the long
 * property names or the short single-letter keys through aliases, and writes itself back out as
 * JSON through Gson. The initOrderBook flag is not a creator parameter, so it stays false unless
 * setInitOrderBook is called.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

public class UpdateExchangeState {

    private String marketName;
    private int nonce;
    /**
     * These empty-array defaults hold only for the no-argument constructor; the creator
     * constructor overwrites them with whatever Jackson passes, including null.
     */
    private MarketOrder buys[] = {};
    private MarketOrder sells[] = {};
    private Fill fills[] = {};
    private boolean initOrderBook;

    @JsonCreator
    public UpdateExchangeState(@JsonProperty("MarketName") @JsonAlias({"M"}) final String marketName,
                               @JsonProperty("Nonce") @JsonAlias({"N"}) final int nonce,
                               @JsonProperty("Buys") @JsonAlias({"Z"}) final MarketOrder[] buys,
                               @JsonProperty("Sells") @JsonAlias({"S"}) final MarketOrder[] sells,
                               @JsonProperty("Fills") @JsonAlias({"f"}) final Fill[] fills) {

        this.marketName = marketName;
        this.nonce = nonce;
        this.buys = buys;
        this.sells = sells;
        this.fills = fills;
    }

    @Override
    public String toString() {
        // A fresh Gson writes the fields under their Java names, not the JSON keys, and includes
        // initOrderBook.
        return new Gson().toJson(this);
    }

    public String getMarketName() { return marketName; }

    public int getNonce() { return nonce; }

    /**
     * Returns the stored array itself, so a caller's edits change this object.
     */
    public MarketOrder[] getBuys() { return buys; }

    public MarketOrder[] getSells() { return sells; }

    public Fill[] getFills() { return fills; }

    public boolean isInitOrderBook() { return initOrderBook; }

    public void setMarketName(String s){this.marketName=s;}

    public void setNonce(int nonce) { this.nonce = nonce; }

    public void setBuys(MarketOrder[] buys) { this.buys = buys; }

    public void setSells(MarketOrder[] sells) { this.sells = sells; }

    public void setFills(Fill[] fills) { this.fills = fills; }

    public void setInitOrderBook(boolean initOrderBook) { this.initOrderBook = initOrderBook; }

    /**
     * Keeps the empty-array defaults, because Jackson builds instances through the annotated
     * creator instead.
     */
    public UpdateExchangeState(){}
}
