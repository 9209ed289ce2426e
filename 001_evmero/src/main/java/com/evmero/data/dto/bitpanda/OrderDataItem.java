/*
 * Groups one Order with the TradeDataItem entries listed under it, each a trade and its fee.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderDataItem {

    private Order order;
    private List<TradeDataItem> trades;

}
