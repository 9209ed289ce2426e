/*
 * Declares the operations both margin implementations provide and the numeric trade-type codes.
 * Each method returns the exchange reply as a JsonNode and may throw any exception from signing or
 * sending.
 */
package com.evmero.exchange.newstyle.huobifutures;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmero.exchange.newstyle.huobifutures.dto.HuobiRequestURLParamJsonObjectParam;

public interface HuobiTradingService {
	
 	/**
 	 * Each constant carries an explicit code that is not its ordinal. The codes run 0 to 8, then
 	 * jump to 11 and 12. For example, REDUCE_POSITIONS_TO_CLOSE_LONG has ordinal 9 but getValue()
 	 * returns 11.
 	 */
 	enum TradeType {
	   	ALL(0),
	   	BUY_LONG(1),
	   	SELL_SHORT(2),
	   	BUY_SHORT(3),
	    SELL_LONG(4),
	    SELL_LIQUIDATION(5),
	    BUY_LIQUIDATION(6),
	    DELIVERY_LONG(7),
	    DELIVERY_SHORT(8),
	    REDUCE_POSITIONS_TO_CLOSE_LONG(11),
	    REDUCE_POSITIONS_TO_CLOSE_SHORT(12);		   
		private final int value;
	
	   	private TradeType(final int newValue) {
	   		value = newValue;
	   	}

	   	/**
	   	 * Use this rather than ordinal() whenever a numeric code is needed, since the two differ
	   	 * from the tenth constant on.
	   	 */
	   	public int getValue() {
	   		return value;
	   	}
    }	
	
	public JsonNode getAccountInformation(String contractCode) throws Exception;

	public JsonNode getPositionInformation(String contractCode) throws Exception;


	public JsonNode getOrderInfo(String contractCode,String orderId,String clientOrderId) throws Exception;

	public JsonNode getOpenOrderInfo( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception;

	public JsonNode getTradeHistory( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception;
	
	public JsonNode putplaceOrder( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception;

	public JsonNode cancelOrder( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception;

	public JsonNode getTradeHistoryMatchResult( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception;

	/**
	 * Both implementations post the given code and rate to a switch-leverage endpoint rather than
	 * reading a rate.
	 */
	public JsonNode getLeverageRate(String contractCode, int lever_Rate) throws Exception;

	public JsonNode getMaxLeverageRate() throws Exception;
}
