/*
 * A command-line run that reads public market data for one pair, then places, reads back, lists
 * and cancels a single limit buy, logging each reply as JSON. Arguments starting with --amount=
 * are split out first so the rest stay positional. The public client's ticker, book and candles
 * size and price the order, and the trading client's later calls all use the order number that buy
 * returned. Any runtime failure is logged and ends the process with status 1.
 */
package com.evmero.examples;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.ChartDataAction;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.generic.GenericOrderType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lombok.extern.log4j.Log4j2;

/**
 * Drives both facades for one exchange: EXCHANGE PAIR API_KEY API_SECRET [PASSPHRASE].
 * The pair is written as the exchange writes it; the buy of about 200 units of the quote currency (at
 * least the minimum trade size, or --amount, e.g. whole contracts) is placed 10% below the last price.
 */
@Log4j2
public class FacadeExample {
    /**
     * findAndRegisterModules adds whatever Jackson modules are on the classpath, and disabling
     * FAIL_ON_EMPTY_BEANS lets a reply object with no properties print as {} instead of throwing.
     */
    private static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private static String json(Object value) throws Exception {
        return JSON.writeValueAsString(value);
    }

    public static void main(String[] arguments) throws Exception {
        // Every --amount= argument is removed here; only the first one is read on the next line,
        // and substring(9) drops the nine characters of "--amount=", so "--amount=5" yields "5".
        String[] args = Arrays.stream(arguments).filter(a -> !a.startsWith("--amount=")).toArray(String[]::new);
        String amountArgument = Arrays.stream(arguments).filter(a -> a.startsWith("--amount=")).map(a -> a.substring(9)).findFirst().orElse(null);
        // Fewer than four positional arguments prints the usage and returns without calling
        // System.exit.
        if (args.length < 4) {
            log.info("Usage: FacadeExample EXCHANGE PAIR API_KEY API_SECRET [PASSPHRASE] [--amount=AMOUNT]");
            return;
        }
        Exchanges exchange = Exchanges.getEnum(args[0]);
        String pair = args[1], passphrase = args.length > 4 ? args[4] : null;
        try {
            PublicAPIClient publicAPIClient = new PublicAPIClient(exchange, args[2], args[3], passphrase, null, null, new ChartDataAction(), false, false);
            TradingAPIClient tradingAPIClient = new TradingAPIClient(exchange, args[2], args[3], passphrase, null, false, false, true);
            Map<String, Ticker> tickers = publicAPIClient.returnTicker();
            Ticker ticker = tickers.get(pair);
            if (ticker == null) {
                log.info("No ticker for {}; the exchange lists {}", pair, new TreeSet<>(tickers.keySet()));
                System.exit(1);
            }
            log.info("Ticker: {}", json(ticker));
            OrderBookItemHolder orderBook = publicAPIClient.returnOrderBook(pair);
            log.info("Order book: {}", json(orderBook));
            // Epoch seconds; 300-second candles over the last 3600 seconds give twelve, which
            // matches the count passed.
            long now = System.currentTimeMillis() / 1000;
            List<ChartData> candles = publicAPIClient.returnChartData(pair, 300L, now - 3600, now, 12, true);
            // Math.max keeps the start index at zero when fewer than three candles came back.
            log.info("Latest candles: {}", json(candles.subList(Math.max(0, candles.size() - 3), candles.size())));
            log.info("Balances: {}", json(tradingAPIClient.returnCompleteBalances()));

            // Clients whose tickers fill from a websocket may not know a last price yet: the book's best bid stands in.
            BigDecimal reference = ticker.getLast().signum() > 0 ? ticker.getLast()
                    : ticker.getHighestBid().signum() > 0 ? ticker.getHighestBid() : orderBook.getBuys().get(0).getRate();
            // Without a reported precision, the reference's own decimals are used: 123.4500 strips
            // to 123.45, scale 2, while 1200 strips to scale -2 and is clamped to 0.
            int pricePrecision = ticker.getPricePrecision() > 0 ? ticker.getPricePrecision() : Math.max(0, reference.stripTrailingZeros().scale());
            // Rounding down keeps the bid at or under 90%: a reference of 123.45 gives 111.105,
            // cut to 111.10.
            BigDecimal price = reference.multiply(new BigDecimal("0.9")).setScale(pricePrecision, RoundingMode.DOWN);
            // 200 / 111.10 at four decimals rounded up is 1.8002, then raised to the minimum trade
            // size if smaller; an --amount value skips both steps.
            BigDecimal amount = amountArgument != null ? new BigDecimal(amountArgument) : new BigDecimal("200").divide(price, ticker.getAmountPrecision() > 0 ? ticker.getAmountPrecision() : 4, RoundingMode.UP)
                    .max(ticker.getMinTradeSize());
            OrderResult order = tradingAPIClient.buy(pair, price, amount, false, PTOrderTypeOrTime.GTC);
            log.info("Placed: {}", json(order));
            log.info("Read back: {}", json(tradingAPIClient.getOrder(pair, order.getOrderNumber(), GenericOrderType.BID)));
            log.info("Open orders: {}", json(tradingAPIClient.returnOpenOrders(pair)));
            log.info("Cancelled: {}", json(tradingAPIClient.cancelOrder(pair, order.getOrderNumber(), GenericOrderType.BID)));
            // Reached only when every call above succeeded.
            publicAPIClient.close();
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            System.exit(1);
        }
        System.exit(0);
    }
}
