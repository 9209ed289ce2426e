/*
 * Keeps the latest balance for each currency from a stream of numbered balance deltas, plus
 * balances set directly. onEvent checks each delta's nonce against the last one seen and restarts
 * the map on a gap, while setBalance writes with no nonce check.
 */
package com.evmero.exchange.oldstyle.bittrex.listeners;

import com.google.gson.internal.LinkedTreeMap;
import com.evmero.data.dto.bittrex.websocketapidto.Balance;
import com.evmero.data.dto.bittrex.websocketapidto.BalanceDelta;
import com.evmero.exchange.oldstyle.bittrex.BittrexExchange;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class UpdateBalanceListener implements Listener<BalanceDelta> {

  @Getter
  private LinkedTreeMap<String, Balance> balanceDeltaTree = new LinkedTreeMap();
  @Getter
  @Setter
  private int nonce = 0;
  @Getter
  private BittrexExchange bittrexExchange;

  public UpdateBalanceListener(BittrexExchange bittrexExchange) {
    this.bittrexExchange = bittrexExchange;
  }

  @Override
  public void onEvent(final BalanceDelta balanceDelta) {
    try {
      // Nonce 0 means no delta has been seen yet, so any number is accepted. With nonce 5, a delta
      // numbered 7 clears the map, yet that same delta is then stored and 7 becomes the new nonce.
      if (nonce != 0 && (balanceDelta.getNonce() - nonce != 1)) {
        log.error("balanceDelta nonce is out of sequence need to start over-TODO. was:{} new:{}", nonce, balanceDelta.getNonce());
        nonce = 0;
        balanceDeltaTree.clear();
      }

      nonce = balanceDelta.getNonce();
      if (balanceDelta.getBalance() != null) {
        balanceDeltaTree.put(balanceDelta.getBalance().getCurrency(), balanceDelta.getBalance());
      }
    } catch (Exception ex) {
      if (!ex.getMessage().contains("slow down"))
        log.error(ex.getMessage());
    }
  }

  public void setBalance(Balance balance) {
    balanceDeltaTree.put(balance.getCurrency(), balance);
  }
}
