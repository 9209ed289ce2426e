/*
 * Builds a per-market order book from numbered exchange-state deltas and folds each trade fill
 * into the shared chart candles held by PublicAPIClient. onEvent first compares the delta's nonce
 * with the market's stored one; on a gap it drops that market's book and chart data, so fillInData
 * starts again from an empty book. fillInData merges buy and sell deltas by price level, re-sorts
 * each side, then extends or appends candles for each chart cache whose pair matches the market.
 */
package com.evmero.exchange.oldstyle.bittrex.listeners;

import com.google.gson.internal.LinkedTreeMap;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.bittrex.websocketapidto.Fill;
import com.evmero.data.dto.bittrex.websocketapidto.MarketOrder;
import com.evmero.data.dto.bittrex.websocketapidto.UpdateExchangeState;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.exchange.oldstyle.bittrex.BittrexExchange;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class UpdateExchangeStateListener implements Listener<UpdateExchangeState> {

  /**
   * One state per market name; its buys, sells and nonce are replaced on each delta, while its
   * fills array stays the empty one it was created with.
   */
  @Getter
  private LinkedTreeMap<String, UpdateExchangeState> mapOfAllUserBuysSellsFills = new LinkedTreeMap<>();

  @Getter
  private BittrexExchange bittrexExchange;

  public UpdateExchangeStateListener(BittrexExchange bittrexExchange) {
    this.bittrexExchange = bittrexExchange;
  }

  @Override
  public void onEvent(final UpdateExchangeState updateExchangeState) {
    try {
      String marketName = updateExchangeState.getMarketName();
      // A gap is only a jump of more than one past a non-zero stored nonce, so a repeated or older
      // nonce passes. With stored 10, nonce 11 is merged and 13 resets the market.
      if (mapOfAllUserBuysSellsFills.get(marketName) != null
              && mapOfAllUserBuysSellsFills.get(marketName).getNonce() != 0
              && (updateExchangeState.getNonce() - mapOfAllUserBuysSellsFills.get(marketName).getNonce()) > 1) {
        log.info("Looks like we skipped a heart beat {}", updateExchangeState.getNonce() - mapOfAllUserBuysSellsFills.get(marketName).getNonce());
        mapOfAllUserBuysSellsFills.remove(marketName);
        // Chart series whose pair matches the market, ignoring case, are removed along with the
        // book.
        for (ChartDataCache chartDataCache : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
          if (!marketName.equalsIgnoreCase(chartDataCache.getCurrencyPair()))
            continue;
          PublicAPIClient.getChartDataAction().removeChartDataTree(chartDataCache);
        }
      }
      fillInData(updateExchangeState, marketName);

    } catch (Exception ex) {
      if (ex.getMessage() == null || !ex.getMessage().contains("slow down"))
        log.error(ex.getMessage());
    }
  }

  private void fillInData(UpdateExchangeState updateExchangeState, String marketName) {
    UpdateExchangeState lastState = mapOfAllUserBuysSellsFills.get(marketName);
    if (marketName != null) {
      // With no stored state, a new one is created with empty sides and the init flag set, so the
      // first delta merges into an empty book.
      if (lastState == null) {
        UpdateExchangeState currentState = new UpdateExchangeState();
        currentState.setMarketName(marketName);
        currentState.setInitOrderBook(true);
        currentState.setFills(new Fill[0]);
        currentState.setBuys(new MarketOrder[0]);
        currentState.setSells(new MarketOrder[0]);
        mapOfAllUserBuysSellsFills.put(marketName, currentState);
        lastState = currentState;
      }

      if (updateExchangeState.getBuys() != null && updateExchangeState.getBuys().length > 0) {
        // Each delta order first removes every stored order at the same rate, compared as doubles,
        // keeping one entry per price level. Types 0 and 2 put the new order back; any other type,
        // such as 1, only removes it. With buys at 10.0 and 9.5, a type 1 at 9.5 leaves only 10.0.
        Set<MarketOrder> updatedList = new HashSet<>(Arrays.asList(lastState.getBuys()));
        for (MarketOrder marketOrder : updateExchangeState.getBuys()) {
          updatedList.removeIf(e -> e.getRate().doubleValue() == marketOrder.getRate().doubleValue());
          if (marketOrder.getType() == 0 || marketOrder.getType() == 2)
            updatedList.add(marketOrder);
        }
        // Buys are ordered from highest rate down, so the best bid comes first.
        MarketOrder[] sortedArray = updatedList.stream()
                .sorted(Comparator.comparing(MarketOrder::getRate).reversed())
                .toArray(MarketOrder[]::new);

        lastState.setBuys(sortedArray);
        lastState.setNonce(updateExchangeState.getNonce());
      }

      if (updateExchangeState.getSells() != null && updateExchangeState.getSells().length > 0) {
        Set<MarketOrder> updatedList = new HashSet<>(Arrays.asList(lastState.getSells()));
        for (MarketOrder marketOrder : updateExchangeState.getSells()) {
          updatedList.removeIf(e -> e.getRate().doubleValue() == marketOrder.getRate().doubleValue());
          if (marketOrder.getType() == 0 || marketOrder.getType() == 2)
            updatedList.add(marketOrder);
        }
        // Sells use ascending rate, the reverse of buys, so the lowest ask comes first.
        MarketOrder[] sortedArray = updatedList.stream()
                .sorted(Comparator.comparing(MarketOrder::getRate))
                .toArray(MarketOrder[]::new);

        lastState.setSells(sortedArray);
        lastState.setNonce(updateExchangeState.getNonce());
      }

      // Each fill is applied to every chart series for this market, and only series that already
      // hold at least one candle are touched.
      if (updateExchangeState.getFills().length > 0) {
        for (Fill fill : updateExchangeState.getFills()) {
          for (ChartDataCache chartDataCache : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
            if (!marketName.equalsIgnoreCase(chartDataCache.getCurrencyPair()))
              continue;
            CopyOnWriteArrayList<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(chartDataCache);
            if (chartDataList != null && chartDataList.size() > 0) {
              ChartData chartData = chartDataList.get(chartDataList.size() - 1);
              // A fill joins the last candle while its epoch second is before date+period. With
              // date 1000 and period 300, 1299 joins it and 1300 starts a new one.
              if (fill.getTimeStamp().toEpochSecond() < (chartData.getDate() + chartDataCache.getPeriod())) {
                // The candle widens its low and high to the fill price, moves its close to it and
                // adds quantity and total to its volumes; a fill dated before the candle's start
                // also lands here.
                if (fill.getPrice().doubleValue() < chartData.getLow())
                  chartData.setLow(fill.getPrice().doubleValue());
                if (fill.getPrice().doubleValue() > chartData.getHigh())
                  chartData.setHigh(fill.getPrice().doubleValue());
                chartData.setClose(fill.getPrice().doubleValue());
                chartData.setQuoteVolume(chartData.getQuoteVolume() + fill.getQuantity().doubleValue());
                chartData.setVolume(chartData.getVolume() + fill.getTotal().doubleValue());
              } else {
                // The new candle's start is advanced whole periods past the last candle. With date
                // 1000, period 300 and a fill at 2000, it steps 1300, 1600, 1900 and stops at
                // 1900; a fill at 1600 opens the candle at 1600.
                long nextDate = chartData.getDate() + chartDataCache.getPeriod();
                while (fill.getTimeStamp().toEpochSecond() >= nextDate + chartDataCache.getPeriod()) {
                  nextDate = nextDate + chartDataCache.getPeriod();
                }
                // The new candle uses the fill price for all four prices and this fill's total and
                // quantity as starting volumes, then is stored under the same pair and period.
                ChartData newChartData = new ChartData(nextDate, fill.getPrice().doubleValue(),
                        fill.getPrice().doubleValue(),
                        fill.getPrice().doubleValue(),
                        fill.getPrice().doubleValue(),
                        fill.getTotal().doubleValue(),
                        fill.getQuantity().doubleValue(),
                        "-");
                PublicAPIClient.getChartDataAction().action(chartDataCache.getCurrencyPair(), chartDataCache.getPeriod(), newChartData);
              }
            }
          }
        }
      }
      // The nonce is stored even when the delta held no orders or fills, so the next gap check
      // measures from this message.
      lastState.setNonce(updateExchangeState.getNonce());
    }
  }
}
