/*
 * Sends signed cross-margin futures requests and returns each reply as a Jackson JsonNode. Every
 * method follows the same path. It appends an endpoint path constant to the base URL from
 * HuobiInfo, then passes that URL, the method name POST, an empty string and a query map to
 * HuobiUtil.getSignaturePairs. It then reads the "newURL" entry from the returned map and posts a
 * Gson body there through postAndLog from CommonUtil. The two injected helpers are the only shared
 * state; each call builds its own header list, query map and body, so calls need no particular
 * order.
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
 * Implements the shared trading interface for cross margin; only getExchange and the endpoint
 * constants set it apart from the isolated implementation.
 */
public class HuobiAPICrossMargin implements HuobiTradingService,CommonUtil {

	 /**
	  * Supplies the base URL, and is handed to every signing call along with the URL being signed.
	  */
	 private final HuobiInfo huobiInfo;
	 private final HuobiUtil huobiUtil;
	 

	 public HuobiAPICrossMargin(HuobiInfo huobiInfo,HuobiUtil huobiUtil) {
	 	this.huobiInfo=huobiInfo;
	 	this.huobiUtil=huobiUtil;
	 }
	 
	@Override
	public Exchanges getExchange() { 	
		return Exchanges.HUOBIFUTURES;
	}

	@Override
	public JsonNode getAccountInformation(String contractCode) throws Exception {
		// The header list is never filled anywhere in this class, so whatever signing produces
		// reaches the request only through the "newURL" entry.
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		Map<String,String> urlParam=new HashMap<String, String>() ;
		// HashMap accepts a null value, so the map handed to signing holds a single margin_account
		// entry whose value is null, while the body posted is an empty JSON object.
		urlParam.put("margin_account", null);
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_MARGIN_ACCOUNT_INFO;
		// The query map reaches the request only through this call, because the URL actually
		// posted to is the one read back under "newURL", not the url built above.
		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
		String newUrl=paramterMap.get("newURL");
		return postAndLog(newUrl, new JsonObject(), headers);	
	}
	
	@Override
	public JsonNode getPositionInformation(String contractCode) throws Exception {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		Map<String,String> urlParam=new HashMap<String, String>() ;
		JsonObject jsonObject=new JsonObject();
		// contract_code goes only into the body and never into the signed query map; a null or
		// empty code leaves the body as {}.
		if(contractCode!=null && !contractCode.isEmpty()){
			jsonObject.addProperty("contract_code",contractCode);	
		}
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_MARGIN_POSTION_INFO;
		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
		String newUrl=paramterMap.get("newURL");
		return postAndLog(newUrl, jsonObject, headers);

	}
	
	@Override
	public JsonNode getOrderInfo(String contractCode,String orderId,String clientOrderId) throws Exception {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		Map<String,String> urlParam=new HashMap<String, String>() ;
		JsonObject jsonObject=new JsonObject();
		// Each identifier is checked against null only and, when present, is put in both the
		// signed query map and the body. For example, contractCode "BTC-USDT", orderId null and
		// clientOrderId "42" give two entries, contract_code and client_order_id, in each.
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
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_ORDER_INFO;
		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
		String newUrl=paramterMap.get("newURL");
		 return postAndLog(newUrl, jsonObject, headers);
	}
	
	@Override
	public JsonNode getOpenOrderInfo( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam)  throws Exception {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_OPEN_ORDER;
		// The caller's parameter object supplies both the map that gets signed and the JSON body.
		// The next four methods repeat this with only the endpoint constant changing, so whatever
		// goes into the body is whatever the caller put there.
		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
		return postAndLog(paramterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers);

	}
	
	@Override
	public JsonNode getTradeHistory( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam)  throws Exception {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_TRADE_HISTORY;
		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
		return postAndLog(paramterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers);
	}
	
	@Override
	public JsonNode putplaceOrder( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam)  throws Exception {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_PLACE_ORDER;
		Map<String, String> paramterMap =huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
		return postAndLog(paramterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers); 
	}
	
	@Override
	public JsonNode cancelOrder( HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception {
		 List<NameValuePair> headers = new ArrayList<NameValuePair>();
		 String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_CANCEL_ORDER;
		 Map<String, String> parameterMap= huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
		 return postAndLog(parameterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers);	  
	}


	@Override
	public JsonNode getTradeHistoryMatchResult(HuobiRequestURLParamJsonObjectParam huobiRequestURLParamJsonObjectParam) throws Exception {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		 String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_TRADE_HISTORY_MATCH_RESULT;
		 Map<String, String> parameterMap= huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",huobiRequestURLParamJsonObjectParam.getUrlParam(),huobiInfo);
		 return postAndLog(parameterMap.get("newURL"), huobiRequestURLParamJsonObjectParam.getJsonObject(), headers);	
	}
	/**
	 * Posts to the cross switch-leverage endpoint and returns the reply rather than reading a
	 * stored rate.
	 */
	@Override
	public JsonNode getLeverageRate(String contractCode, int leverRate) throws Exception {
		Map<String,String> urlParam=new HashMap<String, String>() ;
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		JsonObject jsonObject=new JsonObject();
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_SWITCH_LEVARAGE;
		urlParam.put("contract_code", contractCode);
		// The rate is sent twice in different forms: leverRate 20 becomes the text "20" in the
		// signed query map and the number 20 in the body.
		urlParam.put("lever_rate",leverRate+"");
		jsonObject.addProperty("contract_code",contractCode);	
		jsonObject.addProperty("lever_rate",leverRate);	
		Map<String, String> parameterMap= huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
		return postAndLog(parameterMap.get("newURL"), jsonObject, headers);	
	}
	
	@Override
	public JsonNode getMaxLeverageRate() throws Exception {
		Map<String,String> urlParam=new HashMap<String, String>() ;
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		JsonObject jsonObject=new JsonObject();
		String url=huobiInfo.getBaseURL()+HuobiFuturesAPIURL.CROSS_AVAILABLE_LEVARAGE;
		// contract_code is sent as an empty string in both the query map and the body rather than
		// being left out.
		urlParam.put("contract_code","");
		jsonObject.addProperty("contract_code","");	
		Map<String, String> parameterMap= huobiUtil.getSignaturePairs(url,CommonUtil.HTTPMETHODS.POST.name(), "",urlParam,huobiInfo);
		return postAndLog(parameterMap.get("newURL"), jsonObject, headers);	
	}

	

}
