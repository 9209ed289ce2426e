/*
 * One page of trade history, each entry a trade with its fee, plus the reported max_page_size.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TradeData {

    private List<TradeDataItem> trade_history;
    private int max_page_size;

}
