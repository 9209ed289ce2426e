package com.evmero.exchange.oldstyle.poloniex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * An order (/orders) or a trade (/trades, which adds orderId and the fee) of the Poloniex API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class PoloniexOrder {
	private String id;
	private String orderId;
	private String symbol;
	private String side;
	private String state;
	private BigDecimal price;
	private BigDecimal avgPrice;
	private BigDecimal quantity;
	private BigDecimal amount;
	private BigDecimal filledQuantity;
	private BigDecimal filledAmount;
	private String feeCurrency;
	private BigDecimal feeAmount;
	private long createTime;
	private long updateTime;
}
