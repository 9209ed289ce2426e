/*
 * Sends signed isolated-margin futures requests, plus account-type query and switch calls, and
 * returns each reply as a Jackson JsonNode. Each method appends an endpoint path constant to the
 * base URL from HuobiInfo and passes it with the HTTP method name, an empty string and a query map
 * to HuobiUtil.getSignaturePairs. It then sends the request to the "newURL" entry of the returned
 * map through getAndLog or postAndLog from CommonUtil. The injected HuobiInfo and HuobiUtil are
 * the only state kept between calls. Each request builds a fresh, empty header list.
 */
package com.evmero.exchange.newstyle.huobifutures;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonObject;
import com.evmero.data.core.Exchanges;
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.huobifutures.dto.HuobiInfo;
import com.evmero.exchange.newstyle.huobifutures.dto.HuobiRequestURLParamJsonObjectParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Implements the same trading interface as the cross-margin class, against the isolated endpoints,
 * and reports HUOBIFUTURESISOLATED from getExchange.
 */
public class HuobiAPIIsolated implements HuobiTradingService,CommonUtil{
  	/**
  	 * Provides the base URL prepended to every endpoint constant; endpoint constants are joined
  	 * with no separator, so the base URL must supply everything before them.
  	 */
  	private final HuobiInfo huobiInfo;
  	private final HuobiUtil huobiUtil;
 
  	public HuobiAPIIsolated(HuobiInfo huobiInfo,HuobiUtil huobiUtil) {
  		this.huobiInfo=huobiInfo;
  		this.huobiUtil=huobiUtil;
  	}
  	
