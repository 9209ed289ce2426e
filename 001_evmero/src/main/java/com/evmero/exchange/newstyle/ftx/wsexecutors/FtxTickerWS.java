package com.evmero.exchange.newstyle.ftx.wsexecutors;

import com.evmero.exchange.newstyle.ftx.rest.FtxPublicAPIClient;

public class FtxTickerWS {
    public static void main(String[] args) throws Exception {
        // Passes empty credentials with the flag set to true and requests the ticker once.
        FtxPublicAPIClient apiClient = new FtxPublicAPIClient("","","", true);
        apiClient.returnTicker();
    }
}
