package com.evmero.exchange.newstyle.ftx.wsexecutors;

import com.evmero.data.core.PublicAPIClient;
import com.evmero.exchange.newstyle.ftx.rest.FtxPublicAPIClient;

import java.util.Timer;

public class FtxTickerWS {
    public static void main(String[] args) throws Exception {
        // Passes empty credentials with the flag set to true and requests the ticker once.
        PublicAPIClient.testing = true;
        FtxPublicAPIClient apiClient = new FtxPublicAPIClient("","","", true);
        apiClient.returnTicker();
        // Then FtxTickerWsTimer refreshes the tickers every second (REST every 10 s, the socket between).
        new Timer().schedule(new FtxTickerWsTimer(), 1000, 1000);
    }
}
