/*
 * One market's trade update: a sequence number and the list of trades it carries.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import java.util.List;

import lombok.Getter;

public class WSTradeData {
	@Getter
	private long sequence;

	@Getter
	private String marketSymbol;

	@Getter
	private List<WSTradeDelta> deltas;
}
