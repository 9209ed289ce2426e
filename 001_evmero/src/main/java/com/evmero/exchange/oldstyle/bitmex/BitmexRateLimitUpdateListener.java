package com.evmero.exchange.oldstyle.bitmex;

import lombok.Getter;

/**
 * Keeps the remaining request count BitMEX last reported, for ResultAnalyzer to slow down on.
 */
@Getter
public class BitmexRateLimitUpdateListener implements RateLimitUpdateListener {

    private volatile int rateLimitRemaining = Integer.MAX_VALUE;

    @Override
    public void rateLimitUpdate(Integer limit, Integer remaining, Integer reset) {
        if (remaining != null) {
            this.rateLimitRemaining = remaining;
        }
    }

    @Override
    public void setSleepDuration(String sleepDuration) {
    }
}
