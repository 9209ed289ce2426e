/*
 * Pairs an immutable market summary snapshot with mutable market trading rules. Summary holds
 * price and volume figures as BigDecimal, plus order counts and two timestamps. Its one-argument
 * constructor builds a placeholder for a market name with zero figures. Market is a plain mutable
 * holder with public fields.
 */
package com.evmero.data.dto.bittrex;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import static com.evmero.data.utils.Util.getDateTime;
import static java.math.BigDecimal.ZERO;

public class BittrexMarketSummary implements Serializable {

	public final Summary Summary;
	public final Market Market;

	public BittrexMarketSummary(Summary Summary, Market Market) {
		this.Summary = Summary;
		this.Market = Market;
	}

	public static class Summary {
		public final String MarketName;
		public final BigDecimal High;
		public final BigDecimal Low;
		public final BigDecimal Volume;
		public final BigDecimal Last;
		public final BigDecimal BaseVolume;
		public final LocalDateTime TimeStamp;
		public final BigDecimal Bid;
		public final BigDecimal Ask;
		public final Integer OpenBuyOrders;
		public final Integer OpenSellOrders;
		public final BigDecimal PrevDay;
		public final LocalDateTime Created;

		/**
		 * Placeholder summary: every price and volume is ZERO and both order counts are 0.
		 * TimeStamp and Created come from two separate getDateTime() calls, so they are not
		 * guaranteed to be equal.
		 */
		public Summary(String marketName) {
			this(marketName, ZERO, ZERO, ZERO, ZERO, ZERO, getDateTime(), ZERO, ZERO, 0, 0, ZERO, getDateTime());
		}

		public Summary(String MarketName,
					   BigDecimal High,
					   BigDecimal Low,
					   BigDecimal Volume,
					   BigDecimal Last,
					   BigDecimal BaseVolume,
					   LocalDateTime TimeStamp,
					   BigDecimal Bid,
					   BigDecimal Ask,
					   Integer OpenBuyOrders,
					   Integer OpenSellOrders,
					   BigDecimal PrevDay,
					   LocalDateTime Created) {
			this.MarketName = MarketName;
			this.High = High;
			this.Low = Low;
			this.Volume = Volume;
			this.Last = Last;
			this.BaseVolume = BaseVolume;
			this.TimeStamp = TimeStamp;
			this.Bid = Bid;
			this.Ask = Ask;
			this.OpenBuyOrders = OpenBuyOrders;
			this.OpenSellOrders = OpenSellOrders;
			this.PrevDay = PrevDay;
			this.Created = Created;
		}
	}

	/**
	 * Mutable, unlike Summary: its fields stay false and null until assigned.
	 */
	public static class Market {
		public boolean IsActive;
		public BigDecimal MinTradeSize;
	}
}
