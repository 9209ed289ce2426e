/*
 * Timer task that requests the ticker through a public API client on each run, discarding the
 * result.
 */
package com.evmero.exchange.newstyle.ftx.wsexecutors;

import com.evmero.exchange.newstyle.ftx.rest.FtxPublicAPIClient;

import java.util.TimerTask;

class FtxTickerWsTimer extends TimerTask {

	FtxPublicAPIClient apiClient = new FtxPublicAPIClient("", "", "", true);

	@Override
	public void run() {
		// An exception escaping run would kill the java.util.Timer thread and cancel all its later
		// tasks.
		try {
			apiClient.returnTicker();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
