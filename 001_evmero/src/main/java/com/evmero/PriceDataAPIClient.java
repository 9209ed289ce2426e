/*
 * Declares the market-data operations an exchange client offers: tickers, order book, 24-hour
 * volume, chart history, exchange info and the market list, plus readiness and reconnect.
 * PublicAPIClient implements it by forwarding each call to an exchange-specific implementation.
 */
package com.evmero;

import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;

import java.util.List;
import java.util.Map;

public interface PriceDataAPIClient {
    Map<String, Ticker> returnTicker() throws Exception;
    OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception;
    Map<String, Volume> return24hVolume(String currencyPair) throws Exception;
    List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles) throws Exception;
    ExchangeInfoHolder getExchangeInfo() throws Exception;
    boolean isReadyToGo();
    public void reconnect() throws Exception;
    Map<String, String> getAvailableMarkets() throws Exception;
}
