package com.evmero.examples;

import com.evmero.exchange.newstyle.kraken.KrakenTradingAPIClient;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class KrakenTickerExample {

	public static void main(String[] args) throws Exception {
		// Replace the placeholders with a real key and secret. The returned balances are not used.
		KrakenTradingAPIClient client = new KrakenTradingAPIClient("spot", "YOUR_API_KEY", "YOUR_API_SECRET");
		client.returnCompleteBalances();
	}
}
