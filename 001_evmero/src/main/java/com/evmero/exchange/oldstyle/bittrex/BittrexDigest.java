/*
 * Signs a payload with HMAC-SHA256, keyed by the API secret given at construction, and returns the
 * MAC bytes as a standard Base64 string.
 */
package com.evmero.exchange.oldstyle.bittrex;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class BittrexDigest {
    private HmacUtils hmacUtils;

    public BittrexDigest(String apiSecret) {
        hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, apiSecret);
    }

    public String digestString( String payload ) {
        return Base64.encodeBase64String(hmacUtils.hmac(payload));
    }
}
