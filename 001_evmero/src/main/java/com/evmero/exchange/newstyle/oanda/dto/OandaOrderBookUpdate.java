/*
 * Holds incremental order-book changes for one product as an IOrderBook; the snake_case field name
 * matches the product_id JSON key directly.
 */
package com.evmero.exchange.newstyle.oanda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class OandaOrderBookUpdate implements IOrderBook {
    private String product_id;
    private List<OandaOrderBookItemUpdate> changes;
}
