/*
 * Adapts XChange's Huobi trade service to this program's HuobiOrder type. Each query calls an
 * inherited XChange method that returns an array of XChange HuobiOrder objects, then passes that
 * array through wrap to get a list of the local type. Symbols such as "btcusdt" are turned into
 * currency pairs with HuobiUtils before the call. Order placement goes to the inherited
 * placeLimitOrder, after an IOC flag is optionally added.
 */
package com.evmero.exchange.oldstyle.huobi.service;

import com.evmero.exchange.oldstyle.huobi.dto.trade.HuobiOrder;
import com.evmero.exchange.oldstyle.huobi.dto.trade.params.HuobiOpenOrdersParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.knowm.xchange.Exchange;
import org.knowm.xchange.dto.trade.LimitOrder;
import org.knowm.xchange.huobi.HuobiUtils;
import org.knowm.xchange.service.trade.params.CurrencyPairParam;
import org.knowm.xchange.service.trade.params.orders.DefaultOpenOrdersParamCurrencyPair;

public class HuobiTradeService extends org.knowm.xchange.huobi.service.HuobiTradeService {

    public HuobiTradeService(Exchange exchange) {
        super(exchange);
    }

    public List<HuobiOrder> getHuobiOpenOrders(HuobiOpenOrdersParams params) throws IOException {
        return wrap(getHuobiOpenOrders(new DefaultOpenOrdersParamCurrencyPair(HuobiUtils.translateHuobiCurrencyPair(params.getSymbol()))));
    }

    public List<HuobiOrder> getAllHuobiOpenOrders(HuobiOpenOrdersParams params) throws IOException {
        // The cast to CurrencyPairParam picks that overload of the inherited call for the null
        // argument.
        return wrap(getHuobiOpenOrders((CurrencyPairParam) null));
    }

    /** Filled and partly filled orders of a symbol such as "btcusdt". */
    public List<HuobiOrder> getHuobiOrders(String symbol) throws IOException {
        return wrap(getHuobiTradeHistory(HuobiUtils.translateHuobiCurrencyPair(symbol), null, null, null));
    }

    public List<HuobiOrder> getHuobiOrdersWithLimit(String symbol, int limit) throws IOException {
        // Unlike getHuobiOrders, this uses the inherited order-history call: it passes the pair
        // and the limit, with null for the three arguments between them.
        return wrap(getHuobiOrderHistory(new DefaultOpenOrdersParamCurrencyPair(HuobiUtils.translateHuobiCurrencyPair(symbol)), null, null, null, limit));
    }

    /** timeInForce is the Huobi order type: "buy-ioc"/"sell-ioc" places an IOC order, others a plain limit. */
    public String placeLimitOrder(LimitOrder limitOrder, String timeInForce) throws IOException {
        // timeInForce must not be null, and the flag is added to the caller's own LimitOrder
        // object before it is placed.
        if (timeInForce.endsWith("-ioc")) {
            limitOrder.addOrderFlag(IOC);
        }
        return placeLimitOrder(limitOrder);
    }

    /**
     * Keeps the source order, and an empty array gives an empty list.
     */
    private static List<HuobiOrder> wrap(org.knowm.xchange.huobi.dto.trade.HuobiOrder[] orders) {
        List<HuobiOrder> result = new ArrayList<>();
        for (org.knowm.xchange.huobi.dto.trade.HuobiOrder order : orders) {
            result.add(new HuobiOrder(order));
        }
        return result;
    }
}
