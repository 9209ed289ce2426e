/*
 * Huobi market data service built on the library's HuobiBaseService and its huobi REST proxy.
 * Ticker, asset-pair and kline reads each pass through the inherited checkResult.
 * getOrderBookFromDepth turns either a websocket HuobiDepth or a REST step0 depth into the
 * program's OrderBook. Both sources go through one shared conversion that makes each price level a
 * LimitOrder.
 */
package com.evmero.exchange.oldstyle.huobi.service;

import com.evmero.data.core.dto.marketdata.OrderBook;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiDepth;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiTickersData;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.knowm.xchange.Exchange;
import org.knowm.xchange.currency.CurrencyPair;
import org.knowm.xchange.dto.Order;
import org.knowm.xchange.dto.trade.LimitOrder;
import org.knowm.xchange.huobi.HuobiUtils;
import org.knowm.xchange.huobi.dto.marketdata.HuobiAllTicker;
import org.knowm.xchange.huobi.dto.marketdata.HuobiAssetPair;
import org.knowm.xchange.huobi.dto.marketdata.HuobiKline;
import org.knowm.xchange.huobi.service.HuobiBaseService;
import org.knowm.xchange.service.marketdata.MarketDataService;

public class HuobiMarketDataService extends HuobiBaseService implements MarketDataService {

    public HuobiMarketDataService(Exchange exchange) {
        super(exchange);
    }

    /** market/tickers: one entry per symbol, the symbol in Huobi's lower case. */
    public List<HuobiTickersData> getHuobiTickers() throws IOException {
        List<HuobiTickersData> result = new ArrayList<>();
        for (HuobiAllTicker t : checkResult(huobi.getAllTickers())) {
            HuobiTickersData data = new HuobiTickersData(t.getAmount(), t.getCount(), t.getOpen(), t.getClose(), t.getLow(), t.getHigh(), t.getVol(), t.getSymbol());
            // A null bid or ask leaves that field null, and a null ts gives timeStamp 0.
            data.setBid(t.getBid() == null ? null : t.getBid().getPrice());
            data.setAsk(t.getAsk() == null ? null : t.getAsk().getPrice());
            data.setTimeStamp(t.getTs() == null ? 0 : t.getTs().getTime());
            result.add(data);
        }
        return result;
    }

    public List<HuobiAssetPair> getHuobiAssetPairs() throws IOException {
        // Arrays.asList gives a fixed-size list backed by the result array.
        return Arrays.asList(checkResult(huobi.getAssetPairs()));
    }

    /** Candles of a symbol such as "ETHBTC" for a Huobi period such as "4hour", newest first. */
    public List<HuobiKline> getHuobiKline(String currencyPair, String interval, int size) throws IOException {
        // The symbol is lower-cased, e.g. "ETHBTC" becomes "ethbtc". Copying into an ArrayList
        // lets callers add, remove or reverse entries.
        return new ArrayList<>(Arrays.asList(checkResult(huobi.getKlines(currencyPair.toLowerCase(Locale.ROOT), interval, size))));
    }

    /** Builds the book from a websocket depth; without one, the REST depth (step0) is read. */
    public OrderBook getOrderBookFromDepth(CurrencyPair currencyPair, HuobiDepth huobiDepth) throws IOException {
        // A non-null websocket depth wins, and its ts is read as milliseconds for the book's date.
        if (huobiDepth != null) {
            return orderBook(currencyPair, huobiDepth.getAsks(), huobiDepth.getBids(), new Date(huobiDepth.getTs()));
        }
        // REST fallback; HuobiUtils turns the pair into Huobi's symbol form.
        org.knowm.xchange.huobi.dto.marketdata.HuobiDepth depth = checkResult(huobi.getDepth(HuobiUtils.createHuobiCurrencyPair(currencyPair), "step0"));
        return orderBook(currencyPair, depth.getAsks(), depth.getBids(), depth.getTs());
    }

    private static OrderBook orderBook(CurrencyPair pair, Map<BigDecimal, BigDecimal> asks, Map<BigDecimal, BigDecimal> bids, Date date) {
        // Every order in both lists shares the depth's date as its timestamp.
        return new OrderBook(date, limitOrders(pair, Order.OrderType.ASK, asks, date), limitOrders(pair, Order.OrderType.BID, bids, date));
    }

    private static List<LimitOrder> limitOrders(CurrencyPair pair, Order.OrderType type, Map<BigDecimal, BigDecimal> levels, Date date) {
        List<LimitOrder> orders = new ArrayList<>();
        // Orders follow the map's iteration order, so a HuobiDepth gives the highest bids and
        // lowest asks first. The id is null, and the amount comes before the price in this
        // LimitOrder constructor.
        levels.forEach((price, amount) -> orders.add(new LimitOrder(type, amount, pair, null, date, price)));
        return orders;
    }
}
