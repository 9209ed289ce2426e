/*
 * Holds one Bittrex candle in two shapes at once. Jackson builds it from v3 JSON through the
 * annotated constructor, which keeps the exact BigDecimal values and also derives the
 * single-letter public fields by delegating to the positional constructor.
 */
package com.evmero.data.dto.bittrex;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import lombok.Getter;

/**
 * Extra JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BittrexChartData implements Serializable {


    public final LocalDateTime T; // timestamp
    public final double H;
    public final double L;
    public final double O;
    public final double C;
    public final BigDecimal V; //total amount of coins traded on the selected coin pair
    public final BigDecimal BV; //total amount of base currency traded on the selected coin pair
    // v3 candle fields, e.g. {"startsAt":"2021-01-02T03:04:00Z","open":"1.2",...}
    @Getter private String startsAt;
    @Getter private BigDecimal open;
    @Getter private BigDecimal high;
    @Getter private BigDecimal low;
    @Getter private BigDecimal close;
    @Getter private BigDecimal volume;
    @Getter private BigDecimal quoteVolume;

    /**
     * Sets only the single-letter fields; the v3 getter fields stay null when this constructor is
     * called directly.
     */
    public BittrexChartData(LocalDateTime T, double H, double L, double O, double C, BigDecimal V, BigDecimal BV) {
        this.T = T;
        this.H = H;
        this.L = L;
        this.O = O;
        this.C = C;
        this.V = V;
        this.BV = BV;
    }

    @JsonCreator
    public BittrexChartData(@JsonProperty("startsAt") String startsAt, @JsonProperty("open") BigDecimal open,
                            @JsonProperty("high") BigDecimal high, @JsonProperty("low") BigDecimal low,
                            @JsonProperty("close") BigDecimal close, @JsonProperty("volume") BigDecimal volume,
                            @JsonProperty("quoteVolume") BigDecimal quoteVolume) {
        // Arguments go in the positional order high, low, open, close to match H, L, O, C. The
        // offset is dropped, not converted: a startsAt ending 03:04:00Z becomes 03:04 local time.
        // Prices are narrowed to double, so H, L, O and C may lose digits the BigDecimal fields
        // keep; a missing startsAt or price makes this line throw.
        this(ZonedDateTime.parse(startsAt).toLocalDateTime(), high.doubleValue(), low.doubleValue(), open.doubleValue(),
                close.doubleValue(), volume, quoteVolume);
        this.startsAt = startsAt;
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.volume = volume;
        this.quoteVolume = quoteVolume;
    }

    @Override
    public String toString() {
        // A new Gson is built on every call and serializes every instance field, so both shapes
        // appear in the output.
        Gson g = new Gson();
        return g.toJson(this);
    }
}