  	/**
  	 * The only GET request in this class: it signs an empty query map under the method name GET
  	 * and sends no body, through getAndLog.
  	 */
  	public JsonNode getAccountType() throws Exception {
  		Map<String, String>  urlParam=new HashMap<String, String>();
  		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ACCOUNT_TYPE_QUERY;
  		List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.GET.name(), "",urlParam,huobiInfo);
  		return getAndLog(paramterMap.get("newURL"), headers);
  	}
  	
  	/**
  	 * Always asks for account_type 1 in the POST body; no argument chooses the type, and the
  	 * signed query map stays empty.
  	 */
  	public JsonNode switchAccountType() throws Exception {
  		Map<String,String> urlParam=new HashMap<String, String>() ;
  		List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		JsonObject jsonObject=new JsonObject();
  		jsonObject.addProperty("account_type",1);
  		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ACCOUNT_TYPE_SWITCH;
  		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
  		return postAndLog(paramterMap.get("newURL"), jsonObject, headers);	
  	}
  	
  	@Override
  	public JsonNode getAccountInformation(String contractCode) throws Exception { 
  		// Only the body carries contract_code, so signing sees an empty map whatever the argument
  		// is.
  		Map<String,String> urlParam=new HashMap<String, String>() ;
  		List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		JsonObject jsonObject=new JsonObject();
  		// A null or empty contract code leaves the body as {}; any other value is added as
  		// contract_code.
  		if(contractCode!=null && !contractCode.isEmpty()){
  			jsonObject.addProperty("contract_code",contractCode);	
  		}
  		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_ACCOUNT_INFO;
  		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
  		return postAndLog(paramterMap.get("newURL"), jsonObject, headers);
  	}
  	
  	@Override
  	public JsonNode getPositionInformation(String contractCode) throws Exception {
  		// Same as account information, but against the isolated position endpoint: the query map
  		// stays empty, and contract_code is added to the body only when non-null and non-empty.
  		Map<String,String> urlParam=new HashMap<String, String>() ;
  		List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		JsonObject jsonObject=new JsonObject();
  		if(contractCode!=null && !contractCode.isEmpty()){
  			jsonObject.addProperty("contract_code",contractCode);	
  		}
  		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_POSITION_INFO;
  		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
 		return postAndLog(paramterMap.get("newURL"), jsonObject, headers);

  	}
    
  	@Override
  	public JsonNode getOrderInfo(String contractCode,String orderId,String clientOrderId) throws Exception {
  		List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		Map<String,String> urlParam=new HashMap<String, String>() ;
  		JsonObject jsonObject=new JsonObject();
  		// Only null is skipped, so an empty string is still put in both the query map and the
  		// body; each non-null identifier appears in both.
  		if(contractCode!=null){
  			urlParam.put("contract_code", contractCode);
  			jsonObject.addProperty("contract_code", contractCode);
  		}
  		if(orderId!=null){
  			urlParam.put("order_id", orderId);
  			jsonObject.addProperty("order_id", orderId);
  		}
  		if(clientOrderId!=null){
  			urlParam.put("client_order_id", clientOrderId);
  			jsonObject.addProperty("client_order_id", clientOrderId);
  		}
  		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_ORDER_INFO;
  		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
   		 // The reply is held in a local and returned unchanged, as in the remaining methods of
   		 // this class.
   		 JsonNode jsonNode= postAndLog(paramterMap.get("newURL"), jsonObject, headers);
   		 return jsonNode;

  	}
  	
  	@Override
	public JsonNode getOpenOrderInfo( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam)  throws Exception {
  		// Both the signed query map and the body come from the caller's parameter object; this
  		// method picks only the endpoint and the method name POST.
  		List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_OPEN_ORDER;
  		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
  		 JsonNode jsonNode= postAndLog(paramterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers);
		 return jsonNode;

	}
  	
  	@Override
  	public JsonNode getTradeHistory( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam)  throws Exception {   		
  		List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_TRADE_HISTORY;
  		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
  		JsonNode jsonNode= postAndLog(paramterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers);
  		return jsonNode;
  		 
  	}
  	
  	@Override
  	public JsonNode putplaceOrder( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam)  throws Exception {
  		List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_PLACE_ORDER;
  		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
  		JsonNode jsonNode=postAndLog(paramterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers); 
  		return jsonNode;
  	}
  	
  	@Override
  	public JsonNode cancelOrder( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception {
  		 List<NameValuePair> headers = new ArrayList<NameValuePair>();
  		 String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_CANCEL_ORDER;
  		 Map<String, String> parameterMap= huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
  		 JsonNode jsonNode=postAndLog(parameterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers);
  		 return jsonNode;			  
  	}
  


	@Override
	public JsonNode getTradeHistoryMatchResult(HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception {
		 List<NameValuePair> headers = new ArrayList<NameValuePair>();
		 String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_TRADE_HISTORY_MATCH_RESULT;
		 Map<String, String> parameterMap= huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
		 JsonNode jsonNode=postAndLog(parameterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers);	
		 return jsonNode;
	}
	
	@Override
	public JsonNode getLeverageRate(String contractCode, int leverRate) throws Exception {
		Map<String,String> urlParam=new HashMap<String, String>() ;
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		JsonObject jsonObject=new JsonObject();
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.ISOLATED_SWITCH_LEVARAGE;
		// The contract code is put in both places without a null check. The rate is text in the
		// query map and a number in the body, so leverRate 5 yields "5" and 5.
		urlParam.put("contract_code", contractCode);
		urlParam.put("lever_rate",leverRate+"");
		jsonObject.addProperty("contract_code",contractCode);	
		jsonObject.addProperty("lever_rate",leverRate);	
		Map<String, String> parameterMap= huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
		JsonNode jsonNode= postAndLog(parameterMap.get("newURL"), jsonObject, headers);	
		return jsonNode;
	}
	
	@Override
	public JsonNode getMaxLeverageRate() throws Exception {	
		Map<String,String> urlParam=new HashMap<String, String>() ;
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		JsonObject jsonObject=new JsonObject();
		// Uses AVAILABLE_LEVARAGE, the constant without an ISOLATED prefix, while the cross class
		// uses CROSS_AVAILABLE_LEVARAGE; contract_code is sent as an empty string in both the map
		// and the body.
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.AVAILABLE_LEVARAGE;
		urlParam.put("contract_code","");
		jsonObject.addProperty("contract_code","");	
		Map<String, String> parameterMap= huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
		JsonNode jsonNode= postAndLog(parameterMap.get("newURL"), jsonObject, headers);	
		return jsonNode;
	}

	@Override
	public Exchanges getExchange() {
		// This value is what lets callers tell this implementation from the cross-margin one,
		// which returns HUOBIFUTURES.
		return Exchanges.HUOBIFUTURESISOLATED;
	}
	
}
