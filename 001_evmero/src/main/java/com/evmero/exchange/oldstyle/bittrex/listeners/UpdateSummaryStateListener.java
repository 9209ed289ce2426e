/*
 * Holds full market summaries per market name from numbered exchange-summary messages; once a
 * nonce is held, only a message exactly one past it is accepted.
 */
package com.evmero.exchange.oldstyle.bittrex.listeners;

import com.google.gson.internal.LinkedTreeMap;
import com.evmero.data.dto.bittrex.websocketapidto.ExchangeSummaryState;
import com.evmero.data.dto.bittrex.websocketapidto.MarketSummary;
import com.evmero.exchange.oldstyle.bittrex.BittrexExchange;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class UpdateSummaryStateListener implements Listener<ExchangeSummaryState> {

  @Getter
  @Setter
  private long nonce = 0;
  @Getter
  private LinkedTreeMap<String, MarketSummary> marketSummariesTree = new LinkedTreeMap();

  @Getter
  private BittrexExchange bittrexExchange;

  public UpdateSummaryStateListener(BittrexExchange bittrexExchange) {
    this.bittrexExchange = bittrexExchange;

  }

  @Override
  public void onEvent(final ExchangeSummaryState exchangeSummaryState) {
    try {
      // After a gap the offending message itself is dropped and the nonce returns to 0, so the
      // next message is accepted whatever its number. With nonce 5, message 7 clears the map;
      // message 8 then sets nonce 8 and refills it.
      if (nonce != 0 && (exchangeSummaryState.getNonce() - nonce != 1)) {
        log.error("ExchangeSummaryState is out of sequence need to start over was:{} new:{}", nonce, exchangeSummaryState.getNonce());
        nonce = 0;
        marketSummariesTree.clear();
      } else {
        nonce = exchangeSummaryState.getNonce();
        if (exchangeSummaryState.getMarketSummaries() != null) {
          // Summaries merge by market name, so markets absent from this message keep their earlier
          // entries.
          Arrays.stream(exchangeSummaryState.getMarketSummaries())
                  .forEach(marketSummary -> marketSummariesTree.put(marketSummary.getMarketName(), marketSummary));
        }
      }
    } catch (Exception ex) {
      if (!ex.getMessage().contains("slow down"))
        log.error(ex.getMessage());
    }
  }
}
