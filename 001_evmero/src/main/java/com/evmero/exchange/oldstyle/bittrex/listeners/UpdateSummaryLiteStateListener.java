/*
 * Keeps the most recent market summary per market name from lite summary deltas, with no nonce or
 * ordering check.
 */
package com.evmero.exchange.oldstyle.bittrex.listeners;

import com.google.gson.internal.LinkedTreeMap;
import com.evmero.data.dto.bittrex.websocketapidto.LiteSummaryDelta;
import com.evmero.data.dto.bittrex.websocketapidto.MarketSummary;

import java.time.ZonedDateTime;
import java.util.Arrays;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class UpdateSummaryLiteStateListener implements Listener<LiteSummaryDelta> {
  @Getter
  private LinkedTreeMap<String, MarketSummary> mapOfDelta = new LinkedTreeMap<>();

  @Override
  public void onEvent(final LiteSummaryDelta liteSummaryDelta) {
    try {
      if (liteSummaryDelta.getDeltas() != null) {
        MarketSummary[] deltas = liteSummaryDelta.getDeltas();
        // Each summary gets its own try, so one failing entry is logged and the rest of the batch
        // is still stored.
        Arrays.stream(deltas).forEach(marketSummary -> {
              try {
                // A summary with an empty timestamp gets the current time as its date before
                // storing; a later delta for the same market replaces the earlier one.
                if (marketSummary.getTimeStamp().equals(""))
                  marketSummary.setDate(ZonedDateTime.now().toString());
                mapOfDelta.put(marketSummary.getMarketName(), marketSummary);
              } catch (Exception ex) {
                log.error("Failed to process market summary delta", ex);
              }
            }
        );
      }
    } catch (Exception ex) {
      if (ex.getMessage() == null || !ex.getMessage().contains("slow down"))
        log.error(ex.getMessage());
    }
  }
}
