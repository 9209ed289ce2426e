package com.evmero.exchange.oldstyle.bitmex;

import lombok.Getter;

/**
 * Keeps the last rate limit values BitMEX reported, for ResultAnalyzer to slow down on.
 */
@Getter
public class BitmexRateLimitUpdateListener implements RateLimitUpdateListener {

    private volatile Integer rateLimit;
    private volatile int rateLimitRemaining = Integer.MAX_VALUE;
    private volatile Integer rateLimitReset;
    private volatile String sleepDuration;

    @Override
    public void rateLimitUpdate(Integer limit, Integer remaining, Integer reset) {
        this.rateLimit = limit;
        if (remaining != null) {
            this.rateLimitRemaining = remaining;
        }
        this.rateLimitReset = reset;
    }

    @Override
    public void setSleepDuration(String sleepDuration) {
        this.sleepDuration = sleepDuration;
    }
}
