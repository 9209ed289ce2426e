/*
 * A single executed trade: its id, its execution time as text, quantity and rate as double, and
 * the taker side.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import lombok.Getter;

public class WSTradeDelta {

	@Getter
	private String id;

	@Getter
	private String executedAt;

	@Getter
	private double quantity;

	@Getter
	private double rate;

	@Getter
	private String takerSide;
}
