package com.evmero.exchange.newstyle.huobifutures;

/**
 * These paths are appended to HuobiInfo.getBaseURL() with no separator, so each "-api" or "-ex"
 * value continues the base string directly. Isolated and cross paths come in pairs, and each
 * service class uses only its own side of every pair.
 */
public interface HuobiFuturesAPIURL{
 	/* public market data */
	public static final String CONTRACT_INFO = "-api/v1/swap_contract_info";
	
    public static final String MARKET_DEPTH_ORDER_BOOK = "-ex/market/depth";

    public static final String MARKET_CHART_DATA = "-ex/market/history/kline";
    
    public static final String MARKET_DATA_TICKER="-ex/market/detail/merged";
    
    
    /* user data */
    //Account Type Query
    public static final String ACCOUNT_TYPE_QUERY="-api/v3/swap_unified_account_type";
    
    //Account Type Switch
    public static final String ACCOUNT_TYPE_SWITCH="-api/v3/swap_switch_account_type";
     
    //isolated margin account information
 	public static final String ISOLATED_ACCOUNT_INFO = "-api/v1/swap_account_info"; 
 	
 	//cross margin account information
 	public static final String CROSS_MARGIN_ACCOUNT_INFO = "-api/v1/swap_cross_account_info"; 	
	
 	//Isolated Margin Position Information
 	public static final String ISOLATED_POSITION_INFO = "-api/v1/swap_position_info";
    
  	//cross margin position information
 	public static final String CROSS_MARGIN_POSTION_INFO = "-api/v1/swap_cross_position_info";
 	
   	//order info (isolated margin and cross margin)
 	public static final String ISOLATED_ORDER_INFO = "-api/v1/swap_order_info";	
 	
 	public static final String CROSS_ORDER_INFO = "-api/v1/swap_cross_order_info";
 	
 	//open order (isolated margin and cross margin)
 	public static final String ISOLATED_OPEN_ORDER = "-api/v1/swap_openorders";	
 	
 	public static final String CROSS_OPEN_ORDER = "-api/v1/swap_cross_openorders";
 	
    //trade history (isolated margin and cross margin)
 	public static final String ISOLATED_TRADE_HISTORY = "-api/v1/swap_hisorders";
 	
 	public static final String CROSS_TRADE_HISTORY = "-api/v1/swap_cross_hisorders";
 	
 	//place order  (isolated margin and cross margin)
 	public static final String ISOLATED_PLACE_ORDER = "-api/v1/swap_order";
 	
 	public static final String CROSS_PLACE_ORDER = "-api/v1/swap_cross_order";
 	
 	//cancel order (isolated margin and cross margin)
 	public static final String ISOLATED_CANCEL_ORDER = "-api/v1/swap_cancel";
 	
 	public static final String CROSS_CANCEL_ORDER = "-api/v1/swap_cross_cancel";

 	//trade history match result (isolated margin and cross margin)
 	public static final String ISOLATED_TRADE_HISTORY_MATCH_RESULT = "-api/v3/swap_matchresults";
 	
 	/**
 	 * Both match-result paths are v3, while the other order paths are v1. Changing the version on
 	 * one side alone would make the two margin modes call different versions.
 	 */
 	public static final String CROSS_TRADE_HISTORY_MATCH_RESULT = "-api/v3/swap_cross_matchresults";

 	//switch levarage rate (isolated margin and cross margin)
 	public static final String ISOLATED_SWITCH_LEVARAGE = "-api/v1/swap_switch_lever_rate";
 	
 	public static final String CROSS_SWITCH_LEVARAGE = "-api/v1/swap_cross_switch_lever_rate";

 	//Query the available levarage rate (isolated margin and cross margin)
 	
 	public static final String AVAILABLE_LEVARAGE="-api/v1/swap_available_level_rate";
 	
 	public static final String CROSS_AVAILABLE_LEVARAGE="-api/v1/swap_cross_available_level_rate";
 	
    //adjustfactor (isolated margin and cross margin)
 	public static final String ADJUST_FACTOR="-api/v1/swap_adjustfactor";
 	
 	public static final String CROSS_ADJUST_FACTOR="-api/v1/swap_cross_adjustfactor";


    //V5 User data
 	
 	public static final String V5_ACCOUNT_BALANCE = "/v5/account/balance";
 	
 	/**
 	 * The V5 paths, including the balance path above, start with "/" rather than "-". Joining them
 	 * to a base the way the paths above are joined gives a differently shaped URL.
 	 */
 	public static final String V5_OPEN_POSITIONS = "/v5/trade/position/opens";
 	
 	public static final String V5_OPEN_ORDERS = "/v5/trade/order/opens";
 	public static final String V5_ORDER = "/v5/trade/order";
 	public static final String V5_ORDER_DETAILS = "/v5/trade/order/details";
 	public static final String V5_CANCEL_ORDER = "/v5/trade/cancel_order";
 	
 	public static final String V5_POSITION_LEVER = "/v5/position/lever";
 	
 	public static final String V5_POSITION_MODE = "/v5/position/mode";
 	
}
