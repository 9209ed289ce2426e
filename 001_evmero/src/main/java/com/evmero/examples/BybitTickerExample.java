/*
 * Enables the static shorting switch, loads the spot ticker, then queries a linear-market Bybit
 * trading client. The queries fetch leverage brackets, funding-fee income and complete balances,
 * and the income and balances are logged as JSON.
 */
package com.evmero.examples;

import com.evmero.data.constants.IncomeType;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.utils.GsonHolder;
import com.evmero.exchange.newstyle.bybit.BybitPublicAPIClient;
import com.evmero.exchange.newstyle.bybit.BybitTradingAPIClient;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BybitTickerExample {

    public static void main(String[] args) throws Exception {
        PublicAPIClient.shorting = true;
        BybitPublicAPIClient publicAPIClient = new BybitPublicAPIClient("spot", false);
        // The returned ticker map is discarded, as is the leverage-bracket result below.
        publicAPIClient.returnTicker();

        BybitTradingAPIClient bybitTradingAPIClient = new BybitTradingAPIClient("linear", "YOUR_API_KEY", "YOUR_API_SECRET");

        bybitTradingAPIClient.getLeverageBracket();

        // Requests FUNDING_FEE income with 0L for both time arguments.
        log.info(GsonHolder.gson().toJson(bybitTradingAPIClient.getIncome(0L,0L,IncomeType.FUNDING_FEE)));

        log.info(GsonHolder.gson().toJson(bybitTradingAPIClient.returnCompleteBalances()));

    }
}
