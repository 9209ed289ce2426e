/*
 * Reads an input stream to its end and decodes the bytes as UTF-8 text. The caller keeps the
 * stream and closes it.
 */
package com.evmero.exchange.oldstyle.bittrex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Utils {

    public static String convertStreamToString(InputStream inputStream) throws IOException {
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
}
