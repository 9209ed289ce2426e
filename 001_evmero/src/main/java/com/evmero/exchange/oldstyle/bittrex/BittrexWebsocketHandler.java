/*
 * Keeps a websocket feed of exchange market data connected and turns its pushed messages into the
 * shared ticker and candle caches of PublicAPIClient. The constructor connects, authenticates when
 * a secret is given, and then registers a handler object whose method names match the incoming
 * message types. After that, subscribe asks for channels. Ticker and market-summary deltas rebuild
 * Ticker entries, candle messages go to the chart data action, and trades either extend the newest
 * cached candle or open the next one. The heartbeat time, the ticker time and the subscription
 * list are the state checkConnection reads to decide on a reconnect and a reset of those caches.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.bittrex.websocketapidto.WSCandleData;
import com.evmero.data.dto.bittrex.websocketapidto.WSCandleDelta;
import com.evmero.data.dto.bittrex.websocketapidto.WSTradeData;
import com.evmero.data.dto.bittrex.websocketapidto.WSTradeDelta;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataCache;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.LogUtil;
import com.evmero.data.utils.Util;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class BittrexWebsocketHandler {

    private static final String URL = "https://socket-v3.bittrex.com/signalr";
    private final String apiKey;
    private final String apiSecret;
    private final SocketClient client;

    /**
     * Channels already requested once; checkConnection empties it on reconnect so subscribe will
     * send each channel again.
     */
    private @Getter List<String> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Time of the last heartbeat message; it stays null until the first one arrives, and
     * checkConnection ignores it while null.
     */
    private LocalDateTime lastHeartBeat;
    /**
     * Time of the last tickers message, set even when decoding fails; it stays null until the
     * first one arrives.
     */
    private LocalDateTime lastTicker;

    /**
     * Connects and requests a fixed set of channels, printing any failure from the constructor.
     */
    public static void main(String[] args) {
        try {
            BittrexWebsocketHandler bittrexWebsocketHandler = new BittrexWebsocketHandler("YOUR_API_KEY", "YOUR_API_SECRET");
            bittrexWebsocketHandler.subscribe("heartbeat");
            bittrexWebsocketHandler.subscribe("trade_BTC-USD");
            bittrexWebsocketHandler.subscribe("balance");
            bittrexWebsocketHandler.subscribe("market_summaries");
            bittrexWebsocketHandler.subscribe("ticker");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed connection aborts construction with a RuntimeException, and an empty secret skips
     * authentication entirely. The message handler is registered last, after any authentication
     * handler.
     */
    public BittrexWebsocketHandler(String apiKey, String apiSecret) throws RuntimeException {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        client = new SocketClient(URL);
        if (!connect(client)) {
            throw new RuntimeException("Could not connect to server");
        }
        if (!apiSecret.isEmpty()) {
            authenticateClient(client);
        }
        handleMessages();
    }

    /**
     * Folds both a false return and an exception from the client into false, logging either way.
     */
    private boolean connect(SocketClient client) {
        boolean connected = false;
        try {
            connected = client.connect();
        } catch (Exception e) {
            log.error("Error connecting", e);
        }
        if (connected) {
            log.info("Connecting");
        } else {
            log.error("Failed to connect");
        }
        return connected;
    }

    /**
     * The expiry handler is installed only if the first authentication succeeds. When the client
     * calls authenticationExpiring, a fresh authentication is scheduled one second later on a
     * single daemon thread, so the scheduler never keeps the JVM from exiting.
     */
    private void authenticateClient(SocketClient client) {
        if (authenticate(client, apiKey, apiSecret)) {
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            Object authExpiringHandler = new Object() {
                public void authenticationExpiring() {
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            authenticate(client, apiKey, apiSecret);
                        }
                    }, 1, TimeUnit.SECONDS);
                }
            };
            client.setMessageHandler(authExpiringHandler);
        }
    }

    /**
     * Returns the response's Success flag; errors are logged, not rethrown, so callers only ever
     * see false.
     */
    private boolean authenticate(SocketClient client, String apiKey, String apiSecret) {
        try {
            SocketResponse response = client.authenticate(apiKey, apiSecret);
            if (!response.Success) {
                log.error("Failed to authenticate: " + response.ErrorCode);
            }
            return response.Success;
        } catch (Exception e) {
            log.error("Failed to authenticate: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Does nothing when disconnected, when LogUtil.cachedDelay rejects the channel with argument
     * 5, or when the channel was already requested.
     */
    public void subscribe(String channel) {
        try {
            if (!client.isConnected())
                return;
            if (!LogUtil.cachedDelay(channel, 5))
                return;
            if (!subscriptions.contains(channel)) {
                String[] channels = {channel};
                // The response array is indexed in step with the request array.
                SocketResponse[] response = client.subscribe(channels);
                for (int i = 0; i < channels.length; i++) {
                    log.info(channels[i] + ": " + (response[i].Success? "Success" : response[i].ErrorCode));
                    // The channel is recorded even when the server reports failure, so it is not
                    // requested again until checkConnection clears the list.
                    subscriptions.add(channels[i]);
                }
            }
        } catch (Exception e) {
            log.error("Failed to subscribe: {}", e.getMessage());
        }
    }

    private void handleMessages() {
        // The socket client dispatches incoming messages to these methods by name
        Object msgHandler = new Object() {
            // Refreshed on each heartbeat; checkConnection treats more than 10 seconds without one
            // as a dead link.
            public void heartbeat() {
                lastHeartBeat = Util.getDateTime();
            }

            public void balance(String compressedData) {
                try {
                    JsonObject msg = DataConverter.decodeMessage(compressedData);
                    log.info("balance: {}", msg);
                } catch (Exception e) {
                    log.error("balance: {}", e.getMessage());
                }
            }

            // Each delta rebuilds one Ticker through createTicker; unlike tickers, this handler
            // does not touch lastTicker.
            public void marketSummaries(String compressedData) {
                try {
                    JsonObject msg = DataConverter.decodeMessage(compressedData);
                    if (msg.has("deltas")) {
                        for (JsonElement jsonElement : msg.get("deltas").getAsJsonArray()) {
                            JsonObject object = jsonElement.getAsJsonObject();

                            createTicker(object);
                        }
                    }
                } catch (Exception e) {
                    log.error("marketsummaries: {}", e.getMessage());
                }
            }

            public void tickers(String compressedData) {
                try {
                    JsonObject msg = DataConverter.decodeMessage(compressedData);
                    if (msg.has("deltas")) {
                        for (JsonElement jsonElement : msg.get("deltas").getAsJsonArray()) {
                            JsonObject object = jsonElement.getAsJsonObject();
                            createTicker(object);
                        }
                    }
                } catch (Exception e) {
                    log.error("tickers: {}", e.getMessage());
                }
                // Stamped after the try block, so even a message that fails to decode counts as a
                // live ticker stream for checkConnection's 30 second test.
                lastTicker = Util.getDateTime();
            }

            public void trade(String compressedData) {
                try {
                    JsonObject msg = DataConverter.decodeMessage(compressedData);
                    WSTradeData tradeData = GsonHolder.gsonWithNulls().fromJson(msg.toString(), WSTradeData.class);
                    fillInTradeData(tradeData);
                } catch (Exception e) {
                    log.error("trade: {}", e.getMessage());
                }
            }

            public void candle(String compressedData) {
                try {
                    JsonObject msg = DataConverter.decodeMessage(compressedData);
                    WSCandleData candleData = GsonHolder.gsonWithNulls().fromJson(msg.toString(), WSCandleData.class);
                    WSCandleDelta cd = candleData.getDelta();
                    // The candle start is converted to epoch seconds in UTC, the same unit
                    // fillInTradeData compares trade times against.
                    ChartData chartData = new ChartData(Util.getLocalDateTime(cd.getStartsAt()).toEpochSecond(ZoneOffset.UTC),
                            cd.getHigh(), cd.getLow(), cd.getOpen(), cd.getClose(), cd.getQuoteVolume(), cd.getVolume(), "-");
                    // The feed's interval name becomes a length in seconds, which serves as the
                    // period key of the chart cache.
                    long longInterval = BittrexPublicAPIClient.getIntervalSeconds(candleData.getInterval());
                    String symbol = candleData.getMarketSymbol();
                    String base = symbol.split("-")[1];
                    String currency = symbol.split("-")[0];
                    // Market symbols have two dash-separated parts that are swapped for the cache
                    // key, so BTC-USD becomes USD-BTC. A symbol without a dash throws, and the
                    // error is only logged.
                    String currencyPair = base + "-" + currency;
                    PublicAPIClient.getChartDataAction().action(currencyPair, longInterval, chartData);
                } catch (Exception e) {
                    log.error("candle: {}", e.getMessage());
                }
            }

        };
        client.setMessageHandler(msgHandler);
    }

    /**
     * Rebuilds the cached Ticker for one delta. Symbols with no existing REST ticker are ignored,
     * because that ticker supplies trade sizes, precisions and any fields the delta lacks.
     */
    private void createTicker(JsonObject jsonObject) {
        String symbol = jsonObject.get("symbol").getAsString();
        String base = symbol.split("-")[1];
        String currency = symbol.split("-")[0];
        symbol = base + "-" + currency;
        Ticker restTicker = PublicAPIClient.tickers.get(symbol);
        if (restTicker == null)
            return;
        double bidPrice = jsonObject.has("bidRate")? jsonObject.get("bidRate").getAsDouble() : restTicker.getHighestBid().doubleValue();
        double askPrice = jsonObject.has("askRate")? jsonObject.get("askRate").getAsDouble() : restTicker.getLowestAsk().doubleValue();
        double lastPrice = jsonObject.has("lastTradeRate")? jsonObject.get("lastTradeRate").getAsDouble() : restTicker.getLast().doubleValue();
        // The delta's quoteVolume becomes volume here, and its volume becomes quoteVolume.
        double volume = jsonObject.has("quoteVolume")? jsonObject.get("quoteVolume").getAsDouble() : restTicker.getBaseVolume().doubleValue();
        double quoteVolume = jsonObject.has("volume")? jsonObject.get("volume").getAsDouble() : restTicker.getQuoteVolume().doubleValue();
        // percentChange arrives in percent and is stored as a fraction, so 2.5 becomes 0.025; the
        // fallback value is used unchanged.
        double changePerc = jsonObject.has("percentChange")? jsonObject.get("percentChange").getAsDouble()/100.0 : restTicker.getPercentChange().doubleValue();

        Ticker ticker = new Ticker(symbol, BigDecimal.valueOf(lastPrice), BigDecimal.valueOf(askPrice),
                BigDecimal.valueOf(bidPrice), BigDecimal.valueOf(changePerc),
                BigDecimal.valueOf(volume), BigDecimal.valueOf(quoteVolume), restTicker.getMinTradeSize(), BigDecimal.ZERO);
        ticker.setMinTradeSize(restTicker.getMinTradeSize());
        ticker.setPricePrecision(restTicker.getPricePrecision());
        ticker.setPriceMultiples(restTicker.getPriceMultiples());
        ticker.setAmountPrecision(restTicker.getAmountPrecision());
        ticker.setAmountMultiples(restTicker.getAmountMultiples());
        // The map entry is replaced with a new object rather than updated, so anyone holding the
        // old Ticker keeps its old values.
        PublicAPIClient.tickers.put(symbol, ticker);
    }

    /**
     * Applies each trade to every cached chart series of the same pair, whatever its period.
     * Series with no candles yet are skipped, since there is no candle to extend or to align a new
     * one to.
     */
    private void fillInTradeData(WSTradeData tradeData) {
        String symbol = tradeData.getMarketSymbol();
        String base = symbol.split("-")[1];
        String currency = symbol.split("-")[0];
        symbol = base + "-" + currency;
        for (WSTradeDelta delta : tradeData.getDeltas()) {
            for (ChartDataCache cache : PublicAPIClient.getChartDataAction().getChartDataKeySet()) {
                if (!symbol.equalsIgnoreCase(cache.getCurrencyPair()))
                    continue;
                CopyOnWriteArrayList<ChartData> chartDataList = PublicAPIClient.getChartDataAction().getChartDataList(cache);
                if (chartDataList == null || chartDataList.size() <= 0)
                    continue;
                final ChartData chartData = chartDataList.get(chartDataList.size() - 1);
                // A new candle starts at the end of the last; with the last candle at 1000 and
                // period 300, a trade at 1300 or later opens one, while a trade at 1299 still
                // updates the old candle.
                if (Util.getLocalDateTime(delta.getExecutedAt()).toEpochSecond(ZoneOffset.UTC) >= chartData.getDate() + cache.getPeriod()) {
                    // Steps forward in whole periods to the candle that contains the trade: with
                    // the last candle at 1000, period 300 and a trade at 1950, this gives 1300,
                    // 1600, then 1900, and stops because 1950 is below 2200. The empty periods in
                    // between get no candles.
                    long nextDate = chartData.getDate() + cache.getPeriod();
                    while (Util.getLocalDateTime(delta.getExecutedAt()).toEpochSecond(ZoneOffset.UTC) >= nextDate + cache.getPeriod()) {
                        nextDate += cache.getPeriod();
                    }
                    // The new candle opens, closes, peaks and bottoms at the trade rate, with
                    // quantity times rate and quantity as its two volumes.
                    ChartData newChartData = new ChartData(nextDate,
                            delta.getRate(), delta.getRate(), delta.getRate(), delta.getRate(),
                            delta.getQuantity() * delta.getRate(), delta.getQuantity(), "-");
                    // Added through the chart data action rather than written into the list
                    // directly.
                    PublicAPIClient.getChartDataAction().action(cache.getCurrencyPair(), cache.getPeriod(), newChartData);
                } else {
                    // Otherwise the newest candle object is changed in place inside the cached
                    // list, without going through the action.
                    if (delta.getRate() < chartData.getLow())
                        chartData.setLow(delta.getRate());
                    if (delta.getRate() > chartData.getHigh())
                        chartData.setHigh(delta.getRate());
                    chartData.setClose(delta.getRate());
                    chartData.setQuoteVolume(chartData.getQuoteVolume() + delta.getQuantity());
                    chartData.setVolume(chartData.getVolume() + delta.getQuantity() * delta.getRate());
                }
            }
        }
    }

    /**
     * This class never calls it, so a caller must poll it. It reconnects when the client reports a
     * lost connection, the heartbeat is older than 10 seconds, or tickers are older than 30
     * seconds; null times never trigger it.
     */
    public void checkConnection() {
        LocalDateTime tenSecAgo = Util.getDateTime().minusSeconds(10);
        LocalDateTime thirtySecAgo = Util.getDateTime().minusSeconds(30);
        if (!client.isConnected() || (lastHeartBeat != null && lastHeartBeat.isBefore(tenSecAgo))
                || (lastTicker != null && lastTicker.isBefore(thirtySecAgo))) {
            // Attempts go ahead only when LogUtil.cachedDelay allows the reconnectAttempt key with
            // argument 30.
            if (LogUtil.cachedDelay("reconnectAttempt", 30)) {
                // Both caches are reset before reconnecting: the subscription list so channels can
                // be requested again, and chart data so later trades do not extend candles built
                // before the outage.
                subscriptions.clear();
                PublicAPIClient.getChartDataAction().clearChartDataMap();
                try {
                    // Reconnecting does not resubscribe; channels must be requested again through
                    // subscribe.
                    client.reconnect();
                    log.info("Reconnecting socket");
                } catch (Exception e) {
                    log.error("Error reconnecting {}", e.getMessage());
                }
            }
        }
    }
}
