package com.evmero.exchange.newstyle.coinbase.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A book level: a snapshot row [price, size] or [price, size, num_orders], or an l2update change [side, price, size].
 */
@Getter
@Setter
@NoArgsConstructor
public class CoinbaseOrderBookItemUpdate {
    private String type;
    private BigDecimal price;
    private BigDecimal amount;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public CoinbaseOrderBookItemUpdate(String[] row) {
        int i = row.length > 2 && row[0].matches("[A-Za-z]+") ? 1 : 0;
        if (i == 1) this.type = row[0];
        this.price = new BigDecimal(row[i]);
        this.amount = new BigDecimal(row[i + 1]);
    }
}
