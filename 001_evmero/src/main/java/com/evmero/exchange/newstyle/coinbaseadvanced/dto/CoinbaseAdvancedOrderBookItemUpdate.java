package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A book level: a pricebook object {price, size}, a snapshot row [price, size] or an l2update change [side, price, size].
 */
@Getter
@Setter
@NoArgsConstructor
public class CoinbaseAdvancedOrderBookItemUpdate {
    private String type;
    private BigDecimal price;
    private BigDecimal size;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public CoinbaseAdvancedOrderBookItemUpdate(List<String> row) {
        int i = row.size() > 2 ? 1 : 0;
        if (i == 1) this.type = row.get(0);
        this.price = new BigDecimal(row.get(i));
        this.size = new BigDecimal(row.get(i + 1));
    }
}
