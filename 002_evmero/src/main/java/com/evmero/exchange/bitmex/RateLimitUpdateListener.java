/*
 * Callback for rate-limit counters and a sleep duration string.
 */
package com.evmero.exchange.bitmex;

public interface RateLimitUpdateListener {
  void rateLimitUpdate(Integer remaining, Integer limit, Integer reset);
  void setSleepDuration(String duration);
}
