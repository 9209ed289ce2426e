package com.evmero.data.dto.bittrex;

import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Immutable: all fields are final and set once by the constructor. toString serializes every field
 * to JSON with a fresh Gson each call.
 */
public class BittrexChartData implements Serializable {


    public final LocalDateTime T; // timestamp
    public final double H;
    public final double L;
    public final double O;
    public final double C;
    public final BigDecimal V; //total amount of coins traded on the selected coin pair
    public final BigDecimal BV; //total amount of base currency traded on the selected coin pair

    public BittrexChartData(LocalDateTime T, double H, double L, double O, double C, BigDecimal V, BigDecimal BV) {
        this.T = T;
        this.H = H;
        this.L = L;
        this.O = O;
        this.C = C;
        this.V = V;
        this.BV = BV;
    }

    @Override
    public String toString() {
        Gson g = new Gson();
        return g.toJson(this);
    }
}
