/*
 * Callback contract receiving rate-limit counts and a sleep duration as text.
 */
package com.evmero.exchange.oldstyle.bitmex;

public interface RateLimitUpdateListener {
    public void rateLimitUpdate(Integer limit, Integer remaining, Integer reset);
    public void setSleepDuration(String sleepDuration);

}
