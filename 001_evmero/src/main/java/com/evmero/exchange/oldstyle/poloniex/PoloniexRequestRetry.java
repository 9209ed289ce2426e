package com.evmero.exchange.oldstyle.poloniex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a request once and, if it fails on the way (an unchecked exception), once more through the
 * fallback. The reply that came back is then handed to the validator.
 */
@Slf4j
public class PoloniexRequestRetry {

	public static String executeWithFallback(String label, Supplier<String> primary, String primaryName,
			Supplier<String> fallback, String fallbackName, Consumer<String> validator) {
		String response;
		try {
			response = primary.get();
		} catch (RuntimeException e) {
			log.warn("{} failed over {} ({}), retrying over {}", label, primaryName, e.getMessage(), fallbackName);
			response = fallback.get();
		}
		validator.accept(response);
		return response;
	}
}
