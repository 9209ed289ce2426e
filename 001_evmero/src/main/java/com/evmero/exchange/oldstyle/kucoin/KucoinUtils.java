/*
 * Checks Kucoin responses: checkSuccess passes a successful response through and otherwise hands
 * the code and message to ResultAnalyzer, returning an empty response if that call returns.
 * checkSuccessCharData accepts only the "ok" status and throws ExchangeException otherwise, with a
 * separate message for "no_data".
 */
package com.evmero.exchange.oldstyle.kucoin;

import org.knowm.xchange.exceptions.ExchangeException;
import com.evmero.data.dto.kucoin.KucoinResponse;
import com.evmero.data.dto.kucoin.marketdata.KucoinCharDataResponse;
import com.evmero.data.generic.ResultAnalyzer;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class KucoinUtils {

	public static <D> KucoinResponse<D> checkSuccess(KucoinResponse<D> response) {
		if (response.isSuccess()) {
			return response;
		}
		else {
			ResultAnalyzer.analyzeKucoinResult(response.getCode(), response.getMsg());
			return new KucoinResponse<>();
		}
	}

	/**
	 * A null response and any status other than "ok" or "no_data" share the same generic error.
	 */
	public static KucoinCharDataResponse checkSuccessCharData(KucoinCharDataResponse kucoinCharDataResponse) {
		if (kucoinCharDataResponse != null) {
			if (kucoinCharDataResponse.getSuccess().equals("ok"))
				return kucoinCharDataResponse;
			else
				if (kucoinCharDataResponse.getSuccess().equals("no_data"))
					throw new ExchangeException("Error reading Kucoin CharData, result was empty");
				else
					throw new ExchangeException("Error reading Kucoin CharData");
		}
		else {
			throw new ExchangeException("Error reading Kucoin CharData");
		}
	}
}
