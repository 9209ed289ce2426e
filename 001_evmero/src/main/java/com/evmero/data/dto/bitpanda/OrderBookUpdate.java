/*
 * Incremental order book message made of an instrument code plus the changed levels, typed as
 * IOrderBook alongside the OrderBook snapshot.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.core.dto.marketdata.IOrderBook;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderBookUpdate implements IOrderBook {

    private String instrument_code;
    private List<OrderBookItemUpdate> changes;

}
