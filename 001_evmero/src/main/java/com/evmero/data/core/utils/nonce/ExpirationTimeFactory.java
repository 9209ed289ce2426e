package com.evmero.data.core.utils.nonce;

import si.mazi.rescu.SynchronizedValueFactory;

/**
 * Nonce that is the current time plus an offset, in milliseconds or in seconds.
 */
public class ExpirationTimeFactory implements SynchronizedValueFactory<Long> {
    private final long offsetMillis;
    private final boolean inMillis;

    public ExpirationTimeFactory(long offsetMillis, boolean inMillis) {
        this.offsetMillis = offsetMillis;
        this.inMillis = inMillis;
    }

    @Override
    public Long createValue() {
        long time = System.currentTimeMillis() + offsetMillis;
        return inMillis ? time : time / 1000;
    }
}
