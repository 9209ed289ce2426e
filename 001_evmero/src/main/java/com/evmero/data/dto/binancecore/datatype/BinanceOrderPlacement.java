/*
 * Describes an order to place and renders it with getAsQuery. Symbol and side come from the
 * constructor and type defaults to LIMIT. Every other field is optional and is left out of the
 * query while null.
 */
package com.evmero.data.dto.binancecore.datatype;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.Data;

@Data
public class BinanceOrderPlacement {

    public BinanceSymbol symbol;
    public BinanceOrderSide side;
    public BinanceOrderType type = BinanceOrderType.LIMIT;
    public BinanceTimeInForce timeInForce;
    public BigDecimal quantity;
    public BigDecimal price;
    public BigDecimal stopPrice;
    public String newClientOrderId;
    public Boolean reduceOnly;
    public Boolean closePosition;
    public BinancePositionSide positionSide;

    public BinanceOrderPlacement(BinanceSymbol symbol, BinanceOrderSide side) {
        this.symbol = symbol;
        this.side = side;
    }

    /**
     * Set fields only, as a URL query. Market and stop-market orders take no price or time in force.
     */
    public String getAsQuery() {
        // Price and time in force are dropped for MARKET and STOP_MARKET even when set. For
        // example, a MARKET buy with quantity 1 and price 100 gives
        // ...&side=BUY&type=MARKET&quantity=1 with no price.
        boolean market = type == BinanceOrderType.MARKET || type == BinanceOrderType.STOP_MARKET;
        StringBuilder sb = new StringBuilder("symbol=" + symbol.get() + "&side=" + side.name() + "&type=" + type.name());
        if (timeInForce != null && !market) sb.append("&timeInForce=").append(timeInForce.name());
        // toPlainString avoids exponent notation, so 1E-5 is sent as 0.00001.
        if (quantity != null) sb.append("&quantity=").append(quantity.toPlainString());
        if (price != null && !market) sb.append("&price=").append(price.toPlainString());
        if (stopPrice != null) sb.append("&stopPrice=").append(stopPrice.toPlainString());
        // The client order id is URL-encoded so that characters such as & or = cannot split the
        // query.
        if (newClientOrderId != null) sb.append("&newClientOrderId=").append(URLEncoder.encode(newClientOrderId, StandardCharsets.UTF_8));
        if (reduceOnly != null) sb.append("&reduceOnly=").append(reduceOnly);
        if (closePosition != null) sb.append("&closePosition=").append(closePosition);
        if (positionSide != null) sb.append("&positionSide=").append(positionSide.name());
        return sb.toString();
    }
}
