package com.evmero.examples;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.ChartDataAction;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lombok.extern.log4j.Log4j2;

/**
 * Drives both facades for one exchange: EXCHANGE PAIR API_KEY API_SECRET [PASSPHRASE].
 * The pair is written as the exchange writes it; the buy of about 20 units of the quote currency is
 * placed 10% below the last price.
 */
@Log4j2
public class FacadeExample {
    private static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private static String json(Object value) throws Exception {
        return JSON.writeValueAsString(value);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            log.info("Usage: FacadeExample EXCHANGE PAIR API_KEY API_SECRET [PASSPHRASE]");
            return;
        }
        Exchanges exchange = Exchanges.getEnum(args[0]);
        String pair = args[1], passphrase = args.length > 4 ? args[4] : null;
        try {
            PublicAPIClient publicAPIClient = new PublicAPIClient(exchange, args[2], args[3], passphrase, null, null, new ChartDataAction(), false, false);
            TradingAPIClient tradingAPIClient = new TradingAPIClient(exchange, args[2], args[3], passphrase, null, false, false, true);
            Ticker ticker = publicAPIClient.returnTicker().get(pair);
            log.info("Ticker: {}", json(ticker));
            log.info("Order book: {}", json(publicAPIClient.returnOrderBook(pair)));
            long now = System.currentTimeMillis() / 1000;
            List<ChartData> candles = publicAPIClient.returnChartData(pair, 300L, now - 3600, now, 12, true);
            log.info("Latest candles: {}", json(candles.subList(Math.max(0, candles.size() - 3), candles.size())));
            log.info("Balances: {}", json(tradingAPIClient.returnCompleteBalances()));

            // Clients that seed tickers from the book alone report no last price or precisions yet.
            BigDecimal reference = ticker.getLast().signum() > 0 ? ticker.getLast() : ticker.getHighestBid();
            int pricePrecision = ticker.getPricePrecision() > 0 ? ticker.getPricePrecision() : Math.max(0, reference.stripTrailingZeros().scale());
            BigDecimal price = reference.multiply(new BigDecimal("0.9")).setScale(pricePrecision, RoundingMode.DOWN);
            BigDecimal amount = new BigDecimal("20").divide(price, ticker.getAmountPrecision() > 0 ? ticker.getAmountPrecision() : 4, RoundingMode.UP);
            OrderResult order = tradingAPIClient.buy(pair, price, amount, false, PTOrderTypeOrTime.GTC);
            log.info("Placed: {}", json(order));
            log.info("Read back: {}", json(tradingAPIClient.getOrder(pair, order.getOrderNumber(), GenericOrderType.BID)));
            log.info("Open orders: {}", json(tradingAPIClient.returnOpenOrders(pair)));
            log.info("Cancelled: {}", json(tradingAPIClient.cancelOrder(pair, order.getOrderNumber(), GenericOrderType.BID)));
            publicAPIClient.close();
        } catch (RuntimeException e) {
            log.error(e.getMessage());
        }
        System.exit(0);
    }
}
