package com.evmero.exchange.newstyle.coinbaseadvanced.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A book level: a snapshot row [price, size] or an l2update change [side, price, size].
 */
@Getter
@Setter
@NoArgsConstructor
public class CoinbaseAdvancedOrderBookItemUpdate {
    private String type;
    private BigDecimal price;
    private BigDecimal size;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public CoinbaseAdvancedOrderBookItemUpdate(String[] row) {
        int i = row.length > 2 ? 1 : 0;
        if (i == 1) this.type = row[0];
        this.price = new BigDecimal(row[i]);
        this.size = new BigDecimal(row[i + 1]);
    }
}
