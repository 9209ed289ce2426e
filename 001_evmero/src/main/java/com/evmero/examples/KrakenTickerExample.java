package com.evmero.examples;

import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.newstyle.kraken.KrakenTradingAPIClient;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class KrakenTickerExample {

	public static void main(String[] args) throws Exception {
		// Pass a real key and (Base64) secret as arguments, or replace the placeholders.
		KrakenTradingAPIClient client = new KrakenTradingAPIClient("spot", args.length > 1 ? args[0] : "YOUR_API_KEY", args.length > 1 ? args[1] : "YOUR_API_SECRET");
		log.info(GsonHolder.gson().toJson(client.returnCompleteBalances()));
	}
}
