package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Ticker message from the websocket feed. Its keys are spelled volume_24_h and low_24_h, unlike
 * the REST ticker's volume_24h, so the two classes stay separate.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseAdvancedTickerWS {
    // {
    //   "type" : "ticker", // message type
    //   "product_id" : "BTC-USD", // product Id
    //   "price" : "21932.98", // current product price
    //   "volume_24_h" : "16038.28770938", // 24 hour trading volume
    //   "low_24_h" : "21835.29", // 24 hour low price
    //   "high_24_h" : "23011.18", // 24 hour high price
    //   "low_52_w" : "15460", // 52 week low price
    //   "high_52_w" : "48240", // 52 week high price
    //   "price_percent_chg_24_h" : "-4.15775718989329" // 24 hour price percentage change
    // }
    private String type;
    private String product_id;
    private BigDecimal price;
    private BigDecimal volume_24_h;
    private BigDecimal low_24_h;
    private BigDecimal high_24_h;
    private BigDecimal low_52_w;
    private BigDecimal high_52_w;
    /**
     * A percentage, not a fraction: -4.157 means the price fell about 4.16%.
     */
    private BigDecimal price_percent_chg_24_h;
}
