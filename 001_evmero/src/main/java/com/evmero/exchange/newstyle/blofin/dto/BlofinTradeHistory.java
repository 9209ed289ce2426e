package com.evmero.exchange.newstyle.blofin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Same mapping rules as BlofinPosition. fee and fillPnl arrive as strings like "0" and become
 * BigDecimal.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlofinTradeHistory {

    /* sample implementation
    [
   {
        "instId": "BTC-USDT",
        "orderId": "49361115141213748",
        "tradeId": "49361115141213749",
        "side": "buy",
        "fillPrice": "4011.6",
        "fillSize": "0.001",
        "fillPnl": "0",
        "fee": "0",
        "ts": 1671191093097
   }
   ]
    */

    private String instId;    // Instrument ID, e.g. BTC-USDT
    private String tradeId; // Transaction ID
    private String orderId; // Order ID
    private BigDecimal fillPrice;   // Trade price
    private BigDecimal fillSize;   // Trade quantity, based on instruments with the unit 'contract'
    private BigDecimal fillPnl; // Trade profit and loss
    /**
     * This key is absent from the sample, so it stays null when the exchange omits it.
     */
    private String positionSide;          // Position side. Probably 'long' or 'short'
    private String side;                  // Order side. Possible values are: buy or sell
    private BigDecimal fee;               // Trade fee
    /**
     * Boxed Long, so an absent ts stays null, unlike the primitive times in BlofinPosition. Check
     * it before unboxing.
     */
    private Long ts; // Trade timestamp (Unix timestamp format in milliseconds, e.g. 1597026383085)
    private String brokerId;    // Order source.
    // Currently for closing a position it can be set as liquidation  or positionTpsl.
    // For placing and auto-cancelling tp/sl orders when closing existing position it can be set as tpsl.
    // Note that the position may be closed by API.
    private boolean closingPosition; // Is this trade a closing trade
}
