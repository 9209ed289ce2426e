package com.evmero.data.utils;

import com.evmero.exchange.newstyle.CommonUtil;

import java.io.IOException;
import java.io.UncheckedIOException;

public class ZipUtil {

    /** Inflates a gzip payload, such as a Huobi websocket frame. */
    public static byte[] decompress(byte[] data) {
        try {
            return CommonUtil.decode(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
