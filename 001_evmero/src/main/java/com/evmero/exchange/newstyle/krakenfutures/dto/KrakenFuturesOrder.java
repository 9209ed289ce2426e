/*
 * Holds one order record bound from JSON by Jackson, with its descriptive fields in the nested
 * Description; unknown keys are skipped, and Lombok generates accessors, equals, hashCode and
 * toString.
 */
package com.evmero.exchange.newstyle.krakenfutures.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown=true)
public class KrakenFuturesOrder {

	private String refid;
	private int userref;
	private String status;
	private BigDecimal opentm;
	private BigDecimal starttm;
	private BigDecimal expiretm;
	private Description descr;
	private BigDecimal vol;
	/**
	 * Lombok names the accessor getVol_exec, so Jackson binds this field to the JSON key vol_exec
	 * unchanged.
	 */
	private BigDecimal vol_exec;
	private BigDecimal cost;
	private BigDecimal fee;
	private BigDecimal price;
	private BigDecimal stopprice;
	private BigDecimal limitprice;
	private String misc;
	private String oflags;

	@Data
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class Description {

		private String pair;
		private String type;
		private String ordertype;
		private BigDecimal price;
		private BigDecimal price2;
		private String leverage;
		private String order;
		private String close;
	}

}
