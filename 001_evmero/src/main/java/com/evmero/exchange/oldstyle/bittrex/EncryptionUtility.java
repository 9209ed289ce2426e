package com.evmero.exchange.oldstyle.bittrex;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacUtils;

public final class EncryptionUtility {

    /** HMAC of data keyed by secret, e.g. algorithm "HmacSHA512", as lowercase hex. */
    public static String calculateHash(String secret, String data, String algorithm) {
        return Hex.encodeHexString(new HmacUtils(algorithm, secret).hmac(data));
    }

    /** SHA-512 of the text as lowercase hex; "" gives the hash of the empty string. */
    public static String hashData(String data) {
        return DigestUtils.sha512Hex(data);
    }
}
