package com.evmero.exchange.oldstyle.kucoin.service;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * The KucoinDigest class will generate the necessary signatures for authentication requests to the Kucoin API.
 */
public class KucoinDigest {
    private HmacUtils hmacUtils;

    /**
     * The constructor of the class. It sets the attributes of the class.
     *
     * @param  apiSecret  the API secret key of the account
     */
    public KucoinDigest(String apiSecret) {
        // The secret is fixed per instance, so every signature from this object is HMAC-SHA256
        // keyed with it.
        this.hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, apiSecret);
    }

    /**
     * The digestString function will generate a signature for the API. (Used to authenticate requests)
     *
     * @param  payload  the payload of the request
     * @return          the signature
     */
    public String digestString(String payload) {
        // The raw 32-byte HMAC is encoded as standard Base64, giving a 44-character string rather
        // than hex.
        return Base64.encodeBase64String(hmacUtils.hmac(payload));
    }
}
