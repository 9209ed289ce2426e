/*
 * Holds two shared, ready-built Gson instances that both use LocalDateTimeAdapter and accept NaN
 * and infinite numbers; the second also writes fields whose value is null instead of leaving them
 * out.
 */
package com.evmero.data.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDateTime;

public class GsonHolder {

    private static final Gson gsonFloatingPoint = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
            .serializeSpecialFloatingPointValues()
            .create();

    /**
     * Same setup as gsonFloatingPoint plus serializeNulls.
     */
    private static final Gson gsonWithNulls = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
            .serializeSpecialFloatingPointValues()
            .serializeNulls()
            .create();

    public static Gson gson() {
        return gsonFloatingPoint;
    }

    public static Gson gsonWithNulls() {
        return gsonWithNulls;
    }
}
