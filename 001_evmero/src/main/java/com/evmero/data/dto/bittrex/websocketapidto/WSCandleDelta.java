package com.evmero.data.dto.bittrex.websocketapidto;

import lombok.Getter;

/**
 * One candle of a socket candle message; numbers arrive as JSON strings or numbers.
 */
public class WSCandleDelta {
	@Getter
	private String startsAt;

	@Getter
	private double open;

	@Getter
	private double high;

	@Getter
	private double low;

	@Getter
	private double close;

	@Getter
	private double volume;

	@Getter
	private double quoteVolume;
}
