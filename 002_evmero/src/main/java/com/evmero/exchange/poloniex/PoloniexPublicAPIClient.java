package com.evmero.exchange.poloniex;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.PriceDataAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.Volume;
import com.evmero.exchange.Util;
import com.evmero.exchange.generic.HTTPClientManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoloniexPublicAPIClient implements PriceDataAPIClient {
    private final String PUBLIC_URL = "https://poloniex.com/public?";

    private final Gson gson = new Gson();

    public PoloniexPublicAPIClient() {
    }

    @Override
    public Map<String, Ticker> returnTicker() throws Exception {
        String url = PUBLIC_URL + "command=returnTicker";

        String tickerData = HTTPClientManager.getHttp(url, null);

        return Util.getMapper().readerFor(Util.getTickerMapType()).readValue(tickerData);
    }

    @Override
    public OrderBookItemHolder returnOrderBook(String currencyPair) throws Exception {
        String url = PUBLIC_URL + "command=returnOrderBook&currencyPair=" + currencyPair;

        String orderBookData = HTTPClientManager.getHttp(url, null);

        return Util.getMapper().readerFor(Util.getOrderbookItemHolderType()).readValue(orderBookData);
    }

    @Override
    public Map<String, Volume> return24hVolume(String currencyPair) throws Exception {
        // currencyPair is not sent, so every call fetches the full volume table for all pairs.
        String url = PUBLIC_URL + "command=return24hVolume";

        String volumeData = HTTPClientManager.getHttp(url, null);

        JsonObject volumeObject = this.gson.fromJson(volumeData, JsonObject.class);

        Map<String,Volume> volumeMap = new HashMap<>();

        for(Map.Entry<String, JsonElement> entrySet:volumeObject.entrySet()){
            // Any entry that breaks this shape throws here and is skipped: no underscore, a
            // non-object value, or a missing or non-numeric field. The returned map holds only
            // entries that parsed, and may be empty.
            try {
                JsonObject values = entrySet.getValue().getAsJsonObject();

                // Each key is split on "_" and both halves must also name fields of the entry's
                // object, e.g. key "BTC_ETH" reads values.get("BTC") as base volume and
                // values.get("ETH") as currency volume.
                String base = entrySet.getKey().split("_")[0];
                String currency = entrySet.getKey().split("_")[1];

                BigDecimal baseVolume = values.get(base).getAsBigDecimal();
                BigDecimal currencyVolume = values.get(currency).getAsBigDecimal();

                volumeMap.put(entrySet.getKey(), new Volume(baseVolume, currencyVolume));
            }catch(Exception e){
                //do nothing
            }
        }

        return volumeMap;
    }

    @Override
    public ExchangeInfoHolder getExchangeInfo() {
        // No exchange info is provided, so callers always get null.
        return null;
    }

    @Override
    public boolean isReadyToGo() {
        return true;
    }

    @Override
    public void reconnect() {
        //do nothing
    }

    @Override
    public List<ChartData> returnChartData(String currencyPair, Long period, Long start, Long end, int totalCandles) throws Exception {
        // The arguments are appended as given, so a null Long becomes the text "null".
        // totalCandles is not sent.
        String url = PUBLIC_URL + "command=returnChartData&currencyPair=" + currencyPair + "&start=" + start + "&end=" + end + "&period=" + period;

        String chartData = HTTPClientManager.getHttp(url, null);

        return Util.getMapper().readerFor(Util.getChartDataListType()).readValue(chartData);
    }
}
