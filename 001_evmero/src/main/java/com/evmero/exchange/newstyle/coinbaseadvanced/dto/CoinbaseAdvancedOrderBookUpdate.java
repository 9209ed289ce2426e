/*
 * Incremental order book change for one product: product_id names the product and changes lists
 * the updated entries, while Jackson ignores other JSON fields.
 */
package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinbaseAdvancedOrderBookUpdate implements IOrderBook {
    private String product_id;
    private List<CoinbaseAdvancedOrderBookItemUpdate> changes;
}
