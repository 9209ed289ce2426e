/*
 * Turns a socket payload into a Gson JsonObject by Base64-decoding it, inflating the bytes and
 * parsing the UTF-8 text.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Base64;

public final class DataConverter {

    /**
     * Socket payloads are Base64 text of a raw deflate stream holding one JSON object.
     */
    public static JsonObject decodeMessage(String encodedData) throws IOException {
        // Inflater(true) expects no zlib header. Try-with-resources closes the stream even when
        // parsing fails.
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.decodeBase64(encodedData)), new Inflater(true))) {
            // getAsJsonObject throws when the JSON is an array or a primitive rather than an
            // object.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
