/*
 * One market's candle update for an interval, with a sequence number and a single delta, exposed
 * through getters only.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import lombok.Getter;

public class WSCandleData {
	@Getter
	private long sequence;

	@Getter
	private String marketSymbol;

	@Getter
	private String interval;

	@Getter
	private WSCandleDelta delta;
}
